package es.lorlavan.paysys.Utils;

/**
 * Static wrapper over android.util.Log. Everything except wtf and p is dropped unless
 * setLogDebug(true) has been called.
 */
public class Log {

    private static boolean debugEnabled = false;


    /**
     * Accepts a message that is never written to the log.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg The message.
     */
    public static void s(String tag, String msg) {

        s(tag, msg, null);

    }


    /**
     * Both overloads discard their arguments, so any value, null included, has no effect.
     */
    public static void s(String tag, String msg, String details) {

        // Nothing is logged

    }


    /**
     * Always forwarded, whatever debugEnabled holds.
     */
    public static void wtf(String tag, String msg) {

        android.util.Log.wtf(tag, msg);

    }


    /**
     * Send a INFO log message.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     */
    public static void i(String tag, String msg) {
        // Only messages longer than 4000 characters are split; shorter ones go out in a single
        // call.
        if (debugEnabled) {
            // Para no alcanzar el límite establecido corta la cadena y la escribe por partes
            if (msg.length() > 4000) {

                int partitions = 0;
                // Runs length/4000 + 1 times: 9000 chars give chunks [0,4000), [4000,8000) and
                // [8000,9000).
                while (partitions <= msg.length() / 4000) {
                    int beginIndex = partitions * 4000;

                    partitions++;

                    int endIndex = partitions * 4000;
                    // The clamp keeps the last chunk inside the string.
                    if (endIndex > msg.length()) endIndex = msg.length();

                    android.util.Log.i(tag, msg.substring(beginIndex, endIndex));
                }
            } else {
                // Else meto el log solito
                android.util.Log.i(tag, msg);
            }

        }
    }

    /**
     * Send a DEBUG log message.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        if (debugEnabled) {

            int partitions = 0;

            // Loops even for short messages, so an empty message gives one empty call. A null msg
            // throws NullPointerException while debug is on.
            while (partitions <= msg.length() / 4000) {

                int beginIndex = partitions * 4000;

                partitions++;

                int endIndex = partitions * 4000;

                if (endIndex > msg.length()) {
                    endIndex = msg.length();
                }

                android.util.Log.d(tag, msg.substring(beginIndex, endIndex));

            }

        }
    }


    /**
     * Send an ERROR log message.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     */
    public static void e(String tag, String msg) {
        if (debugEnabled) {

            // Para no alcanzar el límite establecido corta la cadena y la escribe por partes

            int partitions = 0;

            while (partitions <= msg.length() / 4000) {

                int beginIndex = partitions * 4000;

                partitions++;

                int endIndex = partitions * 4000;

                if (endIndex > msg.length()) {
                    endIndex = msg.length();
                }

                android.util.Log.e(tag, msg.substring(beginIndex, endIndex));

            }

        }
    }


    /**
     * Unlike e(String, String), the message is not split, and the stack trace is logged with it.
     */
    public static void e(String tag, String message, Throwable x) {

        if (debugEnabled) {
            android.util.Log.e(tag, message, x);


        }

    }


    /**
     * Send a WARN log message.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     */
    public static void w(String tag, String msg) {
        if (debugEnabled) {

            int partitions = 0;

            while (partitions <= msg.length() / 4000) {

                int beginIndex = partitions * 4000;

                partitions++;

                int endIndex = partitions * 4000;

                if (endIndex > msg.length()) {
                    endIndex = msg.length();
                }

                android.util.Log.w(tag, msg.substring(beginIndex, endIndex));

            }

        }
    }

    /**
     * Ignores debugEnabled and always logs at error level. It writes the whole message in one
     * call, then writes it again in 4000-character chunks.
     */
    public static void p(String tag, String message) {

        android.util.Log.e(tag, message);

        int partitions = 0;

        while (partitions <= message.length() / 4000) {

            int beginIndex = partitions * 4000;

            partitions++;

            int endIndex = partitions * 4000;

            if (endIndex > message.length()) {
                endIndex = message.length();
            }

            android.util.Log.e(tag, message.substring(beginIndex, endIndex));

        }


    }


    /**
     * Flag to allow or disallow log Debug functionality
     *
     * @param isDebugLoggeable
     */
    public static void setLogDebug(boolean isDebugLoggeable) {
        // The flag is static, so this applies to every later call in the process.
        debugEnabled = isDebugLoggeable;
    }


}
