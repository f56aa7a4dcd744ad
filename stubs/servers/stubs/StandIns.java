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
    public static final int ADYEN_OUT_OF_ORDER_PORT = 8472;
    public static final String ADYEN_API_KEY = "adyen-dev-key";
    public static final int PINPAD_PORT = 9300;
    public static final int PINPAD_DECLINING_PORT = 9301;
    public static final int TPVPC_PORT = 27443;

    public static void start() throws Exception {
        new LogServer(LOG_SERVER_PORT);
        new ClearOneTerminal(CLEARONE_PORT);
        new ClearOneTerminal(CLEARONE_DCC_PORT).setForeignCard(true);
        new AdyenTerminalApi(ADYEN_PORT, ADYEN_API_KEY);
        new AdyenTerminalApi(ADYEN_LOST_REPLIES_PORT, ADYEN_API_KEY).loseReplies("Payment");
        new AdyenTerminalApi(ADYEN_OUT_OF_ORDER_PORT, ADYEN_API_KEY).setEvent("OutOfOrder", "Sin papel");
        new PaymentServicesServer(PaymentServicesServer.PORT);
        new PinpadDevice(PINPAD_PORT);
        new PinpadDevice(PINPAD_DECLINING_PORT).setDeclineCards(true);
        new TpvpcServer(TPVPC_PORT);
        BarcodeCamera.install(RuntimeEnvironment.getApplication());
    }
}
