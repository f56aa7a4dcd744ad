/*
 * Holds one parsed payment option: either an intro text alone, or an id, option text and code
 * taken from the XML. It also holds the XML attribute and element names the parser looks up.
 */
package es.lorlavan.paysys.Operative.Managers;

import java.io.Serializable;

public class RedCLSDeferPaymentOption implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * RedCLSDeferPaymentData matches these attribute names exact-case and the element name in any
	 * case.
	 */
	protected static final String ID_XML = "id";
	protected static final String OPTION_TEXT_XML = "textoCodigoPlazos";
	protected static final String XML_TAG = "CodigoFraccionamiento";

	private int id = -1;
	private String optionText = null;
	private String deferPaymentCode = null;
	private int monthsNumber = 0;
	private String introText;

	/**
	 * In the intro form, id stays -1 and optionText and deferPaymentCode stay null, so
	 * hasDeferPaymentCode never matches it.
	 */
	protected RedCLSDeferPaymentOption(String introText) {
		setIntroText(introText);
	}
	protected RedCLSDeferPaymentOption(int id, String optionText,
			String deferPaymentCode) {
		setId(id);
		setOptionText(optionText);
		setDeferPaymentCode(deferPaymentCode);
	}

	public String getDeferPaymentCode() {
		return deferPaymentCode;
	}

	public int getId() {
		return id;
	}
	
	public String getIntroText(){
		return introText;
	}

	public String getOptionText() {
		return optionText;
	}

	protected void setDeferPaymentCode(String deferPaymentCode) {
		this.deferPaymentCode = deferPaymentCode;
	}

	protected void setId(int id) {
		this.id = id;
	}
	
	protected void setIntroText(String introText){
		this.introText = introText;
	}

	protected void setOptionText(String optionText) {
		this.optionText = optionText;
	}
	
	/**
	 * Prints all five fields, with unset values shown as null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RedCLSDeferPaymentOption{id=");
		builder.append(id);
		builder.append(", optionText='");
		builder.append(optionText);
		builder.append("', deferPaymentCode='");
		builder.append(deferPaymentCode);
		builder.append("', monthsNumber=");
		builder.append(monthsNumber);
		builder.append(", introText='");
		builder.append(introText);
		builder.append("'}");
		return builder.toString();
	}
}
