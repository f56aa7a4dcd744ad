/*
 * Holds the pinpad's address and port and the numeric customer, shop and POS ids read from the
 * card processor settings XML by load. An instance is fixed once built, because it has only
 * getters.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

import es.talrolin.pos.platform.plugins.Pinpad.XmlCardProcessorSettingsHelper;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Config 
{
	private String ip;
	private int port;
	private int shop;
	private int customer;
	private int pos;
	
	public Config(String ip, int port, int shop, int customer, int pos)
	{
		this.ip = ip;
		this.port = port;
		this.shop = shop;
		this.customer = customer;
		this.pos = pos;
	}
	
	/**
	 * Rejects settings whose type does not contain "clearone" in any letter case. Each numeric
	 * value goes through parseInt, so a missing or non-numeric entry throws; the ip is passed on
	 * unchecked.
	 */
	public static Config load(String settingsXml) throws ParserConfigurationException, SAXException, IOException
	{
		XmlCardProcessorSettingsHelper settings = new XmlCardProcessorSettingsHelper(settingsXml);

		String processor = settings.getSettingsValue("type");
		if(!processor.toLowerCase().contains("clearone"))
			throw new IllegalArgumentException("Fichero de configuración no válido para la pasarela de pago ClearOne");
		
		String ip = settings.getSettingsValue("clearone.cm5.ip");
		int port = Integer.parseInt(settings.getSettingsValue("clearone.cm5.port"));
		int pos = Integer.parseInt(settings.getSettingsValue("clearone.cm5.pos"));
		int customer = Integer.parseInt(settings.getSettingsValue("clearone.cm5.customer"));
		int shop = Integer.parseInt(settings.getSettingsValue("clearone.cm5.shop"));
		
		// The constructor takes shop before customer, unlike the order in which they are read.
		return new Config(ip, port, shop, customer, pos);
	}
	
	public String getIp()
	{
		return ip;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public int getShop()
	{
		return shop;
	}
	
	public int getCustomer()
	{
		return customer;
	}
	
	public int getPos()
	{
		return pos;
	}
}
