/*
 * Picks the base address of the SSM messaging service from the configured environment. Development
 * has one host and integration and CCAL share another, while every other environment, the rail and
 * store ones included, gets the default.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.RedCLSConstantes;

class SsmUrls {
    public static String getSsmUrl(){
        String sURL = "https://ssm.payments.example/PaysysWebService/clienteControllerCE";

        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO){
            sURL = "https://messaging-dev.payments.example:45443/PaysysWebService/clienteControllerCE";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION
                || RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL) {
            sURL = "https://messaging-int.payments.example:45443/PaysysWebService/clienteControllerCE";
        }

        return sURL;
    }
}
