package stubs;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in servers and devices of stubs/ for the start command, each on the address
 * that README gives.
 */
public class StandIns {

    public static final int LOG_SERVER_PORT = 8090;
    public static final int CLEARONE_PORT = 9200;
    public static final int CLEARONE_DCC_PORT = 9201;
    public static final int ADYEN_PORT = 8470;
    public static final int ADYEN_LOST_REPLIES_PORT = 8471;
    public static final String ADYEN_API_KEY = "adyen-dev-key";

    public static void start() throws Exception {
        new LogServer(LOG_SERVER_PORT);
        new ClearOneTerminal(CLEARONE_PORT);
        new ClearOneTerminal(CLEARONE_DCC_PORT).setForeignCard(true);
        new AdyenTerminalApi(ADYEN_PORT, ADYEN_API_KEY);
        new AdyenTerminalApi(ADYEN_LOST_REPLIES_PORT, ADYEN_API_KEY).loseReplies("Payment");
        new PaymentServicesServer(PaymentServicesServer.PORT);
        BarcodeCamera.install(RuntimeEnvironment.getApplication());
    }
}
