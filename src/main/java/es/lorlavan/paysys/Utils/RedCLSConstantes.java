/*
 * Holds the codes shared by the payment code: service identifier strings, operation names,
 * environment selectors 0 to 7, and two enums whose names() helpers return their constant names as
 * arrays. isAllinOneDevice reads the Android Build fields to tell whether the app runs on one of a
 * fixed list of terminals.
 */
package es.lorlavan.paysys.Utils;

public class RedCLSConstantes {

    public static final String SERVICE_TPV = "100101";

    public static final String SERVICE_SMARTSYS = "100201";

    public static final String SERVICE_PAYGOLD = "100301";


    public static final String PREAUTORIZACION = "PREAUTORIZACION";

    public static final String CONFIRMACION = "CONFIRMACION";

    public static final String DEVOLUCION = "DEVOLUCION";

    public static final String PAGO = "PAGO";


    public static final int ENTORNO_DESARROLLO = 0;


    public static final int ENTORNO_INTEGRACION = 1;

    public static final int ENTORNO_REAL = 2;


    public static final int ENTORNO_CCAL = 3;

    public static final int ENTORNO_RENFE = 4;

    public static final int ENTORNO_INTEGRACION_ECI = 5;

    public static final int ENTORNO_CCAL_ECI = 6;

    public static final int ENTORNO_ECI = 7;


    /**
     * Returns true if any single test matches: MANUFACTURER by case-insensitive equality, MODEL by
     * case-insensitive equality or case-sensitive substring, or BRAND by case-sensitive substring.
     */
    public static boolean isAllinOneDevice() {

        boolean isAllinOneDevice = false;

        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Castles") || android.os.Build.MODEL.contains("Carbon")
                || android.os.Build.BRAND.contains("qcom") || android.os.Build.MANUFACTURER.equalsIgnoreCase("LANDI")
                || android.os.Build.MODEL.equalsIgnoreCase("X990") || android.os.Build.MODEL.contains("Yello")
                || android.os.Build.MANUFACTURER.equalsIgnoreCase("Freescale")) {

            isAllinOneDevice = true;

        }

        return isAllinOneDevice;

    }


    /**
     * Each constant's type string equals its own name, so names() and getType() produce the same
     * text for any given constant.
     */
    public enum operationTypes {

        PREAUTORIZACION(RedCLSConstantes.PREAUTORIZACION),

        CONFIRMACION(RedCLSConstantes.CONFIRMACION),

        DEVOLUCION(RedCLSConstantes.DEVOLUCION),

        PAGO(RedCLSConstantes.PAGO);

        private final String type;

        operationTypes(String type) {
            this.type = type;
        }

        /**
         * Builds a new array on every call, in declaration order: PREAUTORIZACION, CONFIRMACION,
         * DEVOLUCION, PAGO.
         */
        public static String[] names() {

            operationTypes[] types = values();

            String[] names = new String[types.length];

            for (int j = 0; j < types.length; j++) {

                names[j] = types[j].name();

            }

            return names;
        }


        public String getType() {

            return this.type;

        }

    }


    /**
     * As with operationTypes, the stored result equals the constant name; names() returns
     * AUTORIZADAS and then DENEGADAS.
     */
    public enum operationResults {

        AUTORIZADAS("AUTORIZADAS"),

        DENEGADAS("DENEGADAS");

        private final String result;

        operationResults(String result) {
            this.result = result;
        }

        public static String[] names() {

            operationResults[] results = values();

            String[] names = new String[results.length];

            for (int j = 0; j < results.length; j++) {

                names[j] = results[j].name();

            }

            return names;
        }


        public String getResult() {

            return this.result;

        }

    }


}
