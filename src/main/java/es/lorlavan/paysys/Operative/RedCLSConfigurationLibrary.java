/*
 * Keeps process-wide static settings: the SDK version string, the selected environment (starting
 * at RedCLSConstantes.ENTORNO_REAL), and an application license that stays null until set.
 */
package es.lorlavan.paysys.Operative;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConstantes;

public class RedCLSConfigurationLibrary {
	private static final String VERSION_SDK = "2.4.6";
	private static int environment = RedCLSConstantes.ENTORNO_REAL;
	private static String appLicense = null;

	public static String getAppLicense() {
		return appLicense;
	}

	public static String getVerSdk() {
		return VERSION_SDK;
	}

	public static int getiEntorno() {
		return environment;
	}

	public static void setAppLicense(String licencia) {
		RedCLSConfigurationLibrary.appLicense = licencia;
	}

	/**
	 * Every call turns debug logging off, whatever environment value is passed.
	 */
	public static void setiEntorno(int ent) {
		Log.setLogDebug(false);
		environment = ent;
	}
}
