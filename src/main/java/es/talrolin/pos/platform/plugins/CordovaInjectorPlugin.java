package es.talrolin.pos.platform.plugins;

import android.content.res.AssetManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.apache.cordova.CordovaPlugin;

/**
 * Plugin citado en el index.html. Es el primero en inyectarse y el que se usa para inyectar al resto.
 */
public class CordovaInjectorPlugin extends CordovaPlugin {

    /**
     * Called when the WebView does a top-level navigation or refreshes.
     */
    @Override
    public void onReset() {
        super.onReset();
    }

    /**
     * Called when a message is sent to plugin.
     *
     * @param id The message id
     * @param data The message data
     * @return Object to stop propagation or null
     */
    @Override
    public Object onMessage(String id, Object data) {

        // Cuando se termina de cargar una página inyectamos el resto de JS
        if (id.equals("onPageFinished"))
        {
            // cordova.js is loaded before cordova_plugins.js because the plugin list is registered
            // through the Cordova runtime.
            String[] jsPaths = new String[2];
            jsPaths[0] = "www/cordova.js";
            jsPaths[1] = "www/cordova_plugins.js";

            StringBuilder builder = new StringBuilder();
            for (String path : jsPaths) {
                String js = readFile(path);
                builder.append(js);
            }

            String cordJS = builder.toString();

            // The scripts are Base64 encoded into a data URL so quotes and newlines in them cannot
            // break the javascript: URL.
            cordJS = "javascript:var script = document.createElement('script');" + "script.src=\"data:text/javascript;charset=utf-8;base64," +
                    Base64.encodeToString(cordJS.getBytes(), Base64.NO_WRAP) + "\";" + "document.getElementsByTagName('head')[0].appendChild(script);";
            // This runs on every page finish, including reloads, so the Cordova scripts are
            // injected into each new page.
            webView.getEngine().loadUrl(cordJS, false);
        }
        // Returning null lets the message reach the other plugins.
        return null;
    }

    @Override
    protected void pluginInitialize() {
    }

    /**
     * Reads an asset as text with a newline after every line; on an I/O error it returns whatever
     * was read so far, possibly an empty string.
     */
    private String readFile(String path) {

        AssetManager assets = this.cordova.getActivity().getResources().getAssets();

        BufferedReader bfr = null;
        StringBuilder contentBuilder = new StringBuilder();
        try {
            InputStream stream = assets.open(path);
            bfr = new BufferedReader(new InputStreamReader(stream));

            String line;
            // The reader uses the platform default charset, and the text is later encoded with
            // getBytes using the same default.
            while ((line = bfr.readLine()) != null)
            {
                contentBuilder.append(line);
                contentBuilder.append("\n");
            }
        }
        catch (MalformedURLException ex)
        {
            if (bfr != null) {
                try {
                    bfr.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (IOException ex)
        {
            if (bfr != null) {
                try {
                    bfr.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        finally {
            if (bfr != null) {
                try {
                    bfr.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return contentBuilder.toString();
    }
}
