package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;

/**
 * Clase gestora de los métodos para el envío de las peticiones de consultas necesarias desde el tpv.
 */
public class RedCLSQueryManager {

    /**
     * Shared path for the date and amounts-range queries. It sets the type on the caller's object,
     * so that object keeps the subtype after the call.
     */
    private static RedCLSDateQueryResponse sendQuery(Context context, RedCLSQueryData operativeData, int subtype) {
        RedCLSDateQueryResponse response;
        // Only RedCLSProcesoErroneoException is caught here. Any other exception from the
        // connection or from parsing reaches the caller.
        try {
            final RedCLSiTPVPCConection con = new RedCLSiTPVPCConection(ServiceUrls.getConsultaUrl(),
                    ServiceUrls.getNameSpaceUrl().toString());
            operativeData.setType(subtype);
            // The raw reply is parsed with its SOAP envelope still on, unlike the RTS and totals
            // replies.
            final String xmlResponse = con.peticionTPVPCConsulta(ServiceUrls.getConsultaUrl(), operativeData.generateXML(context));
            response = new RedCLSDateQueryResponse(xmlResponse);
        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSConsultingManager", e.getMsgReturn());
            // On failure the caller gets an empty response, never null.
            response = new RedCLSDateQueryResponse();
        }
        return response;
    }

    /**
     * Petición de consulta de operaciones en una fecha.
     *
     * @param context     Contexto desde el que se invoca.
     * @param operativeData los datos configurables por terminal.
     */
    public static RedCLSDateQueryResponse peticionConsultaFecha(Context context, RedCLSQueryData operativeData) {
        // Type 3 selects buildDateQueryXml.
        return sendQuery(context, operativeData, 3);
    }

    /**
     * Petición de consulta de operaciones por un rango de importes
     *
     * @param context     Contexto desde el que se invoca.
     * @param operativeData los datos configurables por terminal.
     */
    public static RedCLSDateQueryResponse peticionConsultaRangoImportes(Context context, RedCLSQueryData operativeData) {
        // Type 6 selects buildAmountsRangeXml, which needs both dates and both amounts set.
        return sendQuery(context, operativeData, 6);
    }

    /**
     * Petición de consulta de operaciones por un rts
     *
     * @param context     Contexto desde el que se invoca.
     * @param operativeData los datos configurables por terminal.
     */
    public static RedCLSRtsQueryResponse peticionConsultaRts(Context context, RedCLSQueryData operativeData) {
        // Pre-built so that a caught failure still returns an empty, non-null response.
        RedCLSRtsQueryResponse response = new RedCLSRtsQueryResponse();
        try {
            final RedCLSiTPVPCConection con = new RedCLSiTPVPCConection(ServiceUrls.getConsultaUrl(),
                    ServiceUrls.getNameSpaceUrl().toString());
            operativeData.setType(5);
            final String xmlResponse = con.peticionTPVPCConsulta(ServiceUrls.getConsultaUrl(), operativeData.generateXML(context));
            // The SOAP envelope is stripped before parsing.
            response = new RedCLSRtsQueryResponse(RedCLSXmlParser.removeSoapEnvelope(xmlResponse));
        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSConsultingManager", e.getMsgReturn());
            Log.i("RedCLSConsultingManager", "peticionConsultaRts: petición ha finalizado");
        }
        return response;
    }

    /**
     * Petición de consulta de totales de un día
     *
     * @param context     Contexto desde el que se invoca.
     * @param operativeData los datos configurables por terminal.
     */
    public static RedCLSTotalsQueryResponse peticionConsultaTotalesDia(Context context, RedCLSQueryData operativeData) {
        // Pre-built so that a caught failure still returns an empty, non-null response.
        RedCLSTotalsQueryResponse response = new RedCLSTotalsQueryResponse();
        try {
            final RedCLSiTPVPCConection con = new RedCLSiTPVPCConection(ServiceUrls.getConsultaUrl(),
                    ServiceUrls.getNameSpaceUrl().toString());
            // Type 2 selects buildTotalsQueryXml. Only the start date, the centralised flag and
            // the brand-breakdown flag shape this request.
            operativeData.setType(2);

            final String xmlResponse = con.peticionTPVPCConsulta(ServiceUrls.getConsultaUrl(), operativeData.generateXML(context));
            response = new RedCLSTotalsQueryResponse(RedCLSXmlParser.removeSoapEnvelope(xmlResponse));
        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSConsultingManager", e.getMsgReturn());
        }
        return response;
    }

    /**
     * Ticket lookup by RTS identifier, using the ticket service rather than the query service.
     * Errors are wrapped into the response, so a caught failure never returns null.
     */
    public static RedCLSQueryTicketCloudResponse queryTicket(RedCLSQueryTicketCloudData queryTicketCloudData) {
        RedCLSQueryTicketCloudResponse response = null;

        try {
            String mensajePeticion = RedCLSiTPVPCGeneration.msgConsultaBoleta(
                    queryTicketCloudData.getIdRts(),
                    queryTicketCloudData.getTerminalData(),
                    queryTicketCloudData.getTerminalData().merchantMerchantKey,
                    queryTicketCloudData.getTerminalData().merchantKey);
            final RedCLSiTPVPCConection con = new RedCLSiTPVPCConection(ServiceUrls.getBoletasServiceUrl(),
                    "http://webservices.tpvpc.payments.example/");
            final String replyXml = con.peticionConsultaBoleta(ServiceUrls.getBoletasServiceUrl(), mensajePeticion);

            response = new RedCLSQueryTicketCloudResponse(replyXml);
        } catch (RedCLSProcesoErroneoException e) {
            // The exception itself is carried in the response for the caller to inspect.
            response = new RedCLSQueryTicketCloudResponse(e);
        }

        Log.i("RedCLSConsultingManager", "peticionConsultaBoletas: petición ha finalizado");
        return response;
    }

    /**
     * Send an empty petition in order to keep the session alive
     */
    public static void updateSession(Context context) {
        // Sends an empty keep-alive. Both connection failures are only logged, so the caller never
        // learns whether the session was refreshed.
        try {
            RedCLSHttpPetition.sendHttps(context, SsmUrls.getSsmUrl(), "/mantenerSesion", "mantenerSesion", "", "");
        } catch (RedCLSServerInaccesibleException e) {
            Log.e("RedCLSConsultingManager", "ERROR, Inaccesible server: 1010", e);
        } catch (RedCLSNoConnectionException e) {
            Log.e("RedCLSConsultingManager", "ERROR, No Connection: 1004", e);
        }
    }

}
