package es.talrolin.pos.platform.plugins.System;

import android.os.Build;

import es.talrolin.pos.platform.BuildConfig;

import org.apache.cordova.CallbackContext;

/**
 * Información de la aplicación y del dispositivo.
 */
public class SystemInfo {

    public String getAppId() {
        return BuildConfig.APPLICATION_ID;
    }

    public String getAppVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public String getOsName() {
        return "Android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Resumen de una línea por dato, para el log.
     */
    public String getInfo() {
        // One line each for application, system and device, with no trailing newline.
        return "Aplicación: " + getAppId() + " " + getAppVersionName() + " (" + BuildConfig.VERSION_CODE + ")\n"
                + "Sistema: " + getOsName() + " " + getOsVersion() + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Dispositivo: " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    public void getAppVersionName(CallbackContext callbackContext) {
        callbackContext.success(getAppVersionName());
    }

    public void getAppVersionCode(CallbackContext callbackContext) {
        // The version code is answered as a number, not as text.
        callbackContext.success(BuildConfig.VERSION_CODE);
    }

    /**
     * La comprobación de licencia de la aplicación web siempre se realiza.
     */
    public boolean shouldIgnoreLicenseCheck() {
        // Always false, so the web app never skips its licence check.
        return false;
    }
}
