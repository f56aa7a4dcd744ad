/*
 * Holds the conversion figures of a DCC reply as strings. Values are stored as given, with no
 * parsing or validation. Setters return this, so calls chain while the object is filled in.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

public class DCCData 
{
	private String importe;
	private String importeDCC;
	private String ratioConversion;
	private String markup;
	private String comision;
	private String txtBanco;
	
	/**
	 * Every field starts as an empty string, so a getter returns "" rather than null for any field
	 * a reply never set.
	 */
	public DCCData()
	{
		this.importe = "";
		this.importeDCC = "";
		this.ratioConversion = "";
		this.markup = "";
		this.comision = "";
		this.txtBanco = "";
	}
	
	public DCCData setImporte(String importe)
	{
		this.importe = importe;
		return this;
	}
	
	public DCCData setImporteDCC(String importeDCC)
	{
		this.importeDCC = importeDCC;
		return this;
	}
	
	public DCCData setRatioConversion(String ratioConversion)
	{
		this.ratioConversion = ratioConversion;
		return this;
	}
	
	public DCCData setMarkup(String markup)
	{
		this.markup = markup;
		return this;
	}
	
	public DCCData setComision(String comision)
	{
		this.comision = comision;
		return this;
	}
	
	public DCCData setTxtBanco(String txtBanco)
	{
		this.txtBanco = txtBanco;
		return this;
	}
	
	public String getImporte()
	{
		return importe;
	}
	
	public String getImporteDCC()
	{
		return importeDCC;
	}
	
	public String getRatioConversion()
	{
		return ratioConversion;
	}
	
	public String getMarkup()
	{
		return markup;
	}
	
	public String getComision()
	{
		return comision;
	}
	
	public String getTxtBanco()
	{
		return txtBanco;
	}
}
