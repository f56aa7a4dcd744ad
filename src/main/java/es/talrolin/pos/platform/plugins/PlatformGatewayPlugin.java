/*
 * Routes each action string sent by the web layer to a platform helper: system info, logging,
 * pinpads, notifications, file system, browser, barcode scanner and sharing. pluginInitialize
 * creates every helper that execute and the lifecycle hooks use. The pinpad type stored by the
 * last "pinpad.configure" decides which pinpad receives later pay, refund, unreferencedRefund and
 * registerUndoFailure calls. Pause and resume also pause and resume the scanner preview. After a
 * return from the background, resume detects a configured Lorlavan pinpad that is no longer
 * present and ends the process once the user acknowledges.
 */
package es.talrolin.pos.platform.plugins;

import android.app.AlertDialog;
import android.content.DialogInterface;

import es.talrolin.pos.platform.MainActivity;
import es.talrolin.pos.platform.plugins.BarcodeScanner.BarcodeScanner;
import es.talrolin.pos.platform.plugins.Browser.Browser;
import es.talrolin.pos.platform.plugins.FileSystem.FileSystemService;
import es.talrolin.pos.platform.plugins.Logging.LogSystem;
import es.talrolin.pos.platform.plugins.Notification.FirebaseInfo;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Adyen;
import es.talrolin.pos.platform.plugins.Pinpad.ClearOne.ClearOne;
import es.talrolin.pos.platform.plugins.Pinpad.IPinpad;
import es.talrolin.pos.platform.plugins.Pinpad.Lorlavan.Lorlavan;
import es.talrolin.pos.platform.plugins.Pinpad.Transaction;
import es.talrolin.pos.platform.plugins.Pinpad.TransactionType;
import es.talrolin.pos.platform.plugins.Sharing.SharingService;
import es.talrolin.pos.platform.plugins.System.SystemInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin para interactuar con plataforma. Da un único punto
 * de gateway para las llamadas a plataforma desde la aplicación.
 */
public class PlatformGatewayPlugin extends CordovaPlugin {
	// Atributos
	private Logger logger = LoggerFactory.getLogger(PlatformGatewayPlugin.class);
	/**
	 * The helpers in this group are created once in pluginInitialize and reused for every call.
	 */
	private Lorlavan lorlavan;
	private ClearOne clearOne;
	private Adyen adyen;
	private SystemInfo systemInfo;
	private FirebaseInfo firebase;
	private FileSystemService fileSystem;
	private SharingService sharingService;
	private BarcodeScanner scanner;
	private Browser browser;
	
	private boolean applicationHasBeenPaused;
	/**
	 * Null until the first "pinpad.configure"; each configure overwrites it.
	 */
	private TransactionType transactionType;

	@Override
	public void pluginInitialize() {
		super.pluginInitialize();
		// Tracks whether a pause happened, so the Lorlavan check in onResume only fires when coming
		// back from the background.
		applicationHasBeenPaused = false;
		lorlavan = new Lorlavan(this.cordova);
		clearOne = new ClearOne(this.cordova);
		adyen = new Adyen(this.cordova);
		systemInfo = new SystemInfo();
		firebase = new FirebaseInfo();
		fileSystem = new FileSystemService(this.cordova.getContext());
		scanner = new BarcodeScanner(cordova, webView);
		browser = new Browser(cordova, webView);
		sharingService = new SharingService(cordova);

	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		// Si tras una pausa el pinpad Lorlavan configurado ya no está presente, se ha perdido la conexión.
		// Hay que reiniciar la aplicación
		if (lorlavan.hasBeenconfigured() && !lorlavan.isPresent() && applicationHasBeenPaused)
		{
			// Only the Ok button exits. System.exit ends the whole process, not just the activity.
			new AlertDialog.Builder(cordova.getActivity())
					.setMessage("Se ha perdido la conexión con el pinpad. La aplicación se cerrará, por favor reiniciela.")
					.setTitle("Atención").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			}).show();
		}

		// Runs on every resume, whether or not the pinpad alert was shown.
		scanner.resumePreview();
		// Reset after the check, so the alert can only appear again after another pause.
		applicationHasBeenPaused = false;
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		scanner.pausePreview();
		applicationHasBeenPaused = true;
	}

	/**
	 * Any type other than ClearOne or Lorlavan, including a null type before configure, falls back
	 * to Adyen.
	 */
	private IPinpad getPinpad() {
		if (transactionType == TransactionType.ClearOne)
			return clearOne;
		else if (transactionType == TransactionType.Lorlavan)
			return lorlavan;
		return adyen;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only Lorlavan is closed on destroy; the other pinpads get no cleanup call here.
		lorlavan.close();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Returns true for every recognised action, even when the helper reports an error through
		// the callback. Returning false makes Cordova report an invalid action.
		if (action.equals("info.getAppVersionName")) {
			systemInfo.getAppVersionName(callbackContext);
		} else if (action.equals("info.getAppVersionCode")) {
			systemInfo.getAppVersionCode(callbackContext);
		} else if (action.equals("info.getDeviceType")) {
			// These fixed answers touch no hardware. "print.html" succeeds without printing, and
			// "print.isConnected" always reports false.
			callbackContext.success("OTHER");
		} else if (action.equals("print.html")) {
			callbackContext.success();
		} else if (action.equals("print.isConnected")) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
		} else if (action.equals("log.getContent")) {
			LogSystem.getContent(callbackContext, this.cordova);
		} else if (action.equals("log.startRemoteLog")) {
			LogSystem.startRemoteLog(args, callbackContext, this.cordova);
		} else if (action.equals("log.write")) {
			LogSystem.write(args, callbackContext);
		} else if (action.equals("log.setLevel")) {
			LogSystem.setLevel(args, callbackContext);
		} else if (action.equals("log.uploadFullLog")) {
			LogSystem.uploadFullLog(args, callbackContext, this.cordova.getContext());
		} else if (action.equals("pinpad.configure")) {
			// The type is stored before the Unknown check. A failed configure therefore leaves
			// Unknown, which getPinpad maps to Adyen for later pinpad calls.
			transactionType = Transaction.getTransactionType(args, callbackContext);
			if (transactionType == TransactionType.Unknown)
				return false;
			// Permission requests are asynchronous, so configure runs without waiting for the
			// user's answer.
			requestPermissionsIfNeeded(getPinpad().getRequiredPermissions());
			getPinpad().configure(args, callbackContext);
		} else if (action.equals("pinpad.pay")) {
			// Goes to the pinpad chosen by the last configure, or to Adyen if no configure has
			// run.
			getPinpad().pay(args, callbackContext);
		} else if (action.equals("pinpad.refund")) {
			getPinpad().refund(args, callbackContext);
		} else if (action.equals("pinpad.unreferencedRefund")) {
			getPinpad().unreferencedRefund(args, callbackContext);
		} else if (action.equals("pinpad.registerUndoFailure")) {
			getPinpad().registerUndoFailure(args, callbackContext);
		} else if (action.equals("notification.getToken")) {
			firebase.getFirebaseToken(callbackContext, this.cordova.getContext());
		} else if (action.equals("system.showSettings")) {
			((MainActivity) cordova.getActivity()).showSettings();
		} else if (action.equals("system.shouldIgnoreLicenseCheck")) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, systemInfo.shouldIgnoreLicenseCheck()));
		} else if (action.equals("system.close")) {
			// Ends the process at once and sends no result to the callback.
			System.exit(0);
		} else if (action.equals("fileSystem.writeFile")) {
			requestPermissionsIfNeeded(fileSystem.getRequiredPermissions());
			// Reads two strings at positions 0 and 1. If either is missing, a JSONException is
			// thrown out of execute before any write.
			fileSystem.writeTextToFile(callbackContext, args.getString(0), args.getString(1));
		} else if (action.equals("browser.openUrl")) {
			browser.openUrl(callbackContext, args.getString(0));
		} else if (action.equals("scanner.open")) {
            requestPermissionsIfNeeded(scanner.getRequiredPermissions());
			scanner.open(callbackContext);
		} else if (action.equals("scanner.scan")) {
			scanner.startSingleScanning(callbackContext);
		} else if (action.equals("scanner.cancelScan")) {
			scanner.stopScanning(callbackContext);
		} else if (action.equals("scanner.enableLight")) {
			scanner.enableLight(callbackContext);
		} else if (action.equals("scanner.disableLight")) {
			scanner.disableLight(callbackContext);
		} else if (action.equals("scanner.close")) {
			scanner.close(callbackContext);
		}else if (action.equals("sharing.share")) {
			sharingService.share(args, callbackContext);
		}else if (action.equals("sharing.downloadFile")) {
			sharingService.downloadFile(args, callbackContext);
		} else {
			// Unmatched actions fall through to here, and Cordova then treats the call as an
			// invalid action.
			return false;
		}

		return true;
	}

	/**
	 * Stops at the first missing permission. An empty array yields true.
	 */
	private boolean hasPermission(String[] requiredPermissions){
		for(String permission: requiredPermissions)
			if(!PermissionHelper.hasPermission(this,permission))
				return false;
		return true;
	}

	/**
	 * When any permission is missing, the whole array is requested with request code 33, not only
	 * the missing ones. The call returns at once, so the action that follows runs whether or not
	 * the user grants access.
	 */
	private void requestPermissionsIfNeeded(String[] requiredPermissions){
		if(!hasPermission(requiredPermissions))
			PermissionHelper.requestPermissions(this,33,requiredPermissions);
	}
}
