/*
 * Maps the environment value from RedCLSConfigurationLibrary.getiEntorno() to the endpoint address
 * of each remote service, and checks a terminal's type and permissions before a service call. Each
 * address getter starts from a default that applies to any environment it does not list, then
 * overrides it in an if-else chain where the first matching branch wins. Nothing is cached: every
 * call reads the environment again, so a change of environment takes effect on the next call. Two
 * getters build java.net.URL objects and return null when the string cannot be parsed, and the
 * rest return plain strings. validateTerminal uses TerminalPermissions for the permission lookup
 * and reports a failure by filling the caller's response rather than throwing.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConstantes;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Has no fields and only static, package-private methods, so it is used without instances.
 */
class ServiceUrls {



    /**
     * URL para conectar con el web service de SerClsWSGestionBoletas.
     *
     * @return String con la URL del web service para el servicio SerClsWSGestionBoletas.
     */
    static String getBoletasServiceUrl(){

        // Default for any environment not matched below, such as ENTORNO_RENFE, which gets no host
        // of its own for this service.
        String sURL = "https://pos.payments.example/TPV_PC/services/SerClsWSGestionBoletas";

        // ENTORNO_INTEGRACION and ENTORNO_CCAL share one host here, whereas getTpvpcUrl,
        // getFirmaServiceUrl and others give ENTORNO_CCAL its own host.
        if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            sURL = "https://pos-dev.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION
                || RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL) {
            sURL = "https://pos-int.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION_ECI){
            // ENTORNO_INTEGRACION_ECI and ENTORNO_CCAL_ECI use port 27443, while ENTORNO_ECI below
            // uses the default https port.
            sURL = "https://store-int.pos.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL_ECI){
            sURL = "https://store-cert.pos.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_ECI){
            sURL = "https://store.pos.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        }

        return sURL;
    }



    /**
     * URL para conectar con el web service de TaxFree.
     *
     * @return String con la URL del web service para el servicio SerClsWSOperTaxFree.
     */
    static String getTaxFreeServiceUrl(){

        // Unlike the other defaults, this one names port 443 explicitly, which is the standard
        // https port, so it reaches the same place as leaving the port out. The store environments
        // have no branch here and fall back to this default.
        String sURL = "https://pos.payments.example:443/TPV_PC/services/SerClsWSOperTaxFree";

        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO){
            sURL = "https://pos-dev.payments.example:27443/TPV_PC/services/SerClsWSOperTaxFree";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION
                || RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL) {
            sURL = "https://pos-int.payments.example:27443/TPV_PC/services/SerClsWSOperTaxFree";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_RENFE){
            // ENTORNO_RENFE gets its own host only in this method, getTpvpcUrl and getSoapWsdlUrl;
            // everywhere else it uses the default.
            sURL = "https://rail.pos.payments.example:443/TPV_PC/services/SerClsWSOperTaxFree";
        }

        return sURL;
    }



    /**
     * Uses the same environment chain as the string getters, but with a separate branch for each
     * of the seven non-default environments, and the result is a java.net.URL. The URL is built
     * inside the try, so a parse failure is caught here: the error is logged and null is returned,
     * which callers must check before use.
     */
    static URL getTpvpcUrl(){
        URL urlITPVPC;
        try {
            String sURLITPVPC = "https://pos.payments.example/TPV_PC/services/SerClsWSiTPVPC";
            if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
                sURLITPVPC = "https://pos-dev.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC";
            } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION) {
                sURLITPVPC = "https://pos-int.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC";
            } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL){
                // ENTORNO_CCAL uses port 29443 here, unlike ENTORNO_INTEGRACION on 27443.
                sURLITPVPC = "https://pos-cert.payments.example:29443/TPV_PC/services/SerClsWSiTPVPC";
            } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_RENFE){
                sURLITPVPC = "https://rail.pos.payments.example/TPV_PC/services/SerClsWSiTPVPC";
            } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION_ECI){
                sURLITPVPC = "https://store-int.pos.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC";
            } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL_ECI){
                // ENTORNO_CCAL_ECI uses 29443 here but 27443 in getBoletasServiceUrl,
                // getConsultaUrl, getUploadFileUrl and getSoapWsdlUrl.
                sURLITPVPC = "https://store-cert.pos.payments.example:29443/TPV_PC/services/SerClsWSiTPVPC";
            } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_ECI){
                sURLITPVPC = "https://store.pos.payments.example/TPV_PC/services/SerClsWSiTPVPC";
            }

            urlITPVPC = new URL(sURLITPVPC);
        } catch (MalformedURLException e) {
            // The error is logged rather than thrown, so the caller sees only the null return.
            Log.e("RedCLSManagerUtils", "MarformedURLException in \"dameURLiTPVPC\"");
            urlITPVPC = null;
        }
        return urlITPVPC;
    }



    /**
     * Every branch assigns the same string, so the result is identical for all environments; the
     * chain only decides which branch assigns it. Returns null after logging if the string cannot
     * be parsed as a URL.
     */
    static URL getNameSpaceUrl(){
        URL urlNameSpace;
        try {
            String sURLNameSpace;
            if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
                sURLNameSpace = "http://webservices.pos.gateway.example/";
            } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION) {
                sURLNameSpace = "http://webservices.pos.gateway.example/";
            } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL){
                sURLNameSpace = "http://webservices.pos.gateway.example/";
            }else {
                sURLNameSpace = "http://webservices.pos.gateway.example/";
            }

            urlNameSpace = new URL(sURLNameSpace);
        } catch (MalformedURLException e) {
            Log.e("RedCLSManagerUtils", "MarformedURLException in \"dameURLNameSpace\"");
            urlNameSpace = null;
        }
        return urlNameSpace;
    }



    /**
     * URL para conectar con el web service de WSFirma.
     *
     * @return String con la URL del web service para el servicio SerClsWSFirma.
     */
    static String getFirmaServiceUrl(){

        // Only development, integration and CCAL get their own hosts; the rail and store
        // environments use this default.
        String sURL = "https://pos.payments.example/firma/services/SerClsWSFirma";

        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO){
            sURL = "https://pos-dev.payments.example:27443/firma/services/SerClsWSFirma";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION) {
            sURL = "https://pos-int.payments.example:27443/firma/services/SerClsWSFirma";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL){
            sURL = "https://pos-cert.payments.example:29443/firma/services/SerClsWSFirma";
        }

        return sURL;
    }



    /**
     * Valida que el terminal sea del tipo indicado y tenga los permisos necesarios.
     *
     * @param terminal Datos asociados al terminal.
     * @param iTipoTerminal Tipo de terminal necesario.
     * @param serviceName Nombre del servicio al que se quiere acceder.
     * @param response Respuesta donde se escribe el error si el terminal no es válido.
     * @return true si el terminal es válido para el servicio, false en caso contrario.
     */
    static boolean validateTerminal(RedCLSTerminalData terminal, int iTipoTerminal, String serviceName, RedCLSGenericOperativeResponse response){
        // Starts as valid so that a null terminal passes: both checks require a non-null terminal,
        // and with null neither of them runs. The type is compared before permissions, so a
        // terminal of the wrong type reports the type error even if it also lacks the permission.
        boolean bValido = true;

        RedCLSProcesoErroneoException exception;
        // Sin terminal indicado, o con el tipo esperado, se valida el servicio
        if(terminal != null && terminal.getType() != iTipoTerminal){
            bValido = false;
            // Example: expecting type 2 and receiving 3 gives the text "Terminal no válido
            // (Esperado: 2, recibido 3)" with the invalid-terminal code.
            exception = RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.invalidTerminalForOperation, "Terminal no válido (Esperado: " + iTipoTerminal + ", recibido " + terminal.getType() + ")");
        } else if(terminal != null && ! TerminalPermissions.hasPermission(terminal, serviceName)){
            bValido = false;
            exception = RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.terminalWithoutPermissionForOperation, "El terminal no tiene los permisos necesarios (" + serviceName + ")");
        } else {
            exception = null;
        }

        // The response is written only on failure and is left untouched on success, so it may be
        // null when the terminal is valid but must not be null otherwise.
        if(exception != null){
            response.fillWithException(exception);
        }

        return bValido;
    }



    /**
     * Covers only development, integration and CCAL, so the rail and store environments get the
     * default, even though getSoapWsdlUrl gives them the same service on their own hosts.
     */
    static String getSoapPetitionUrl(){

        String sURL = "https://pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO){
            sURL = "https://pos-dev.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION){
            sURL = "https://pos-int.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL){
            sURL = "https://pos-cert.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP";
        }

        return sURL;
    }



    static String getConsultaUrl(){

        // The store environments have their own hosts here, but ENTORNO_RENFE falls back to this
        // default.
        String sURL = "https://pos.payments.example/TPV_PC/services/SerClsWSConsulta";
        if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            sURL = "https://pos-dev.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION){
            sURL = "https://pos-int.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL){
            sURL = "https://pos-cert.payments.example:29443/TPV_PC/services/SerClsWSConsulta";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION_ECI){
            sURL = "https://store-int.pos.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL_ECI){
            sURL = "https://store-cert.pos.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_ECI){
            sURL = "https://store.pos.payments.example/TPV_PC/services/SerClsWSConsulta";
        }

        return sURL;
    }



    /**
     * Indica la URL del servicio para exportar/importar ficheros.
     *
     * @return URL del servicio de exportación/importación de ficheros.
     */
    static String getUploadFileUrl(){

        // Points at a REST path under a different application than the SOAP services, with the
        // same host and port choice per environment as getConsultaUrl.
        String sURL = "https://pos.payments.example/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";

        if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            sURL = "https://pos-dev.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION){
            sURL = "https://pos-int.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL){
            sURL = "https://pos-cert.payments.example:29443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION_ECI){
            sURL = "https://store-int.pos.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL_ECI){
            sURL = "https://store-cert.pos.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_ECI){
            sURL = "https://store.pos.payments.example/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v1/uploadFile";
        }

        return sURL;
    }



    static String getSoapWsdlUrl(){

        // This is the SerClsWSPeticionSOAP endpoint with the WSDL query appended. It lists more
        // environments than getSoapPetitionUrl, so for ENTORNO_RENFE and the store environments
        // the two methods return different hosts.
        String sURL = "https://pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO){
            sURL = "https://pos-dev.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION){
            sURL = "https://pos-int.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL){
            sURL = "https://pos-cert.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_RENFE){
            sURL = "https://rail.pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION_ECI){
            sURL = "https://store-int.pos.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL_ECI){
            sURL = "https://store-cert.pos.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_ECI){
            sURL = "https://store.pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        }
        return sURL;
    }



    /**
     * Whatever the environment, the same fixed address is returned. The condition only reads the
     * environment again and discards the value, so it has no effect on the result.
     */
    static String getRecordarPasswordUrl(){
        if(RedCLSConfigurationLibrary.getiEntorno() != RedCLSConstantes.ENTORNO_DESARROLLO
                && RedCLSConfigurationLibrary.getiEntorno() != RedCLSConstantes.ENTORNO_INTEGRACION
                && RedCLSConfigurationLibrary.getiEntorno() != RedCLSConstantes.ENTORNO_CCAL
                && RedCLSConfigurationLibrary.getiEntorno() != RedCLSConstantes.ENTORNO_INTEGRACION_ECI
                && RedCLSConfigurationLibrary.getiEntorno() != RedCLSConstantes.ENTORNO_CCAL_ECI){
            RedCLSConfigurationLibrary.getiEntorno();
        }
        // Todos los entornos usan la misma URL
        return "https://pos-dev.payments.example:27443/psa-front-end-web/management/gestionUsuario/v1/recordarPassword";
    }
}
