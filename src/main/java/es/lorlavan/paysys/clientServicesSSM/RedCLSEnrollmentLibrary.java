package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.DTO.RedCLSChangePassData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginEncriptedResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetAckData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetNuevoTerminal;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Merchant enrollment and transparent login against the SSM services. The user/password requests
 * (login, password change) go through RedCLSMainClientService.sendSSMPetition as signed XML; the
 * transparent-login requests post a {mensaje, firma} envelope in the field datoEntrada to the
 * login-transparent controller and get back an envelope whose mensaje holds the JSON reply.
 */
public class RedCLSEnrollmentLibrary {

    private static final String TAG = "RedCLSEnrollmentLibrary";

    static final String DATO_ENTRADA = "datoEntrada";

    // Elemento raíz del XML de cada petición SSM, igual que el nombre del campo del formulario
    static final String LOGIN_ELEMENT = RedCLSClientServicesSSMUtils.LOGIN_PARAMETER_SSM;
    static final String CHANGE_PASS_ELEMENT = RedCLSClientServicesSSMUtils.CHANGE_PASS_PARAMETER_SSM;

    // Usuario del login de demostración
    static final String DEMO_USER = "DEMO";
    static final String DEMO_PASS = "DEMO";

    public static RedCLSLoginSsmResponse loginWithSSM(RedCLSLoginData loginData) {
        RedCLSLoginSsmResponse response = new RedCLSLoginSsmResponse();
        // A null newPass makes SsmUserData build a login request with no newPwd node.
        RedCLSMainClientService.sendSSMPetition(new SsmUserData(loginData.getContext(), LOGIN_ELEMENT,
                loginData.getUser(), loginData.getPass(), null), response, RedCLSMainClientService.LOGIN);
        return response;
    }

    /**
     * Login of the demo user, with the context last given to RedCLSMerchantConfigurationManager.
     */
    public static RedCLSLoginSsmResponse loginWithSSMDemo() {
        // Static context. While it is null the caller gets a genericError reply instead of a
        // NullPointerException.
        Context context = RedCLSMerchantConfigurationManager.context;
        if (context == null) {
            RedCLSLoginSsmResponse response = new RedCLSLoginSsmResponse();
            response.setCode(RedCLSErrorCodes.genericError);
            response.setDesc("ERROR: Context not available");
            return response;
        }
        return loginWithSSM(new RedCLSLoginData(context, DEMO_USER, DEMO_PASS));
    }

    public static RedCLSChangePassSsmResponse changePassWithSSM(RedCLSChangePassData changePassData) {
        RedCLSChangePassSsmResponse response = new RedCLSChangePassSsmResponse();
        RedCLSMainClientService.sendSSMPetition(new SsmUserData(changePassData.getContext(), CHANGE_PASS_ELEMENT,
                changePassData.getUser(), changePassData.getOldPass(), changePassData.getNewPass()),
                response, RedCLSMainClientService.CHANGE_PASS);
        return response;
    }

    public static ResponseData addTerminal(Context context, RedCLSLoginTransPetNuevoTerminal petNuevoTerminal) {
        try {
            // Failures are folded into a ResponseData with the exception's code and message, so
            // this method does not throw RedCLSProcesoErroneoException.
            return sendLoginTrans(context, RedCLSClientServicesSSMUtils.NEW_TERM_METHOD_SSM,
                    petNuevoTerminal.getPetition(), null, ResponseData.class);
        } catch (RedCLSProcesoErroneoException e) {
            ResponseData response = new ResponseData();
            response.setCode(e.getErrorCode());
            response.setDesc(e.getMsgReturn());
            return response;
        }
    }

    /**
     * Asks the server to disable the transparent login of this device and forgets it locally
     * (terminal id, keys, request data, state NO_DISPONIBLE) whatever the server answers.
     */
    public static void disableLoginTrans(Context context) {
        LTPreferences ltPreferences = LTPreferences.getInstance(context);
        // An id of 0 means no terminal is stored, so there is nothing to disable on the server.
        if (ltPreferences.getIDTerm() != 0) {
            RedCLSLoginTransLoginData data = new RedCLSLoginTransLoginData();
            data.setIdTerm(ltPreferences.getIDTerm());
            data.setTimestamp(System.currentTimeMillis());
            // Server and network errors are only logged. The local data is cleared below in every
            // case.
            try {
                ResponseData response = sendLoginTrans(context, RedCLSClientServicesSSMUtils.DESACTIVA_LOGIN_METHOD_SSM,
                        data.getPetition(ltPreferences.getCipher()), null, ResponseData.class);
                if (response.getCode() != 0) {
                    Log.w(TAG, "desactivaLogin: " + response.getCode() + " " + response.getDesc());
                }
            } catch (RedCLSProcesoErroneoException e) {
                Log.w(TAG, "desactivaLogin: " + e.getErrorCode() + " " + e.getMsgReturn());
            }
        }
        // Runs whatever the outcome above, also when no terminal was stored.
        ltPreferences.saveLTState(LoginTransState.NO_DISPONIBLE.ordinal());
        ltPreferences.saveIDTerm(0);
        ltPreferences.saveCipher(null);
        ltPreferences.saveSign(null);
        ltPreferences.clear();
    }

    /**
     * Access request of this device to a terminal. When the server creates the request (returns its
     * code) the state becomes SOLICITUD_ENVIADA, so that setActivationCode can follow; otherwise
     * the code is null.
     */
    public static RedCLSLoginTransSolicitudAccesoResponse solicitudAccesoSSM(Context context,
            RedCLSLoginTransSolicitudAccesoData data) {
        try {
            RedCLSLoginTransSolicitudAccesoResponse response = sendLoginTrans(context,
                    RedCLSClientServicesSSMUtils.SOLICITUD_LOGIN_METHOD_SSM, data.getPetition(), null,
                    RedCLSLoginTransSolicitudAccesoResponse.class);
            // A null request code means no request was created, and the stored state stays as it
            // was.
            if (response.getCodSolicitud() != null) {
                LTPreferences.getInstance(context).saveLTState(LoginTransState.SOLICITUD_ENVIADA.ordinal());
            }
            return response;
        } catch (RedCLSProcesoErroneoException e) {
            // On error an empty reply is returned, whose request code is null, and the state is
            // not touched.
            return new RedCLSLoginTransSolicitudAccesoResponse();
        }
    }

    /**
     * Device activation. On success the terminal id and both keys are stored and the chain
     * ACK -> session -> login of LoginTransTasks runs before this method returns; its outcome
     * reaches the listener (and the login reply is left in LTPreferences). The returned code is
     * the activation's own.
     */
    static RedCLSLoginTransDeviceActivationResponse peticionDeviceActivation(Context context,
            RedCLSLoginTransDeviceActivationData data, ListenerLoginTrans listener) {
        RedCLSLoginTransDeviceActivationResponse response;
        try {
            response = sendLoginTrans(context, RedCLSClientServicesSSMUtils.ACTIVACION_TERMINAL_METHOD_SSM,
                    data.getPetition(), null, RedCLSLoginTransDeviceActivationResponse.class);
        } catch (RedCLSProcesoErroneoException e) {
            // A failure before any reply carries the exception's code and message, and nothing is
            // stored.
            return new RedCLSLoginTransDeviceActivationResponse(e.getErrorCode(), e.getMsgReturn());
        }
        // The id and keys are saved before sendACK because later steps read them from
        // LTPreferences; sendLogin, for example, signs with getCipher().
        if (response.getCode() == 0) {
            LTPreferences ltPreferences = LTPreferences.getInstance(context);
            ltPreferences.saveIDTerm(response.getIdTerm());
            ltPreferences.saveCipher(response.getCipher());
            ltPreferences.saveSign(response.getSign());
            LoginTransTasks.sendACK(context, new RedCLSLoginTransPetAckData(response.getIdTerm()), listener);
        }
        return response;
    }

    /**
     * Transparent login: the request is signed with the cipher key and sent with the cookie of the
     * session opened just before. The reply's mensaje is the encrypted login; a JSON {code, desc}
     * instead is a server error, reported to the listener here (the message is then null).
     */
    static RedCLSLoginTransLoginEncriptedResponse sendLogin(Context context, RedCLSLoginTransLoginData loginData,
            String session, ListenerLoginTrans listener) {
        LTPreferences ltPreferences = LTPreferences.getInstance(context);
        try {
            // Without a session the login is not sent. It is reported to the listener as
            // genericError.
            if (session == null || session.isEmpty()) {
                throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.genericError, null);
            }
            String mensaje = sendLoginTrans(context, RedCLSClientServicesSSMUtils.LOGIN_METHOD_SSM,
                    loginData.getPetition(ltPreferences.getCipher()), ltPreferences.getSesionHeader());
            // An encrypted login is not JSON text. A mensaje starting with '{' is an error object
            // from the server.
            if (!mensaje.trim().startsWith("{")) {
                return new RedCLSLoginTransLoginEncriptedResponse(mensaje);
            }
            ResponseData error = new Gson().fromJson(mensaje, ResponseData.class);
            // A JSON reply with code 0 is still not a login, so it becomes
            // serverResponseWithError.
            throw (error.getCode() != 0)
                    ? RedCLSErrorCodes.getExceptionFromCode(error.getCode(), error.getDesc())
                    : RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.serverResponseWithError, null);
        } catch (RedCLSProcesoErroneoException e) {
            listener.onFail(e);
        } catch (JsonParseException e) {
            listener.onFail(RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.serverResponseWithError, null));
        }
        // Every failure path reaches this line after the listener has been told, so callers must
        // expect a null message.
        return new RedCLSLoginTransLoginEncriptedResponse(null);
    }

    /**
     * Posts the envelope to the login-transparent controller and reads the reply's mensaje as the
     * given Gson type.
     */
    private static <T> T sendLoginTrans(Context context, String service, String petition, String jsession,
            Class<T> type) throws RedCLSProcesoErroneoException {
        String mensaje = sendLoginTrans(context, service, petition, jsession);
        try {
            // Gson returns null for an empty mensaje. A null result and a parse error both become
            // serverResponseWithError.
            T response = new Gson().fromJson(mensaje, type);
            if (response != null) return response;
        } catch (JsonParseException e) {
            Log.w(TAG, service + ": " + e.getMessage());
        }
        throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.serverResponseWithError, null);
    }

    /**
     * Posts the envelope (field datoEntrada) and returns the mensaje of the reply envelope. Network
     * failures give 1010/1004, an HTTP status other than 200 gives 41, a reply without mensaje 1021.
     */
    private static String sendLoginTrans(Context context, String service, String petition, String jsession)
            throws RedCLSProcesoErroneoException {
        Log.d("peticion " + service, "" + petition);
        HttpResponse response;
        try {
            response = RedCLSHttpPetition.sendHttps(context, RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(),
                    service, DATO_ENTRADA, petition, jsession);
        } catch (RedCLSServerInaccesibleException e) {
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithWebServiceFailed, null);
        } catch (RedCLSNoConnectionException e) {
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.noInternetConnection, null);
        }
        if (response == null) {
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithWebServiceFailed, null);
        }
        es.lorlavan.paysys.clientServicesSSM.ResponseData responseData = new es.lorlavan.paysys.clientServicesSSM.ResponseData();
        // proccessComonResponse never returns null. An unparsable body gives an empty object,
        // which then fails the mensaje check below.
        JSONObject json = RedCLSJSONParser.proccessComonResponse(response, responseData);
        Log.d("respuesta " + service, json.toString());
        // The HTTP status is checked first; the body is read as an envelope only after a 200.
        if (responseData.getRespuestaHttp() != 200) {
            throw new RedCLSProcesoErroneoException("ERROR: HTTP Error CODE:" + responseData.getRespuestaHttp(),
                    RedCLSErrorCodes.STATUS_KO_INDETERMINATE_ERROR);
        }
        PetitionData peticion;
        try {
            // The org.json object is serialized back to text so that Gson can map it onto
            // PetitionData.
            peticion = new Gson().fromJson(json.toString(), PetitionData.class);
        } catch (JsonParseException e) {
            peticion = null;
        }
        if (peticion == null || peticion.getMensaje() == null) {
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.serverResponseWithError, null);
        }
        return peticion.getMensaje();
    }

    /**
     * XML of the user/password requests (login and password change), signed like the registration:
     * pwd = SHA(password + user), hc = SHA of the fields, licence, device id and bundle, with pwd
     * again at the end. newPwd is sent only for the password change.
     */
    private static class SsmUserData extends RedCLSGenericLibraryData {

        private final String element;
        private final String userId;
        private final String pass;
        private final String newPass;

        SsmUserData(Context context, String element, String userId, String pass, String newPass) {
            this.setContext(context);
            this.element = element;
            this.userId = userId;
            this.pass = pass;
            this.newPass = newPass;
        }

        @Override
        public String generateXML() throws RedCLSProcesoErroneoException {
            String idDisp = RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(getContext());
            String bundle = RedCLSClientServicesSSMUtils.getAppBundle(getContext());
            String verSdk = RedCLSConfigurationLibrary.getVerSdk();
            String verApp = RedCLSClientServicesSSMUtils.getVerApp(getContext());
            String so = RedCLSClientServicesSSMUtils.getOperativeSystem();
            // Como en el registro, el dígito de control de estas peticiones es fijo
            int dc = 1;
            String pwd, newPwd, hc;
            try {
                // The password comes before the user, e.g. pass "abc" with user "u1" hashes
                // "abcu1".
                pwd = RedCLSCifradoUtil.SHA(pass + userId);
                // For a login the hash input gets nothing from newPwd, and the newPwd node is left
                // out below.
                newPwd = (newPass != null) ? RedCLSCifradoUtil.SHA(newPass + userId) : "";
                // Field order decides the hash. Reordering or adding a field changes hc. pwd
                // appears both first and last.
                hc = RedCLSCifradoUtil.SHA(userId + pwd + newPwd + verSdk + verApp + so + dc
                        + RedCLSConfigurationLibrary.getAppLicense() + idDisp + bundle + pwd);
            } catch (RedCLSCifradoException e) {
                throw new RedCLSProcesoErroneoException(e, "Error in request signature", RedCLSErrorCodes.genericError);
            }

            StringBuilder xml = new StringBuilder();
            xml.append("<").append(element).append(">");
            appendNode(xml, "userId", userId);
            appendNode(xml, "pwd", pwd);
            // Same condition as the hash, so the newPwd node is present exactly when the new
            // password went into hc.
            if (newPass != null) appendNode(xml, "newPwd", newPwd);
            appendNode(xml, "idDisp", idDisp);
            appendNode(xml, "bundle", bundle);
            appendNode(xml, "verSdk", verSdk);
            appendNode(xml, "verApp", verApp);
            appendNode(xml, "so", so);
            appendNode(xml, "dc", String.valueOf(dc));
            appendNode(xml, "hc", hc);
            xml.append("</").append(element).append(">");
            // lleva el hash de la contraseña, no se registra
            Log.d("peticion " + element + " paysys", element + " generado");
            return xml.toString();
        }

        private static void appendNode(StringBuilder xml, String name, String value) {
            // String.valueOf turns a null into the text "null" instead of throwing. &, < and > are
            // escaped so a value cannot open or close a tag.
            String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            xml.append("<").append(name).append(">").append(text).append("</").append(name).append(">");
        }
    }
}
