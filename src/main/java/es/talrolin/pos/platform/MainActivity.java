package es.talrolin.pos.platform;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import es.talrolin.pos.platform.plugins.Logging.LogSystem;
import es.talrolin.pos.platform.plugins.System.SystemInfo;

import org.apache.cordova.CordovaActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase que representa la actividad principal de la aplicación.
 */
public class MainActivity extends CordovaActivity {
    // Atributos
    private Logger logger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Se arranca el subsistema de logging para poder escribir logs desde
        // el primer momento de arranque de la aplicación
        LogSystem.initialize(getApplicationContext());
        // The logger is created before the try block so the catch below can use it; LogSystem must
        // be initialized first or early messages are lost.
        logger = LoggerFactory.getLogger(MainActivity.class);
        try
        {
            logger.info("**** APLICACIÓN ARRANCADA ****");

            // Imprime las propiedades del sistema
            logSystemProperties(logger);

            // Properties are logged before the Cordova activity is created, so a failure inside
            // super.onCreate still leaves the device details in the log.
            super.onCreate(savedInstanceState);

            // Enable Cordova apps to be started in the background
            Bundle extras = getIntent().getExtras();
            // Only an explicit true extra sends the task to the background; a missing extra
            // defaults to false.
            if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }

            loadUrl(launchUrl);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any startup failure is logged and swallowed, leaving the activity running without a
            // loaded page.
            logger.error("Error inesperado al arrancar la aplicación", e);
        }
    }

    @Override
    protected void onResume() {
        // The flag is posted to the web view's queue so it is applied after the view is attached,
        // instead of before the engine has a window.
        super.onResume();
        // Fuerza que la ventana no se muestre a pantalla completa
        appView.getEngine().getView().post(() -> getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the activity; it only moves the task to the background, keeping the
        // pinpad and web state alive.
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            moveTaskToBack(true);
            return true;
        }
        // Other keys return false, so they are not passed to the Cordova handling in the
        // superclass.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info("**** APLICACIÓN FINALIZADA ****");
    }

    private void logSystemProperties(Logger logger) {
        SystemInfo sysInfo = new SystemInfo();
        logger.info(sysInfo.getInfo());
    }

    public void showSettings() {
        // The page reads the showSettings query string to open its settings screen.
        loadUrl(launchUrl + "?showSettings");
    }
}
