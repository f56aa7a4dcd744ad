/*
 * Sends the library's requests to the SSM server over HTTPS and turns each reply into a result
 * object. sendSSMPetition maps an operation code to a service path, posts the XML that the data
 * object builds, and writes either an error code or the parsed JSON fields into the caller's
 * response object. sendIDSession and sendACK use the transparent-login URL: the first opens a
 * session and takes the session id from the body or the Set-Cookie header, and the second posts an
 * enciphered key acknowledgement. Every method first stores its context in a static field of
 * RedCLSMerchantConfigurationManager, and a later call overwrites it.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetAckData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.SessionResponse;

import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSMainClientService {
    /**
     * Values passed as op to sendSSMPetition; each one picks an operation name and a service path,
     * and any other value leaves both null.
     */
    static final int INIT_LIBRARY = 0;
    static final int REGISTER_LIBRARY = 1;
    static final int LOGIN = 2;
    static final int CHANGE_PASS = 3;
    static final int SEND_LOG = 4;

    /**
     * Returns nothing: the outcome is written into resp, so the caller reads its code and
     * description afterwards; the steps are choosing the path, sending the request, then reading
     * the cookie and the JSON.
     */
    static void sendSSMPetition(RedCLSGenericLibraryData data,
                                RedCLSGenericLibraryResponse resp, int op) {
        // Static shared state, set before any request is built, so concurrent calls with different
        // contexts overwrite each other.
        RedCLSMerchantConfigurationManager.context = data.getContext();
        HttpResponse response = null;
        String operation = null;
        String service = null;
        String cookie = null;
        LTPreferences ltPreferences = LTPreferences.getInstance(data.getContext());
        switch (op) {
            case INIT_LIBRARY:
                operation = "init";
                service = "/init";
                break;

            case REGISTER_LIBRARY:
                operation = "registro";
                service = "/registro";
                break;
            case LOGIN:
                // The transparent-login state is reset to NO_DISPONIBLE before the request is
                // sent, so it stays reset even when the login fails.
                ltPreferences.saveLTState(LoginTransState.NO_DISPONIBLE.ordinal());
                operation = "login";
                service = "/login";
                break;

            case CHANGE_PASS:
                operation = "cambiopwd";
                service = "/cambiopwd";
                break;

            // Log upload is the only operation sent as a multipart request; the other four use
            // sendHttps.
            case SEND_LOG:
                operation = "logTer";
                service = "/logTer";
                break;

            // With an unknown op no case in the send switch matches, response stays null, and
            // reading its headers falls into the NullPointerException branch, which reports
            // genericError.
            default:
                break;
        }
        // The outer try handles the two connection failures from either send call; each case
        // handles the process error itself.
        try {
            switch (op) {
                case INIT_LIBRARY:
                case REGISTER_LIBRARY:
                case LOGIN:
                case CHANGE_PASS:
                    try {
                        response = RedCLSHttpPetition.sendHttps(data.getContext(),
                                RedCLSClientServicesSSMUtils.dameURLSSM(), service, operation,
                                data.generateXML(), null);
                    } catch (RedCLSProcesoErroneoException e) {
                        // The exception's message is reported; nothing was received, so the
                        // method ends here.
                        resp.setCode(RedCLSErrorCodes.genericError);
                        resp.setDesc("ERROR: " + e.getMsgReturn());
                        return;
                    }
                    break;
                case SEND_LOG:
                    try {
                        response = RedCLSHttpPetition.sendHttpsMultiPart(data.getContext(),
                                RedCLSClientServicesSSMUtils.dameURLSSM(), service, operation,
                                data.generateXML(), null);
                    } catch (RedCLSProcesoErroneoException e) {
                        resp.setCode(RedCLSErrorCodes.genericError);
                        resp.setDesc("ERROR: " + e.getMsgReturn());
                        return;
                    }
                    break;
            }
        } catch (RedCLSServerInaccesibleException e) {
            // As with 1008 above, these codes are returned here rather than replaced by the
            // null-response branch that follows.
            resp.setCode(RedCLSErrorCodes.communicationWithWebServiceFailed);
            resp.setDesc("ERROR: Inaccesible server");
            return;
        } catch (RedCLSNoConnectionException e) {
            resp.setCode(RedCLSErrorCodes.noInternetConnection);
            resp.setDesc("ERROR: No Connection");
            return;
        }
        try {
            // Only the first Set-Cookie header is kept; if there is none, cookie stays null.
            for (Header header : response.getAllHeaders()) {
                if (header.getName().equals("Set-Cookie")) {
                    //la extraemos de la cabecera
                    cookie = header.getValue();
                    break;
                }
            }
            ResponseData responseData = new ResponseData();
            JSONObject respuesta;
            // The parser is given responseData and fills in the HTTP status read on the next
            // lines, alongside the JSON body it returns.
            respuesta = RedCLSJSONParser.proccessComonResponse(response, responseData);
            Log.d("respuesta paysys", "" + respuesta.toString());
            // Only status 200 copies the JSON fields into resp; for example, a 500 gives
            // STATUS_KO_INDETERMINATE_ERROR with the description "ERROR: HTTP Error CODE:500".
            if (responseData.getRespuestaHttp() == HttpURLConnection.HTTP_OK) {
                resp.getDataFromJson(respuesta);
                //Si es el login, nos guardamos la cookie
                if (op == LOGIN && resp instanceof RedCLSLoginSsmResponse) {
                    //le pasamos la cookie a nivel de objeto
                    ((RedCLSLoginSsmResponse)resp).setJsession(cookie);
                }
            } else {
                resp.setCode(RedCLSErrorCodes.STATUS_KO_INDETERMINATE_ERROR);
                resp.setDesc("ERROR: HTTP Error CODE:" + responseData.getRespuestaHttp());
            }
        } catch (NullPointerException exc) {
            //si no puede acceder a la cabecera es porque el servidor nos ha devuelto un error,
            // por lo que la respuesta es nula.
            Log.d("NullPointerException", "imposible recuperar cabecera de sesion");
            resp.setCode(RedCLSErrorCodes.genericError);
            resp.setDesc("Se ha producido un error al acceder a la aplicación." +
                    " Intentelo de nuevo mas tarde ");
        }

    }

    /**
     * Returns a SessionResponse in every branch: a connection failure gives its error code with a
     * null session, and a non-200 reply gives the indeterminate error code.
     */
    static SessionResponse sendIDSession(Context context) {
        RedCLSMerchantConfigurationManager.context = context;
        HttpResponse response = null;
        String cookie = "";
        try {
            // The session request has an empty operation and an empty body.
            response = RedCLSHttpPetition.sendHttps(context,
                    RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(), "/iniciarSesion", "", "", null);
            for (Header header : response.getAllHeaders()) {
                if (header.getName().equals("Set-Cookie")) {
                    //la extraemos de la cabecera
                    cookie = header.getValue();
                    break;
                }
            }
        } catch (RedCLSServerInaccesibleException e) {
            return new SessionResponse(RedCLSErrorCodes.communicationWithWebServiceFailed, null, "");
        } catch (RedCLSNoConnectionException e) {
            return new SessionResponse(RedCLSErrorCodes.noInternetConnection, null, "");
        }
        ResponseData responseData =
                new ResponseData();
        JSONObject respuesta;
        // As in sendSSMPetition, the parser records the HTTP status in responseData and returns
        // the body as JSON.
        respuesta = RedCLSJSONParser.proccessComonResponse(response, responseData);
        Log.d("respuesta sesion", respuesta.toString());
        if (responseData.getRespuestaHttp() == HttpURLConnection.HTTP_OK) {
            Gson gson = new Gson();
            // The outer JSON carries a mensaje field that holds another JSON document as text, so
            // the reply is parsed twice.
            PetitionData peticion = gson.fromJson(respuesta.toString(), PetitionData.class);
            String mensaje = peticion.getMensaje();
            try {
                JSONObject json = new JSONObject(mensaje);
                // When mensaje has idSesion, the whole SessionResponse is read from it and the
                // cookie text is attached as its header session.
                if (json.has("idSesion")) {
                    SessionResponse resp = gson.fromJson(peticion.getMensaje(), SessionResponse.class);
                    resp.setHeaderSession((!cookie.equals("") ? cookie : ""));
                    return resp;
                } else {
                    // When there is no idSesion, the session id is taken from the cookie; the scan
                    // yields the same first Set-Cookie value as the earlier one.
                    for (Header header : response.getAllHeaders()) {
                        if (header.getName().equals("Set-Cookie")) {
                            //la extraemos de la cabecera
                            cookie = header.getValue();
                            break;
                        }
                    }
                    // The id is the text after the first "=", with leading zeros removed but at
                    // least one character kept, and cut at the first ":". For example,
                    // "S=00042:xyz; Path=/" gives "00042:xyz; Path", then "42:xyz; Path", then
                    // "42". Without an "=" or a ":", split or substring throws.
                    String session = cookie.split("=")[1].replaceFirst("^0+(?!$)", "");
                    session = session.substring(0, session.indexOf(":"));
                    es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData resp =
                            gson.fromJson(peticion.getMensaje(),
                                    es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData.class);
                    return new SessionResponse(resp.getCode(), session, cookie);
                }
            } catch (JSONException ex) {
                //obtener session
                for (Header header : response.getAllHeaders()) {
                    if (header.getName().equals("Set-Cookie")) {
                        //la extraemos de la cabecera
                        cookie = header.getValue();
                        break;
                    }
                }
                String session = cookie.split("=")[1].replaceFirst("^0+(?!$)", "");
                session = session.substring(0, session.indexOf(":"));
                es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData resp =
                        gson.fromJson(peticion.getMensaje(),
                                es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData.class);
                return new SessionResponse(resp.getCode(), session, cookie);
            }
        } else {
            // Besides the error code, the session is null and the cookie is passed on as it was
            // found.
            return new SessionResponse(RedCLSErrorCodes.STATUS_KO_INDETERMINATE_ERROR, null, cookie);
        }
    }

    /**
     * Acknowledges keys on the transparent-login service; failures return a locally built
     * ResponseData holding an error code and description.
     */
    static es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData sendACK(Context context,
            RedCLSLoginTransPetAckData data) {
        RedCLSMerchantConfigurationManager.context = context;
        LTPreferences ltPreferences = LTPreferences.getInstance(context);
        HttpResponse response = null;
        String operation = "datoEntrada";
        String service = "/ackClaves";
        es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData responseData =
                new es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData();
        // The request text is built from data using the cipher kept in LTPreferences.
        String request = data.getPetition(ltPreferences.getCipher());
        Log.d("peticion ack", "" + request);
        try {
            response = RedCLSHttpPetition.sendHttps(context,
                    RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(), service, operation,
                    request, null);
        } catch (RedCLSServerInaccesibleException e) {
            responseData.setCode(RedCLSErrorCodes.communicationWithWebServiceFailed);
            responseData.setDesc("ERROR: Inaccesible server");
            return responseData;
        } catch (RedCLSNoConnectionException e) {
            responseData.setCode(RedCLSErrorCodes.noInternetConnection);
            responseData.setDesc("ERROR: No Connection");
            return responseData;
        }
        ResponseData httpResponseData =
                new ResponseData();
        JSONObject respuesta;
        respuesta = RedCLSJSONParser.proccessComonResponse(response, httpResponseData);
        Log.d("response ack", respuesta.toString());
        if (httpResponseData.getRespuestaHttp() == HttpURLConnection.HTTP_OK) {
            Gson gson = new Gson();
            PetitionData peticion = gson.fromJson(respuesta.toString(), PetitionData.class);
            // On status 200 the result is taken wholly from mensaje, and the locally created
            // responseData is not used.
            return gson.fromJson(peticion.getMensaje(),
                    es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData.class);
        } else {
            responseData.setCode(RedCLSErrorCodes.STATUS_KO_INDETERMINATE_ERROR);
            responseData.setDesc("ERROR: HTTP Error CODE:" + httpResponseData.getRespuestaHttp());
            return responseData;
        }
    }
}
