/*
 * Holds the four connection settings read from an XML card-processor settings document: service
 * URL, device serial, API key and currency. load checks the document type, takes each of the first
 * three from an adyen key or else its agorapay counterpart, and gives currency a default. The
 * values are fixed at construction and exposed only through getters.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

import es.talrolin.pos.platform.plugins.Pinpad.XmlCardProcessorSettingsHelper;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Config {
  private String serviceUrl;
  private String deviceSerial;
  private String apiKey;
  private String currency;

  public Config(String serviceUrl, String deviceSerial, String apiKey, String currency) {
    this.serviceUrl = serviceUrl;
    this.deviceSerial = deviceSerial;
    this.apiKey = apiKey;
    this.currency = currency;
  }

  /**
   * Parses the XML through XmlCardProcessorSettingsHelper and returns a new Config. Parse errors
   * propagate to the caller.
   */
  public static Config load(String xmlConfiguration) throws ParserConfigurationException, SAXException, IOException  {
    XmlCardProcessorSettingsHelper settings = new XmlCardProcessorSettingsHelper(xmlConfiguration);
    String type = settings.getSettingsValue("type");

    // The type comparison ignores case, so "Adyen" or "AGORAPAY" also pass.
    if (!type.equalsIgnoreCase("adyen") && !type.equalsIgnoreCase("agorapay")) {
      throw new IllegalArgumentException("Fichero de configuración no válido para la pasarela de pago Adyen");
    }

    // An adyen key wins when present. Otherwise the agorapay key is read, whether or not it
    // exists.
    String serviceUrl = settings.hasSettingsValue("adyen.serviceUrl") ?
      settings.getSettingsValue("adyen.serviceUrl") : settings.getSettingsValue("agorapay.serviceUrl");
    String deviceSerial = settings.hasSettingsValue("adyen.deviceSerial") ?
      settings.getSettingsValue("adyen.deviceSerial") : settings.getSettingsValue("agorapay.deviceSerial");
    String apiKey = settings.hasSettingsValue("adyen.apiKey") ?
      settings.getSettingsValue("adyen.apiKey") : settings.getSettingsValue("agorapay.apiKey");
    // Currency has no adyen key. It comes only from agorapay.currency and defaults to EUR when
    // absent.
    String currency = settings.hasSettingsValue("agorapay.currency") ?
      settings.getSettingsValue("agorapay.currency") : 
      "EUR";
    
    return new Config(serviceUrl, deviceSerial, apiKey, currency);
  }

  public String getServiceUrl() { return this.serviceUrl; }
  public String getDeviceSerial() { return this.deviceSerial; }
  public String getApiKey() { return this.apiKey; }
  public String getCurrency() { return this.currency; }
}
