package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs the operations the user accepts will not be cancelled; each argument is the JSON of a pay or
 * refund result holding XmlDetails.
 */
public class RegisterUndoFailureCommand extends Command {
    private final JSONArray args;

    public RegisterUndoFailureCommand(JSONArray args) {
        this.args = args;
    }

    @Override
    public void execute(CallbackContext callbackContext) {
        try {
            // Everything goes into one error log entry. With no arguments only the heading is
            // logged, and success is still answered.
            StringBuilder sb = new StringBuilder();
            sb.append("El usuario acepta que no se cancelen las siguientes operaciones:\n");
            // One malformed entry aborts the whole log and reports an error.
            for (int i = 0; i < args.length(); i++) {
                // A missing XmlDetails key or malformed XML throws before anything is logged.
                LorlavanTransaction transaction = LorlavanTransaction.parse(new JSONObject(args.getString(i)).getString("XmlDetails"));
                sb.append(String.format("  Transaction: %s Importe: %s\n", transaction.getOperationId(), transaction.getAmount()));
            }

            logger.error(sb.toString());
            callbackContext.success();
        } catch (Exception e) {
            RegisterError(e, callbackContext);
        }
    }
}
