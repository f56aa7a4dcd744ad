package stubs;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in servers and devices of stubs/ for the start command, each on the address
 * that README gives.
 */
public class StandIns {

    public static final int LOG_SERVER_PORT = 8090;

    public static void start() throws Exception {
        new LogServer(LOG_SERVER_PORT);
        BarcodeCamera.install(RuntimeEnvironment.getApplication());
    }
}
