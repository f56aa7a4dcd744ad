/*
 * Closes the connections of the manager it was given, and logs a warning with the KO message when
 * the status is not OK.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import es.lorlavan.paysys.Operative.Managers.RedCLSCloseConnectionPinPadResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSGenericOperativeResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSPinPadManager;

import org.apache.cordova.CallbackContext;

public class CloseCommand extends Command {

    private RedCLSPinPadManager manager;

    public CloseCommand(RedCLSPinPadManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void execute(CallbackContext callbackContext) {

        RedCLSCloseConnectionPinPadResponse response = manager.cerrarConexiones();
        // Neither branch answers the callback context, so a caller waiting on it gets no reply.
        if (response.getStatus() == RedCLSGenericOperativeResponse.OK)
            return;
        else
            logger.warn("No se cerró el pinpad correctamente. Error: {}", response.getMsgKO());
    }
}
