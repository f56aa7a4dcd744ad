/*
 * Sends one operation to the remote service and turns the reply into a typed response. The type
 * code picks the endpoint function and the message name, the request body is the XML built from
 * operData, and the session id is taken from the terminal's user. The reply string is parsed by
 * the response class that the type selects. Failures are not thrown; the caller's response object
 * is filled with the error and returned instead.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;

import java.io.IOException;

import org.apache.http.util.EntityUtils;

class OperativeSender {



    /**
     * For a type other than 1, 8 or 4, sFunction and message stay null and are still sent. On any
     * of the caught exceptions the response passed in is returned filled with the error (code
     * 1010 unless the exception carries its own).
     */
    static RedCLSGenericOperativeResponse sendOperation(Context context, RedCLSGenericOperativeData operData, RedCLSGenericOperativeResponse response, int type){
        // The type is recorded on operData before any step can fail, so it stays set even when an
        // error is returned.
        operData.setType(type);
        String sFunction = null;
        String message = null;

        // Types 1 and 8 share the message name and differ only in function path, while type 4 uses
        // its own pair.
        switch(type){
            case 1:
                sFunction = "/realizarOperacion";
                message = "datoEntrada";
                break;
            case 8:
                sFunction = "/devoTPVV";
                message = "datoEntrada";
                break;
            case 4:
                sFunction = "/consultaFechaTPVVirtual";
                message = "consultaFecha";
                break;
        }

        try {
            String xml = operData.generateXML(context);
            // A null XML goes down the same error path as a network failure, so nothing is sent.
            if (xml == null)
                throw new RedCLSProcesoErroneoException("Error in encryption signature", RedCLSErrorCodes.genericError);
            // operData must carry terminal data with a user, because a NullPointerException here
            // is not among the caught exceptions.
            String reply = EntityUtils.toString(RedCLSHttpPetition.sendHttps(context, RedCLSClientServicesSSMUtils.dameURLSSM(), sFunction, message, xml, operData.getTerminalData().getUser().getJsession()).getEntity());

            // For types 1, 8 and 4 a new response object replaces the one passed in; for any other
            // type the caller's object is returned unchanged.
            switch(type){
                case 1:
                    response = new RedCLSVirtualPaymentResponse(reply);
                    break;
                case 8:
                    response = new RedCLSVirtualPaymentResponse(reply);
                    break;
                case 4:
                    response = new RedCLSDateVirtualQueryResponse(reply);
                    break;
            }
        } catch (IOException | RedCLSNoConnectionException | RedCLSServerInaccesibleException | RedCLSProcesoErroneoException e) {
            e.printStackTrace();
            // An IO, no-connection or server-unreachable exception is wrapped with the
            // communication-failure code, while a process exception keeps its own message and
            // code.
            response.fillWithException(e instanceof RedCLSProcesoErroneoException ? (RedCLSProcesoErroneoException) e
                    : new RedCLSProcesoErroneoException("Imposible realizar la conexi\u00f3n con el servidor", RedCLSErrorCodes.communicationWithWebServiceFailed));
        }

        return response;
    }
}
