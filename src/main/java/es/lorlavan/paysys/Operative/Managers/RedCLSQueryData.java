package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.util.Date;

/**
 * Clase para enviar datos de interés a los gestores de las operaciones de consulta.
 */
public class RedCLSQueryData extends RedCLSGenericOperativeData {

    /**
     * Log tag for the request XML dumps made by the build methods below.
     */
    private static final String className = RedCLSQueryData.class.getName();

    /**
     * Fecha desde la que se desea consultar.
     */
    private Date startDate = null;
    /**
     * Fecha hasta la que se desea consultar.
     */
    private Date endDate = null;
    /**
     * Página del resultado seleccionada.
     */
    private int page = 0;
    /**
     * Identificador unívoco del RTS.
     */
    private String idRts = null;
    /**
     * Importe máximo para peticiones de rango de importes.
     */
    private double maxAmount = 0;
    /**
     * Importe mínimo para peticiones de rango de importes.
     */
    private double minAmount = 0;
    /**
     * Tipo de operación para busqueda de operaciones por fecha.
     */
    private String operationType = null;
    /**
     * Resultado de la operación para busqueda de operaciones por fecha.
     */
    private String operationResult = null;
    /**
     * Información de la tarjeta para busqueda de operaciones por fecha.
     */
    private String cardData = null;
    /**
     * Fecha de expiración para busqueda de operaciones por fecha.
     */
    private String expirationTime = null;
    /**
     * Número de pedido para busqueda de operaciones por fecha.
     */
    private String orderNum = null;
    /**
     * Facturación para busqueda de operaciones por fecha.
     */
    private String invoice = null;
    /**
     * Código de la respuesta para busqueda de operaciones por fecha.
     */
    private String codResponse = null;
    /**
     * Divisa para busqueda de operaciones por fecha.
     */
    private String currency = null;
    /**
     * Importe en divisa para busqueda de operaciones por fecha.
     */
    private String currencyAmount = null;
    /**
     * Tasa de conversión de divisas para busqueda de operaciones por fecha.
     */
    private String currencyRate = null;
    /**
     * Indicador para consultas centralizadas o no centralizadas.
     */
    private boolean centralizada;

    /**
     * Indicador para consultas con desglose por marcas.
     */
     private boolean desgloseMarcas;

    /**
     * Starts with type 2, which generateXML maps to the daily totals query; the managers overwrite
     * the type before every send.
     */
    public RedCLSQueryData(RedCLSTerminalData terminalData) {
        super(terminalData, 2);
    }

    /**
     * Totals queries read only the start date, so one date is enough for them.
     */
    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate) {
        this(terminalData);
        setStartDate(startDate);
    }

    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate) {
        this(terminalData, startDate);
        setEndDate(endDate);
    }

    /**
     * The amount bounds are only read by the amounts-range query (type 6), which also signs and
     * sends both dates.
     */
    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, double minAmount, double maxAmount) {
        this(terminalData, startDate, endDate);
        setMaxAmount(maxAmount);
        setMinAmount(minAmount);
    }

    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, double minAmount, double maxAmount, int page) {
        this(terminalData, startDate, endDate, minAmount, maxAmount);
        setPage(page);
    }

    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, int page) {
        this(terminalData, startDate, endDate);
        setPage(page);
    }

    /**
     * Constructor utilizado para realizar consultas TPV virtual centralizado por fecha.
     * @param terminalData de la clase RedCLSTerminalData.
     * @param startDate la fecha (día) de inicio de la consulta.
     * @param endDate la fecha (día) de fin de la consulta.
     * @param centralizada true si la consulta debe ser centralizada, false en caso contrario.
     */
    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, boolean centralizada) {
        // Centralised queries drop the terminal from the XML and from the signature, and sign with
        // the terminal key instead of the merchant key.
        this(terminalData, startDate);
        setEndDate(endDate);
        setCentralizada(centralizada);
    }

    /**
     * Builds the amounts-range request. The signature covers terminal, both dates, merchant code
     * and timestamp, but not the page or the amounts.
     */
    private String buildAmountsRangeXml() {
        final String FINAL_PICTURE =
                "<Consultas version='2.2'>" +
                        "<consulta>" +
                        "<operacion>" +
                        "<terminal>#terminal</terminal>" +
                        "<fechaInicio>#fechaInicio</fechaInicio>" +
                        "<fechaFin>#fechaFin</fechaFin>" +
                        "</operacion>" +
                        "<comercio>#comercio</comercio>" +
                        "<timestamp>#timestamp</timestamp>" +
                        "<numpagina>#numpagina</numpagina>" +
                        "<firma>#firma</firma>" +
                        "<imporMin>#impMin</imporMin>" +
                        "<imporMax>#impMax</imporMax>" +
                        "</consulta>" +
                        "</Consultas>";

        // The start is padded to one second past midnight and the end to the last second of its
        // day, so whole days are covered. Both dates must be non-null before this runs.
        String startDateString = RedCLSTimeUtil.getAnoTimestamp(getStartDate()) + "-" +
                RedCLSTimeUtil.getMesTimestamp(getStartDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(getStartDate())
                + " 00.00.01";

        String endDateString = RedCLSTimeUtil.getAnoTimestamp(getEndDate()) + "-" +
                RedCLSTimeUtil.getMesTimestamp(getEndDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(getEndDate())
                + " 23.59.59";

        // generación del timestamp
        String timestamp = getTimestamp();

        // The field order here must match what the server recomputes. Changing the order, or
        // adding or removing a field, makes the signature invalid.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{
                getTerminalData().getTerminal(),
                startDateString,
                endDateString,
                getTerminalData().getFuc(),
                timestamp,
                getTerminalData().getMerchantKey()});

        // The timestamp written here must equal the value passed to the signature above. This
        // depends on getTimestamp returning the same value on each call.
        final String finalDocument = FINAL_PICTURE
                .replaceAll("#terminal", getTerminalData().getTerminal())
                .replaceAll("#fechaInicio", startDateString)
                .replaceAll("#fechaFin", endDateString)
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#timestamp", getTimestamp())
                .replaceAll("#numpagina", page + "")
                .replaceAll("#firma", firma)
                .replaceAll("#impMin", TpvLibUtils.roundDoubleTwoDecimals(getMinAmount()))
                .replaceAll("#impMax", TpvLibUtils.roundDoubleTwoDecimals(getMaxAmount()));

        // Dumps the whole request, including the signature, through the error-level debug logger.
        DebugLog.logError(className, finalDocument);

        Log.i(RedCLSQueryData.class.getName(),
                "generateTPV_PC_AmountsRangeQuery: La petición está preparada para ser enviada.");
        return finalDocument;
    }

    /**
     * Builds the date query. Every optional filter is always sent as a tag, empty when unset, and
     * is also signed as an empty string.
     */
    private String buildDateQueryXml() {
        // En este caso, el timestamp formará parte de la firma, y al generar la firma tiene que tener el mismo valor. Por lo tanto se iñade
        // la etiqueta desde el principio.
        String SOAP_XML = "<consultas version='2.4'>"
                        + "<consulta>"
                        + "<operacion>";

        // Configuración dependiendo del tipo de consulta (si es normal o centralizada)
        if (!isCentralizada()) SOAP_XML += "<terminal>#terminal</terminal>";

        // Resto de campos del xml
        SOAP_XML += "<fechaInicio>#fechaInicio</fechaInicio>"
                +"<fechaFin>#fechaFin</fechaFin>"
                +"<resultado>#result</resultado>"
                +"<tipoOperacion>#type</tipoOperacion>"
                +"<tasaDivisa>#tasaDivisa</tasaDivisa>"
                +"<codigoRespuesta>"+ "#codigoRespuesta"  +"</codigoRespuesta>"
                +"<factura>#factura</factura>"
                +"<numpedido>#numpedido</numpedido>"
                +"<datosPago>"
                +"<datosPagoTarjeta><tarjeta>#tarjeta</tarjeta>"
                +"<caducidad>#caducidad</caducidad></datosPagoTarjeta>"
                +"</datosPago>"
                +"<importeDivisa>" + "#importeDivisa"+ "</importeDivisa>"
                +"<divisa>#divisa</divisa>"
                +"</operacion>"
                +"<numpagina>#numpagina</numpagina>"
                +"<comercio>#comercio</comercio>"
                +"<timestamp>#timestamp</timestamp>"
                +"<firma>#firma</firma>"
                +"</consulta>"
                +"</consultas>";

        // Obtener las fechas en el formato adecuado para el servicio web
        String startDateString = RedCLSTimeUtil.getAnoTimestamp(getStartDate()) + "-" +
                RedCLSTimeUtil.getMesTimestamp(getStartDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(getStartDate())
                + " 00.00.01";

        // Uses the same day-boundary padding as the amounts-range query, so the signed strings and
        // the sent strings are identical.
        String endDateString = RedCLSTimeUtil.getAnoTimestamp(getEndDate()) + "-" +
                RedCLSTimeUtil.getMesTimestamp(getEndDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(getEndDate())
                + " 23.59.59";

        // Generación de la firma
        String firma = computeSignature(startDateString, endDateString, getTimestamp());

        // Sustitución de campos del xml
        if (!isCentralizada())SOAP_XML =SOAP_XML.replaceAll("#terminal", getTerminalData().getTerminal());
        // Placeholders are replaced by plain text match, so no placeholder may be the prefix of
        // another that is still unreplaced. #divisa is safe next to #importeDivisa and #tasaDivisa
        // only because the leading '#' differs.
        SOAP_XML = SOAP_XML
                .replaceAll("#fechaInicio", startDateString)
                .replaceAll("#fechaFin", endDateString)
                .replaceAll("#numpagina", Integer.toString(getPage()))
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#timestamp", getTimestamp())
                .replaceAll("#firma", firma)
                .replaceAll("#result", getOperationResult() != null ? getOperationResult() : "")
                .replaceAll("#type", getOperationType() != null ? getOperationType() : "")
                .replaceAll("#tarjeta", getCardData() != null ? getCardData() : "")
                .replaceAll("#caducidad", getExpirationTime() != null ? getExpirationTime() : "")
                .replaceAll("#numpedido", getOrderNum() != null ? getOrderNum() : "")
                .replaceAll("#tasaDivisa", getCurrencyRate() != null ? getCurrencyRate() : "")
                .replaceAll("#importeDivisa", getCurrencyAmount() != null ? getCurrencyAmount() : "")
                .replaceAll("#divisa", getCurrency() != null ? getCurrency() : "")
                .replaceAll("#codigoRespuesta", getCodResponse() != null ? getCodResponse() : "")
                .replaceAll("#factura", getInvoice() != null ? getInvoice() : "");
        // Dumps the request without the card data.
        DebugLog.logError(className, SOAP_XML.replaceAll("<datosPagoTarjeta>.*</datosPagoTarjeta>", "<datosPagoTarjeta/>"));
        Log.i(RedCLSQueryData.class.getName(), "peticionConsultaFecha: La petición está preparada para ser enviada.");

        return SOAP_XML;
    }

    /**
     * Builds the RTS query. The signature uses the terminal key, whatever the centralised flag
     * says.
     */
    private String buildRtsQueryXml() {
        // generación del timestamp
        String timestamp = getTimestamp();

        // getIdRts never returns null, so an unset identifier is signed and sent as an empty
        // string.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{
                (getIdRts() != null) ? getIdRts() : "",
                getTerminalData().getFuc(),
                timestamp,
                getTerminalData().getTerminalKey()});

        // Uses the same timestamp variable as the signature, so the signed and sent values always
        // match.
        return "<Consultas version='2.2'><consulta><operacion><identificadorRTS>#rts</identificadorRTS></operacion><comercio>#comercio</comercio><timestamp>#timestamp</timestamp><firma>#firma</firma></consulta></Consultas>"
                .replaceAll("#rts", getIdRts())
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#timestamp", timestamp)
                .replaceAll("#firma", firma);
    }

    /**
     * Método para generar la firma correspondiente dependiendo de si se trata de una consulta por fechas centralizada
     * o no centralizada.
     * @param startDateString fecha de inicio recibida en formato String.
     * @param endDateString fecha de finalización recibida en formato String.
     * @param timestamp timestamp de la petición.
     * @return String firma de SHA.
     */
    private String computeSignature(String startDateString, String endDateString, String timestamp) {
        // The positions are fixed, and empty strings hold the places of unset filters. The
        // terminal slot is empty for centralised queries, and the key switches from merchant key
        // to terminal key in the same case. The currency amount is not signed, although it is
        // sent.
        String[] hash = {
                (getCardData() != null) ? getCardData() : "",
                (getExpirationTime() != null) ? getExpirationTime() : "",
                (getOperationType() != null) ? getOperationType() : "",
                (getOrderNum() != null) ? getOrderNum() : "",
                (getIdRts() != null) ? getIdRts() : "",
                (isCentralizada()) ? "" : getTerminalData().getTerminal(),
                (getInvoice() != null) ? getInvoice() : "",
                startDateString,
                endDateString,
                (getCodResponse() != null) ? getCodResponse() : "",
                (getOperationResult() != null) ? getOperationResult() : "",
                (getCurrency() != null) ? getCurrency() : "",
                (getCurrencyRate() != null) ? getCurrencyRate() : "",
                getTerminalData().getFuc(),
                timestamp,
                isCentralizada() ? getTerminalData().getTerminalKey() : getTerminalData().getMerchantKey()
        };
        // Hex SHA over the fields in exactly this order.
        return  RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash);
    }

    /**
     * Builds the daily totals query for the start date only. The end date is ignored here.
     */
    private String buildTotalsQueryXml() {
        String TOTALS_QUERY_BEGIN = "<consultas version='2.4'><consultaTotales>"
                + "<comercio>#comercio</comercio>";

        // The terminal tag is left out for centralised queries. The later #terminal replacement
        // then finds nothing to replace.
        if( !isCentralizada()) TOTALS_QUERY_BEGIN += "<terminal>#terminal</terminal>";

        TOTALS_QUERY_BEGIN +=
                "<fecha>#fecha</fecha>";

        // When the brand breakdown is on, the two "S" flags sent here are signed as the single
        // field "SS" after the date. Both must change together.
        if(isDesgloseMarcas()) TOTALS_QUERY_BEGIN += "<desgloseMarcas>S</desgloseMarcas><desgloseVisaMaster>S</desgloseVisaMaster>";
        TOTALS_QUERY_BEGIN +=
                "<tipoFecha>O</tipoFecha>";

        TOTALS_QUERY_BEGIN +=
                "<timestamp>#timestamp</timestamp>"
                        + "<firma>#firma</firma>"
                        + "</consultaTotales>"
                        + "</consultas>";


        // Obtener la fecha en el formato adecuado para el servicio web
        String dateString = RedCLSTimeUtil.getAnoTimestamp(getStartDate()) + "-" +
                RedCLSTimeUtil.getMesTimestamp(getStartDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(getStartDate());

        // Cálculo de la firma
        String timestamp = getTimestamp();
        // Two candidate field lists are built, and isDesgloseMarcas picks one. They differ only by
        // the "SS" entry.
        String firma;
        String []firmaarray;
        String []firmaarrayDesglose;
        if(isCentralizada()){
            // Centralised queries sign an empty terminal slot with the terminal key.
            firmaarray = new String [] {
                getTerminalData().getFuc(),
                "" ,
                dateString,
                timestamp,
                getTerminalData().getTerminalKey()
             };
            firmaarrayDesglose = new String [] {
                    getTerminalData().getFuc(),
                    "" ,
                    dateString,
                    "SS",
                    timestamp,
                    getTerminalData().getTerminalKey()
            };
        }else {
            // Non-centralised queries sign the terminal with the merchant key.
            firmaarray = new String [] {
                    getTerminalData().getFuc(),
                    getTerminalData().getTerminal(),
                    dateString,
                    timestamp,
                    getTerminalData().getMerchantKey()
            };
            // Inside this branch the ternary always yields the terminal, because centralised is
            // false here.
            firmaarrayDesglose = new String [] {
                    getTerminalData().getFuc(),
                    !isCentralizada() ? getTerminalData().getTerminal() : "" ,
                    dateString,
                    "SS",
                    timestamp,
                    getTerminalData().getMerchantKey()
            };
        }
       // The choice must follow the same flag that decided whether the breakdown tags were
       // written.
       if(isDesgloseMarcas()){
           firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA( firmaarrayDesglose);
       }else{
           firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA( firmaarray);
       }

        // Construcción del xml
        String finalDocument = TOTALS_QUERY_BEGIN
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#terminal", getTerminalData().getTerminal())
                .replaceAll("#fecha", dateString)
                .replaceAll("#timestamp", getTimestamp())
                .replaceAll("#firma", firma);

        // Dumps the full totals request through the error-level debug logger.
        DebugLog.logError(className, finalDocument);
        return finalDocument;
    }

    /**
     * Método que genera el xml necesario para enviar al servicio dependiendo del tipo de consulta.
     * @param context contexto en el que se ejecute el método.
     * @return String con el xml necesario, o null si el tipo de consulta no es conocido.
     */
    @Override
    protected String generateXML(Context context) {
        String xml = null;

        // The type codes are 2 totals, 3 date, 5 RTS and 6 amounts range. Any other type returns
        // null, and that null is then handed to the connection.
        switch (type) {
            case 2:
                // Consulta de totales
                xml = buildTotalsQueryXml();
                break;
            case 3:
                // Consulta de fecha
                xml = buildDateQueryXml();
                break;
            case 5:
                // Consulta de un RTS
                xml = buildRtsQueryXml();
                break;
            case 6:
                // Consulta por rango de importes
                xml = buildAmountsRangeXml();
                break;
        }

        return xml;
    }

    /**
     * Datos de la tarjeta.
     * @return los datos de la tarjeta.
     */
    public String getCardData() {
        // Null becomes "", so the callers' null checks always see a non-null value.
        return (cardData == null) ? "" : cardData;
    }

    /**
     * Código de la respuesta a la operación buscada por fecha.
     * @return el código de la respuesta.
     */
    public String getCodResponse() {
        return (codResponse == null) ? "" : codResponse;
    }

    /**
     * Código del tipo de la divisa.
     * @return el código de la divisa requerida.
     */
    public String getCurrency() {
        return (currency == null) ? "" : currency;
    }

    /**
     * Importe en la divisa especificada.
     * @return el importe con los decimales en formato String.
     */
    public String getCurrencyAmount() {
        return (currencyAmount == null) ? "" : currencyAmount;
    }

    /**
     * Tasa de conversión de la moneda.
     * @return el valor de la tasa de conversión de la moneda.
     */
    public String getCurrencyRate() {
        return (currencyRate == null) ? "" : currencyRate;
    }

    /**
     * La fecha de finalización tiempo de la consulta.
     * @return final de los valores de las operaciones consultadas.
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Fecha de expiración de la tarjeta.
     * @return la fecha de expiración en formato String.
     */
    public String getExpirationTime() {
        return (expirationTime == null) ? "" : expirationTime;
    }

    /**
     * Identificador del RTS.
     * @return el identificador del RTS.
     */
    public String getIdRts() {
        return (idRts == null) ? "" : idRts;
    }

    /**
     * Identificador de la factura.
     * @return el identificador de la factura.
     */
    public String getInvoice() {
        return (invoice == null) ? "" : invoice;
    }

    /**
     * El importe máximo de la consulta.
     * @return importe máximo de los valores de las operaciones consultadas.
     */
    public double getMaxAmount() {
        return maxAmount;
    }

    /**
     * El importe mínimo de la consulta.
     * @return importe mínimo de los valores de las operaciones consultadas.
     */
    public double getMinAmount() {
        return minAmount;
    }
    /**
     * Resultado de la operación buscada por fecha.
     * @return el resultado de la operación, puede ser null.
     */
    public String getOperationResult() {
        // This is the only optional string getter that can return null. The builders map that null
        // to "" themselves.
        return operationResult;
    }

    /**
     * Identificador del tipo de operación buscada por fecha.
     * @return el identificador del tipo de operación.
     */
    public String getOperationType() {
        return (operationType == null) ? "" : operationType;
    }

    /**
     * Número de pedido.
     * @return el identificador del número de pedido.
     */
    public String getOrderNum() {
        return (orderNum == null) ? "" : orderNum;
    }

    /**
     * The page number is sent as a decimal integer. Negative values are not rejected.
     */
    public int getPage() {
        return page;
    }

    /**
     * La fecha de comienzo tiempo de la consulta.
     * @return comienzo de los valores de las operaciones consultadas.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Indicador de consulta centralizada o no centralizada.
     * @return indicador de consulta centralizada o no centralizada.
     */
    public boolean isCentralizada(){
        return this.centralizada;
    }

    /**
     * Indicador de consulta de totales con desglose por marcas.
     * @return indicador de desglose por marcas.
     */
    public boolean isDesgloseMarcas(){
        return this.desgloseMarcas;
    }

    public void setCardData(String cardData) {
        this.cardData = cardData;
    }

    public void setCentralizada(boolean centralizada) {
        this.centralizada = centralizada;
    }

    /**
     * null is allowed and is sent and signed as an empty string.
     */
    public void setCodResponse(String codResponse) { this.codResponse = codResponse; }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrencyAmount(String currencyAmount) {
        this.currencyAmount = currencyAmount;
    }

    public void setCurrencyRate(String currencyRate) {
        this.currencyRate = currencyRate;
    }

    /**
     * Setter del indicador de desglose marcas
     * @param desgloseMarcas. Indicador.
     */
    public void setDesgloseMarcas(boolean desgloseMarcas){
        this.desgloseMarcas = desgloseMarcas;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setIdRts(String idRts) {
        this.idRts = idRts;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setMaxAmount(double maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount = minAmount;
    }

    public void setOperationResult(String operationResult) {
        this.operationResult = operationResult;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }


    /**
     * Leaves out the terminal data and the flags. Card data and expiry are printed as stored.
     */
    @Override
    public String toString() {
        return "RedCLSQueryData{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                ", page=" + page +
                ", idRts='" + idRts + '\'' +
                ", maxAmount=" + maxAmount +
                ", minAmount=" + minAmount +
                ", operationType='" + operationType + '\'' +
                ", operationResult='" + operationResult + '\'' +
                ", cardData='" + cardData + '\'' +
                ", expirationTime='" + expirationTime + '\'' +
                ", orderNum='" + orderNum + '\'' +
                ", invoice='" + invoice + '\'' +
                ", codResponse='" + codResponse + '\'' +
                ", currency='" + currency + '\'' +
                ", currencyAmount='" + currencyAmount + '\'' +
                ", currencyRate='" + currencyRate + '\'' +
                '}';
    }

}
