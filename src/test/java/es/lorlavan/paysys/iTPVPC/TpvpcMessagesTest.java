/*
 * Tests TPV-PC pieces one at a time: reading the 8A response code, signing a 0101/0040 message
 * that has additional data, taking the session cookie from a SOAP reply served by a local HTTPS
 * stub, and reading a file's bytes without leaving the file open. generator builds a
 * RedCLSiTPVPCGeneration with the stub server's FUC and merchant key.
 */
package es.lorlavan.paysys.iTPVPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import stubs.PaymentServicesServer;
import stubs.TpvpcServer;

/** The TPV-PC messages and their transport, on their own. */
@RunWith(RobolectricTestRunner.class)
public class TpvpcMessagesTest {

    private static RedCLSiTPVPCGeneration generator() {
        return new RedCLSiTPVPCGeneration("1.0", PaymentServicesServer.FUC, "1", "14", "Msg2010", "2010",
                PaymentServicesServer.MERCHANT_KEY, RuntimeEnvironment.getApplication(), "1");
    }

    @Test
    public void theAuthorisationResponseCodeIsFoundAsTheLastTag() {
        // The frame ends with the 8A tag; its ASCII text is turned to hex before the analysis,
        // which must return "00".
        String message = "011000200024" + "8A023030";
        assertEquals("00", RedCLSiTPVPCUtils.analizarTagEmv8AARC(RedCLSiTPVPCUtils.bytetoHex(message.getBytes())));
    }

    @Test
    public void aMessageWithAdditionalDataSignsWhatItCarries() throws Exception {
        RedCLSiTPVPCGeneration generator = generator();
        generator.setIdSesion("jsessionid=ABC");
        RedCLSOperativeWithCardData data = new RedCLSOperativeWithCardData(12.5, "ORDER1");
        data.setPropietaryExtraData("PROPIOS");
        // The call gets both the proprietary extra data set above and ADICIONALES, and the check
        // below passes only if the signature matches what the XML carries.
        String xml = generator.MSG_iTPVPC_0101_0040("0040", "RTS1", data, 1, 978, "ADICIONALES", 10);

        // The TPV-PC checks the signature as it does a pinpad request's
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertTrue(xml, TpvpcServer.signedAsPinpadRequest(document));
    }

    @Test
    public void theSessionCookieIsTakenWhereverItComes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpsServer server = PaymentServicesServer.httpsServer(0);
        server.createContext("/", exchange -> {
            // The request body is read out before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Set-Cookie", "lang=es; Path=/");
            // The session cookie comes second, after an unrelated one, so reading only the first
            // Set-Cookie would miss it; it is expected back with a lowercased name, as
            // jsessionid=ABC123.
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=ABC123");
            byte[] body = "<soapenv:Envelope><soapenv:Body></soapenv:Body></soapenv:Envelope>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            RedCLSiTPVPCGeneration generator = generator();
            RedCLSiTPVPCConection connection = new RedCLSiTPVPCConection(
                    "https://localhost:" + server.getAddress().getPort() + "/TPV_PC/services/SerClsWSiTPVPC", "ns");
            connection.setiTPVPCGenerator(generator);
            connection.peticioniTPVPC("validaConfiguracionPinPad", "xmlPeticion", "<Peticion/>", null);
            assertEquals("jsessionid=ABC123", generator.getIdSesion());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readingAFileLeavesItClosed() throws Exception {
        File file = File.createTempFile("tpvpc", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "datos".getBytes(StandardCharsets.UTF_8));
        assertEquals("datos", new String(RedCLSiTPVPCUtils.getFileBytes(file), StandardCharsets.UTF_8));
        // On Linux, each entry of /proc/self/fd is a symbolic link from one of this process's open
        // descriptors to its target; a link to the temp file would mean getFileBytes left the file
        // open.
        try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(open.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file.toPath());
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }
}
