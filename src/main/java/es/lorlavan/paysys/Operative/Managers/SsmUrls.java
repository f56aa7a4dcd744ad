package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;

class SsmUrls {
    public static String getSsmUrl(){
        // Only 0, 1 and 3 are mapped; every other value, including 4 through 7, uses this host.
        String sURL = "https://ssm.payments.example/PaysysWebService/clienteControllerCE";

        if(RedCLSConfigurationLibrary.getiEntorno() == 0){
            sURL = "https://messaging-dev.payments.example:45443/PaysysWebService/clienteControllerCE";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 1
                || RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://messaging-int.payments.example:45443/PaysysWebService/clienteControllerCE";
        }

        return sURL;
    }
}
