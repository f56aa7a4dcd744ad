/*
 * Holds the operation paths, parameter names and base URLs used by the client services, plus small
 * helpers that describe the device and the app. Each dameURL method reads the configured
 * environment from RedCLSConfigurationLibrary and returns one of its fixed URLs. The SSM and
 * login-trans families have development, integration, partner integration, partner real and real
 * hosts. The category, tax, unit, product and sales families have only development, integration
 * and real. The device helpers read the package name, version and Android ID through the given
 * Context.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConstantes;

import java.util.Random;

public class RedCLSClientServicesSSMUtils {

	/**
	 * Paths of the SSM operations; each value starts with a slash, unlike the parameter names
	 * below, which carry the same word without it, e.g. "/login" and "login".
	 */
	static final String INIT_METHOD_SSM 					= "/init";
	static final String NEW_TERM_METHOD_SSM 				= "/nuevoTerminal";
	static final String REGISTER_METHOD_SSM 				= "/registro";
	static final String LOGIN_METHOD_SSM 					= "/login";
	static final String CHANGE_PASS_METHOD_SSM 				= "/cambiopwd";

	static final String ACK_KEYS_METHOD_SSM 				= "/ackClaves";
	static final String ACTIVACION_TERMINAL_METHOD_SSM		= "/activacionTerminal";
	static final String DESACTIVA_LOGIN_METHOD_SSM			= "/desactivaLogin";
	static final String INIT_SESION_METHOD_SSM              = "/iniciarSesion";
	static final String SOLICITUD_LOGIN_METHOD_SSM          = "/solicitudLogin";
	/**
	 * AUTO_LOGIN and the two terms paths are public, while the other paths stay package-private.
	 */
	public static final String AUTO_LOGIN_METHOD_SSM        = "/autoLogin";

	//Consulta aceptacion de terminos y condiciones
	public static final String TERMS_AND_COND_QUERY_METHOD_SSM = "/consultaTerminos";
	public static final String TERMS_AND_COND_ACCEPT_METHOD_SSM = "/aceptaTerminos";

	static final String SEND_LOG_METHOD_SSM 				= "/logTer";

	/**
	 * Parameter names matching four of the paths above without the slash; SEND_LOG_PARAMETER_SSM
	 * pairs in the same way with "/logTer".
	 */
	static final String REGISTER_PARAMETER_SSM 				= "registro";
	static final String INIT_PARAMETER_SSM 					= "init";
	static final String LOGIN_PARAMETER_SSM 				= "login";
	static final String CHANGE_PASS_PARAMETER_SSM 			= "cambiopwd";

	static final String SEND_LOG_PARAMETER_SSM 				= "logTer";

    /**
     * Base URLs of the client controller, one per environment. The non-real hosts add port 45443,
     * and the ECI variants use a separate partner host.
     */
    private static final String URL_SSM_REAL 				= "https://payments.example/PaysysWebService/clienteControllerCE";
    private static final String URL_SSM_INTEGRACION 		= "https://int.payments.example:45443/PaysysWebService/clienteControllerCE";
    private static final String URL_ECI_SSM_REAL 			= "https://partner.payments.example/PaysysWebService/clienteControllerCE";
    private static final String URL_ECI_SSM_INTEGRACION 	= "https://partner-int.payments.example:45443/PaysysWebService/clienteControllerCE";
    private static final String URL_SSM_DESARROLLO 			= "https://dev.payments.example:45443/PaysysWebService/clienteControllerCE";

    /**
     * The same five hosts as above, pointing at the loginTransparenteController that
     * dameURLSSMLoginTrans chooses from.
     */
    private static final String URL_SSM_REAL_LOGIN_TRANS 				= "https://payments.example/PaysysWebService/loginTransparenteController";
    private static final String URL_SSM_INTEGRACION_LOGIN_TRANS 		= "https://int.payments.example:45443/PaysysWebService/loginTransparenteController";
    private static final String URL_SSM_ECI_REAL_LOGIN_TRANS 			= "https://partner.payments.example/PaysysWebService/loginTransparenteController";
    private static final String URL_SSM_ECI_INTEGRACION_LOGIN_TRANS 	= "https://partner-int.payments.example:45443/PaysysWebService/loginTransparenteController";
    private static final String URL_SSM_DESARROLLO_LOGIN_TRANS 			= "https://dev.payments.example:45443/PaysysWebService/loginTransparenteController";

    /**
     * This and the following families are full URLs including the operation path, and come in
     * three variants only, with no partner host.
     */
    private static final String URL_GESTION_CATEGORIAS_REAL 	= "https://payments.example/PaysysWebService/gestionCategoriasController/gestionCategoria";
    private static final String URL_GESTION_CATEGORIAS_DESARROLLO 	= "https://dev.payments.example:45443/PaysysWebService/gestionCategoriasController/gestionCategoria";
    private static final String URL_GESTION_CATEGORIAS_INTE 		= "https://int.payments.example:45443/PaysysWebService/gestionCategoriasController/gestionCategoria";

    private static final String URL_CONSULTA_IVA_REAL 	= "https://payments.example/PaysysWebService/consultaVariablesController/consultaTiposIva";
    private static final String URL_CONSULTA_IVA_DESARROLLO 	= "https://dev.payments.example:45443/PaysysWebService/consultaVariablesController/consultaTiposIva";
    private static final String URL_CONSULTA_IVA_INTE 		= "https://int.payments.example:45443/PaysysWebService/consultaVariablesController/consultaTiposIva";

    private static final String URL_CONSULTA_UNIDADES_MEDIDA_REAL 	= "https://payments.example/PaysysWebService/consultaVariablesController/consultaUnidadesMedida";
    private static final String URL_CONSULTA_UNIDADES_MEDIDA_DESARROLLO 	= "https://dev.payments.example:45443/PaysysWebService/consultaVariablesController/consultaUnidadesMedida";
    private static final String URL_CONSULTA_UNIDADES_MEDIDA_INTE 		= "https://int.payments.example:45443/PaysysWebService/consultaVariablesController/consultaUnidadesMedida";

    private static final String URL_GESTION_PRODUCTOS_REAL 	= "https://payments.example/PaysysWebService/gestionProductosController/gestionProducto";
    private static final String URL_GESTION_PRODUCTOS_DESARROLLO 	= "https://dev.payments.example:45443/PaysysWebService/gestionProductosController/gestionProducto";
    private static final String URL_GESTION_PRODUCTOS_INTE 		= "https://int.payments.example:45443/PaysysWebService/gestionProductosController/gestionProducto";

    private static final String URL_CONSULTA_PRODUCTOS_REAL 	= "https://payments.example/PaysysWebService/gestionProductosController/consultaProducto";
    private static final String URL_CONSULTA_PRODUCTOS_DESARROLLO 	= "https://dev.payments.example:45443/PaysysWebService/gestionProductosController/consultaProducto";
    private static final String URL_CONSULTA_PRODUCTOS_INTE 		= "https://int.payments.example:45443/PaysysWebService/gestionProductosController/consultaProducto";


    private static final String URL_CONSULTA_CATEGORIAS_REAL 	= "https://payments.example/PaysysWebService/gestionCategoriasController/consultaCategoria";
    private static final String URL_CONSULTA_CATEGORIAS_DESARROLLO 	= "https://dev.payments.example:45443/PaysysWebService/gestionCategoriasController/consultaCategoria";
    private static final String URL_CONSULTA_CATEGORIAS_INTE 		= "https://int.payments.example:45443/PaysysWebService/gestionCategoriasController/consultaCategoria";

    private static final String URL_ALTA_VENTA_REAL 	= "https://payments.example/PaysysWebService/gestionVentasController/altaVenta";
    private static final String URL_ALTA_VENTA_DESARROLLO 	= "https://dev.payments.example:45443/PaysysWebService/gestionVentasController/altaVenta";
    private static final String URL_ALTA_VENTA_INTE 		= "https://int.payments.example:45443/PaysysWebService/gestionVentasController/altaVenta";

    private static final String URL_CONSULTA_VENTA_REAL 	= "https://payments.example/PaysysWebService/gestionVentasController/consultaVentas";
    private static final String URL_CONSULTA_VENTA_DESARROLLO 	= "https://dev.payments.example:45443/PaysysWebService/gestionVentasController/consultaVentas";
    private static final String URL_CONSULTA_VENTA_INTE 		= "https://int.payments.example:45443/PaysysWebService/gestionVentasController/consultaVentas";

	/**
	 * Log tag for the warning written by getVerApp.
	 */
	private static final String TAG = "RedCLSClientServicesSSMUtils";

    protected static String getAppBundle( Context ctx ) {
		return ctx.getPackageName();
	}

	/**
	 * Fixed value, with no OS version or device detail added.
	 */
	public static String getOperativeSystem(){
		return "Android";
	}

    /**
     * Builds "versionName-versionCode"; e.g. versionName 2.1 and versionCode 14 give "2.1-14". If
     * the package is not found, the warning is logged and an empty string is returned. A null
     * versionName would appear as the text "null".
     */
    public static String getVerApp( Context ctx ) {

        String sVersionApp = "";
        try{
            sVersionApp  = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0 ).versionName + "-" +
					ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0 ).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "VersionName or VersionCode not found in manifest");
            sVersionApp = "";
        }
        return sVersionApp;
	}

	/**
	 * Returns the Android ID from Settings.Secure, replacing it with a random long, e.g.
	 * "-4962768465676381896", only when the ID is null. That random value is not stored, so each
	 * such call yields a different id. An ID equal to the emulator constant passes the outer test
	 * but is returned unchanged.
	 */
	public static String getUniqueDispotiveIdentifier( Context ctx ) {

		String id = Settings.Secure.getString( ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		String emulator = "9774d56d682e549c";
		if (( emulator.equals(id)) || (id == null))
		{
			if (id == null) {
				//Sin identificador, se genera uno aleatorio
				Random rndGen = new Random();
				id = String.valueOf(rndGen.nextLong());
			}
		}
		return id;
	}

    /**
     * Devuelve la URL del servicio SSM según el entorno configurado
     * @return URL del servicio SSM
     */
    public static String dameURLSSM() {

        // Environment mapping: 0 is development, 1 and 3 are integration, 5 and 6 are partner
        // integration, and 7 is partner real. Every other value, such as 2 (ENTORNO_REAL), 4
        // (ENTORNO_RENFE) or an unknown one, falls through to real. The environment is read again
        // at each test rather than once.
        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            return URL_SSM_DESARROLLO;
        }else{
            if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION)
					|| (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL)){
                return URL_SSM_INTEGRACION;
            }else {
                if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION_ECI)
						|| (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL_ECI)){
                    return URL_ECI_SSM_INTEGRACION;
                } else {
                    if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_ECI) {
                        return URL_ECI_SSM_REAL;
                    } else {
                        return URL_SSM_REAL;
                    }
                }
            }
        }
    }

    /**
     * Follows the same chain of environment tests as dameURLSSM, so each environment maps to the
     * same host in both methods and only the controller path differs; an environment added to one
     * chain needs the same case in the other.
     */
    public static String dameURLSSMLoginTrans() {

        if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            return URL_SSM_DESARROLLO_LOGIN_TRANS;
        } else {
            if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION)
                    || (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL)) {
                return URL_SSM_INTEGRACION_LOGIN_TRANS;
            } else {
                if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION_ECI)
                        || (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL_ECI)) {
                    return URL_SSM_ECI_INTEGRACION_LOGIN_TRANS;
                } else {
                    if (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_ECI) {
                        return URL_SSM_ECI_REAL_LOGIN_TRANS;
                    } else {
                        return URL_SSM_REAL_LOGIN_TRANS;
                    }
                }
            }
        }
    }

    /**
     * Three-way choice: development, then integration or CCAL, else real. The partner environments
     * have no case here, so ENTORNO_ECI, ENTORNO_INTEGRACION_ECI and ENTORNO_CCAL_ECI all get the
     * real URL on the main host.
     */
    public static String dameURLGestionCategorias() {

        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            return URL_GESTION_CATEGORIAS_DESARROLLO;
        }else{
            if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION)
					|| (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL)){
                return URL_GESTION_CATEGORIAS_INTE;
            }else {
                return URL_GESTION_CATEGORIAS_REAL;
            }
        }
    }

    /**
     * Same three-way mapping as dameURLGestionCategorias, applied to the consultaTiposIva
     * endpoint.
     */
    public static String dameURLConsultaIva() {

        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            return URL_CONSULTA_IVA_DESARROLLO;
        }else{
            if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION)
					|| (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL)){
                return URL_CONSULTA_IVA_INTE;
            }else {
                return URL_CONSULTA_IVA_REAL;
            }
        }
    }


    /**
     * Same mapping for consultaUnidadesMedida; a partner environment resolves to the real main
     * host here too.
     */
    public static String dameURLConsultaUdsMedida() {

        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            return URL_CONSULTA_UNIDADES_MEDIDA_DESARROLLO;
        }else{
            if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION)
					|| (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL)){
                return URL_CONSULTA_UNIDADES_MEDIDA_INTE;
            }else {
                return URL_CONSULTA_UNIDADES_MEDIDA_REAL;
            }
        }
    }

    /**
     * Product query and product management are separate endpoints on the same controller,
     * consultaProducto here and gestionProducto below, both chosen by the same three-way test.
     */
    public static String dameURLConsultaProductos() {

        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            return URL_CONSULTA_PRODUCTOS_DESARROLLO;
        }else{
            if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION)
					|| (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL)){
                return URL_CONSULTA_PRODUCTOS_INTE;
            }else {
                return URL_CONSULTA_PRODUCTOS_REAL;
            }
        }
    }


    /**
     * Returns the gestionProducto endpoint under the same mapping; integration and CCAL share one
     * URL.
     */
    public static String dameURLGestionProductos() {

        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            return URL_GESTION_PRODUCTOS_DESARROLLO;
        }else{
            if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION)
					|| (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL)){
                return URL_GESTION_PRODUCTOS_INTE;
            }else {
                return URL_GESTION_PRODUCTOS_REAL;
            }
        }
    }

    /**
     * Returns the consultaCategoria endpoint, the query counterpart of dameURLGestionCategorias on
     * the same controller.
     */
    public static String dameURLConsultaCategorias() {

        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            return URL_CONSULTA_CATEGORIAS_DESARROLLO;
        }else{
            if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION)
					|| (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL)){
                return URL_CONSULTA_CATEGORIAS_INTE;
            }else {
                return URL_CONSULTA_CATEGORIAS_REAL;
            }
        }
    }


    /**
     * Returns the altaVenta endpoint; as with the other three-variant families, any environment
     * other than development, integration or CCAL falls to the real URL.
     */
    public static String dameURLAltaVenta() {

        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            return URL_ALTA_VENTA_DESARROLLO;
        }else{
            if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION)
					|| (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL)){
                return URL_ALTA_VENTA_INTE;
            }else {
                return URL_ALTA_VENTA_REAL;
            }
        }
    }

    /**
     * Returns the consultaVentas endpoint, which sits on the same sales controller as altaVenta
     * and uses the same three-way test.
     */
    public static String dameURLConsultaVenta() {

        if(RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_DESARROLLO) {
            return URL_CONSULTA_VENTA_DESARROLLO;
        }else{
            if ((RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_INTEGRACION)
					|| (RedCLSConfigurationLibrary.getiEntorno() == RedCLSConstantes.ENTORNO_CCAL)){
                return URL_CONSULTA_VENTA_INTE;
            }else {
                return URL_CONSULTA_VENTA_REAL;
            }
        }
    }
}
