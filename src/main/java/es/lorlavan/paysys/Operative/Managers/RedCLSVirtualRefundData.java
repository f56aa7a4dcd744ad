/*
 * Builds the signed DATOSENTRADA request for refunding a transaction, from the terminal data and
 * the wrapped RedCLSVirtualTransactionData's amount, order and currency. The signature covers
 * exactly the values sent as elements. It is an HMAC keyed from LTPreferences when
 * RedCLSMerchantConfigurationManager reports LoginTransState.CODIGO_ACTIVADO. Otherwise it is a
 * SHA digest of those values plus license, device, bundle, activation and user-signature values.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

public class RedCLSVirtualRefundData extends RedCLSGenericOperativeData {

	/**
	 * Goes both into the signed text and into DS_MERCHANT_TRANSACTIONTYPE. Its value matches
	 * RedCLSVirtualTransactionData.TRANSACTION_TYPE_REFUND, "3".
	 */
	private static int transactionType = 3;
	
	/**
	 * Must be set before generateXML runs, since that method reads its amount, order and currency.
	 */
	private RedCLSVirtualTransactionData transactionData = null;
	
	public RedCLSVirtualRefundData(RedCLSTerminalData terminalData, RedCLSVirtualTransactionData transactionData) {
		super(terminalData, 2);
		this.setTransactionData(transactionData);
	}
	
	/**
	 * <DATOSENTRADA>
	 * 	<DS_MERCHANT_AMOUNT>...</DS_MERCHANT_AMOUNT>
	 * 	<DS_MERCHANT_ORDER>...</DS_MERCHANT_ORDER> 
	 * 	<DS_MERCHANT_MERCHANTCODE>...</DS_MERCHANT_MERCHANTCODE>
	 * 	<DS_MERCHANT_CURRENCY>...</DS_MERCHANT_CURRENCY>
	 * 	<DS_MERCHANT_TRANSACTIONTYPE>3</DS_MERCHANT_TRANSACTIONTYPE> 
	 * 	<DS_MERCHANT_TERMINAL>...</DS_MERCHANT_TERMINAL>
	 * 	<dc>...</dc>
	 * 	<DS_MERCHANT_MERCHANTSIGNATURE>...</DS_MERCHANT_MERCHANTSIGNATURE>
	 * </DATOSENTRADA>
	 */
	@Override
	protected String generateXML(Context c) {
		StringBuilder xml = new StringBuilder();
		// The amount is sent as a whole number of hundredths. For example, 19.99 times 100 is
		// 1998.9999999999998 as a double: Math.round gives 1999, where a plain cast would give
		// 1998.
		String amount = String.valueOf((int)Math.round(this.transactionData.getAmount() * 100.0));
		int dc = this.getTerminalData().getUser().getDc(c);
		// The concatenation order (amount, order, merchant code, currency, type, dc) defines the
		// signed text. Reordering it changes the signature even if the XML stays the same.
		String data = amount + this.transactionData.getOrder() +
				this.getTerminalData().getFuc() + this.transactionData.getCurrency() +
				transactionType + dc;
		String cipher = data;
		try {
			LoginTransState loginTransaparente = RedCLSMerchantConfigurationManager.getCurrentLoginTransState(c);
			if(loginTransaparente == LoginTransState.CODIGO_ACTIVADO) {
				cipher = CifradoUtil.firmaDatosHMAC(data, LTPreferences.getInstance(c).getCipher());
			} else {
				// These extra values feed only the digest; none of them is sent as an element
				// below.
				cipher = data + RedCLSConfigurationLibrary.getAppLicense()
						+ this.getTerminalData().getUser().getUniqueDispositiveIdentifier(c)
						+ this.getTerminalData().getUser().getAppBundle(c)
		                + this.getTerminalData().getUser().getActivationCode(c) + this.getTerminalData().getUserSignature();
				cipher = RedCLSCifradoUtil.SHA(cipher);
			}
		} catch (Exception e) {
			// The response object created here is not kept or thrown; no XML is built without its
			// signature, and the sender reports the null as a signature error.
			new RedCLSVirtualPaymentResponse(new RedCLSProcesoErroneoException(e, "Error in encryption signature", RedCLSErrorCodes.genericError));
			return null;
		}

		xml.append("<DATOSENTRADA>");
		
		// Each element repeats a string already used in data: Integer.toString(dc) yields the same
		// text as concatenating dc. This keeps the signature consistent with what is sent.
		xml.append("<DS_MERCHANT_AMOUNT>").append(amount).append("</DS_MERCHANT_AMOUNT>");
		xml.append("<DS_MERCHANT_ORDER>").append(this.transactionData.getOrder()).append("</DS_MERCHANT_ORDER>");
        xml.append("<DS_MERCHANT_MERCHANTCODE>").append(this.getTerminalData().getFuc()).append("</DS_MERCHANT_MERCHANTCODE>");
        xml.append("<DS_MERCHANT_CURRENCY>").append(this.transactionData.getCurrency()).append("</DS_MERCHANT_CURRENCY>");
        xml.append("<DS_MERCHANT_TRANSACTIONTYPE>").append((transactionType)).append("</DS_MERCHANT_TRANSACTIONTYPE>");
        xml.append("<DS_MERCHANT_TERMINAL>").append(this.getTerminalData().getTerminal()).append("</DS_MERCHANT_TERMINAL>");
        xml.append("<dc>").append(Integer.toString(dc)).append("</dc>");
        xml.append("<DS_MERCHANT_MERCHANTSIGNATURE>").append(cipher).append("</DS_MERCHANT_MERCHANTSIGNATURE>");	
        
		xml.append("</DATOSENTRADA>");
		return xml.toString();
	}

	public RedCLSVirtualTransactionData getTransactionData() {
		return transactionData;
	}

	public void setTransactionData(RedCLSVirtualTransactionData transactionData) {
		this.transactionData = transactionData;
	}

}
