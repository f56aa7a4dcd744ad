/*
 * Sends pre-authorization SOAP requests (cancellation, confirmation and replacement) to the web
 * service at ServiceUrls.getSoapWsdlUrl() through RedCLSiTPVPCConection and turns the replies into
 * results. Each method builds its own connection, logs the request and reply, and catches
 * RedCLSProcesoErroneoException so callers never see it. Instead, each signals failure with its
 * own default value: an empty string, a confirmation response built from "", or null.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;

public class RedCLSPreautorizationManager {

    /**
     * Returns only the "mensaje" field of the reply, or "" when the reply has no such text or the
     * request fails.
     */
    public static String peticionAnulacionPreautorizacion(RedCLSTerminalData terminalData, RedCLSTransactionData transacData){
        String respuesta = "";


        try{
            RedCLSiTPVPCConection tpvpcConection = new RedCLSiTPVPCConection(ServiceUrls.getSoapWsdlUrl(), "http://webservices.tpvpc.example/");

            String xmlAnulacion = tpvpcConection.msgAnulacion(RedCLSiTPVPCGeneration.TIPO_OPERACION_PREAUTORIZACION_ANULACION, terminalData, transacData);
            Log.d("peticion tpvpc",xmlAnulacion);
            String ticket = tpvpcConection.peticionAnulacion(ServiceUrls.getSoapWsdlUrl(), xmlAnulacion);

            //Tomar respuesta
            if (ticket.contains("mensaje")){
                respuesta = RedCLSXmlParser.parserCampoRespuesta(ticket, "mensaje");
            }
            Log.d("respuesta tpvpc",ticket);
        }catch(RedCLSProcesoErroneoException e){
            Log.e("RedCLSPreautorizationManager", e.getMsgReturn());
        }
        return respuesta;
    }

    public static RedCLSConfirmationResponse peticionConfirmacion(Context context, RedCLSRefundData refundData){
        String respuesta = null;
        // Built up front so that a failed request still returns a non-null response, built from an
        // empty string.
        RedCLSConfirmationResponse response = new RedCLSConfirmationResponse("");
        try{
            RedCLSiTPVPCConection tpvpcConection = new RedCLSiTPVPCConection(ServiceUrls.getSoapWsdlUrl(), "http://webservices.tpvpc.example/");

            String confirmationXML = refundData.generateXML(context);

            respuesta = tpvpcConection.peticionConfirmacion(ServiceUrls.getSoapWsdlUrl(), confirmationXML);
            //Eliminamos el soap
            respuesta = RedCLSXmlParser.removeSoapEnvelope(respuesta);
            response = new RedCLSConfirmationResponse(respuesta);
            Log.d("respuesta tpvpc",response.toString());
        }catch(RedCLSProcesoErroneoException ex){
            Log.e("RedCLSPreautorizationManager", ex.getMsgReturn());
        }
        return response;
    }

    /**
     * Returns the raw reply unparsed, or null when the request fails; the int currency is passed
     * on as its decimal text.
     */
    public static String peticionReemplazoPreautorizacion(String numeroAutorizacionAntiguo, RedCLSTerminalData terminalData, RedCLSTransactionData transacData) {
        String respuesta = null;
        try {
            RedCLSiTPVPCConection tpvpcConection = new RedCLSiTPVPCConection(ServiceUrls.getSoapWsdlUrl(), "http://webservices.tpvpc.example/");

            String peticion = tpvpcConection.msgAnulacion(RedCLSiTPVPCGeneration.TIPO_OPERACION_PREAUT_REEMPLAZO, transacData.getIdentifierRTS(),
                    transacData.getOrder(), terminalData, numeroAutorizacionAntiguo,
                    transacData.getCurrency() + "", transacData.getInvoice());

            Log.d("peticion tpvpc", peticion);

            respuesta = tpvpcConection.peticionAnulacion(ServiceUrls.getSoapWsdlUrl(), peticion);

            Log.d("respuesta tpvpc", respuesta);
        } catch (RedCLSProcesoErroneoException ex) {
            Log.e("RedCLSPreautorizationManager", ex.getMsgReturn());
        }

        return respuesta;
    }
}
