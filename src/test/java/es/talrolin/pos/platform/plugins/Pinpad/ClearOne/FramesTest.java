package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    private static String text(IFrame frame) {
        return new String(frame.toByteArray(), StandardCharsets.US_ASCII);
    }

    private static byte[] frame(String fields) {
        return ("\u0002" + fields + "\u0003").getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void framesCarryCentsCutFieldsAndTheirTrailingEmptyFields() {
        TransactionFrame sale = new TransactionFrame().setClearOneCustomerId(1).setClearOneShopId(2).setClearOnePosId(3)
                .setUser("").setTicket("ABCDEFGHIJKLMNOPQRSTUVWXYZ").setNetAmount(0.29);
        assertEquals("\u00021;2;3;;ABCDEFGHIJKLMNOPQRST;46;29;;\u0003", text(sale));

        RefundFrame refund = new RefundFrame().setClearOneCustomerId(1).setClearOneShopId(2).setClearOnePosId(3)
                .setUser("USUARIO-CON-NOMBRE-LARGO").setTicket("T1").setNetAmount(1234.56);
        assertEquals("\u00021;2;3;USUARIO-CON-NOMBRE-L;T1;2;123456;;;;;;;\u0003", text(refund));
    }

    @Test
    public void malformedRepliesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> Response.create(new byte[] {0x02}));
        assertThrows(IllegalArgumentException.class, () -> Response.create("1;OK\u0003".getBytes(StandardCharsets.US_ASCII)));
        assertThrows(IllegalArgumentException.class, () -> Response.create("\u00021;OK".getBytes(StandardCharsets.US_ASCII)));
        assertThrows(IllegalArgumentException.class, () -> Response.create(frame("1")));
        assertThrows(NumberFormatException.class, () -> Response.create(frame("X;OK")));
        // An approval must carry the 29 fields of the transaction data.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Response.create(frame("1;OK;T1;1")));
    }

    @Test
    public void transactionDataRefusesCodeZero() {
        // Split from the reply text, as FrameParser does.
        String[] fields = ("0;DENEGADA" + ";1".repeat(27)).split(";");
        assertThrows(IllegalArgumentException.class, () -> TransactionData.fromPinpad(fields));
    }
}
