/*
 * Groups terminal data, a transaction, raw signature bytes and their format into one
 * operation-data object. The constructor passes the terminal data and the fixed value 3 to the
 * superclass, then stores the rest through the public setters.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

public class RedCLSSignatureData extends RedCLSGenericOperativeData {
	private RedCLSTransactionData transactionData = null;
	private byte[] signature = null;
	/**
	 * Boxed, so it can be null; the constructor's int is autoboxed, and setSignature keeps the
	 * array reference it receives.
	 */
	private Integer format = null;
	
	public RedCLSSignatureData (RedCLSTerminalData terminalData, RedCLSTransactionData transactionData, byte[] signature, int signatureFormat) {
		super(terminalData, 3);
		setTransactionData(transactionData);
		setSignature(signature);
		setFormat(signatureFormat);
	}

	@Override
	protected String generateXML(Context context) {
		return null;
	}
	
	public Integer getFormat() {
		return format;
	}
	
	public byte[] getSignature() {
		return signature;
	}
	
	public RedCLSTransactionData getTransactionData() {
		return transactionData;
	}
	
	public void setFormat(Integer format) {
		this.format = format;
	}
	
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
	
	public void setTransactionData(RedCLSTransactionData transactionData) {
		this.transactionData = transactionData;
	}
}
