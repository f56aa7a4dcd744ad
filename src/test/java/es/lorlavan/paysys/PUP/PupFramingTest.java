package es.lorlavan.paysys.PUP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PupFramingTest {

    @Test
    public void framesCarryTheLengthAndACrcThatIsCheckedOnReceipt() throws Exception {
        // CRC-16 with polynomial 0x1021 and initial value 0: its check value over "123456789"
        assertEquals(0x31C3, RedCLSPupUtils.CRC16Telecarga("123456789".toCharArray()));
        assertEquals(0x31C3, RedCLSPupUtils.crc16Utf8("123456789".toCharArray()));

        // 12.50 asked: amount in cents, the length of the whole payload, DLE STX … DLE ETX CRC
        byte[] frame = RedCLSPupGenerationManager.MSG1000(new RedCLSConfigurationPinPadData(2), 12.5, "");
        String payload = "100000260000001250  02@000";
        assertEquals("\u0010\u0002" + payload + "\u0010\u0003",
                new String(Arrays.copyOf(frame, frame.length - 2), StandardCharsets.ISO_8859_1));
        int crc = (frame[frame.length - 2] & 0xFF) << 8 | frame[frame.length - 1] & 0xFF;
        assertEquals(RedCLSPupUtils.CRC16Telecarga((payload + "\u0010\u0003").toCharArray()), crc);
        assertEquals(payload, RedCLSPupUtils.recuperaMsgSinCabeceras(frame));
        assertTrue(RedCLSPupUtils.verifyCrc(frame, frame.length - 2));
        frame[10] ^= 1;
        assertFalse(RedCLSPupUtils.verifyCrc(frame, frame.length - 2));

        // What comes in is read only between DLE STX and DLE ETX
        RedCLSConfigurationPinPadData config = new RedCLSConfigurationPinPadData(2);
        byte[] idle = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("201100150000@00", false);
        assertTrue(RedCLSPupProcessingManager.responseProcess(config, idle).contains("<estadoresposo>0000</estadoresposo>"));
        byte[] noHeader = Arrays.copyOfRange(idle, 1, idle.length);
        assertEquals(1011, assertThrows(RedCLSProcesoErroneoException.class,
                () -> RedCLSPupProcessingManager.responseProcess(config, noHeader)).getErrorCode());
        byte[] noEnd = Arrays.copyOf(idle, idle.length - 4);
        assertEquals(1011, assertThrows(RedCLSProcesoErroneoException.class,
                () -> RedCLSPupProcessingManager.responseProcess(config, noEnd)).getErrorCode());
    }

    @Test
    public void aReceiptMessage0101EndsWithItsDelimiter() throws Exception {
        RedCLSConfigurationPinPadData config = new RedCLSConfigurationPinPadData(2);
        byte[] frame = RedCLSPupGenerationManager.MSG0101(config,
                "<datos><lbin>06</lbin><bin>454881</bin><cifrado>1</cifrado><idclave>01</idclave><codigosaccion>00</codigosaccion><numerocifrado>0</numerocifrado></datos>");
        assertEquals("010100310645488110100000004000@", RedCLSPupUtils.recuperaMsgSinCabeceras(frame));
        assertTrue(RedCLSPupUtils.verifyCrc(frame, frame.length - 2));
    }

    @Test
    public void aNormalizedFrameCountsAndChecksTheBytesItSends() throws Exception {
        // "cafe" with a combining acute accent is sent composed, one byte for the accented letter
        byte[] frame = RedCLSPupGenerationManager.finalizacionMSGSinCabeceraNormalizado("4002#TAMcafe\u0301", false);
        String payload = "40020012caf\u00e9";
        assertEquals("\u0010\u0002" + payload + "\u0010\u0003",
                new String(Arrays.copyOf(frame, frame.length - 2), StandardCharsets.ISO_8859_1));
        int crc = (frame[frame.length - 2] & 0xFF) << 8 | frame[frame.length - 1] & 0xFF;
        assertEquals(RedCLSPupUtils.CRC16Telecarga((payload + "\u0010\u0003").toCharArray()), crc);
    }

    @Test
    public void aFrameEndingInDleEtbIsRead() throws Exception {
        RedCLSConfigurationPinPadData config = new RedCLSConfigurationPinPadData(2);
        byte[] block = ("\u0010\u0002" + "201100150000@00" + "\u0010\u0017").getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(RedCLSPupProcessingManager.responseProcess(config, block).contains("<estadoresposo>0000</estadoresposo>"));
    }
}
