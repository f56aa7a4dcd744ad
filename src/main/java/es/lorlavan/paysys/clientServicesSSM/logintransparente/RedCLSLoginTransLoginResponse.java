package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.clientServicesSSM.RedCLSMerchantData;
import es.lorlavan.paysys.clientServicesSSM.RedCLSUserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resultado del login transparente (login, autologin o activacion): codigo, descripcion y
 * comercios con sus terminales, todos con el mismo usuario (sesion).
 */
public class RedCLSLoginTransLoginResponse {

	private static final String CODE = "code";
	private static final String DESC = "desc";

	private int code;
	private String desc;
	private final RedCLSUserData user = new RedCLSUserData();
	private List<RedCLSMerchantData> merchantList = new ArrayList<RedCLSMerchantData>();

	/**
	 * Respuesta de error con el codigo y el texto de la excepcion.
	 */
	public RedCLSLoginTransLoginResponse(Context context, RedCLSProcesoErroneoException error) {
		// The merchant list stays empty, never null, and no terminal shares this user.
		code = error.getErrorCode();
		desc = error.getMsgReturn();
	}

	/**
	 * Lee el JSON descifrado del login ({code, desc, merchants}) o su forma de error ({code, desc},
	 * ver getJSonFronDataError). Sin "code" lanza JSONException.
	 */
	public RedCLSLoginTransLoginResponse(JSONObject json, Context context) throws JSONException {
		// getInt also accepts a numeric string such as "3". Any other value throws JSONException.
		code = json.getInt(CODE);
		// isNull covers both a missing key and JSON null, so JSON null never becomes the text
		// "null".
		desc = json.isNull(DESC) ? null : json.optString(DESC);
		// This uses the same parser as the SSM login, so every terminal shares this user.
		merchantList = user.readMerchantList(json);
	}

	public int getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

	public List<RedCLSMerchantData> getMerchantList() {
		return merchantList;
	}

	/**
	 * Cookie de sesion que enviaran las operaciones de todos los terminales de esta respuesta.
	 */
	public void setJsession(String jsession) {
		user.setJsession(jsession);
	}

	/**
	 * {code, desc} de esta respuesta, que el constructor (JSONObject, Context) vuelve a leer.
	 */
	public JSONObject getJSonFronDataError() {
		JSONObject json = new JSONObject();
		try {
			json.put(CODE, code);
			// JSONObject.NULL keeps the key when desc is null, whereas put with null would remove
			// it.
			json.put(DESC, desc != null ? desc : JSONObject.NULL);
		} catch (JSONException e) {
			// Solo con claves nulas; no es el caso
			e.printStackTrace();
		}
		return json;
	}
}
