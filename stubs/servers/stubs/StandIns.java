package stubs;

/**
 * Starts the stand-in servers and devices of stubs/ for the start command, each on the address
 * that README gives.
 */
public class StandIns {

    public static final int LOG_SERVER_PORT = 8090;
    public static final int PINPAD_PORT = 9300;
    public static final int PINPAD_DECLINING_PORT = 9301;
    public static final int TPVPC_PORT = 27443;

    public static void start() throws Exception {
        new LogServer(LOG_SERVER_PORT);
        new PinpadDevice(PINPAD_PORT);
        new PinpadDevice(PINPAD_DECLINING_PORT).setDeclineCards(true);
        new TpvpcServer(TPVPC_PORT);
    }
}
