package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import es.talrolin.pos.platform.plugins.Pinpad.XmlCardProcessorSettingsHelper;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.clientServicesSSM.RedCLSMerchantData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Lorlavan settings read from the card processor settings XML (type "lorlavan"): environment,
 * licence, credentials, the terminal (FUC and number) to use from the login's merchant list and the
 * pinpad connection. They do not change after load.
 */
public class LorlavanSettings {

    private final int environment;
    private final String license;
    private final String user;
    private final String password;
    private final String fuc;
    private final String terminal;
    private final int connection;
    private final String name;
    private final String ip;
    private final int port;
    private final int userTimeout;
    private final int messageTimeout;

    private LorlavanSettings(int environment, String license, String user, String password, String fuc, String terminal,
                             int connection, String name, String ip, int port, int userTimeout, int messageTimeout) {
        this.environment = environment;
        this.license = license;
        this.user = user;
        this.password = password;
        this.fuc = fuc;
        this.terminal = terminal;
        this.connection = connection;
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.userTimeout = userTimeout;
        this.messageTimeout = messageTimeout;
    }

    /**
     * Missing required keys throw IllegalArgumentException from the helper and non-numeric numbers
     * throw NumberFormatException. The connection decides which pinpad keys are required: "wifi"
     * needs ip and port, "bluetooth" the device name, "usb" nothing else.
     */
    public static LorlavanSettings load(String settingsXml) throws ParserConfigurationException, SAXException, IOException {
        // A failing or missing settings value is not caught here; its exception reaches the caller
        // of load.
        XmlCardProcessorSettingsHelper settings = new XmlCardProcessorSettingsHelper(settingsXml);

        // The type is checked before any other key, so a file for another gateway is rejected with
        // this message rather than with a missing-key error.
        if (!settings.getSettingsValue("type").trim().equalsIgnoreCase("lorlavan"))
            throw new IllegalArgumentException("Fichero de configuración no válido para la pasarela de pago Lorlavan");

        // The environment is kept as a number. RefundCommand compares it as text with the one
        // stored in each payment, so 1 matches "1" but not "01".
        int environment = Integer.parseInt(settings.getSettingsValue("lorlavan.environment").trim());
        String license = settings.getSettingsValue("lorlavan.license").trim();
        String user = settings.getSettingsValue("lorlavan.user").trim();
        // The password is kept as written: spaces may be part of it.
        String password = settings.getSettingsValue("lorlavan.password");
        String fuc = settings.getSettingsValue("lorlavan.fuc").trim();
        String terminal = settings.getSettingsValue("lorlavan.terminal").trim();

        // Locale.ROOT makes the match independent of the device language; "WIFI" lowercases to
        // "wifi" even under a Turkish locale.
        String connectionName = settings.getSettingsValue("lorlavan.pinpad.connection").trim().toLowerCase(Locale.ROOT);
        int connection;
        // Name, ip and port are used by only one connection type each. They keep null or 0
        // otherwise, and getPinPadConfig and toString carry them as they are.
        String name = null;
        String ip = null;
        int port = 0;
        switch (connectionName) {
            case "bluetooth":
                connection = RedCLSConfigurationPinPadData.BLUETOOTH_CONNECTION;
                name = settings.getSettingsValue("lorlavan.pinpad.name").trim();
                break;
            case "usb":
                connection = RedCLSConfigurationPinPadData.USB_CONNECTION;
                break;
            case "wifi":
                connection = RedCLSConfigurationPinPadData.WIFI_CONNECTION;
                ip = settings.getSettingsValue("lorlavan.pinpad.ip").trim();
                port = Integer.parseInt(settings.getSettingsValue("lorlavan.pinpad.port").trim());
                break;
            default:
                throw new IllegalArgumentException(String.format("Conexión de pinpad no válida: %s. Se admiten bluetooth, usb o wifi", connectionName));
        }

        // Timeouts in milliseconds; without a setting the library's defaults apply.
        RedCLSConfigurationPinPadData defaults = new RedCLSConfigurationPinPadData(connection);
        // A key that is present but not numeric throws NumberFormatException; only an absent key
        // falls back to the library default.
        int userTimeout = settings.hasSettingsValue("lorlavan.pinpad.userTimeout")
                ? Integer.parseInt(settings.getSettingsValue("lorlavan.pinpad.userTimeout").trim())
                : defaults.getTimeOutUser();
        int messageTimeout = settings.hasSettingsValue("lorlavan.pinpad.messageTimeout")
                ? Integer.parseInt(settings.getSettingsValue("lorlavan.pinpad.messageTimeout").trim())
                : defaults.getTimeOutMsg();

        return new LorlavanSettings(environment, license, user, password, fuc, terminal,
                connection, name, ip, port, userTimeout, messageTimeout);
    }

    public int getEnvironment() {
        return environment;
    }

    public String getLicense() {
        return license;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getFuc() {
        return fuc;
    }

    public String getTerminal() {
        return terminal;
    }

    /**
     * A new object on each call: the pinpad connection keeps and updates the one it gets (PUP
     * version, buffer size), and those values must not leak into these settings.
     */
    public RedCLSConfigurationPinPadData getPinPadConfig() {
        // All fields are set whatever the connection. Name is null except for bluetooth, ip is
        // null and port 0 except for wifi.
        RedCLSConfigurationPinPadData config = new RedCLSConfigurationPinPadData(connection, name);
        config.setAddrDestination(ip);
        config.setDestPort(port);
        config.setTimeOutUser(userTimeout);
        config.setTimeOutMsg(messageTimeout);
        return config;
    }

    /**
     * Picks the configured terminal (FUC and terminal number) from the login's merchant list, or
     * throws IllegalArgumentException when the user has no such terminal.
     */
    public RedCLSTerminalData getTerminalData(List<RedCLSMerchantData> merchants) {
        // A null list, null merchant, null terminal list or null terminal is skipped, not
        // reported. The first match wins when the same terminal appears twice.
        if (merchants != null) {
            for (RedCLSMerchantData merchant : merchants) {
                if (merchant == null || merchant.getTerminalList() == null)
                    continue;
                for (RedCLSTerminalData terminalData : merchant.getTerminalList()) {
                    if (terminalData != null && isTerminal(terminalData.getFuc(), terminalData.getTerminal()))
                        return terminalData;
                }
            }
        }
        // The same exception is reached for an empty list and for a list without the terminal.
        throw new IllegalArgumentException(String.format("El usuario %s no tiene el terminal %s del comercio %s", user, terminal, fuc));
    }

    /**
     * True when fuc and terminal name the configured terminal. Numbers are compared by value, so
     * "001" and "1" are the same terminal.
     */
    public boolean isTerminal(String fuc, String terminal) {
        // Both parts must match. A terminal number that is right under another FUC is not this
        // terminal.
        return sameNumber(this.fuc, fuc) && sameNumber(this.terminal, terminal);
    }

    /**
     * The expected value is a field trimmed at load; the incoming value is trimmed here. Only
     * all-digit strings are compared by value, so "A01" and "A1" differ.
     */
    private static boolean sameNumber(String expected, String value) {
        if (value == null)
            return false;
        value = value.trim();
        if (expected.equals(value))
            return true;
        // The lookahead keeps the last digit, so "000" becomes "0" and equals "0", while "007"
        // becomes "7".
        return expected.matches("\\d+") && value.matches("\\d+")
                && expected.replaceFirst("^0+(?=\\d)", "").equals(value.replaceFirst("^0+(?=\\d)", ""));
    }

    /**
     * Stored and compared to detect changed settings, so it lists every setting in a fixed order.
     * The password appears only as its SHA-256, so the stored copy does not reveal it.
     */
    @Override
    public String toString() {
        // Changing the order or layout of this string makes it differ from every copy stored
        // earlier, even with unchanged settings.
        return "LorlavanSettings{" +
                "environment=" + environment +
                ", license='" + license + '\'' +
                ", user='" + user + '\'' +
                ", passwordSha256='" + sha256(password) + '\'' +
                ", fuc='" + fuc + '\'' +
                ", terminal='" + terminal + '\'' +
                ", connection=" + connection +
                ", name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", userTimeout=" + userTimeout +
                ", messageTimeout=" + messageTimeout +
                '}';
    }

    /**
     * The result is lower-case hex, two characters per byte: 64 characters for the 32-byte digest.
     */
    private static String sha256(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // "%02x" pads small bytes, so 0x0a gives "0a". A negative byte prints as its unsigned
            // value, so -1 gives "ff".
            for (byte b : hash)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
