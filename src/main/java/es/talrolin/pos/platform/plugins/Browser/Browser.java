/*
 * Opens a URL in an app other than this one through a VIEW intent. openUrl builds the intent and
 * gives file URIs a MIME type from Cordova's resource API. It then hands the intent to
 * openExternalExcludeCurrentApp, which lists the handling activities and starts the single
 * external one directly, or shows a chooser without this app. A RuntimeException shows an alert
 * dialog, and success is still reported to JavaScript.
 */
package es.talrolin.pos.platform.plugins.Browser;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Browser {
    private final static Logger logger = LoggerFactory.getLogger(Browser.class);

    private CordovaInterface cordova;
    public CordovaWebView webView;

    public Browser(CordovaInterface cordova, CordovaWebView webView) {
        this.webView = webView;
        this.cordova = cordova;
    }

    /**
     * Abre una web en el navegador asociado al dispositivo
     * @param callbackContext
     * @param url
     */
    public void openUrl(CallbackContext callbackContext, String url) {
        logger.debug("Abriendo url: " + url);
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            Uri uri = Uri.parse(url);
            if ("file".equals(uri.getScheme())) {
                // For file URIs the intent also carries a MIME type from Cordova's resource API,
                // so the viewer is chosen by content type as well as by scheme.
                intent.setDataAndType(uri, webView.getResourceApi().getMimeType(uri));
            } else {
                intent.setData(uri);
            }

            // Passes this app's package name as the browser application-id extra.
            intent.putExtra("com.android.browser.application_id", cordova.getActivity().getPackageName());

            openExternalExcludeCurrentApp(intent);

            callbackContext.success();

        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
            new AlertDialog.Builder(cordova.getContext())
                .setCancelable(true)
                .setTitle("Atención")
                .setMessage("No se pudo abrir la url. Error:"+e.toString())
                .setNegativeButton("Aceptar",
                        (dialog, which) -> {
                        }
                )
                .create()
                .show();
            // Success is reported even after a failure, so the calling JavaScript only learns of
            // the error through the dialog shown to the user.
            callbackContext.success();
        }
    }

    private void openExternalExcludeCurrentApp(Intent intentExternal) {
        String currentPackage = cordova.getActivity().getPackageName();
        PackageManager pm = cordova.getActivity().getPackageManager();

        // Lists every activity that can handle the intent, including any from this app.
        List<ResolveInfo> launchables = pm.queryIntentActivities(intentExternal, 0);

        ArrayList<Intent> intentList = new ArrayList<Intent>();
        // Tracks whether this app is among the handlers. If it is not, the unmodified intent is
        // started and the system resolves it.
        boolean currentPackageFound = false;

        for (ResolveInfo resolveInfo : launchables) {

            String packageName = resolveInfo.activityInfo.packageName;

            if (!currentPackage.equals(packageName)) {

                // Each copy is pinned to one external package so that it opens exactly that app.
                Intent addIntent = (Intent) intentExternal.clone();
                addIntent.setPackage(resolveInfo.activityInfo.packageName);
                intentList.add(addIntent);
            } else
                currentPackageFound = true;
        }

        // If the current app is not among the handlers or no external app was found, start anyway
        if (!currentPackageFound || intentList.size() == 0)
            this.cordova.getActivity().startActivity(intentExternal);
            // Don't show list if there's only one available
        else if (intentList.size() == 1)
            this.cordova.getActivity().startActivity(intentList.get(0));
            // Show a chooser with every external app except for current one
        else if (intentList.size() > 0) {
            // The last pinned intent becomes the chooser's base intent, and the others become
            // initial intents. For example, with handlers this app, A and B, the list is [A, B]: B
            // becomes the base and A is shown as an extra choice.
            Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), null);

            // The chooser extra takes a Parcelable array, so the remaining intents are copied into
            // one of that type.
            Parcelable[] intentArray = new Parcelable[intentList.size()];
            intentList.toArray(intentArray);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            this.cordova.getActivity().startActivity(chooserIntent);
        }
    }
}
