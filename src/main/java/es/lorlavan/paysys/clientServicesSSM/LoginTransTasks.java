/*
 * Runs the transparent-login exchange for a terminal as a chain of blocking calls. sendACK
 * continues to sendSesion when the result code is zero. sendSesion stores the session and its
 * header in LTPreferences and, on success, calls sendLogin. sendLogin sends the terminal id and a
 * timestamp, then decrypts the server's reply. Each step reports to the same ListenerLoginTrans,
 * calling onReceiveResponse on success or onFail with an exception built from the server's code
 * and description, and the static exception field keeps the last failure built by any of these
 * methods.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginEncriptedResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetAckData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.SessionResponse;

import java.util.Objects;

import org.json.JSONObject;

public class LoginTransTasks{

    /**
     * Every failure path in this class overwrites this field, and because it is static, all
     * callers share and replace the same value.
     */
    private static RedCLSProcesoErroneoException exception;

    /**
     * The sendSesion result is discarded here, so the listener is the only way the login outcome
     * reaches the caller.
     */
    static void sendACK(Context context, RedCLSLoginTransPetAckData data, ListenerLoginTrans listener){
        ResponseData response = RedCLSMainClientService.sendACK(context, data);
        if ( response.getCode() == 0){
            //Envío de información de sesión.
            sendSesion(context, listener);
        }else {
            exception = RedCLSErrorCodes.getExceptionFromCode( response.getCode(), response.getDesc());
            listener.onFail( exception );
        }
    }

    /**
     * A zero code only triggers onReceiveResponse, with no data passed on. Any other code becomes
     * an exception through RedCLSErrorCodes and goes to onFail.
     */
    public static void sendDeviceActivation(Context context, RedCLSLoginTransDeviceActivationData data, ListenerLoginTrans listener){
        RedCLSLoginTransDeviceActivationResponse activationResponse = RedCLSEnrollmentLibrary.peticionDeviceActivation(context, data, listener);
        if ( activationResponse.getCode() == 0){
            listener.onReceiveResponse();
        }else {
            exception = RedCLSErrorCodes.getExceptionFromCode( activationResponse.getCode(), activationResponse.getDesc());
            listener.onFail( exception );
        }
    }

    /**
     * Precondition: sendSesion must already have stored the session and its header, since both are
     * read back from LTPreferences here. Every failure path except a non-null response with a null
     * encrypted message calls onFail and then returns a response that wraps the exception.
     */
    private static RedCLSLoginTransLoginResponse sendLogin(Context context, ListenerLoginTrans listener){
        LTPreferences ltPreferences = LTPreferences.getInstance(context);
        String error = null;
        RedCLSLoginTransLoginData loginData = new RedCLSLoginTransLoginData();
        loginData.setIdTerm(ltPreferences.getIDTerm());
        loginData.setTimestamp(System.currentTimeMillis());
        try {
            String session = ltPreferences.getSesion();
            // The request goes out with the static context from
            // RedCLSMerchantConfigurationManager, not the context argument.
            RedCLSLoginTransLoginEncriptedResponse encryptedResponse = RedCLSEnrollmentLibrary.sendLogin(RedCLSMerchantConfigurationManager.context, loginData, session, listener);
            // Una respuesta nula provoca una excepción que se trata como petición no válida
            if (encryptedResponse == null || encryptedResponse.getEncriptedMessage() != null){
                // The SHA-256 of the stored session, together with the stored sign, is the key
                // material passed to the decryption.
                String sessionEncodedB64 = CifradoUtil.sha256(session);
                Objects.requireNonNull(encryptedResponse);
                String jsonDescifrado = CifradoUtil.decryptMobileMessage(encryptedResponse.getEncriptedMessage(), ltPreferences.getSign(), sessionEncodedB64);
                if (jsonDescifrado != null) {
                    Log.d("mensaje descifrado", "" + jsonDescifrado);

                    JSONObject jsonDescifradoData = new JSONObject(jsonDescifrado);
                    RedCLSLoginTransLoginResponse responseDescifrado = new RedCLSLoginTransLoginResponse(jsonDescifradoData, context);
                    responseDescifrado.setJsession(ltPreferences.getSesionHeader());
                    // The decrypted JSON is saved and the control digit reset to 0 before the code
                    // check, so a reply carrying a non-zero code is stored as well.
                    ltPreferences.saveLTResponse(jsonDescifrado);
                    ltPreferences.saveControlDigit(0);
                    if (responseDescifrado.getCode() != 0) {
                        exception = RedCLSErrorCodes.getExceptionFromCode(responseDescifrado.getCode(), responseDescifrado.getDesc());
                        listener.onFail(exception);
                        return new RedCLSLoginTransLoginResponse(context, exception);
                    } else {
                        // Only a zero code inside the decrypted reply sets the state, and it is
                        // stored by ordinal, so reordering LoginTransState would change the
                        // meaning of values already persisted.
                        ltPreferences.saveLTState(LoginTransState.CODIGO_ACTIVADO.ordinal());
                        listener.onReceiveResponse();
                        return responseDescifrado;
                    }
                } else {
                    //Error en mensaje que nos devuelve el servidor
                    error = "Petición no válida";
                    exception = RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.genericError, error);
                    listener.onFail(exception);
                    return new RedCLSLoginTransLoginResponse(context, exception);
                }
            }else {
                // The listener is not called on this path; the failure reaches the caller only
                // through the response returned at the end of the method.
                error = "La respuesta del servidor contiene un error";
                exception = RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.genericError, error);
            }
        }catch (Exception e){
            // Any exception, including a JSON parsing error or the null-response case, ends in the
            // same generic error.
            e.printStackTrace();
            error = "Petición no válida";
            exception = RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.genericError, error);
            listener.onFail(exception);
            return new RedCLSLoginTransLoginResponse(context, exception);
        }
        return new RedCLSLoginTransLoginResponse(context, exception);
    }

    public static RedCLSLoginTransLoginResponse sendSesion(Context context, ListenerLoginTrans listener){
        //Tarea de obtencion de sesion
        SessionResponse response = RedCLSMainClientService.sendIDSession(context);
        LTPreferences ltPreferences = LTPreferences.getInstance(context);
        // Session and header are saved before the code is checked, so a failed request still
        // replaces the values kept from an earlier run.
        ltPreferences.saveSession(response.getSession());
        ltPreferences.saveSessionHeader(response.getHeaderSession());
        if ( response.getCode() == 0){
            //Envío de los parámetros de login
            return sendLogin(context, listener);
        }else {
            exception = RedCLSErrorCodes.getExceptionFromCode( response.getCode(), response.getDesc());
            listener.onFail( exception );
            return new RedCLSLoginTransLoginResponse(context, exception);
        }
    }
}
