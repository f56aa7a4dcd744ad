/*
 * Reads settings from the first argument, logs in by one of two paths, and builds and connects a
 * pinpad manager from the chosen terminal. The full login with user and password runs when the
 * stored login state is not activated or when the settings text differs from the copy in shared
 * preferences. Otherwise the shorter login without user runs. After a full login, an autologin is
 * queued on the Cordova thread pool, and on success it saves the settings text. Later runs with
 * unchanged settings then take the shorter path. Any exception goes to the callback, and fields
 * not yet reached stay null.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import android.content.Context;
import android.content.SharedPreferences;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSPinPadManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginTransAutoLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;

/**
 * Loads settings, logs in to Lorlavan and connects the pinpad; the resulting manager, terminal data
 * and settings are read back through the getters after execute returns.
 */
public class ConfigureCommand extends Command {

    private final CordovaInterface cordova;
    private RedCLSPinPadInterface pinPadInterface;
    private JSONArray args;
    private LorlavanSettings settings;
    private RedCLSTerminalData terminalData;
    private RedCLSPinPadManager manager;

    public ConfigureCommand(CordovaInterface cordova, RedCLSPinPadInterface pinPadInterface, JSONArray args) {

        this.cordova = cordova;
        this.pinPadInterface = pinPadInterface;
        this.args = args;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    public RedCLSPinPadManager getManager() {
        return manager;
    }

    public LorlavanSettings getSettings() {
        return settings;
    }

    @Override
    public void execute(CallbackContext callbackContext) {
        try {
            // The first argument holds the settings text, and the toString of the parsed settings
            // is what is compared with and saved to preferences.
            settings = LorlavanSettings.load(args.getString(0));
            // Environment and licence are set on the static library configuration before either
            // login call.
            RedCLSConfigurationLibrary.setiEntorno(settings.getEnvironment());
            RedCLSConfigurationLibrary.setAppLicense(settings.getLicense());

            // settingsHasChanged is called only when the state is already activated, because of
            // the short circuit. An activated state with saved text equal to settings.toString()
            // is the one case that skips the user login.
            boolean needActivation = (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(cordova.getContext()) != LoginTransState.CODIGO_ACTIVADO) || settingsHasChanged();

            terminalData = needActivation
                    ? activateAutoLogin()
                    : loginWithoutUser();

            RedCLSConfigurationPinPadData pinPadConfig = settings.getPinPadConfig();
            manager = new RedCLSPinPadManager(pinPadInterface, pinPadConfig, terminalData);
            // The manager is built with the pinpad interface passed in, which receives the
            // connection callbacks, so connecting starts only after the manager exists.
            manager.connectWithPinPad();
        } catch (Exception e) {
            RegisterError(e, callbackContext);
        }
    }

    /**
     * Throws on a non-zero login code. Otherwise it picks the terminal from the merchant list and
     * returns it at once, while autologin runs later on the thread pool, so connecting may begin
     * before autologin finishes.
     */
    private RedCLSTerminalData activateAutoLogin() throws LorlavanException {
        logger.warn("Iniciando activación del autologin sin  usuario.");
        RedCLSLoginData data = new RedCLSLoginData(cordova.getContext(), settings.getUser(), settings.getPassword());
        final RedCLSLoginSsmResponse response = RedCLSMerchantConfigurationManager.login(data);

        boolean success = response.getCode() == 0;
        if (!success) {
            throw new LorlavanException(String.format("No se ha podido realizar el login. Error [%d]: %s", response.getCode(), response.getDesc()));
        }

        final RedCLSTerminalData terminalData = settings.getTerminalData(response.getMerchantList());
        this.cordova.getThreadPool().execute(() -> {
                    List<RedCLSTerminalData> list = new ArrayList<>();
                    list.add(terminalData);
                    // The lambda reuses the captured login data and login response to build the
                    // autologin request.
                    RedCLSLoginTransAutoLoginData autologinData = new RedCLSLoginTransAutoLoginData(cordova.getContext(), list, data, response, true);
                    final RedCLSLoginTransLoginResponse autoLoginResponse = RedCLSMerchantConfigurationManager.autoLogin(cordova.getContext(), autologinData);

                    boolean autologinsuccess = autoLoginResponse.getCode() == 0;
                    // A failed autologin is only logged. On success the settings text is saved, so
                    // the next configure with the same settings can skip the user login.
                    if (!autologinsuccess)
                        logger.error(String.format("No se ha podido realizar el autologin. Error [%d]: %s", autoLoginResponse.getCode(), autoLoginResponse.getDesc()));
                    else
                        saveAutoLoginSettings(settings);
                }
        );

        return terminalData;
    }

    /**
     * Any textual difference between the saved text and the current settings' toString counts as a
     * change.
     */
    private boolean settingsHasChanged() {
        String savedSettings = getAutologinSettings();
        return !savedSettings.equals(this.settings.toString());
    }

    private void saveAutoLoginSettings(LorlavanSettings settings) {
        SharedPreferences sharedPreferences = cordova.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREFERENCES_KEY, settings.toString());
        editor.commit();
    }

    /**
     * Save and read must use the same file and key for the comparison in settingsHasChanged to see
     * earlier settings.
     */
    public final static String SHARED_PREFERENCES_NAME = "autologin";
    public final static String SHARED_PREFERENCES_KEY = "settings";

    private String getAutologinSettings() {
        SharedPreferences sharedPreferences = cordova.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SHARED_PREFERENCES_KEY, "");
    }

    /**
     * A non-zero code throws, so execute reports the message through the callback and never builds
     * the manager.
     */
    private RedCLSTerminalData loginWithoutUser() throws LorlavanException {
        final RedCLSLoginTransLoginResponse loginResponse = RedCLSMerchantConfigurationManager.loginWithoutUser(cordova.getContext());

        boolean success = loginResponse.getCode() == 0;
        if (!success) {
            throw new LorlavanException(String.format("No se ha podido realizar el login sin usuario. Error [%d]: %s", loginResponse.getCode(), loginResponse.getDesc()));
        }

        return settings.getTerminalData(loginResponse.getMerchantList());
    }
}
