/*
 * Helpers for pinpad transactions: builds random alphanumeric ids and works out which processor a
 * request is for from the settings XML passed as the first Cordova argument.
 */
package es.talrolin.pos.platform.plugins.Pinpad;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class Transaction {

    /**
     * SecureRandom makes the ids hard to predict; a single shared instance serves all calls.
     */
    private static Random random = new SecureRandom();

    private static int getRandomNumberInRange(int min, int max) {

        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        // Both bounds are inclusive, so (0, 35) becomes nextInt(36), giving 0 to 35, one index for
        // each of the 36 characters in the pool.
        return random.nextInt((max - min) + 1) + min;
    }

    public static String createId(int length) {

        String charPool = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        // A length of 0 or less returns an empty string.
        String id = "";
        for (int i = 0; i < length; i++) {

            int index = Transaction.getRandomNumberInRange(0, 35);
            id = id + charPool.charAt(index);
        }

        return id;
    }

    public static TransactionType getTransactionType(JSONArray args, CallbackContext callbackContext) {

        try {

            String cardProcessorSettings = args.getString(0);
            XmlCardProcessorSettingsHelper xmlHelper = new XmlCardProcessorSettingsHelper(cardProcessorSettings);

            // The type is lowercased first, so "Adyen" and "ADYEN" match the same case.
            String type = xmlHelper.getSettingsValue("type").toLowerCase();
            switch (type) {
                case "clearone":
                    return TransactionType.ClearOne;
                case "lorlavan":
                    return TransactionType.Lorlavan;
                case "adyen":
                // Both names map to Adyen.
                case "agorapay":
                    return TransactionType.Adyen;
                default:
                    throw new IllegalArgumentException(String.format("Sólo se soportan transacciones de tipo lorlavan, clearone o agorapay. Las transacciones de tipo %s no son válidas", type));
            }
        }
        catch(Exception exception) {

            // Any failure, whether a missing argument, bad XML, a missing type or an unsupported
            // one, is reported here, and the caller then gets Unknown.
            callbackContext.error(exception.getMessage());
        }

        return TransactionType.Unknown;
    }

}
