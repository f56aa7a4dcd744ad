/*
 * Groups the amount, invoice number and payment options of a card operation. Callers set the
 * optional fields (deferral, recurrence, payment type, proprietary data) after construction, and
 * other code reads them through the getters.
 */
package es.lorlavan.paysys.Operative.Managers;

import java.io.UnsupportedEncodingException;

/**
 * Se encarga de agrupar los datos relevantes para las principales operativas
 */
@SuppressWarnings("UnusedDeclaration")
public class RedCLSOperativeWithCardData {

	/**
	 * Stays at -1 until a constructor sets it.
	 */
	private double amount = -1;
	private String invoice = null;
	private Boolean isRecurrente = false;
	private String aplazamiento;
	private int tipoPago = 1;
	private String propietaryExtraData;
	private String proprietaryData = "";


	public RedCLSOperativeWithCardData(double amount, String invoice) {
		this.setAmount(amount);
		this.setInvoice(invoice);
	}

	/**
	 * Parses the amount text with Double.parseDouble, so "12.50" gives 12.5, while "12,50" or null
	 * throws before any field is set.
	 */
	public RedCLSOperativeWithCardData(String sAmount, String numFactura){
		double dAmount = Double.parseDouble(sAmount);
		this.setAmount(dAmount);
		this.setInvoice(numFactura);
	}

	public double getAmount() {
		return amount;
	}

	public String getAplazamiento() {
		return aplazamiento;
	}

	public String getInvoice() {
		return invoice;
	}

	public Boolean getIsRecurrente() {
		return isRecurrente;
	}

	public String getProprietaryData() {
        return proprietaryData;
    }

    public String getPropietaryExtraData(){
        return propietaryExtraData;
    }

    public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setAplazamiento(String aplazamiento) {
		this.aplazamiento = aplazamiento;
	}

    public void setInvoice(String invoice){
        try{
            // Reinterprets the text's ISO-8859-1 bytes as UTF-8, so an invoice holding "Ã©"
            // becomes "é"; a null invoice throws NullPointerException here.
            this.invoice = new String(invoice.getBytes("ISO-8859-1"), "UTF-8");
        }catch(UnsupportedEncodingException uee){
            // Keeps the text unchanged if either charset name is refused.
            this.invoice = invoice;
        }
    }

	public void setIsRecurrente(Boolean isRecurrente) {
		this.isRecurrente = isRecurrente;
	}

    public void setPropietaryData(String proprietaryData) {
        this.proprietaryData = proprietaryData;
    }

    public int getTipoPago() {
        return tipoPago;
    }

    /**
     * Mete el tipo de pago para el servidor a la transaccion
     * @param tipoPago
     */
    public void setTipoPago(int tipoPago) {
        this.tipoPago = tipoPago;
    }

    public void setPropietaryExtraData(String propietaryExtraData) {
        this.propietaryExtraData = propietaryExtraData;
    }

}
