/*
 * Tests the transparent-login pieces of the client services: the stored login state as
 * RedCLSMerchantConfigurationManager reads it back, the session taken from an iniciarSesion reply
 * served by a local HTTPS stub, the error code when no server answers, and the text form of an
 * empty RedCLSMerchantData.
 */
package es.lorlavan.paysys.clientServicesSSM;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpsServer;

import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.SessionResponse;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PaymentServicesServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTransTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theStateIsStoredAsItsOrdinal() {
        LTPreferences preferences = LTPreferences.getInstance(context);

        // Nothing has been saved yet, so the state reads as NO_DISPONIBLE.
        assertEquals(LoginTransState.NO_DISPONIBLE, RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context));
        for (LoginTransState state : LoginTransState.values()) {
            preferences.saveLTState(state.ordinal());
            assertEquals(state, RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context));
        }
        // A stored 3 also reads back as NO_DISPONIBLE.
        preferences.saveLTState(3);
        assertEquals(LoginTransState.NO_DISPONIBLE, RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context));
    }

    /** The session that decrypts the login: idSesion of the reply, else the cookie's id without leading zeros. */
    @Test
    public void theSessionIsIdSesionOrElseTheCookieId() throws Exception {
        // The cookie's id "0000B7Q2:clone1" is expected to give the session "B7Q2", with the
        // leading zeros and everything from the colon on dropped.
        String cookie = "JSESSIONID=0000B7Q2:clone1; Path=/PaysysWebService";
        // A one-element array lets the handler, which can only capture an effectively final
        // variable, read whichever reply the test sets before each call.
        String[] mensaje = new String[1];
        HttpsServer server = PaymentServicesServer.httpsServer(PaymentServicesServer.PORT);
        server.createContext("/PaysysWebService/loginTransparenteController/iniciarSesion", exchange -> {
            // The inner JSON reply travels as a quoted string in the mensaje field.
            byte[] body = ("{\"mensaje\":" + JSONObject.quote(mensaje[0]) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        RedCLSConfigurationLibrary.setiEntorno(0);
        try {
            mensaje[0] = "{\"code\":0,\"idSesion\":\"SID9\"}";
            SessionResponse withId = RedCLSMainClientService.sendIDSession(context);
            mensaje[0] = "{\"code\":0}";
            SessionResponse fromCookie = RedCLSMainClientService.sendIDSession(context);

            assertEquals("SID9", withId.getSession());
            // The header session keeps the whole Set-Cookie value, whichever way the session was
            // found.
            assertEquals(cookie, withId.getHeaderSession());
            assertEquals("B7Q2", fromCookie.getSession());
            assertEquals(cookie, fromCookie.getHeaderSession());
            assertEquals(0, fromCookie.getCode());
        } finally {
            // Stops at once, freeing the fixed port that other tests also bind.
            server.stop(0);
        }
    }

    /** With the server down the login answers 1010, not the generic 1008 of an unreadable reply. */
    @Test
    public void anUnreachableServerIsItsOwnError() {
        RedCLSConfigurationLibrary.setiEntorno(0);

        // No server is started in this test, so the connection fails.
        RedCLSLoginSsmResponse response = RedCLSEnrollmentLibrary.loginWithSSM(new RedCLSLoginData(context, "user", "secret"));

        assertEquals(1010, response.getCode());
    }

    @Test
    public void merchantDataWithoutTerminalsPrints() {
        // An unset terminal list prints as empty text after terminalList=, while the other unset
        // fields print null.
        assertEquals("RedCLSMerchantData{fuc='null', nameComplete='null', nameReduced='null', merchantKey='null', services=null, terminalList=, terminosAceptados=false}",
                new RedCLSMerchantData().toString());
    }
}
