package es.lorlavan.paysys.Utils;

import es.lorlavan.paysys.clientServicesSSM.ResponseData;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lectura de las respuestas JSON de los servicios SSM.
 */
public class RedCLSJSONParser {

    private static final String TAG = "RedCLSJSONParser";

    /**
     * Guarda el código HTTP de la respuesta en responseData y devuelve el cuerpo como JSON. Nunca
     * devuelve null: sin respuesta, sin cuerpo o con un cuerpo que no es un objeto JSON devuelve un
     * objeto vacío, y el código HTTP decide.
     *
     * @param response     respuesta HTTP; si es null, responseData no cambia
     * @param responseData donde se guarda el código HTTP
     * @return el cuerpo de la respuesta como JSONObject
     */
    public static JSONObject proccessComonResponse(HttpResponse response, ResponseData responseData) {
        // With no response the status is never read, so responseData keeps whatever code it
        // already held.
        if (response == null) {
            return new JSONObject();
        }
        if (response.getStatusLine() != null) {
            responseData.setRespuestaHttp(response.getStatusLine().getStatusCode());
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return new JSONObject();
        }
        try {
            String body = EntityUtils.toString(entity, "UTF-8");
            // A blank body gives an empty object instead of a JSONException from the parser.
            if (body == null || body.trim().isEmpty()) {
                return new JSONObject();
            }
            return new JSONObject(body);
        } catch (IOException | JSONException | RuntimeException e) {
            // Read failures and bodies that are not a JSON object, such as an array, all end as an
            // empty object, so the caller must rely on the HTTP code.
            Log.e(TAG, "Respuesta no es un objeto JSON: " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Valor de key como texto, o null si no está o es null.
     */
    public static String getJsonString(JSONObject json, String key) {
        // These checks make both a missing key and an explicit JSON null give null, where
        // optString alone would return a fallback string.
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }
}
