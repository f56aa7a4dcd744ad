/*
 * Checks how LorlavanSettings.load reads the XML settings, which keys each pinpad connection
 * requires, what toString reflects, and how getTerminalData picks the configured terminal from a
 * merchant list. The static settings builder is also used by the other tests in this package,
 * which adjust its fixed values with String.replace.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.clientServicesSSM.RedCLSMerchantData;
import es.lorlavan.paysys.clientServicesSSM.RedCLSUserData;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorlavanSettingsTest {

    /**
     * Fixed values: environment 0, license LIC, user "user", password "secret", fuc 999008881 and
     * terminal 1. Only the connection and the extra add elements vary.
     */
    static String settings(String connection, String extra) {
        return "<settings>"
                + "<add name=\"type\" value=\"lorlavan\"/>"
                + "<add name=\"lorlavan.environment\" value=\"0\"/>"
                + "<add name=\"lorlavan.license\" value=\"LIC\"/>"
                + "<add name=\"lorlavan.user\" value=\"user\"/>"
                + "<add name=\"lorlavan.password\" value=\"secret\"/>"
                + "<add name=\"lorlavan.fuc\" value=\"999008881\"/>"
                + "<add name=\"lorlavan.terminal\" value=\"1\"/>"
                + "<add name=\"lorlavan.pinpad.connection\" value=\"" + connection + "\"/>"
                + extra
                + "</settings>";
    }

    /**
     * The two keys that a wifi connection reads: pinpad ip and port.
     */
    private static final String WIFI = "<add name=\"lorlavan.pinpad.ip\" value=\"127.0.0.1\"/><add name=\"lorlavan.pinpad.port\" value=\"9100\"/>";

    @Test
    public void readsTheLoginAndTheWifiPinpad() throws Exception {
        LorlavanSettings settings = LorlavanSettings.load(settings("wifi", WIFI));

        assertEquals(0, settings.getEnvironment());
        assertEquals("LIC", settings.getLicense());
        assertEquals("user", settings.getUser());
        assertEquals("secret", settings.getPassword());
        RedCLSConfigurationPinPadData pinpad = settings.getPinPadConfig();
        assertEquals(RedCLSConfigurationPinPadData.WIFI_CONNECTION, pinpad.getPhysicalConnection());
        assertEquals("127.0.0.1", pinpad.getAddrDestination());
        assertEquals(9100, pinpad.getDestPort());
    }

    @Test
    public void theConnectionDecidesWhichKeysAreRequired() {
        // The cases are wifi without ip or port, serial with only the wifi keys, and another type.
        // The replace of the quoted "lorlavan" hits only the type value, because the key names
        // continue with a dot before their closing quote.
        assertThrows(IllegalArgumentException.class, () -> LorlavanSettings.load(settings("wifi", "")));
        assertThrows(IllegalArgumentException.class, () -> LorlavanSettings.load(settings("serial", WIFI)));
        assertThrows(IllegalArgumentException.class, () -> LorlavanSettings.load(settings("wifi", WIFI).replace("\"lorlavan\"", "\"clearone\"")));
    }

    @Test
    public void toStringChangesWithEverySettingAndHidesThePassword() throws Exception {
        String base = LorlavanSettings.load(settings("wifi", WIFI)).toString();

        // Loading the same input twice gives equal strings, which is what lets the configure test
        // compare saved settings by toString.
        assertEquals(base, LorlavanSettings.load(settings("wifi", WIFI)).toString());
        assertNotEquals(base, LorlavanSettings.load(settings("wifi", WIFI.replace("9100", "9101"))).toString());
        // A changed password changes the string even though its text never appears in it, as the
        // next line checks.
        assertNotEquals(base, LorlavanSettings.load(settings("wifi", WIFI).replace("secret", "other")).toString());
        assertFalse(base.contains("secret"));
    }

    @Test
    public void picksTheConfiguredTerminalFromTheMerchantList() throws Exception {
        // There are two merchants. The configured fuc 999008881 is the second one, with terminals
        // "2" and "001"; the first one also has a terminal "1", under another fuc.
        List<RedCLSMerchantData> merchants = new RedCLSUserData().readMerchantList(new JSONObject("{\"merchants\":["
                + "{\"fuc\":\"999008882\",\"merchantKey\":\"K2\",\"terminals\":[{\"terminal\":\"1\",\"type\":2}]},"
                + "{\"fuc\":\"999008881\",\"merchantKey\":\"K1\",\"terminals\":[{\"terminal\":\"2\",\"type\":1},"
                + "{\"terminal\":\"001\",\"type\":2}]}]}"));

        RedCLSTerminalData terminal = LorlavanSettings.load(settings("wifi", WIFI)).getTerminalData(merchants);

        // The match requires the fuc: the first merchant's terminal "1" is not chosen.
        assertEquals("999008881", terminal.getFuc());
        // The configured terminal "1" matches "001", so leading zeros are ignored in the match,
        // and the result keeps the list's form.
        assertEquals("001", terminal.getTerminal());
        assertEquals("K1", terminal.getMerchantKey());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> LorlavanSettings.load(settings("wifi", WIFI).replace("\"1\"/>", "\"3\"/>")).getTerminalData(merchants));
        assertEquals("El usuario user no tiene el terminal 3 del comercio 999008881", e.getMessage());
    }
}
