/*
 * Drives the WiFi and Bluetooth pinpad connections under Robolectric, with the test playing the
 * pinpad either through a loopback ServerSocket or through the shadow Bluetooth socket's input
 * feeder. It checks two things: how bytes that arrive together are split back into single framed
 * messages, and what the connection reports to its listener. The listener's callbacks append to
 * the shared answers list. Each Bluetooth test therefore follows connectWithDevice with
 * waitForAnswers before it touches the socket or closes the connection.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDeferPaymentData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The Lorlavan pinpad connections (WiFi and Bluetooth) against a pinpad played by the test. */
@RunWith(RobolectricTestRunner.class)
public class LorlavanPinpadConnectionTest {
    /**
     * Bluetooth name given to the configuration; the bonded or discovered device carrying it is
     * the one each Bluetooth test expects to be connected to.
     */
    private static final String NAME = "PINPAD";

    /** What the connection reports to its listener: "conectado" or "no encontrado". */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    /**
     * Only the two connection callbacks record anything; the DCC and deferred-payment selections
     * return null, as no test here runs a payment.
     */
    private final RedCLSPinPadInterface listener = new RedCLSPinPadInterface() {
        public Context getContext() { return RuntimeEnvironment.getApplication(); }
        public void conexionPinPadRealizada() { answers.add("conectado"); }
        public void pinPadNoEncontrado() { answers.add("no encontrado"); }
        public String seleccionMonedaPagoDCC(RedCLSDccSelectionData data) { return null; }
        public String selectionDeferPayment(RedCLSDeferPaymentData data) { return null; }
    };

    /**
     * Builds a complete frame with the library's own builder (DLE STX, payload, DLE ETX and two
     * CRC bytes, as PupFramingTest checks), so the expected bytes match what a real pinpad sends.
     */
    private static byte[] frame(String payload) {
        return RedCLSPupGenerationManager.finalizacionMSGSinCabecera(payload, false);
    }

    /**
     * Concatenates two byte arrays so the peer can send two frames in one write, letting the
     * connection receive several messages in a single read.
     */
    private static byte[] join(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /**
     * Runs queued main-looper tasks for at most 10 seconds until count answers exist; the
     * assertion fails on a timeout and also when more than count answers arrived, because the loop
     * stops as soon as size reaches or passes count.
     */
    private void waitForAnswers(int count) {
        for (long end = System.currentTimeMillis() + 10000; answers.size() < count && System.currentTimeMillis() < end; )
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, answers.size());
    }

    /**
     * Same polling, until the default adapter reports that discovery has started; it asserts
     * nothing, so a discovery that never starts only shows up as a failed waitForAnswers later.
     */
    private static void waitForDiscovery() {
        for (long end = System.currentTimeMillis() + 10000; !BluetoothAdapter.getDefaultAdapter().isDiscovering() && System.currentTimeMillis() < end; )
            shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the bonded devices on the shadow default adapter before building the connection; called
     * with no devices, the bonded set is empty, which the discovery tests rely on.
     */
    private RedCLSConnectionPinPadBluetooth bluetooth(BluetoothDevice... bonded) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(bonded)));
        RedCLSConfigurationPinPadData configuration = new RedCLSConfigurationPinPadData(RedCLSConfigurationPinPadData.BLUETOOTH_CONNECTION, NAME);
        configuration.setTimeOutMsg(3000);
        return new RedCLSConnectionPinPadBluetooth(listener, configuration, null);
    }

    /**
     * A null name is accepted and models a bonded device that has no name.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void wifiReadsBothMessagesOfOneRead() throws Exception {
        // Port 0 lets the system choose a free port, read back with getLocalPort, so the
        // connection dials this socket on loopback.
        try (ServerSocket pinpad = new ServerSocket(0)) {
            RedCLSConfigurationPinPadData configuration = new RedCLSConfigurationPinPadData(RedCLSConfigurationPinPadData.WIFI_CONNECTION, "127.0.0.1", pinpad.getLocalPort());
            configuration.setTimeOutUser(3000);
            RedCLSConnectionPinPadWifi connection = new RedCLSConnectionPinPadWifi(listener, configuration);
            // openConnection runs before accept on the same thread; the bound socket's backlog
            // takes the connection, and accept then returns it.
            connection.openConnection();
            try (Socket host = pinpad.accept()) {
                OutputStream out = host.getOutputStream();
                // Both frames go out in one write, yet each readStreamTimeOut call must return
                // just one message, identified by the first four payload characters: "1010", then
                // "2011".
                out.write(join(frame("101000150000@00"), frame("201100150000@00")));
                out.flush();

                assertEquals("1010", RedCLSPupUtils.recuperaStringIdMsg(connection.readStreamTimeOut()));
                assertEquals("2011", RedCLSPupUtils.recuperaStringIdMsg(connection.readStreamTimeOut()));
            } finally {
                // Closes the connection even when an assertion fails, before try-with-resources
                // closes the two sockets.
                connection.closeConnection();
            }
        }
    }

    @Test
    public void bluetoothReadsEachMessageOfOneReadWithItsCrc() throws Exception {
        RedCLSConnectionPinPadBluetooth connection = bluetooth(device("00:11:22:33:44:55", NAME));
        connection.connectWithDevice();
        // The connection reports asynchronously; waiting for "conectado" ensures connection.socket
        // is in place before its feeder is taken.
        waitForAnswers(1);
        assertEquals("conectado", answers.get(0));

        byte[] first = frame("101000150000@00");
        byte[] second = frame("201100150000@00");
        byte[] third = frame("201000150000@00");
        // Bytes written to the feeder are what the connection reads from the socket.
        OutputStream pinpad = shadowOf(connection.socket).getInputStreamFeeder();
        // The first frame's end marker arrives before its CRC, which comes with the next two frames
        pinpad.write(Arrays.copyOf(first, first.length - 2));
        pinpad.flush();
        // Gives the connection time to read the truncated first frame on its own before the rest
        // arrives.
        Thread.sleep(300);
        // The first frame's last two bytes followed by the two other whole frames, all in one
        // write.
        pinpad.write(join(Arrays.copyOfRange(first, first.length - 2, first.length), join(second, third)));
        pinpad.flush();

        // Each result is cut to the expected frame's length, so trailing bytes are ignored; each
        // frame must come back whole, with its CRC, and in order.
        assertArrayEquals(first, Arrays.copyOf(connection.readStreamTimeOut(), first.length));
        assertArrayEquals(second, Arrays.copyOf(connection.readStreamTimeOut(), second.length));
        assertArrayEquals(third, Arrays.copyOf(connection.readStreamTimeOut(), third.length));
        connection.closeConnection();
    }

    @Test
    public void bluetoothConnectsAgainAfterClosing() {
        RedCLSConnectionPinPadBluetooth connection = bluetooth(device("00:11:22:33:44:55", NAME));
        connection.connectWithDevice();
        waitForAnswers(1);
        // The same object is reused after closing: the second connectWithDevice must report a
        // second "conectado", so the wait now counts to 2.
        connection.closeConnection();

        connection.connectWithDevice();
        waitForAnswers(2);
        assertEquals(Arrays.asList("conectado", "conectado"), answers);
        connection.closeConnection();
    }

    @Test
    public void bluetoothSkipsABondedDeviceWithoutName() {
        // The nameless device is first in the insertion-ordered set handed to the shadow adapter;
        // the connection must pass over it and still connect to NAME.
        RedCLSConnectionPinPadBluetooth connection = bluetooth(device("00:11:22:33:44:66", null), device("00:11:22:33:44:55", NAME));
        connection.connectWithDevice();
        waitForAnswers(1);
        assertEquals("conectado", answers.get(0));
        connection.closeConnection();
    }

    @Test
    public void bluetoothDiscoveryFinishedWithoutThePinpadIsReported() {
        // With nothing bonded, connecting goes on to discovery, and the broadcast below is sent
        // only once the adapter is discovering.
        RedCLSConnectionPinPadBluetooth connection = bluetooth();
        connection.connectWithDevice();
        waitForDiscovery();

        // Ending discovery with no ACTION_FOUND for the pinpad must produce pinPadNoEncontrado.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitForAnswers(1);
        assertEquals("no encontrado", answers.get(0));
    }

    @Test
    public void bluetoothDiscoveredPinpadConnects() {
        RedCLSConnectionPinPadBluetooth connection = bluetooth();
        connection.connectWithDevice();
        waitForDiscovery();

        // A found broadcast carrying a device named NAME plays the discovered pinpad; the
        // connection must connect to it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:55", NAME)));
        waitForAnswers(1);
        assertEquals("conectado", answers.get(0));
        connection.closeConnection();
    }
}
