package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import es.lorlavan.paysys.Operative.Managers.RedCLSGenericOperativeResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSInitPinPadResponse;

import org.apache.cordova.CallbackContext;

/**
 * Initializes the pinpad after connection; only a zero status marks it present, which lets the
 * waiting commands run. The manager is taken when the command runs, after configure has stored it.
 */
public class InitializePinpadCommand extends Command {
    private final Lorlavan lorlavan;

    public InitializePinpadCommand(Lorlavan lorlavan) {
        this.lorlavan = lorlavan;
    }

    @Override
    public void execute(CallbackContext callbackContext) {
        RedCLSInitPinPadResponse response = lorlavan.getManager().inicializarPinPad();
        if(response.getStatus() == RedCLSGenericOperativeResponse.OK){
            lorlavan.setIsPresent(true);
            callbackContext.success();
        } else {
            callbackContext.error(String.format("No se ha inicializado el pinpad. Error [%d]: %s", response.getStatus(), response.getMsgKO()));
        }
    }
}
