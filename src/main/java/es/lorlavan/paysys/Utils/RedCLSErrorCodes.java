/*
 * Maps the payment server's textual error labels to numeric codes and turns numeric codes into
 * RedCLSProcesoErroneoException objects that carry a Spanish message. A label such as "SIS0009"
 * goes through getErrorCodeFromName, which fills the shared errorCodeEntries list from
 * loadErrorCodeEntries on its first call and then searches it. The int it returns can be passed to
 * getExceptionFromCode, whose switch picks a fixed message for each known code. All state is
 * static (the constants and the one lookup list), so nothing here needs an instance. A label the
 * list does not hold comes back as genericError (1008), which the switch turns into the "Error
 * general" message.
 */
package es.lorlavan.paysys.Utils;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants are grouped by error family, and most families have their own numeric band:
 * application statuses between 0 and 81 plus -1, the TPV_PC codes at 104 and 200–289 and 600–613,
 * EMV at 614–620, SIS at 302–360, XML at 424–427, PAY at 500–530, SOAP at 700–716, and client-side
 * codes at 1004–1030 and 1055–1057, with 117, 195 and 196 set apart. Two constants may share a
 * value without any error unless both are used as switch labels.
 */
public class RedCLSErrorCodes {

    /**
     * Pairs a numeric code with the textual label the server sends.
     */
    static class ErrorCodeEntry {
        /**
         * The int that getErrorCodeFromName returns when this entry's label matches. It is
         * package-visible and not final, so code in the same package can change it after loading.
         */
        int code;
        /**
         * Matched with equalsIgnoreCase, so "sis0009" and "SIS0009" find the same entry. Hyphens
         * are part of the label, so "TPV_PC0009", written with an underscore, matches nothing and
         * yields genericError.
         */
        String label;

        /**
         * Stores both values as given, with no checks. The search loop calls equalsIgnoreCase on
         * the label, so it relies on a non-null label; every entry loadErrorCodeEntries adds has a
         * string literal here.
         */
        ErrorCodeEntry(int code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    /**
     * Shared lookup table, empty until the first getErrorCodeFromName call fills it with 127
     * entries. Loading depends only on the list being empty: the list is package-visible and not
     * final, so an entry added from elsewhere in the package before the first lookup would stop
     * the table from loading. Entries keep insertion order, and the search reads them in that
     * order.
     */
    static List<ErrorCodeEntry> errorCodeEntries = new ArrayList<ErrorCodeEntry>();

    //Constants
    static public final int STATUS_OK = 0;
    /**
     * Written with Unicode escapes, so this text does not depend on the source file encoding. The
     * matching case in getExceptionFromCode writes the same sentence with literal accented
     * characters instead.
     */
    static public final String STATUS_OK_NAME = "Operaci\u00f3n realizada correctamente";
    /**
     * Has the same value as the bare case 29 in getExceptionFromCode. That case returns "Comercio
     * o terminal no disponible", the same text as code 12.
     */
    static public final int CRIPTOGRAPHY_ERROR = 29;
    /**
     * -1 is the only negative code. getExceptionFromCode hands it the caller's message, which is
     * also what the default branch does.
     */
    static public final int INDETERMINATED_ERROR = -1;
    /**
     * Not read by getExceptionFromCode: the INDETERMINATED_ERROR case passes the caller's message
     * instead of this text.
     */
    static public final String INDETERMINATED_ERROR_NAME = "Error indeterminado";

    /**
     * 104 lies outside every other TPV_PC band. Its lookup entry is added last, so a search for
     * "TPV-PC0178" checks all 127 entries before it returns 104.
     */
    static public final int TPV_PC0178 = 104;

    //TPV_PC Errors
    static public final int TPV_PC0009 = 200;
    /**
     * In the first TPV_PC band (200–289) values rise with the label suffix but not by a fixed
     * step: 0009 is 200, 0025 is 209 and 0027 is 211. Each value must therefore be copied from the
     * server's numbering, not computed from the label.
     */
    static public final int TPV_PC0025 = 209;
    static public final int TPV_PC0027 = 211;
    static public final int TPV_PC0031 = 213;
    static public final int TPV_PC0032 = 214;
    static public final int TPV_PC0036 = 218;
    static public final int TPV_PC0040 = 221;
    static public final int TPV_PC0048 = 225;
    static public final int TPV_PC0055 = 229;
    static public final int TPV_PC0058 = 232;
    static public final int TPV_PC0059 = 233;
    static public final int TPV_PC0060 = 234;
    static public final int TPV_PC0061 = 235;
    static public final int TPV_PC0063 = 237;
    static public final int TPV_PC0071 = 241;
    static public final int TPV_PC0072 = 242;
    static public final int TPV_PC0074 = 243;
    static public final int TPV_PC0084 = 250;
    static public final int TPV_PC0085 = 251;
    static public final int TPV_PC0087 = 252;
    static public final int TPV_PC0089 = 253;
    static public final int TPV_PC0091 = 255;
    static public final int TPV_PC0094 = 258;
    static public final int TPV_PC0096 = 259;
    static public final int TPV_PC0099 = 261;
    static public final int TPV_PC0100 = 262;
    static public final int TPV_PC0101 = 263;
    static public final int TPV_PC0107 = 267;
    static public final int TPV_PC0108 = 268;
    static public final int TPV_PC0109 = 269;
    static public final int TPV_PC0110 = 270;
    static public final int TPV_PC0114 = 273;
    static public final int TPV_PC0115 = 274;
    static public final int TPV_PC0126 = 283;
    static public final int TPV_PC0131 = 287;
    static public final int TPV_PC0148 = 288;
    /**
     * 289 directly follows TPV_PC0148 (288), even though the label suffix 0930 is far higher than
     * 0148.
     */
    static public final int TPV_PC0930 = 289;
    /**
     * getExceptionFromCode writes this sentence again as a literal and does not read this
     * constant, so editing it changes no exception message.
     */
    static public  final String TPV_PC0930_NAME = "El rango de fechas de la consulta supera los 30 días.";

    //SOAP TPV_PC Errors
    static public final int SOAP_TPVPC0000 = 700;
    /**
     * Each SOAP value is 700 plus the label suffix, so SOAP-TPVPC0012 is 712. No constant has
     * suffix 0013, so code 713 reaches the default branch and keeps the caller's message.
     */
    static public final int SOAP_TPVPC0001 = 701;
    static public final int SOAP_TPVPC0002 = 702;
    static public final int SOAP_TPVPC0003 = 703;
    static public final int SOAP_TPVPC0004 = 704;
    static public final int SOAP_TPVPC0005 = 705;
    static public final int SOAP_TPVPC0006 = 706;
    static public final int SOAP_TPVPC0007 = 707;
    static public final int SOAP_TPVPC0008 = 708;
    static public final int SOAP_TPVPC0009 = 709;
    static public final int SOAP_TPVPC0010 = 710;
    static public final int SOAP_TPVPC0011 = 711;
    static public final int SOAP_TPVPC0012 = 712;
    static public final int SOAP_TPVPC0014 = 714;
    static public final int SOAP_TPVPC0015 = 715;
    static public final int SOAP_TPVPC0016 = 716;

    //TPV_PC Errors
    static public final int TPV_PC0351 = 600;
    /**
     * The second TPV_PC band is consecutive from 600 and ignores gaps in the suffix: TPV-PC0701 is
     * 604 and TPV-PC0705 is 607. It ends at 613, where the EMV codes take over.
     */
    static public final int TPV_PC0352 = 601;
    static public final int TPV_PC0353 = 602;
    static public final int TPV_PC0354 = 603;
    static public final int TPV_PC0701 = 604;
    static public final int TPV_PC0702 = 605;
    static public final int TPV_PC0703 = 606;
    static public final int TPV_PC0705 = 607;
    static public final int TPV_PC0707 = 608;
    static public final int TPV_PC0711 = 609;
    static public final int TPV_PC0717 = 610;
    static public final int TPV_PC0718 = 611;
    static public final int TPV_PC0720 = 612;
    static public final int TPV_PC0721 = 613;

    //TPVPC EMV Errors
    static public final int TPVPC_EMV0000 = 614;
    /**
     * Continues the 600 band directly. EMV suffix n maps to 614 + n, so TPVPC-EMV0000 is 614 and
     * TPVPC-EMV0006 is 620.
     */
    static public final int TPVPC_EMV0001 = 615;
    static public final int TPVPC_EMV0002 = 616;
    static public final int TPVPC_EMV0003 = 617;
    static public final int TPVPC_EMV0004 = 618;
    static public final int TPVPC_EMV0005 = 619;
    static public final int TPVPC_EMV0006 = 620;

    //SIS errores
    static public final int SIS0009 = 302;
    /**
     * SIS values run from 302 to 353, except SIS0062, which is 360. Sorted by value it comes after
     * SIS0327 (353), though its label sorts earlier.
     */
    static public final int SIS0011 = 304;
    static public final int SIS0014 = 305;
    static public final int SIS0016 = 307;
    static public final int SIS0019 = 309;
    static public final int SIS0022 = 312;
    static public final int SIS0023 = 313;
    static public final int SIS0027 = 315;
    static public final int SIS0028 = 316;
    static public final int SIS0030 = 317;
    static public final int SIS0031 = 318;
    static public final int SIS0051 = 325;
    static public final int SIS0054 = 326;
    static public final int SIS0056 = 327;
    static public final int SIS0057 = 328;
    static public final int SIS0059 = 330;
    static public final int SIS0062 = 360;
    static public final int SIS0075 = 336;
    static public final int SIS0076 = 337;
    static public final int SIS0112 = 344;
    static public final int SIS0327 = 353;

    //XML Errors
    static public final int XML0024 = 424;
    /**
     * Each XML value is 400 plus the label number, so XML0024 is 424 and XML0027 is 427.
     */
    static public final int XML0025 = 425;
    static public final int XML0026 = 426;
    static public final int XML0027 = 427;

    //Pay errors
    static public final int PAY001 = 500;
    /**
     * Each PAY value is 499 plus the suffix: PAY001 is 500 and PAY031 is 530. Suffixes 021 and
     * 023–025 have no constant, so codes 520 and 522–524 reach the default branch.
     */
    static public final int PAY002 = 501;
    static public final int PAY003 = 502;
    static public final int PAY004 = 503;
    static public final int PAY005 = 504;
    static public final int PAY006 = 505;
    static public final int PAY007 = 506;
    static public final int PAY008 = 507;
    static public final int PAY009 = 508;
    static public final int PAY010 = 509;
    static public final int PAY011 = 510;
    static public final int PAY012 = 511;
    static public final int PAY013 = 512;
    static public final int PAY014 = 513;
    static public final int PAY015 = 514;
    static public final int PAY016 = 515;
    static public final int PAY017 = 516;
    static public final int PAY018 = 517;
    static public final int PAY019 = 518;
    static public final int PAY020 = 519;
    static public final int PAY022 = 521;
    static public final int PAY026 = 525;
    static public final int PAY027 = 526;
    static public final int PAY028 = 527;
    static public final int PAY029 = 528;
    static public final int PAY030 = 529;
    static public final int PAY031 = 530;

    //Application Errors
    public static final int STATUS_KO_MISSING_PARAMETERS = 4;
    /**
     * getExceptionFromCode uses this constant as the message for code 4. The text is the same as
     * STATUS_KO_ACCESO_DATOS_NAME, so on the exception codes 4 and 1 differ only by their int.
     */
    public static final String STATUS_KO_MISSING_PARAMETERS_NAME = "Se ha producido un error al acceder a la BBDD";
    /**
     * The case for 12 writes this same sentence as a literal rather than reading
     * MERCHANT_OR_TERMINAL_NOT_AVAILABLE_NAME, and the literal case 29 returns it too.
     */
    public static final int MERCHANT_OR_TERMINAL_NOT_AVAILABLE = 12;
    public static final String MERCHANT_OR_TERMINAL_NOT_AVAILABLE_NAME = "Comercio o terminal no disponible";
    /**
     * Of the application _NAME strings from here to STATUS_KO_TAXFREE_NAME, the switch reads only
     * STATUS_KO_MISSING_PARAMETERS_NAME, STATUS_KO_USER_BLOQUEADO_NAME,
     * STATUS_KO_INCORRECT_USER_NAME and STATUS_KO_TAXFREE_NAME. Every other one is repeated there
     * as a literal, so changing a message means editing both places.
     */
    public static final int STATUS_KO_ACCESO_DATOS = 1;
    public static final String STATUS_KO_ACCESO_DATOS_NAME = "Se ha producido un error al acceder a la BBDD";
    public static final int STATUS_KO_WRONG_SIGNATURE = 11;
    public static final String STATUS_KO_WRONG_SIGNATURE_NAME = "La firma del mensaje no es correcta";
    public static final int ACTIVATION_CODE_SENT = 81;
    /**
     * Written with escapes. The switch case for 81 repeats this text with literal accented
     * characters.
     */
    public static final String ACTIVATION_CODE_SENT_NAME = "Su codigo de activaci\u00f3n ya hab\u00eda sido enviado previamente";
    public static final int NO_VALID_ACTIVATION_CODE = 80;
    public static final String NO_VALID_ACTIVATION_CODE_NAME = "C\u00f3digo de activaci\u00f3n err\u00f3neo";
    public static final int STATUS_KO_DC_NO_VALIDO = 30;
    public static final String STATUS_KO_DC_NO_VALIDO_NAME = "D\u00edgito de control no v\u00e1lido";
    public static final int STATUS_KO_APLICACION_NO_VALIDA = 31;
    public static final String STATUS_KO_APLICACION_NO_VALIDA_NAME = "Aplicaci\u00f3n no v\u00e1lida";
    public static final int STATUS_KO_VERSION_NO_VALIDA = 32;
    public static final String STATUS_KO_VERSION_NO_VALIDA_NAME = "Versi\u00f3n de librer\u00eda no v\u00e1lida";
    /**
     * Code 60 is the only application status between 45 and 78.
     */
    public static final int NO_VALID_PETITION = 60;
    public static final String NO_VALID_PETITION_NAME = "Petici\u00f3n no v\u00e1lida";
    /**
     * Codes 33 to 37 form a consecutive run that starts right after the 30–32 validity codes. Each
     * has a case in the switch with a literal copy of its text.
     */
    public static final int EXPIRED_PETITION = 33;
    public static final String EXPIRED_PETITION_NAME = "Petici\u00f3n caducada";
    public static final int TERMINAL_UNAVAILABLE = 34;
    public static final String TERMINAL_UNAVAILABLE_NAME = "Terminal desactivado o no v\u00e1lido";
    public static final int DEVICE_WITHOUT_AVAILABLE_TERMINALS = 35;
    public static final String DEVICE_WITHOUT_AVAILABLE_TERMINALS_NAME = "Dispositivo sin terminales disponibles";
    public static final int UNAVAILABLE_PETITION = 36;
    public static final String UNAVAILABLE_PETITION_NAME = "Solicitud no v\u00e1lida, su solicitud no ha sido aceptada";
    public static final int MERCHANT_WITHOUT_ADMIN_USERS = 37;
    public static final String MERCHANT_WITHOUT_ADMIN_USERS_NAME = "Comercio sin usuarios administradores";
    /**
     * Code 78 is matched in the switch with a literal that equals this text.
     */
    public static final int STATUS_KO_OPERACION_FALLIDA = 78;
    public static final String STATUS_KO_OPERACION_FALLIDA_NAME = "Operaci\u00f3n en WS fallida";
    public static final int STATUS_KO_USER_BLOQUEADO = 28;
    public static final String STATUS_KO_USER_BLOQUEADO_NAME = "Usuario bloqueado";
    /**
     * 42 and 43 have no _NAME constant. The switch gives both "Contraseña errónea", the same text
     * as STATUS_KO_FORMATO_RESP_LOGIN_PWD_ERRONEA_NAME, which is code 26.
     */
    public static final int STATUS_KO_INCORRECT_ACTUAL_PASSWORD = 42;
    public static final int STATUS_KO_INCORRECT_NEW_PASSWORD = 43;
    public static final int STATUS_KO_INCORRECT_USER = 44;
    public static final String STATUS_KO_INCORRECT_USER_NAME = "Usuario incorrecto";
    /**
     * Code 45 is the highest of the 41–45 run, and its case reads this constant.
     */
    public static final int STATUS_KO_TAXFREE = 45;
    public static final String STATUS_KO_TAXFREE_NAME = "Error al realizar el Taxfree";
    public static final int STATUS_KO_INDETERMINATE_ERROR = 41;


    /**
     * Client-side codes use camelCase names and are not declared in numeric order. They span
     * 1004–1030, with 1019 unused, plus 1055, 1056 and 1057 further on, so scan the whole block
     * for a free value before adding one.
     */
    public static final int signatureTooBig = 1007;
    public static final int communicationWithPinPadFailed = 1009;
    /**
     * Code 1010. Its case returns the same sentence as communicationWithWebServiceFailed_NAME,
     * written as a literal.
     */
    public static final int communicationWithWebServiceFailed = 1010;
    public static final int serverResponseWithError = 1021;
    public static final int unrealizedOperation = 1005;
    public static final int transactionDeniedInPinPad = 1006;
    /**
     * unInitializedPinpad (1013) and pinpadInitializationNotFinished (1018) both map to "Pinpad no
     * inicializado" in the switch.
     */
    public static final int unInitializedPinpad = 1013;
    public static final int malformedPinPadResponse = 1011;
    public static final int incorrectSignatureValidation = 1014;
    public static final int malformedPinPadConfirmation = 1012;
    public static final int noInternetConnection = 1004;
    public static final int invalidSelectionDccCurrency = 1015;
    /**
     * 1016 and 1017 sit next to unInitializedPinpad by value. The switch gives them the
     * parameter-load and key-load messages respectively.
     */
    public static final int unInitializedPinpadByFailedUptade = 1016;
    public static final int creditCardNotValid = 1024;
    public static final int unInitializedPinpadByFailedTDES = 1017;
    public static final int pinpadInitializationNotFinished = 1018;
    public static final int noManualEntryEnabled = 1055;
    public static final int invalidTerminalForOperation = 1022;
    public static final int invalidPUPVersion = 1020;
    public static final int terminalWithoutPermissionForOperation = 1023;
    /**
     * No lookup entry carries 1008, so a 1008 returned by getErrorCodeFromName always means the
     * label was not found or was null.
     */
    public static final int genericError = 1008;
    public static final int misApplication = 1025;
    public static final int misCodeDeferPayment = 1026;
    public static final int rejectedSWAutoDownload = 1027;
    public static final int rejectedSWAutoDownloadByTimeout = 1028;
    public static final int errorCheckServerTrusted = 1029;
    public static final int fileNotFound = 1030;
    /**
     * Codes 24–27 fall in the application band though they are declared among client codes. Each
     * of their switch cases reads the matching _NAME constant, so these texts do follow edits.
     */
    public static final int STATUS_KO_FORMATO_RESP_XML_INCORRECTO = 24;
    public static final String STATUS_KO_FORMATO_RESP_XML_INCORRECTO_NAME = "La respuesta del servidor contiene un error";
    public static final int STATUS_KO_FORMATO_RESP_LOGIN_PWD_CAD = 25;
    public static final String STATUS_KO_FORMATO_RESP_LOGIN_PWD_CAD_NAME = "Contrase\u00f1a caducada";
    public static final int STATUS_KO_FORMATO_RESP_LOGIN_PWD_ERRONEA = 26;
    public static final String STATUS_KO_FORMATO_RESP_LOGIN_PWD_ERRONEA_NAME = "Contrase\u00f1a err\u00f3nea";
    public static final int STATUS_KO_FORMATO_RESP_LOGIN_DATA_ERROR = 27;
    public static final String STATUS_KO_FORMATO_RESP_LOGIN_DATA_ERROR_NAME = "Datos no disponibles para este usuario";
    /**
     * 1056 comes right after noManualEntryEnabled (1055). Its case reads
     * STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED_NAME.
     */
    public static final int STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED = 1056;
    public static final String STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED_NAME = "No se ha realizado una solicitud de acceso o esta ha sido erronea";
    /**
     * 117 has a switch case of its own, with a literal matching pinIncorrecto_NAME.
     */
    public static final int pinIncorrecto = 117;
    /**
     * 195 and 196 have no switch case and no lookup entry, so getExceptionFromCode(195, msg)
     * returns msg unchanged with code 195.
     */
    public static final int repetirLectura = 195;
    public static final int pinTitular = 196;

    /**
     * getExceptionFromCode reads none of the client-side _NAME strings from here to
     * genericerror_NAME. Its cases for 1004–1030 and 1055 repeat the same sentences as literals,
     * so editing a constant here leaves the exception text as it was.
     */
    public static final String communicationWithWebServiceFailed_NAME = "Se ha producido un error en la comunicaci\u00f3n con el webservice";
    public static final String communicationWithpinpadFailed_NAME = "Comunicaci\u00f3n con el PinPad fallida";
    public static final String serverResponseWithError_NAME = "La respuesta del servidor contiene un error";
    public static final String unrealizedOperation_NAME = "Operaci\u00f3n no realizada";
    public static final String transactionDeniedInPinPad_NAME = "Operaci\u00f3n EMV offline denegada";
    public static final String unInitializedPinpad_NAME = "Pinpad no inicializado";
    public static final String malformedPinPadResponse_NAME = "Error en el formato de respuesta del Pinpad";
    public static final String incorrectSignatureValidation_NAME = "Validaci\u00f3n del mensaje de respuesta incorrecta";
    /**
     * Same text as malformedPinPadResponse_NAME, so codes 1011 and 1012 produce identical messages
     * and differ only by code.
     */
    public static final String malformedPinPadConfirmation_NAME = "Error en el formato de respuesta del Pinpad";
    public static final String noInternetConnection_NAME = "No se detecta conexi\u00f3n a internet";
    public static final String invalidSelectionDccCurrency_NAME = "Selecci\u00f3n de moneda DCC incorrecta";
    public static final String noManualEntryEnabled_NAME = "Comercio no tiene active la entrada manual";
    /**
     * Same text as unInitializedPinpad_NAME and pinpadInitializationNotFinished_NAME. The names
     * differ only in the case of one letter.
     */
    public static final String unInitializedPinPad_NAME = "Pinpad no inicializado";
    public static final String pinIncorrecto_NAME = "Pin online incorrecto";
    public static final String signatureTooBig_NAME = "Firma demasiado grande (Array bytes > 4999)";
    public static final String unInitializedPinpadByFailedUpdate_NAME = "Error en la carga de par\u00e1metros";
    public static final String unInitializedPinpadByFailedTDES_NAME = "Error en la carga de claves";
    public static final String creditCardNotValid_NAME = "La tarjeta utilizada no es v\u00e1lida";
    public static final String pinpadInitializationNotFinished_NAME = "Pinpad no inicializado";
    public static final String invalidTerminalForOperation_NAME = "Terminal no v\u00e1lido para la operaci\u00f3n";
    public static final String invalidPUPVersion_NAME = "Versi\u00f3n de protocolo PUP incorrecta";
    public static final String  terminalWithoutPermissionForOperation_NAME = "Terminal sin permisos para realizar la operaci\u00f3n";
    public static final String rejectedSWAutoDownload_NAME = "Solicitud de telecarga rechazada";
    public static final String rejectedSWAutoDownloadByTimeout_NAME = "Telecarga cancelada por timeout";
    public static final String errorCheckServerTrusted_NAME = "Error comprobando el certificado";
    public static final String fileNotFound_NAME = "No se ha encontrado el fichero de LOG:";
    /**
     * Its text matches the genericError case, which is also the result for any label
     * getErrorCodeFromName cannot find.
     */
    public static final String genericerror_NAME = "Error general";

    /**
     * 1057 has no switch case and no lookup entry, so getExceptionFromCode(1057, msg) returns msg
     * with code 1057.
     */
    public static final int operationNotFound = 1057;


    /**
     * Appends one entry per server label without clearing the list first. A second call would
     * therefore add every entry twice, and getErrorCodeFromName calls it only while the list is
     * empty. No two labels here are alike, so insertion order never changes which code a lookup
     * returns; it only sets how many comparisons a match takes.
     */
    private static void loadErrorCodeEntries() {
        // Labels use a hyphen where the constant names use an underscore: TPV_PC0009 is found
        // under "TPV-PC0009", not "TPV_PC0009".
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0009,"TPV-PC0009"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0025,"TPV-PC0025"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0027,"TPV-PC0027"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0031,"TPV-PC0031"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0032,"TPV-PC0032"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0036,"TPV-PC0036"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0040,"TPV-PC0040"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0048,"TPV-PC0048"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0055,"TPV-PC0055"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0058,"TPV-PC0058"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0059,"TPV-PC0059"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0060,"TPV-PC0060"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0061,"TPV-PC0061"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0063,"TPV-PC0063"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0071,"TPV-PC0071"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0072,"TPV-PC0072"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0074,"TPV-PC0074"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0084,"TPV-PC0084"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0085,"TPV-PC0085"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0087,"TPV-PC0087"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0089,"TPV-PC0089"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0091,"TPV-PC0091"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0094,"TPV-PC0094"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0096,"TPV-PC0096"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0099,"TPV-PC0099"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0100,"TPV-PC0100"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0101,"TPV-PC0101"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0107,"TPV-PC0107"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0108,"TPV-PC0108"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0109,"TPV-PC0109"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0110,"TPV-PC0110"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0114,"TPV-PC0114"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0115,"TPV-PC0115"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0126,"TPV-PC0126"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0131,"TPV-PC0131"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0148,"TPV-PC0148"));
        // TPV-PC0930 ends the 200-band entries. The 600-band TPV_PC labels follow, so all TPV-PC
        // labels sit together in the list apart from TPV-PC0178.
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0930,"TPV-PC0930"));
        // The 600-band entries are loaded in label order, which here is also value order, 600 to
        // 613.
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0351,"TPV-PC0351"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0352,"TPV-PC0352"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0353,"TPV-PC0353"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0354,"TPV-PC0354"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0701,"TPV-PC0701"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0702,"TPV-PC0702"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0703,"TPV-PC0703"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0705,"TPV-PC0705"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0707,"TPV-PC0707"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0711,"TPV-PC0711"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0717,"TPV-PC0717"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0718,"TPV-PC0718"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0720,"TPV-PC0720"));
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0721,"TPV-PC0721"));
        // EMV labels are written "TPVPC-EMV" with no hyphen between TPV and PC, unlike the
        // "TPV-PC" labels above, so case-insensitive matching does not make the two forms
        // interchangeable.
        errorCodeEntries.add(new ErrorCodeEntry(TPVPC_EMV0000,"TPVPC-EMV0000"));
        errorCodeEntries.add(new ErrorCodeEntry(TPVPC_EMV0001,"TPVPC-EMV0001"));
        errorCodeEntries.add(new ErrorCodeEntry(TPVPC_EMV0002,"TPVPC-EMV0002"));
        errorCodeEntries.add(new ErrorCodeEntry(TPVPC_EMV0003,"TPVPC-EMV0003"));
        errorCodeEntries.add(new ErrorCodeEntry(TPVPC_EMV0004,"TPVPC-EMV0004"));
        errorCodeEntries.add(new ErrorCodeEntry(TPVPC_EMV0005,"TPVPC-EMV0005"));
        errorCodeEntries.add(new ErrorCodeEntry(TPVPC_EMV0006,"TPVPC-EMV0006"));
        // SIS labels are spelled exactly like their constant names, so for this group the constant
        // name can be used as the lookup key directly.
        errorCodeEntries.add(new ErrorCodeEntry(SIS0009,"SIS0009"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0011,"SIS0011"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0014,"SIS0014"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0016,"SIS0016"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0019,"SIS0019"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0022,"SIS0022"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0023,"SIS0023"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0027,"SIS0027"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0028,"SIS0028"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0030,"SIS0030"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0031,"SIS0031"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0051,"SIS0051"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0054,"SIS0054"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0056,"SIS0056"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0057,"SIS0057"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0059,"SIS0059"));
        // SIS0062 is loaded in label order, between SIS0059 and SIS0075, though its value 360 is
        // the highest in the SIS group.
        errorCodeEntries.add(new ErrorCodeEntry(SIS0062,"SIS0062"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0075,"SIS0075"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0076,"SIS0076"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0112,"SIS0112"));
        errorCodeEntries.add(new ErrorCodeEntry(SIS0327,"SIS0327"));
        // XML labels match the constant names. A lookup of "xml0025" returns 425 because the
        // comparison ignores case.
        errorCodeEntries.add(new ErrorCodeEntry(XML0024,"XML0024"));
        errorCodeEntries.add(new ErrorCodeEntry(XML0025,"XML0025"));
        errorCodeEntries.add(new ErrorCodeEntry(XML0026,"XML0026"));
        errorCodeEntries.add(new ErrorCodeEntry(XML0027,"XML0027"));
        // PAY labels have three digits, not four, so "PAY0001" does not match and returns
        // genericError.
        errorCodeEntries.add(new ErrorCodeEntry(PAY001,"PAY001"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY002,"PAY002"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY003,"PAY003"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY004,"PAY004"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY005,"PAY005"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY006,"PAY006"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY007,"PAY007"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY008,"PAY008"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY009,"PAY009"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY010,"PAY010"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY011,"PAY011"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY012,"PAY012"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY013,"PAY013"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY014,"PAY014"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY015,"PAY015"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY016,"PAY016"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY017,"PAY017"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY018,"PAY018"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY019,"PAY019"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY020,"PAY020"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY022,"PAY022"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY026,"PAY026"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY027,"PAY027"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY028,"PAY028"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY029,"PAY029"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY030,"PAY030"));
        errorCodeEntries.add(new ErrorCodeEntry(PAY031,"PAY031"));
        // SOAP labels put a hyphen only after SOAP ("SOAP-TPVPC0000"), so the constant name with
        // its underscore is not a valid key.
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0000,"SOAP-TPVPC0000"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0001,"SOAP-TPVPC0001"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0002,"SOAP-TPVPC0002"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0003,"SOAP-TPVPC0003"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0004,"SOAP-TPVPC0004"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0005,"SOAP-TPVPC0005"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0006,"SOAP-TPVPC0006"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0007,"SOAP-TPVPC0007"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0008,"SOAP-TPVPC0008"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0009,"SOAP-TPVPC0009"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0010,"SOAP-TPVPC0010"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0011,"SOAP-TPVPC0011"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0012,"SOAP-TPVPC0012"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0014,"SOAP-TPVPC0014"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0015,"SOAP-TPVPC0015"));
        errorCodeEntries.add(new ErrorCodeEntry(SOAP_TPVPC0016,"SOAP-TPVPC0016"));
        // Added last and on its own, after every family band, so it is the slowest label to find.
        errorCodeEntries.add(new ErrorCodeEntry(TPV_PC0178,"TPV-PC0178"));
    }


    /**
     * Turns a server label into its int code with a case-insensitive linear scan of
     * errorCodeEntries, loading the table first if it is empty. It returns genericError (1008)
     * when nothing matches, including for null, because equalsIgnoreCase(null) is false. For
     * example "pay003" returns 502 and "PAY-003" returns 1008. Passing the result to
     * getExceptionFromCode gives the matching message, since every loaded code has a switch case.
     */
    public static int getErrorCodeFromName(String errorName) {
       // Only the first call, or any call while the list is still empty, loads the table; later
       // calls go straight to the search.
       if (errorCodeEntries.isEmpty()) loadErrorCodeEntries();

        // Position of the entry being examined. The loop leaves it at the first match or at size()
        // when none matches.
        int index = 0;

        while (index < errorCodeEntries.size() && !errorCodeEntries.get(index).label.equalsIgnoreCase(errorName)) index++;

        // The match test is repeated because the loop also ends when index reaches size(). The
        // bound check comes first so get(index) is never called past the end, which would throw
        // IndexOutOfBoundsException for an unknown label.
        if (index < errorCodeEntries.size() && errorCodeEntries.get(index).label.equalsIgnoreCase(errorName)) return errorCodeEntries.get(index).code ;
        else return genericError;
    }

    /**
     * Builds and returns, but does not throw, a RedCLSProcesoErroneoException for a numeric code;
     * every branch passes that code through unchanged, and the caller decides whether to throw.
     * The message argument is used only for INDETERMINATED_ERROR and for codes without a case;
     * every other code gets fixed Spanish text. For example (302, "x") gives "Error en el formato
     * en Ds_Merchant_MerchantCode" with code 302, while (41, "x") gives "x" with code 41.
     */
    public static RedCLSProcesoErroneoException getExceptionFromCode(int code, String message) {

        // Every label is a compile-time constant, and Java rejects two case labels with the same
        // value. A new constant that reuses a value already handled here therefore cannot become a
        // case without a compile error, while constants that never appear as labels can collide
        // silently.
        switch (code) {
            // -1 keeps the caller's message, which is what the default branch does as well.
            case INDETERMINATED_ERROR: return new RedCLSProcesoErroneoException(message, code);
            case STATUS_KO_WRONG_SIGNATURE: return new RedCLSProcesoErroneoException("La firma del mensaje no es correcta", code);
            case MERCHANT_OR_TERMINAL_NOT_AVAILABLE: return new RedCLSProcesoErroneoException("Comercio o terminal no disponible", code);
            case STATUS_KO_ACCESO_DATOS: return new RedCLSProcesoErroneoException("Se ha producido un error al acceder a la BBDD", code);
            // Code 0 is not treated as success here: it also returns an exception, carrying the
            // success sentence.
            case STATUS_OK: return new RedCLSProcesoErroneoException("Operación realizada correctamente", code);
            case NO_VALID_ACTIVATION_CODE: return new RedCLSProcesoErroneoException("Código de activación erróneo", code);
            case ACTIVATION_CODE_SENT: return new RedCLSProcesoErroneoException("Su codigo de activación ya había sido enviado previamente", code);
            // A bare literal equal to CRIPTOGRAPHY_ERROR. It returns the same text as code 12.
            case 29: return new RedCLSProcesoErroneoException("Comercio o terminal no disponible", code);
            case STATUS_KO_DC_NO_VALIDO: return new RedCLSProcesoErroneoException("Dígito de control no válido", code);
            case STATUS_KO_APLICACION_NO_VALIDA: return new RedCLSProcesoErroneoException("Aplicación no válida", code);
            case STATUS_KO_VERSION_NO_VALIDA: return new RedCLSProcesoErroneoException("Versión de librería no válida", code);
            case EXPIRED_PETITION: return new RedCLSProcesoErroneoException("Petición caducada", code);
            case TERMINAL_UNAVAILABLE: return new RedCLSProcesoErroneoException("Terminal desactivado o no válido", code);
            case DEVICE_WITHOUT_AVAILABLE_TERMINALS: return new RedCLSProcesoErroneoException("Dispositivo sin terminales disponibles", code);
            case UNAVAILABLE_PETITION: return new RedCLSProcesoErroneoException("Solicitud no válida, su solicitud no ha sido aceptada", code);
            case MERCHANT_WITHOUT_ADMIN_USERS: return new RedCLSProcesoErroneoException("Comercio sin usuarios administradores", code);
            case STATUS_KO_OPERACION_FALLIDA: return new RedCLSProcesoErroneoException("Operación en WS fallida", code);
            // Its text matches pinIncorrecto_NAME, but that constant is not referenced here.
            case pinIncorrecto: return new RedCLSProcesoErroneoException("Pin online incorrecto", code);
            // Reads the _NAME constant, so this message follows edits to
            // STATUS_KO_USER_BLOQUEADO_NAME, unlike the literal cases around it.
            case STATUS_KO_USER_BLOQUEADO: return new RedCLSProcesoErroneoException(STATUS_KO_USER_BLOQUEADO_NAME, code);
            // 42 and 43 share one message, so only the exception's code tells a current-password
            // failure from a new-password failure.
            case STATUS_KO_INCORRECT_ACTUAL_PASSWORD: return new RedCLSProcesoErroneoException("Contraseña errónea", code);
            case STATUS_KO_INCORRECT_NEW_PASSWORD: return new RedCLSProcesoErroneoException("Contraseña errónea", code);
            case STATUS_KO_INCORRECT_USER: return new RedCLSProcesoErroneoException(STATUS_KO_INCORRECT_USER_NAME, code);
            case NO_VALID_PETITION: return new RedCLSProcesoErroneoException("Petición no válida", code);
            // Start of the 200-band TPV_PC cases. Several share a text, for example 0061 and 0063,
            // and 0084 and 0085, so the code is the only field that tells them apart.
            case TPV_PC0009: return new RedCLSProcesoErroneoException("Importe de devolución superior al original", code);
            case TPV_PC0025: return new RedCLSProcesoErroneoException("Formato de tarjeta incorrecto", code);
            case TPV_PC0027:return new RedCLSProcesoErroneoException("Formato de fecha incorrecto", code);
            case TPV_PC0031: return new RedCLSProcesoErroneoException("Error al realizar la operación", code);
            case TPV_PC0032: return new RedCLSProcesoErroneoException("Imposible consultas sus operaciones en este momento", code);
            case TPV_PC0036: return new RedCLSProcesoErroneoException("Faltan datos para realizar la operación", code);
            case TPV_PC0040: return new RedCLSProcesoErroneoException("El sistema no ha podido completar la operación especificada. Por favor, inténtelo de nuevo.", code);
            case TPV_PC0048: return new RedCLSProcesoErroneoException("El medio de pago especificado no es válido.", code);
            case TPV_PC0055: return new RedCLSProcesoErroneoException("El comercio no tiene habilitada la operativa de Entrada Manual de datos.", code);
            case TPV_PC0058: return new RedCLSProcesoErroneoException("La moneda especificada no coincide con la moneda del terminal.", code);
            case TPV_PC0059: return new RedCLSProcesoErroneoException("El sistema no puede acceder al terminal especificado.", code);
            case TPV_PC0060: return new RedCLSProcesoErroneoException("No existe ningún terminal para  la marca de tarjeta introducida.", code);
            case TPV_PC0061: return new RedCLSProcesoErroneoException("Imposible completar la operación especificada", code);
            case TPV_PC0063: return new RedCLSProcesoErroneoException("Imposible completar la operación especificada", code);
            case TPV_PC0071: return new RedCLSProcesoErroneoException("El comercio no tiene habilitada la operativa de Preautorizaciones", code);
            case TPV_PC0072: return new RedCLSProcesoErroneoException("No se ha recibido el dato de autenticación de la tarjeta: CVC2", code);
            case TPV_PC0074: return new RedCLSProcesoErroneoException("CVC2 incorrecto.", code);
            case TPV_PC0084: return new RedCLSProcesoErroneoException("La tarjeta no se ha leído correctamente", code);
            case TPV_PC0085: return new RedCLSProcesoErroneoException("La tarjeta no se ha leído correctamente", code);
            case TPV_PC0087: return new RedCLSProcesoErroneoException("El sistema está ocupado. Reinténtelo de nuevo en unos instantes", code);
            case TPV_PC0089: return new RedCLSProcesoErroneoException("Error al realizar la operación", code);
            case TPV_PC0091: return new RedCLSProcesoErroneoException("Operación no existe", code);
            case TPV_PC0094: return new RedCLSProcesoErroneoException("No es posible realizar más confirmaciones sobre la preautorización original", code);
            case TPV_PC0096: return new RedCLSProcesoErroneoException("Formato de datos pasados incorrecto", code);
            case TPV_PC0099: return new RedCLSProcesoErroneoException("El comercio no está habilitado para operar con la tarjeta de fidelización indicada", code);
            case TPV_PC0100: return new RedCLSProcesoErroneoException("No puede realizar una DEVOLUCIÓN/CONFIRMACIÓN sobre la operación especificada", code);
            case TPV_PC0101: return new RedCLSProcesoErroneoException("La firma no es correcta.", code);
            case TPV_PC0107: return new RedCLSProcesoErroneoException("El comercio no tiene configurada la moneda especificada", code);
            case TPV_PC0108: return new RedCLSProcesoErroneoException("Error al realizar la conversión de divisas", code);
            case TPV_PC0109: return new RedCLSProcesoErroneoException("La tarjeta no admite el pago en la divisa especificada", code);
            case TPV_PC0110: return new RedCLSProcesoErroneoException("El número de plazos indicado no es válido", code);
            case TPV_PC0114: return new RedCLSProcesoErroneoException("Entrada Manual de datos no habilitada", code);
            case TPV_PC0115: return new RedCLSProcesoErroneoException("La tarjeta utilizada no admite aplazamiento de pagos", code);
            case TPV_PC0126: return new RedCLSProcesoErroneoException("La tarjeta utilizada no es válida", code);
            case TPV_PC0131: return new RedCLSProcesoErroneoException("El comercio no tiene activada esta operativa", code);
            case TPV_PC0148: return new RedCLSProcesoErroneoException("No es posible realizar el aplazamiento del pago", code);
            // 104 is handled among the TPV_PC cases though its value lies outside both of their
            // bands.
            case TPV_PC0178: return new RedCLSProcesoErroneoException("Error al tratar la peticion de consulta de boletas", code);
            // A literal copy of TPV_PC0930_NAME. Editing the constant does not reach this message.
            case TPV_PC0930: return new RedCLSProcesoErroneoException("El rango de fechas de la consulta supera los 30 días.", code);
            // Start of the 600-band cases, 600 to 613, in label order.
            case TPV_PC0351: return new RedCLSProcesoErroneoException("El comercio no tiene permiso para operar con tarjeta prepago", code);
            case TPV_PC0352: return new RedCLSProcesoErroneoException("Parámetro moneda no es válido", code);
            case TPV_PC0353: return new RedCLSProcesoErroneoException("Parámetro importe no es válido", code);
            case TPV_PC0354: return new RedCLSProcesoErroneoException("Fecha/Hora Local no es válida", code);
            case TPV_PC0701: return new RedCLSProcesoErroneoException("Se ha superado el límite de facturas para el comercio", code);
            case TPV_PC0702: return new RedCLSProcesoErroneoException("Tipo de Iva no encontrado", code);
            case TPV_PC0703: return new RedCLSProcesoErroneoException("Firma no enviada", code);
            case TPV_PC0705: return new RedCLSProcesoErroneoException("No se han encontrado datos para el Comercio Tax Free", code);
            case TPV_PC0707: return new RedCLSProcesoErroneoException("No se ha encontrado la clave del comercio", code);
            case TPV_PC0711: return new RedCLSProcesoErroneoException("Firma incorrecta", code);
            case TPV_PC0717: return new RedCLSProcesoErroneoException("El Importe de la Operación Original y Operación TaxFree no coinciden", code);
            case TPV_PC0718: return new RedCLSProcesoErroneoException("La suma de los importes asociados a los conceptos no coincide con el importe total", code);
            case TPV_PC0720: return new RedCLSProcesoErroneoException("Límite mínimo de importe Tax Free no alcanzado", code);
            case TPV_PC0721: return new RedCLSProcesoErroneoException("No tiene permisos para Tax Free Multi IVA", code);
            // EMV0000 to EMV0003 (614–617) all return the same internal-protocol message; EMV0004
            // to EMV0006 have their own texts.
            case TPVPC_EMV0000: return new RedCLSProcesoErroneoException("Error interno en el protocolo TPVPC EMV", code);
            case TPVPC_EMV0001: return new RedCLSProcesoErroneoException("Error interno en el protocolo TPVPC EMV", code);
            case TPVPC_EMV0002: return new RedCLSProcesoErroneoException("Error interno en el protocolo TPVPC EMV", code);
            case TPVPC_EMV0003: return new RedCLSProcesoErroneoException("Error interno en el protocolo TPVPC EMV", code);
            case TPVPC_EMV0004: return new RedCLSProcesoErroneoException("Error en el proceso TLS.", code);
            case TPVPC_EMV0005: return new RedCLSProcesoErroneoException("Pin OnLine Solicitado no Introducido.", code);
            case TPVPC_EMV0006: return new RedCLSProcesoErroneoException("Terminal no Operativo. Sin Claves Simétricas.", code);
            // SIS cases. Several name the Ds_Merchant_* request field whose format was rejected.
            case SIS0009: return new RedCLSProcesoErroneoException("Error en el formato en Ds_Merchant_MerchantCode", code);
            case SIS0011: return new RedCLSProcesoErroneoException("Error en el formato en Ds_Merchant_Terminal", code);
            case SIS0014: return new RedCLSProcesoErroneoException("Error en el formato en Ds_Merchant_Order", code);
            case SIS0016: return new RedCLSProcesoErroneoException("Error en el formato en Ds_Merchant_Currency", code);
            case SIS0019: return new RedCLSProcesoErroneoException("Error en el formato en Ds_Merchant_Amount", code);
            case SIS0022: return new RedCLSProcesoErroneoException("Error de formato en Ds_Merchant_TransactionType", code);
            case SIS0023: return new RedCLSProcesoErroneoException("Error Ds_Merchant_TransactionType desconocido", code);
            case SIS0027: return new RedCLSProcesoErroneoException("Error Moneda enviada por el comercio es diferente a la que tiene asignada para ese terminal", code);
            case SIS0028: return new RedCLSProcesoErroneoException("Error Comercio / terminal está dado de baja", code);
            case SIS0030: return new RedCLSProcesoErroneoException("Error en un pago con tarjeta ha llegado un tipo de operación no válido", code);
            case SIS0031: return new RedCLSProcesoErroneoException("Método de pago no definido", code);
            case SIS0051: return new RedCLSProcesoErroneoException("Error número de pedido repetido", code);
            case SIS0054: return new RedCLSProcesoErroneoException("Error no existe operación sobre la que realizar la devolución", code);
            case SIS0056: return new RedCLSProcesoErroneoException("La opreación sobre la que se desea devolver no está autorizada", code);
            case SIS0057: return new RedCLSProcesoErroneoException("Se está tratando de devolver una cantidad mayor del importe de la venta.", code);
            // SIS0059 (330) returns almost the same sentence as SIS0054 (326), with a trailing
            // period.
            case SIS0059: return new RedCLSProcesoErroneoException("Error no existe operación sobre la que realizar la devolución.", code);
            case SIS0075: return new RedCLSProcesoErroneoException("Error el Ds_Merchant_Order tiene menos de 4 posiciones o más de 12", code);
            case SIS0076: return new RedCLSProcesoErroneoException("Error el Ds_Merchant_Order no tiene las cuatro primeras posiciones numéricas", code);
            // The message argument runs over two source lines; it is still a single string
            // literal.
            case SIS0112: return new RedCLSProcesoErroneoException("Error. El tipo de transacción especificado en Ds_Merchant_Transaction_Type no esta permitido",
                                                                   code);
            // SIS0327 is listed before SIS0062. The order of cases does not affect which one
            // matches.
            case SIS0327: return new RedCLSProcesoErroneoException("La entidad no tiene disponible la operativa de Paygold sin indicar email o teléfono.", code);
            case SIS0062: return new RedCLSProcesoErroneoException("El importe a confirmar supera el permitido", code);
            // XML cases 424–427.
            case XML0024: return new RedCLSProcesoErroneoException("No existen operaciones para los datos solicitados", code);
            case XML0025: return new RedCLSProcesoErroneoException("Error el XML de respuesta está mal formado", code);
            case XML0026: return new RedCLSProcesoErroneoException("Error no existe el elemento Ds_fecha_inicio en el XMLString recibido", code);
            case XML0027: return new RedCLSProcesoErroneoException("Error no existe el elemento Ds_fecha_fin en el XML-String recibido", code);
            // PAY cases 500–530. Most report a missing request parameter by name.
            case PAY001: return new RedCLSProcesoErroneoException("Error de formato en XML", code);
            case PAY002: return new RedCLSProcesoErroneoException("Falta parámetro : amount", code);
            case PAY003: return new RedCLSProcesoErroneoException("Falta parámetro: order", code);
            case PAY004: return new RedCLSProcesoErroneoException("Falta parámetro: FUC", code);
            case PAY005: return new RedCLSProcesoErroneoException("\ufffcFalta parámetro: currency", code);
            case PAY006: return new RedCLSProcesoErroneoException("Falta parámetro: Transaction Type", code);
            case PAY007: return new RedCLSProcesoErroneoException("Falta parámetro: no terminal", code);
            case PAY008: return new RedCLSProcesoErroneoException("Falta parámetro: email o teléfono", code);
            case PAY009: return new RedCLSProcesoErroneoException("Falta parámetro : digito de control", code);
            case PAY010: return new RedCLSProcesoErroneoException("Falta parámetro: firma", code);
            case PAY011: return new RedCLSProcesoErroneoException("Falta parámetro: idRTSOriginal", code);
            case PAY012: return new RedCLSProcesoErroneoException("Falta parámetro: numpagina", code);
            case PAY013: return new RedCLSProcesoErroneoException("Falta parámetro: fechaInicio", code);
            case PAY014: return new RedCLSProcesoErroneoException("Falta parámetro: fechaFin", code);
            case PAY015: return new RedCLSProcesoErroneoException("El digito de control no es correcto", code);
            case PAY016: return new RedCLSProcesoErroneoException("Comercio o comercio/terminal no existe", code);
            case PAY017: return new RedCLSProcesoErroneoException("Firma incorrecta", code);
            case PAY018: return new RedCLSProcesoErroneoException("El comercio no dispone de permisos", code);
            case PAY019: return new RedCLSProcesoErroneoException("El comercio no dispone de permiso para esa operación", code);
            case PAY020: return new RedCLSProcesoErroneoException("El tipo de usuario no es compatible", code);
            case PAY022: return new RedCLSProcesoErroneoException("Sesión inexistente o expirada", code);
            case PAY026: return new RedCLSProcesoErroneoException("Falta parámetro: factura", code);
            case PAY027: return new RedCLSProcesoErroneoException("Falta parámetro: fecha", code);
            case PAY028: return new RedCLSProcesoErroneoException("Falta parámetro: timestamp", code);
            case PAY029: return new RedCLSProcesoErroneoException("Falta parámetro: IDRTS", code);
            case PAY030: return new RedCLSProcesoErroneoException("Falta parámetro: imporMax", code);
            case PAY031: return new RedCLSProcesoErroneoException("Falta parámetro: imporMin", code);
            // SOAP cases 700–716. No case exists for 713.
            case SOAP_TPVPC0000: return new RedCLSProcesoErroneoException("Se ha producido un error al validar el mensaje", code);
            case SOAP_TPVPC0001: return new RedCLSProcesoErroneoException("Error genérico", code);
            case SOAP_TPVPC0002: return new RedCLSProcesoErroneoException("Firma Incorrecta", code);
            case SOAP_TPVPC0003: return new RedCLSProcesoErroneoException("La versión del mensaje no está soportada", code);
            case SOAP_TPVPC0004: return new RedCLSProcesoErroneoException("El mensaje no contiene los elementos requeridos", code);
            case SOAP_TPVPC0005: return new RedCLSProcesoErroneoException("Algunos elementos no contienen los valores esperados", code);
            case SOAP_TPVPC0006: return new RedCLSProcesoErroneoException("El mensaje está caducado", code);
            case SOAP_TPVPC0007: return new RedCLSProcesoErroneoException("Se ha producido un error desconocido", code);
            case SOAP_TPVPC0008: return new RedCLSProcesoErroneoException("La versión del mensaje no soporta la operativa especificada", code);
            case SOAP_TPVPC0009: return new RedCLSProcesoErroneoException("El mensaje de petición de consulta no puede incluir banda y número de tarjeta en el mismo mensaje", code);
            case SOAP_TPVPC0010: return new RedCLSProcesoErroneoException("El método al que se envía la petición no es el adecuado", code);
            case SOAP_TPVPC0011: return new RedCLSProcesoErroneoException("El mensaje EMV generado no contiene los elementos esperados", code);
            case SOAP_TPVPC0012: return new RedCLSProcesoErroneoException("Error grave al generar el documento XML", code);
            case SOAP_TPVPC0014: return new RedCLSProcesoErroneoException("No existe una operación con esos datos", code);
            case SOAP_TPVPC0015: return new RedCLSProcesoErroneoException("Clave no localizada", code);
            case SOAP_TPVPC0016: return new RedCLSProcesoErroneoException("Error en la versión del mensaje", code);

            // Client-side cases repeat their _NAME texts as literals rather than reading the
            // constants.
            case signatureTooBig: return new RedCLSProcesoErroneoException("Firma demasiado grande (Array bytes > 4999)", code);
            case communicationWithPinPadFailed: return new RedCLSProcesoErroneoException("Comunicación con el PinPad fallida", code);
            case communicationWithWebServiceFailed: return new RedCLSProcesoErroneoException("Se ha producido un error en la comunicación con el webservice", code);
            case serverResponseWithError: return new RedCLSProcesoErroneoException("La respuesta del servidor contiene un error", code);
            case unrealizedOperation: return new RedCLSProcesoErroneoException("Operación no realizada", code);
            case transactionDeniedInPinPad: return new RedCLSProcesoErroneoException("Operación EMV offline denegada", code);
            case unInitializedPinpad: return new RedCLSProcesoErroneoException("Pinpad no inicializado", code);
            case malformedPinPadResponse: return new RedCLSProcesoErroneoException("Error en el formato de respuesta del Pinpad", code);
            case incorrectSignatureValidation: return new RedCLSProcesoErroneoException("Validación del mensaje de respuesta incorrecta", code);
            // 1012 returns the same text as 1011.
            case malformedPinPadConfirmation: return new RedCLSProcesoErroneoException("Error en el formato de respuesta del Pinpad", code);
            case noInternetConnection: return new RedCLSProcesoErroneoException("No se detecta conexión a internet", code);
            case invalidSelectionDccCurrency: return new RedCLSProcesoErroneoException("Selección de moneda DCC incorrecta", code);
            case unInitializedPinpadByFailedUptade: return new RedCLSProcesoErroneoException("Error en la carga de parámetros", code);
            case unInitializedPinpadByFailedTDES: return new RedCLSProcesoErroneoException("Error en la carga de claves", code);
            case creditCardNotValid: return new RedCLSProcesoErroneoException("La tarjeta utilizada no es válida", code);
            // 1018 returns the same text as 1013.
            case pinpadInitializationNotFinished: return new RedCLSProcesoErroneoException("Pinpad no inicializado", code);
            case noManualEntryEnabled: return new RedCLSProcesoErroneoException("Comercio no tiene active la entrada manual", code);
            case invalidTerminalForOperation: return new RedCLSProcesoErroneoException("Terminal no válido para la operación", code);
            case invalidPUPVersion: return new RedCLSProcesoErroneoException("Versión de protocolo PUP incorrecta", code);
            case terminalWithoutPermissionForOperation: return new RedCLSProcesoErroneoException("Terminal sin permisos para realizar la operación", code);
            // genericError is the fallback code of getErrorCodeFromName, so an unrecognized label
            // passed through both methods ends here as "Error general" with code 1008.
            case genericError: return new RedCLSProcesoErroneoException("Error general", code);
            case misApplication: return new RedCLSProcesoErroneoException("Aplicación incorrecta", code);
            case misCodeDeferPayment: return new RedCLSProcesoErroneoException("Selección de aplazamiento incorrecta", code);
            case rejectedSWAutoDownload: return new RedCLSProcesoErroneoException("Solicitud de telecarga rechazada", code);
            case rejectedSWAutoDownloadByTimeout: return new RedCLSProcesoErroneoException("Telecarga cancelada por timeout", code);
            case errorCheckServerTrusted: return new RedCLSProcesoErroneoException("Error comprobando el certificado", code);
            case fileNotFound: return new RedCLSProcesoErroneoException("No se ha encontrado el fichero de LOG:", code);
            // The cases from here to the default read their text from _NAME constants. In this
            // method only these cases, plus those for 28 and 44, change when the constants are
            // edited.
            case STATUS_KO_FORMATO_RESP_XML_INCORRECTO: return new RedCLSProcesoErroneoException(STATUS_KO_FORMATO_RESP_XML_INCORRECTO_NAME, code);
            case STATUS_KO_FORMATO_RESP_LOGIN_PWD_CAD: return new RedCLSProcesoErroneoException(STATUS_KO_FORMATO_RESP_LOGIN_PWD_CAD_NAME, code);
            case STATUS_KO_FORMATO_RESP_LOGIN_PWD_ERRONEA: return new RedCLSProcesoErroneoException(STATUS_KO_FORMATO_RESP_LOGIN_PWD_ERRONEA_NAME, code);
            case STATUS_KO_FORMATO_RESP_LOGIN_DATA_ERROR: return new RedCLSProcesoErroneoException(STATUS_KO_FORMATO_RESP_LOGIN_DATA_ERROR_NAME, code);
            case STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED: return new RedCLSProcesoErroneoException(STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED_NAME, code);
            case STATUS_KO_MISSING_PARAMETERS: return new RedCLSProcesoErroneoException(STATUS_KO_MISSING_PARAMETERS_NAME, code);
            case STATUS_KO_TAXFREE: return new RedCLSProcesoErroneoException(STATUS_KO_TAXFREE_NAME, code);
            // STATUS_KO_INDETERMINATE_ERROR (41) and unknown codes keep the caller's message
            default: return new RedCLSProcesoErroneoException(message, code);
        }
    }

}
