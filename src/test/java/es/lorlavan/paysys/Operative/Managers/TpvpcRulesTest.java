/*
 * Runs the card and refund managers end to end against a TPV-PC server on port 27443 and a pinpad
 * device from the stubs package, with no plugin layer. Before each test, initializePinpad builds a
 * fresh server, pinpad and manager, waits for the connection callback and requires pinpad
 * initialization to return status 0; stop shuts both down afterwards. The cases cover a card
 * operation whose server session is lost, the refund XML with its signature and amount limit, and
 * the key a card operation signs with after a ticket query built for another key.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.clientServicesSSM.RedCLSUserData;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PaymentServicesServer;
import stubs.PinpadDevice;
import stubs.TpvpcServer;

/** The library against the stand-in TPV-PC server and pinpad, without the plugin. */
@RunWith(RobolectricTestRunner.class)
public class TpvpcRulesTest {
    private TpvpcServer server;
    private PinpadDevice pinpad;
    private RedCLSTerminalData terminal;
    private RedCLSPinPadManager manager;
    /**
     * Set by the connection callback and read by the wait loop; volatile so the write is seen
     * whatever thread the callback runs on.
     */
    private volatile boolean connected;

    @Before
    public void initializePinpad() throws Exception {
        RedCLSConfigurationLibrary.setiEntorno(0);
        server = new TpvpcServer(27443);
        // The pinpad's port is read back with getPort, while the server's port is fixed.
        pinpad = new PinpadDevice(0);
        // The terminal's FUC and merchant key come from PaymentServicesServer, so signatures built
        // by the library match what the server expects.
        terminal = new RedCLSTerminalData(PaymentServicesServer.FUC, PaymentServicesServer.MERCHANT_KEY,
                new JSONObject("{\"terminal\":\"1\",\"type\":2,\"currency\":978,\"services\":[\"100101\"]}"), new RedCLSUserData());
        RedCLSPinPadInterface owner = new RedCLSPinPadInterface() {
            public Context getContext() { return RuntimeEnvironment.getApplication(); }
            public void conexionPinPadRealizada() { connected = true; }
            public void pinPadNoEncontrado() { }
            public String seleccionMonedaPagoDCC(RedCLSDccSelectionData data) { return null; }
            public String selectionDeferPayment(RedCLSDeferPaymentData data) { return null; }
        };
        RedCLSConfigurationPinPadData config = new RedCLSConfigurationPinPadData(2, "127.0.0.1", pinpad.getPort());
        config.setTimeOutUser(5000);
        manager = new RedCLSPinPadManager(owner, config, terminal);
        manager.connectWithPinPad();
        // Sleeps 10 ms per round and idles the main looper for up to 5 seconds until connected is
        // set. Only then is the pinpad initialized, and any status other than 0 fails the test
        // before it starts.
        for (long end = System.currentTimeMillis() + 5000; !connected && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, manager.inicializarPinPad().getStatus());
    }

    @After
    public void stop() {
        // Both are stopped after every test so the next setup can bind port 27443 again.
        pinpad.stop();
        server.stop();
    }

    @Test
    public void anAccion99FromTheServerEndsTheOperationAndRestsThePinpad() throws Exception {
        // The server forgets its sessions: the card message gets Accion 99 (TPV-PC0055)
        server.stop();
        // The new server on the same port keeps nothing from the setup's initialization.
        server = new TpvpcServer(27443);
        RedCLSOperativeWithCardResponse response = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(12.5, "ORDER0000000000000001"));

        // The operation must end with status 1008 and this msgKO, and the last message the pinpad
        // received must be 2001.
        assertEquals(1008, response.getStatus());
        assertEquals("Error respuesta operaci\u00f3n", response.getMsgKO());
        List<String> received = pinpad.getReceived();
        assertEquals("2001", received.get(received.size() - 1));
    }

    @Test
    public void theRefundNamesTheSignedOriginalOperationAndCannotExceedIt() throws Exception {
        // A real payment comes first, so the refund carries the order and RTS identifier the
        // server issued for it.
        RedCLSTransactionData payment = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(12.5, "ORDER0000000000000002")).getTransactionData();
        RedCLSRefundData refund = new RedCLSRefundData(terminal, payment);
        String xml = refund.generateXML(RuntimeEnvironment.getApplication());
        // The expected signature hashes these fields in this order, ending with the merchant key;
        // it reuses the refund's own timestamp so both sides sign the same text.
        String signature = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{"DEVOLUCION", "999008881", "1",
                payment.getOrder(), payment.getIdentifierRTS(), "12.5", refund.getTimestamp(), PaymentServicesServer.MERCHANT_KEY});
        assertEquals("<Operaciones version='6.0'><comunicacionContable tipo='DEVOLUCION'><datosEntrada><comercio>999008881</comercio>"
                + "<terminal>1</terminal><pedidoBase>" + payment.getOrder() + "</pedidoBase><importe>12.5</importe>"
                + "<factura>ORDER0000000000000002</factura><idRTSOriginal>" + payment.getIdentifierRTS() + "</idRTSOriginal>"
                + "<timestamp>" + refund.getTimestamp() + "</timestamp><firma>" + signature + "</firma></datosEntrada></comunicacionContable></Operaciones>", xml);
        // The refund reads the invoice from payment each time it builds XML, so clearing the
        // invoice now makes factura fall back to the refund's timestamp.
        payment.setInvoice("");
        assertTrue(refund.generateXML(RuntimeEnvironment.getApplication()).contains("<factura>" + refund.getTimestamp() + "</factura>"));

        // The full-amount refund is authorized once; the same refund sent again would exceed the
        // original and is refused with status 328 and a msgKO starting "SIS0057 : ".
        assertEquals("Autorizada", RedCLSRefundManager.peticionDevolucion(RuntimeEnvironment.getApplication(), refund).getResult());
        RedCLSRefundResponse again = RedCLSRefundManager.peticionDevolucion(RuntimeEnvironment.getApplication(), refund);
        assertEquals(328, again.getStatus());
        assertTrue(again.getMsgKO(), again.getMsgKO().startsWith("SIS0057 : "));
    }

    @Test
    public void aTicketQueryForAnotherKeyLeavesThePinpadSigningWithItsOwn() throws Exception {
        // Builds a ticket query message for another key and discards it; the next card operation
        // must still return status 0, and msgKO explains any failure.
        RedCLSiTPVPCGeneration.msgConsultaBoleta("261213000000000001", terminal, "2", "another merchant key");
        RedCLSOperativeWithCardResponse response = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(12.5, "ORDER0000000000000003"));

        assertEquals(response.getMsgKO(), 0, response.getStatus());
    }
}
