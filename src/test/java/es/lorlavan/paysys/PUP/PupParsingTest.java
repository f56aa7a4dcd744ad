/*
 * Feeds hand-built PUP response frames through the library's own framing and parsing path, once
 * per PUP version, and checks fields of the XML that comes out. parse inserts each frame's length,
 * finalizes the frame without a header, then parses it with a configuration set to that frame's
 * version. The same expected values are then read from every version's XML with
 * parserCampoRespuesta.
 */
package es.lorlavan.paysys.PUP;

import static es.lorlavan.paysys.Utils.RedCLSXmlParser.parserCampoRespuesta;
import static org.junit.Assert.assertEquals;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PupParsingTest {

    private static String parse(int version, String payload) throws Exception {
        RedCLSConfigurationPinPadData config = new RedCLSConfigurationPinPadData(2);
        config.setPupVersion(version);
        // Inserts a four-digit length after the four-character message id, counting the payload
        // plus the four length digits: a 40-character payload becomes its id, then "0044", then
        // the rest.
        String withLength = payload.substring(0, 4) + String.format("%04d", payload.length() + 4) + payload.substring(4);
        return RedCLSPupProcessingManager.responseProcess(config, RedCLSPupGenerationManager.finalizacionMSGSinCabecera(withLength, false));
    }

    @Test
    public void terminalInformation2010() throws Exception {
        // Serial, buffer, keys, parameters, maker, model; PUP 16 and 18 have four-digit
        // functionalities, PUP 18 a three-digit version
        String head = "2010" + "STD00000001" + "00002048" + "001002003" + "01" + "02";
        String[] frames = {
                head + "00" + "STDPUP14" + "0100" + "14" + "01" + "01",
                head + "00" + "STDPUP15" + "0100" + "15" + "01" + "01",
                head + "0001" + "STDPUP16" + "0100" + "16" + "01" + "01",
                head + "0001" + "STDPUP18" + "0100" + "018" + "01" + "01"};
        int[] versions = {14, 15, 16, 18};
        for (int i = 0; i < versions.length; i++) {
            String xml = parse(versions[i], frames[i]);
            assertEquals(xml, "00002048", parserCampoRespuesta(xml, "buffer"));
            // The value is compared as a number, so the three-digit "018" of PUP 18 and the
            // two-digit forms of the other versions all match.
            assertEquals(xml, versions[i], Integer.parseInt(parserCampoRespuesta(xml, "versionpup")));
            assertEquals(xml, "STDPUP" + (versions[i] == 18 ? "18" : versions[i]), parserCampoRespuesta(xml, "nombresoft"));
        }
    }

    @Test
    public void cardMessage0100() throws Exception {
        String card = "06" + "454881" + "201" + "1" + "1" + "0008" + "9F270180";
        String state = "0004" + " ".repeat(30);
        String pin = "000000" + "0000000000000000" + "00";
        String[] frames = {
                "0100" + card + state + pin + "@05HELLO",
                "0100" + "1" + card + state,
                "0100" + "1" + card + state + pin + "4" + "01" + "@05HELLO",
                "0100" + "1" + card + state + pin + "4" + "01" + "@05HELLO"};
        int[] versions = {14, 15, 16, 18};
        for (int i = 0; i < versions.length; i++) {
            String xml = parse(versions[i], frames[i]);
            assertEquals(xml, "454881", parserCampoRespuesta(xml, "bin"));
            assertEquals(xml, "9F270180", parserCampoRespuesta(xml, "peta"));
            assertEquals(xml, "0004", parserCampoRespuesta(xml, "estado"));
            // The PUP 14 frame has no contactless digit, and the PUP 15 frame stops after the
            // state, so it carries no proprietary data; the "@05" before HELLO is not part of the
            // returned field.
            if (versions[i] != 14)
                assertEquals(xml, "1", parserCampoRespuesta(xml, "contactless"));
            if (versions[i] != 15)
                assertEquals(xml, "HELLO", parserCampoRespuesta(xml, "datospropietarios"));
        }
    }
}
