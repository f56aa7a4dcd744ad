package es.lorlavan.paysys.Utils;

import java.text.DecimalFormat;

/**
 * The Class TpvLibUtils.
 */

public class TpvLibUtils {

    /**
     * Constants
     */
    public static final String PATTERN_IPV4 = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}"
            + "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";

    /**
     * The id after "=" may be empty.
     */
    public static final String PATTERN_JSESSIONID = "jsessionid=[0-9A-Za-z:\\-_]*";
    public static final String PATTERN_FECHAVENTA = "[0-9-:. ]+";
    public static final String PATTERN_DEVICE = "UsbDevice\\[mName=(\\S)*,mVendorID=(\\S)*,mProductID=(\\S)*,mClass=(\\S)*,mSubclass=(\\S)*,mProtocol=(\\S)*," +
            "mManufacturerName=(\\S)*,mProductName=(\\S)*,mVersion=(\\S)*," +
            "mSerialNumber=(\\S)*,mConfigurations=\\[([^\\t\\x0B\\f\\r\\]])*]{1}";

    private static TpvLibUtils instance;

    /**
     * Validate a string with a regular expresion.
     *
     * @param tocheck        the example pin
     * @param regularExpresion the regular espresion (jsessionId, )
     * @throws Exception the exception if forged
     */
    public static void validate(String tocheck, String regularExpresion) throws Exception {
        // String.matches requires the whole string to match, so the patterns need no ^ and $
        // anchors.
        if (!tocheck.matches(regularExpresion)) {
            throw new Exception("- - - FORGING ATTEMPT IN MSG - - -");
        }
    }

    public static TpvLibUtils getInstance() {
        if (instance == null) {
            instance = new TpvLibUtils();
        }
        return instance;
    }

    private TpvLibUtils() {
    }

    /**
     * Se comprueba que la respuesta recibida es autorizada por 0100.
     *
     * @param responseXML the autorizacion String.
     * @return boolean authorized?
     */
    public static boolean isOperationAuthorizedOffline(String responseXML) {

        // The decision depends on id. For "0100" it needs a non-empty encrypted PIN block,
        // currency 0978 and country 0724 in peta. For "0010" the card must not be expired and
        // contactless must be "0". "0200" is refused and any other id is authorised. A response
        // without an id yields null, which fails the assert, or with assertions off throws
        // NullPointerException.
        String id = RedCLSXmlParser.parserCampoRespuesta(responseXML, "id");
        assert id != null;
        if (id.equalsIgnoreCase("0100")) {

            String bloquePINCifrado = RedCLSXmlParser.parserCampoRespuesta(responseXML, "bloquepincifrado");
            String tagPETA = RedCLSXmlParser.parserCampoRespuesta(responseXML, "peta");

            boolean tagPetaOk = false;
            boolean tagPaisOk = false;
            if (tagPETA != null) {
                // Identificador de la divisa 5F2A : 978 or valor EUR	;
                int tagDivisa5F2AStart = tagPETA.indexOf("5F2A") + 6;
                int tagDivisa5F2AEnd = tagPETA.indexOf("5F2A") + 10;
                String divisas5F2A = tagPETA.contains("5F2A") && tagDivisa5F2AEnd <= tagPETA.length()
                        ? tagPETA.substring(tagDivisa5F2AStart, tagDivisa5F2AEnd) : "";
                tagPetaOk = divisas5F2A.equalsIgnoreCase("0978");

                // Identificador del país del terminal 9F1A: 724 o valor ES
                int tagPais9F1AStart = tagPETA.indexOf("9F1A") + 6;
                int tagPais9F1AEnd = tagPETA.indexOf("9F1A") + 10;
                String pais9F1A = tagPETA.contains("9F1A") && tagPais9F1AEnd <= tagPETA.length()
                        ? tagPETA.substring(tagPais9F1AStart, tagPais9F1AEnd) : "";
                tagPaisOk = pais9F1A.equalsIgnoreCase("0724");
            }

            // si está cifrado, se autoriza
            return bloquePINCifrado != null && bloquePINCifrado.length() > 0 && tagPetaOk && tagPaisOk;
        }


        // Parses the same id again, so it equals id.
        String id2 = RedCLSXmlParser.parserCampoRespuesta(responseXML, "id");
        assert id2 != null;
        if (id2.equalsIgnoreCase("0010")) {
            String tarjetaCaducada = RedCLSXmlParser.parserCampoRespuesta(responseXML, "tarjetacaducada");
            String contactless = RedCLSXmlParser.parserCampoRespuesta(responseXML, "contactless");
            assert contactless != null;

            assert tarjetaCaducada != null;

            // si tarjeta caducada = 1 bloqueo, o pasa por contacto, se autoriza
            return !tarjetaCaducada.equalsIgnoreCase("1") && contactless.equalsIgnoreCase("0");
        }
        // mas casuísticas
        String id3 = RedCLSXmlParser.parserCampoRespuesta(responseXML, "id");
        assert id3 != null;
        // no identificada
        return !id3.equalsIgnoreCase("0200");
    }


    /**
     * Method that transform from a double value with more than two decimals to a String with 2 decimal values.
     *
     * @param value send by parameter to transform
     * @return the string with 2 decimal values
     */
    public static String roundDoubleTwoDecimals(double value) {
        // "#.##" rounds half-even to at most two decimals and drops trailing zeros, using the
        // default locale's separator. For example, 3.0 gives "3", 2.5 gives "2.5", and 1.239 gives
        // "1.24".
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return twoDForm.format(value);
    }
}
