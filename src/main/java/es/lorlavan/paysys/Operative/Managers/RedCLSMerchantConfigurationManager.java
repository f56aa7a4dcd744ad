/*
 * Drives the merchant login flows: plain and demo login, password change and reminder, access
 * requests, device activation with a code, and automatic login, mostly by delegating to
 * RedCLSEnrollmentLibrary and LoginTransTasks. The steps of the login without password share state
 * through LTPreferences. solicitudAcceso or autoLogin store the access request JSON and the
 * request code, and setActivationCode reads them back while the stored state is SOLICITUD_ENVIADA.
 * It then sends the device activation and clears the preferences after reading the stored reply.
 * All members are static, so the context, the preferences handle and the activation code hold the
 * values from the last call that set them.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.DTO.RedCLSChangePassData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.ListenerLoginTrans;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.LoginTransTasks;
import es.lorlavan.paysys.clientServicesSSM.RedCLSChangePassSsmResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.clientServicesSSM.RedCLSEnrollmentLibrary;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginTransAutoLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransAutologinResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetNuevoTerminal;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSMerchantConfigurationManager {

    protected static final String TAG = "RedCLSMerchantConfigurationManager";

    /**
     * Set by most entry points and read by the listener callbacks, which have no context of their
     * own.
     */
    public static Context context;

    /**
     * Null until a method calls initPreferences; loginWithoutUser never calls it, so its callback
     * tests for null.
     */
    private static LTPreferences ltPreferences;

    /**
     * Holds the trimmed code from the latest setActivationCode call that reached the activation
     * step.
     */
    public static String activationCode;

    /**
     * The terminal id stored in the preferences overrides whatever id the request carried before
     * it is handed to the library.
     */
    public static ResponseData addTerminal(Context context, RedCLSLoginTransPetNuevoTerminal petNuevoTerminal){
        RedCLSMerchantConfigurationManager.context = context;
        initPreferences(context);
        petNuevoTerminal.setIdTerm(ltPreferences.getIDTerm());
        return RedCLSEnrollmentLibrary.addTerminal(context, petNuevoTerminal);
    }

    /**
     * Sends autoLoginData's petition to the /autoLogin service. On HTTP 200 with code 0 it stores
     * the access request as solicitudAcceso would, then completes activation at once through
     * setActivationCode, using a message built from the returned activation code.
     */
    public static RedCLSLoginTransLoginResponse autoLogin(Context context, RedCLSLoginTransAutoLoginData autoLoginData){
        RedCLSMerchantConfigurationManager.context = context;
        initPreferences(context);
        RedCLSLoginTransAutologinResponse response = new RedCLSLoginTransAutologinResponse();

        String datoEntrada = autoLoginData.getPetition();

        Log.d("peticion auto Login", datoEntrada);

        // Realizamos la petición
        HttpResponse res;

        try {
            res = RedCLSHttpPetition.sendHttps(context, RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(), "/autoLogin", "datoEntrada", datoEntrada, null);

        } catch (RedCLSServerInaccesibleException e) {
            response.setCode(RedCLSErrorCodes.communicationWithWebServiceFailed);
            response.setDesc("ERROR: Inaccesible server");
            // A connection failure becomes an error response carrying
            // communicationWithWebServiceFailed; missing connectivity, handled below, uses
            // noInternetConnection instead.
            RedCLSProcesoErroneoException exception = new RedCLSProcesoErroneoException("Se ha producido un error en la comunicación con el webservice", RedCLSErrorCodes.communicationWithWebServiceFailed);
            return new RedCLSLoginTransLoginResponse(context, exception);
        }
        catch (RedCLSNoConnectionException e) {
            response.setCode(RedCLSErrorCodes.noInternetConnection);
            response.setDesc("ERROR: No Connection");
            RedCLSProcesoErroneoException exception = new RedCLSProcesoErroneoException("No se detecta conexión a internet", RedCLSErrorCodes.noInternetConnection);
            return new RedCLSLoginTransLoginResponse(context, exception);
        }

        // Creamos la respuesta.
        es.lorlavan.paysys.clientServicesSSM.ResponseData responseData = new es.lorlavan.paysys.clientServicesSSM.ResponseData();
        JSONObject json;
        // The parser fills responseData with the HTTP status and returns the body as JSON; the
        // status, not the body, decides the branch below.
        json = RedCLSJSONParser.proccessComonResponse(res, responseData);

        String jsonStr = json.toString();
        String defaultSession = "";
        Log.d("respuesta autologin", ""+jsonStr);

        if (responseData.getRespuestaHttp() == 200) { // 200 es el código de ok de http

            Gson gson = new Gson();
            String jsonRespuesta = json.toString();
            // The body is an envelope whose message (getMensaje) is itself JSON text, so it is
            // parsed twice: first into PetitionData, then that message into the auto-login
            // response.
            PetitionData petitionResponseData = gson.fromJson(jsonRespuesta, PetitionData.class);
            jsonStr = petitionResponseData.getMensaje();

            response = gson.fromJson(jsonStr, RedCLSLoginTransAutologinResponse.class);

            // Any nonzero code is returned as an error response carrying the service's own
            // description and code.
            if(response.getCode() == 0){

                // generar el MSG
                String msg = autoLoginData.getMSG(context, response.getDatosActivacion().getCodAct());
                // guardar el estado de solicitud enviada
                ltPreferences.saveLTState(LoginTransState.SOLICITUD_ENVIADA.ordinal());

                // fabricar una respuesta de la solicitud de acceso con el codigo de solicitud
                RedCLSLoginTransSolicitudAccesoData solicitudAccesoData = new RedCLSLoginTransSolicitudAccesoData(context);
                solicitudAccesoData.setFuc(response.getDatosActivacion().getFuc());
                // Integer.parseInt throws NumberFormatException on a terminal that is not all
                // digits, such as "12a", and nothing here catches it.
                solicitudAccesoData.setTerminal(Integer.parseInt(response.getDatosActivacion().getTerminal()));
                solicitudAccesoData.setTipo(response.getDatosActivacion().getTipo());

                RedCLSLoginTransSolicitudAccesoResponse solicitudAccesoResponse = new RedCLSLoginTransSolicitudAccesoResponse ();
                solicitudAccesoResponse.setCodSolicitud(""+response.getDatosActivacion().getIdSolicitud());

                // guardar la informacion de la solicitud y el codigo de solicitud en el SP
                ltPreferences.saveSAData(gson.toJson(solicitudAccesoData));
                // The state saved above and the request JSON and code saved here are what
                // setActivationCode checks and reads, so all three must be stored before that
                // call. The state is written as an ordinal that getCurrentLoginTransState reads
                // back through its switch, so the enum order and that switch must agree.
                ltPreferences.saveCS(solicitudAccesoResponse.getCodSolicitud());

                // ejecutar el activar el login
                RedCLSLoginTransLoginResponse loginResponse = setActivationCode(msg, context);

                // Falls back to an empty session when no session header is stored.
                loginResponse.setJsession(ltPreferences.getSesionHeader() != null ? ltPreferences.getSesionHeader() : defaultSession);
                return loginResponse;

            }else{
                RedCLSProcesoErroneoException exception = new RedCLSProcesoErroneoException(response.getDesc(), response.getCode());
                return new RedCLSLoginTransLoginResponse(context, exception);
            }


        }else{
            //Error al login
            response.setCode(RedCLSErrorCodes.STATUS_KO_INDETERMINATE_ERROR);
            response.setDesc("ERROR: HTTP Error CODE:"+responseData.getRespuestaHttp());
            // The HTTP status goes into the message, so a 500 reply yields "ERROR: HTTP Error
            // CODE:500" with STATUS_KO_INDETERMINATE_ERROR.
            RedCLSProcesoErroneoException exception = new RedCLSProcesoErroneoException("ERROR: HTTP Error CODE:"+responseData.getRespuestaHttp(), RedCLSErrorCodes.STATUS_KO_INDETERMINATE_ERROR);
            return new RedCLSLoginTransLoginResponse(context, exception);

        }
    }

    public static RedCLSChangePassSsmResponse changePass(RedCLSChangePassData changePassData){

        return RedCLSEnrollmentLibrary.changePassWithSSM(changePassData);
    }

    public static void disableLoginTrans(Context context){
        RedCLSEnrollmentLibrary.disableLoginTrans(context);
    }

    /**
     * The instance of the context's application, the one that LoginTransTasks and
     * RedCLSEnrollmentLibrary write to.
     */
    private static void initPreferences(Context context){
        ltPreferences = LTPreferences.getInstance(context);
    }

    public static String getActivationCode() {
        return activationCode;
    }

    /**
     * Devuelve el estado actual del login transparente en el equipo
     *
     * @param context Contexto
     * @return LoginTransState Estado del login transparente en el equipo.
     */
    public static LoginTransState getCurrentLoginTransState(Context context) {
        RedCLSMerchantConfigurationManager.context = context;
        initPreferences(context);
        // Maps the stored integer to a state: 1 gives SOLICITUD_ENVIADA, 2 gives CODIGO_ACTIVADO,
        // and 0 or any other value gives NO_DISPONIBLE, so a stored 7 reads as not available.
        switch (ltPreferences.getLTState()) {
            case 0:
                return LoginTransState.NO_DISPONIBLE;

            case 1:
                return LoginTransState.SOLICITUD_ENVIADA;

            case 2:
                return LoginTransState.CODIGO_ACTIVADO;

            default:
                return LoginTransState.NO_DISPONIBLE;
        }
    }

    public static RedCLSLoginSsmResponse login(RedCLSLoginData loginData){

        return RedCLSEnrollmentLibrary.loginWithSSM(loginData);
    }

    public static RedCLSLoginSsmResponse loginDemo(){

        return RedCLSEnrollmentLibrary.loginWithSSMDemo();
    }

    /**
     * Sends the stored session through LoginTransTasks; the reply comes from sendSesion itself,
     * and any exception it throws becomes an access-request-not-confirmed error.
     */
    public static RedCLSLoginTransLoginResponse loginWithoutUser(Context context) {

        try{
            return LoginTransTasks.sendSesion(context, new ListenerLoginTrans() {
                @Override
                public void onReceiveResponse() {
                    // Clears all stored login data once a reply arrives; ltPreferences is null
                    // here unless an earlier call in this process initialized it.
                    if (ltPreferences != null)
                        ltPreferences.clear();
                }

                @Override
                public void onFail(RedCLSProcesoErroneoException ex) {
                    // Uses the context stored by an earlier call, since this method never sets the
                    // static one.
                    initPreferences(RedCLSMerchantConfigurationManager.context);
                    new RedCLSLoginTransLoginResponse(RedCLSMerchantConfigurationManager.context, ex);
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
            return new RedCLSLoginTransLoginResponse(context,
                    RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED, "No se ha realizado una solicitud de acceso o esta ha sido erronea"));
        }
    }

    /**
     * Envia la petición de recordar password mediante el WS de TPVPC
     *
     * @param context Contexto actual de la aplicación
     * @param usuario Nombre de usuario al que se le va a mandar el correo
     * @return <code>boolean</code> False si se ha producido algún error en el envío del correo
     */
    public static boolean  recordarPassword(Context context, String usuario) {
        RedCLSMerchantConfigurationManager.context = context;
        // JSONObject.quote escapes the name, so usuario ab"c gives {"body":{"usuario":"ab\"c"}}; a
        // failed request logs its message and returns false.
        String jsonRecordar = "{\"body\":{\"usuario\":" + JSONObject.quote(usuario) + "}}";

        try {
            RedCLSiTPVPCConection tpvpcConection = new RedCLSiTPVPCConection(ServiceUrls.getRecordarPasswordUrl(), ServiceUrls.getNameSpaceUrl().toString());
            Log.d("peticion recordar pass", jsonRecordar);
            return tpvpcConection.peticionTPVPCRecordarDatos(ServiceUrls.getRecordarPasswordUrl(), jsonRecordar);
        } catch (RedCLSProcesoErroneoException e) {
            Log.e(TAG, e.getMsgReturn());
        }
        return false;
    }

    /**
     * Runs the activation only while the stored state is SOLICITUD_ENVIADA. Otherwise, or when the
     * stored reply is not valid JSON, it returns an access-request-not-confirmed error.
     */
    public static RedCLSLoginTransLoginResponse setActivationCode(String activationCode, Context context ) {
        RedCLSMerchantConfigurationManager.context = context;
        initPreferences(context);

        String response = null;
        String solicitudAccesoData = ltPreferences.getSAData();
        Gson gson= new Gson();

        if (getCurrentLoginTransState(context) == LoginTransState.SOLICITUD_ENVIADA){
            // segunda fase, envio el codigo de activacion para fabricar los datos
            // del dispositivo
            RedCLSMerchantConfigurationManager.activationCode = activationCode.trim();
            // The device data is rebuilt from the request JSON stored by solicitudAcceso or
            // autoLogin; the code was trimmed above, so " 1234 " becomes "1234", and a null code
            // throws NullPointerException.
            RedCLSLoginTransSolicitudAccesoData solicitudAccesoDataObject = gson.fromJson(solicitudAccesoData, RedCLSLoginTransSolicitudAccesoData.class);
            RedCLSLoginTransDeviceActivationData deviceActivationData = new RedCLSLoginTransDeviceActivationData();

            deviceActivationData.setFuc(solicitudAccesoDataObject.getFuc());
            deviceActivationData.setTerminal(solicitudAccesoDataObject.getTerminal());
            deviceActivationData.setTipo(solicitudAccesoDataObject.getTipo());
            deviceActivationData.setIdDisp(solicitudAccesoDataObject.getIdDisp());
            deviceActivationData.setSo(solicitudAccesoDataObject.getSO());
            deviceActivationData.setBundle(solicitudAccesoDataObject.getBundle());
            deviceActivationData.setVersionLib(solicitudAccesoDataObject.getVersionLib());
            deviceActivationData.setVersionApp(solicitudAccesoDataObject.getVersionApp());
            // The stored request code must be numeric text, since Long.parseLong throws on
            // anything else.
            deviceActivationData.setIdSolicitud(Long.parseLong(ltPreferences.getCS()));
            // Milliseconds since the epoch at the moment of sending.
            deviceActivationData.setTimestamp(System.currentTimeMillis());

            // Tras sendDeviceActivation se lee la respuesta guardada en las preferencias.
            LoginTransTasks.sendDeviceActivation(context, deviceActivationData, new ListenerLoginTrans() {
                @Override
                public void onReceiveResponse() {
                }

                @Override
                public void onFail(RedCLSProcesoErroneoException ex) {
                    // On failure the error JSON is written to the same preference the reply is
                    // read from below, so both outcomes reach the caller through one path.
                    initPreferences(RedCLSMerchantConfigurationManager.context);

                    RedCLSLoginTransLoginResponse loginTransLoginResponse = new RedCLSLoginTransLoginResponse(RedCLSMerchantConfigurationManager.context, ex);
                    String msg = loginTransLoginResponse.getJSonFronDataError().toString();
                    ltPreferences.saveLTResponse(msg);
                }
            });
            // Relies on sendDeviceActivation having finished and stored its reply or error before
            // it returns; the preferences are cleared only after the stored text parses as JSON.
            response = ltPreferences.getLtresponse();
            try {
                JSONObject jsonObject = new JSONObject(response);
                ltPreferences.clear();
                return new RedCLSLoginTransLoginResponse(jsonObject, context);
            } catch (JSONException e) {

                e.printStackTrace();
            }

        }

        return new RedCLSLoginTransLoginResponse(context, RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED, "No se ha realizado una solicitud de acceso o esta ha sido erronea"));
    }

    /**
     * Sends the access request, then stores its JSON and the returned request code so a later
     * setActivationCode can rebuild the device data from them.
     */
    public static RedCLSLoginTransSolicitudAccesoResponse solicitudAcceso(Context context, RedCLSLoginTransSolicitudAccesoData data){
        RedCLSMerchantConfigurationManager.context = context;
        RedCLSLoginTransSolicitudAccesoResponse response = RedCLSEnrollmentLibrary.solicitudAccesoSSM(context, data);

        Gson gson= new Gson();
        String solicitudAccesoJson = gson.toJson(data);

        initPreferences(context);
        ltPreferences.saveSAData(solicitudAccesoJson);
        ltPreferences.saveCS(response.getCodSolicitud());

        return response;
    }


}
