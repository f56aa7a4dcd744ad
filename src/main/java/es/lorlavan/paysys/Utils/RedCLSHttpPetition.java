package es.lorlavan.paysys.Utils;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Peticiones HTTPS a los servicios SSM: un POST con un campo de formulario (normal o
 * multipart/form-data), con la cookie de sesión si se indica, y un POST JSON que devuelve el código
 * HTTP. El TLS de las peticiones SSM lo hace MySSLSocketFactoryCertValidate con el almacén de
 * confianza por defecto.
 */
@SuppressWarnings("deprecation")
public class RedCLSHttpPetition {

    private static final String TAG = "RedCLSHttpPetition";

    private static final int CONNECT_TIMEOUT = 4000;
    private static final int READ_TIMEOUT = 60000;
    private static final String SET_COOKIE = "Set-Cookie";

    /**
     * POST de un campo de formulario (application/x-www-form-urlencoded, UTF-8) a url + service.
     * Con parameterName vacío el cuerpo va vacío. El cuerpo de la respuesta ya está leído, así que
     * se puede leer aunque la conexión esté cerrada.
     *
     * @param jsession valor de la cabecera Set-Cookie recibida al iniciar la sesión; si no está
     *                 vacío se envía su par nombre=valor en la cabecera Cookie
     * @throws RedCLSNoConnectionException      si el dispositivo no tiene conexión de red
     * @throws RedCLSServerInaccesibleException si el servidor no se alcanza o no responde
     */
    public static HttpResponse sendHttps(Context context, String url, String service, String parameterName,
                                         String parameterValue, String jsession)
            throws RedCLSServerInaccesibleException, RedCLSNoConnectionException {
        HttpPost post = new HttpPost(url + service);
        List<NameValuePair> fields = new ArrayList<>();
        // A null or empty name gives an empty body rather than a "=value" pair.
        if (parameterName != null && !parameterName.isEmpty()) {
            fields.add(new BasicNameValuePair(parameterName, parameterValue));
        }
        post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
        return execute(context, post, jsession);
    }

    /**
     * Como sendHttps, pero con el campo en un cuerpo multipart/form-data: una sola parte
     * (Content-Disposition: form-data; name="parameterName") con el valor como texto UTF-8.
     */
    public static HttpResponse sendHttpsMultiPart(Context context, String url, String service, String parameterName,
                                                  String parameterValue, String jsession)
            throws RedCLSServerInaccesibleException, RedCLSNoConnectionException {
        // The boundary is 32 random hex chars, so it is unlikely to appear inside the value.
        String boundary = "----RedCLSBoundary" + UUID.randomUUID().toString().replace("-", "");
        // The layout is an opening delimiter, the part headers, a blank line, the value, then the
        // closing delimiter ending in "--", all with CRLF; a null value is sent as an empty part.
        String body = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + parameterName + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "\r\n"
                + (parameterValue != null ? parameterValue : "") + "\r\n"
                + "--" + boundary + "--\r\n";

        HttpPost post = new HttpPost(url + service);
        // The body is encoded to UTF-8 bytes, so the length counts bytes; the boundary parameter
        // must match the delimiter used in the body.
        post.setEntity(new ByteArrayEntity(body.getBytes(StandardCharsets.UTF_8),
                ContentType.create("multipart/form-data").withParameters(new BasicNameValuePair("boundary", boundary))));
        return execute(context, post, jsession);
    }

    private static HttpResponse execute(Context context, HttpPost post, String jsession)
            throws RedCLSServerInaccesibleException, RedCLSNoConnectionException {
        // A null context skips the connectivity check and goes straight to the request.
        if (context != null && !RedCLSiTPVPCUtils.isConnected(context)) {
            throw new RedCLSNoConnectionException("No se detecta conexión a internet");
        }
        if (jsession != null && !jsession.isEmpty()) {
            // Set-Cookie trae "NOMBRE=valor; Path=...": se devuelve sólo el par nombre=valor
            int end = jsession.indexOf(';');
            // For example, "JSESSIONID=abc; Path=/; Secure" is sent as "JSESSIONID=abc".
            post.addHeader("Cookie", (end >= 0 ? jsession.substring(0, end) : jsession).trim());
        }

        // It is declared outside the try so that finally can shut it down on every path.
        DefaultHttpClient client = null;
        try {
            // Almacén null: el gestor de confianza por defecto (javax.net.ssl.trustStore)
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("https", new MySSLSocketFactoryCertValidate((KeyStore) null), 443));
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
            // A new client and a new connection manager are built for each call, so nothing is
            // reused between requests.
            client = new DefaultHttpClient(new BasicClientConnectionManager(registry), params);

            HttpResponse response = client.execute(post);
            // Se lee el cuerpo antes de cerrar la conexión
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            // Los llamantes buscan "Set-Cookie" con equals; el nombre HTTP no distingue mayúsculas
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                if (headers[i].getName().equalsIgnoreCase(SET_COOKIE)) {
                    // For example, "set-cookie" becomes "Set-Cookie"; the value and the position
                    // of the header are kept.
                    headers[i] = new BasicHeader(SET_COOKIE, headers[i].getValue());
                }
            }
            // setHeaders replaces every header, so the other headers go back unchanged and in
            // their original order.
            response.setHeaders(headers);
            return response;
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Error preparando TLS", e);
            // TLS setup failures reach the caller as the same exception as network failures.
            throw new RedCLSServerInaccesibleException("Inaccesible server", e);
        } catch (IOException e) {
            Log.e(TAG, "Error en la petición a " + post.getURI(), e);
            throw new RedCLSServerInaccesibleException("Inaccesible server", e);
        } finally {
            if (client != null) {
                // This runs on success as well; the buffered body stays readable after the
                // connection is closed.
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * POST de un JSON (application/json, UTF-8).
     *
     * @return el código HTTP de la respuesta, o -1 si no se ha podido hacer la petición
     */
    static int post(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) conn;
                // The factory has to be set before anything opens the connection.
                https.setSSLSocketFactory(new SSLSocketFactoryValidate(https));
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // 4xx and 5xx statuses are returned as they are; -1 comes only from an exception,
            // including a null json.
            return conn.getResponseCode();
        } catch (Exception e) {
            Log.e(TAG, "Error en la petición a " + url, e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
