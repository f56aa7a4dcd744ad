/*
 * Implements the pinpad plugin by queuing each request as a command on the Cordova thread pool.
 * There, waitIdle runs one command at a time, and most commands run only once the pinpad is marked
 * present. It also receives the payment library's callbacks: a finished connection queues
 * initialization with the last stored callback, and a not-found report clears presence. Clearing
 * presence holds later payments and refunds in waitIdle. Configuration must come first, since pay,
 * refund and close read the manager, settings and terminal data it stores.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import android.content.Context;

import es.talrolin.pos.platform.plugins.Pinpad.IPinpad;
import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDeferPaymentData;
import es.lorlavan.paysys.Operative.Managers.RedCLSPinPadManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pinpad plugin and Lorlavan callback receiver; commands run one at a time on the Cordova thread
 * pool.
 */
public class Lorlavan implements RedCLSPinPadInterface, IPinpad {
    private static final Logger logger = LoggerFactory.getLogger(Lorlavan.class);
    private final CordovaInterface cordova;
    private RedCLSTerminalData terminalData;
    private LorlavanSettings settings;
    private RedCLSPinPadManager manager;
    /**
     * These flags are static, so every instance shares presence, configuration and running, and a
     * new instance resets the first two.
     */
    private static volatile boolean isPresent;
    private static boolean hasBeenconfigured;
    private static volatile boolean running;
    /**
     * Set from the callback of each command as it starts. The connection callback reuses it to
     * answer initialization, normally with the configure caller's callback.
     */
    private CallbackContext currentCallbackContext;

    public Lorlavan(CordovaInterface cordova) {
        this.cordova = cordova;
        isPresent = false;
        hasBeenconfigured = false;
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[] {
                "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN",
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.BLUETOOTH_ADMIN",
                "android.permission.ACCESS_FINE_LOCATION"
        };
    }

    @Override
    public void configure(JSONArray args, CallbackContext callbackContext) {

        cordova.getThreadPool().execute(() -> {
            try {
                // Presence is ignored here because the pinpad can only become present after this
                // configuration connects it.
                waitIdle(() -> {
                    currentCallbackContext = callbackContext;
                    ConfigureCommand command = new ConfigureCommand(cordova, this, args);
                    command.execute(callbackContext);
                    // Read after execute even when it failed, since ConfigureCommand catches its
                    // own exceptions. These values are stored before running clears, so an
                    // initialization queued by the connection callback finds the manager set.
                    terminalData = command.getTerminalData();
                    settings = command.getSettings();
                    manager = command.getManager();
                    hasBeenconfigured = true;
                }, true);
            } catch (Exception e) {
                // Reached when the wait is interrupted or the runnable throws an unchecked
                // exception.
                RegisterError(e, callbackContext);
            }

        });
    }

    @Override
    public void pay(JSONArray args, CallbackContext callbackContext) {
        // Manager and settings are captured when pay is called, not when the command runs, so a
        // pay queued before configure finishes carries the earlier values.
        execute(new PayCommand(manager, settings, args), callbackContext);
    }

    @Override
    public void refund(JSONArray args, CallbackContext callbackContext) {
        execute(new RefundCommand(cordova.getContext(), settings, terminalData, args), callbackContext);
    }

    @Override
    public void unreferencedRefund(JSONArray args, CallbackContext callbackContext) {
        callbackContext.error("No están soportadas las devoluciones libres");
    }

    @Override
    public void registerUndoFailure(JSONArray args, CallbackContext callbackContext) {
        execute(new RegisterUndoFailureCommand(args), callbackContext);
    }

    public boolean isPresent()
    {
        return isPresent;
    }
    public void setIsPresent(boolean value)
    {
        this.isPresent = value;
    }

    public boolean hasBeenconfigured()
    {
        return this.hasBeenconfigured;
    }

    RedCLSPinPadManager getManager()
    {
        return manager;
    }

    private void RegisterError(Exception e, CallbackContext callbackContext){
        logger.error(e.getMessage(), e);
        callbackContext.error(e.getMessage());
    }

    private void execute(Command command, CallbackContext callbackContext) {
        this.execute(command, false, callbackContext);
    }

    /**
     * Only the initialization queued from the connection callback passes true, and every other
     * request waits for presence.
     */
    private void execute(final Command command, boolean ignorePresent, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(() -> {
            try {
                waitIdle(() -> {
                    currentCallbackContext = callbackContext;
                    command.execute(callbackContext);
                }, ignorePresent);
            } catch (Exception e) {
                RegisterError(e, callbackContext);
            }

        });
    }

    /**
     * Polls every 500 ms until no command is running and the pinpad is present or presence is
     * ignored. The check and the assignment of running are one step under the class lock, so two
     * commands never both pass it; wait releases the lock between polls.
     */
    private void waitIdle(Runnable runnable, boolean ignorePresent) throws InterruptedException {
        synchronized (Lorlavan.class) {
            while (running || !ignorePresent && !isPresent) {
                Lorlavan.class.wait(500);
            }
            running = true;
        }

        try {
            runnable.run();
        } finally {
            // Cleared outside the lock, and waiting threads notice it on their next timed poll.
            running = false;
        }
    }

    @Override
    public Context getContext() {
        return cordova.getContext();
    }

    @Override
    public void conexionPinPadRealizada() {
        // Runs on the library's callback, and it must ignore presence because this initialization
        // is what sets it.
        execute(new InitializePinpadCommand(this), true, currentCallbackContext);
    }

    @Override
    public void pinPadNoEncontrado() {
        // Every later command that does not ignore presence waits in waitIdle until an
        // initialization succeeds again.
        isPresent = false;
    }

    @Override
    public String seleccionMonedaPagoDCC(RedCLSDccSelectionData redCLSDccSelectionData) {
        return null;
    }

    @Override
    public String selectionDeferPayment(RedCLSDeferPaymentData redCLSDeferPaymentData) {
        return null;
    }

    public void close() {
        // With a null callback, an interrupt while waiting or a failing close would cause a
        // NullPointerException in RegisterError.
        execute(new CloseCommand(manager), null);
    }
}
