/*
 * Static entry points that send cancellation and refund requests to the SOAP payment service and
 * turn the replies into results. peticionAnulacion builds and posts a cancellation, then maps the
 * resultado and codigo fields to an int, calling itself again when the reply carries no codigo.
 * peticionDevolucion sends the XML from RedCLSRefundData and parses the reply, with its SOAP
 * envelope removed, into a RedCLSRefundResponse.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;

/**
 * Facade component for refund operations
 */
public class RedCLSRefundManager {
    /**
     * Retries of the cancellation request in progress without a response code
     */
    private static int retryCount = 0;

    /**
     * Do a cancellation operation
     */
    public static synchronized int peticionAnulacion(RedCLSTerminalData data, String idRTSOriginal, String pedido) {
        try {
            RedCLSiTPVPCConection conexion = new RedCLSiTPVPCConection(ServiceUrls.getSoapWsdlUrl(), "http://webservices.tpvpc.example/");
            String mensajeAnulacion = conexion.msgAnulacionECI(data, idRTSOriginal, pedido);
            String respuestaAnulacion = conexion.peticionAnulacion(ServiceUrls.getSoapWsdlUrl(), mensajeAnulacion);
            String resultado = RedCLSXmlParser.parserCampoRespuesta(respuestaAnulacion, "resultado");
            String status = RedCLSXmlParser.parserCampoRespuesta(respuestaAnulacion, "codigo");
            Log.d("respuesta anulacion", respuestaAnulacion);
            // A reply of Autorizada returns 0. Once the counter reaches 2, the call stops
            // retrying. Worked example: the first call gets no codigo, so the counter goes to 1
            // and it retries. The second call also gets no codigo, so the counter goes to 2 and it
            // retries again. The third request then returns either 0 or genericError, which means
            // at most three requests in total.
            if ((resultado != null && resultado.equalsIgnoreCase("Autorizada")) || retryCount >= 2) {
                // This inner check tells the retry limit apart from an authorised reply: reaching
                // the limit without Autorizada returns genericError.
                if (resultado == null || !resultado.equalsIgnoreCase("Autorizada")) {
                    return RedCLSErrorCodes.genericError;
                }
                return 0;
            } else if (status == null || !status.equals("TPV-PC0123")) {
                if (status != null) {
                    try {
                        // A numeric codigo is returned as it stands. For example, "905" gives 905,
                        // while non-numeric text falls to genericError.
                        return Integer.valueOf(status).intValue();
                    } catch (NumberFormatException e) {
                        return RedCLSErrorCodes.genericError;
                    }
                } else {
                    // A response with no code triggers a recursive retry. The retries are bounded
                    // by the counter reaching 2, which goes back down as each retry returns.
                    retryCount++;
                    try {
                        return peticionAnulacion(data, idRTSOriginal, pedido);
                    } finally {
                        // The finally block undoes each increment as the retries unwind, so the
                        // counter is back to its starting value once the outermost call returns.
                        retryCount--;
                    }
                }
            } else {
                return RedCLSErrorCodes.operationNotFound;
            }
        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSRefundManager", e.getMsgReturn());
            // Any connection or protocol failure is logged and collapsed into genericError.
            return RedCLSErrorCodes.genericError;
        }
    }

    /**
     * Do a refund operation
     */
    public static RedCLSRefundResponse peticionDevolucion(Context context, RedCLSRefundData data) {
        // When the request fails, this empty response is what the caller receives, since no
        // exception is thrown.
        RedCLSRefundResponse response = new RedCLSRefundResponse();
        try {
            String completeResponse = new RedCLSiTPVPCConection(ServiceUrls.getSoapWsdlUrl(), "http://webservices.tpvpc.example/").peticionDevolucion(ServiceUrls.getSoapWsdlUrl(), data.generateXML(context));
            response = new RedCLSRefundResponse(RedCLSXmlParser.removeSoapEnvelope(completeResponse));
        } catch (RedCLSProcesoErroneoException error) {
            Log.e("RedCLSRefundManager", error.getMsgReturn());
        }
        return response;
    }
}
