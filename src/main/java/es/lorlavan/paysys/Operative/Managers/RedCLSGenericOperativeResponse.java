/*
 * Holds the outcome of a payment operation as a status code, a response string, an error message
 * and an error stack trace, and carries them across Android parcels. A response is built either
 * from a RedCLSProcesoErroneoException, which copies its code and message, or from a success
 * string, which sets status to OK (0). Subclasses add their own fields and chain to the parcel
 * constructor and to writeToParcel, so the base fields always come first in the parcel.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract  class RedCLSGenericOperativeResponse implements Parcelable {

	public static final int TELECARGA_FINALIZADA = 4013;
	public static final int OK = 0;
	protected static final String SOAP_TPVPC0002 = "SOAP-TPVPC0002";
	protected static final String SIS0327 = "SIS0327";
	protected static final String PAY022 = "PAY022";
	public static final String ERROR_CODE_NEW = "codeNew";

	/**
	 * -1 marks a status that was never set, distinct from OK (0) and from error codes.
	 */
	private int status = -1;
	private String response = null;
	private String msgKO = null;
	private String stackTraceKO = null;
	private Integer codeNew = null;

	protected RedCLSGenericOperativeResponse() {
		super();
	}

	protected RedCLSGenericOperativeResponse(RedCLSProcesoErroneoException e){
		fillWithException(e);
	}

	protected RedCLSGenericOperativeResponse(String response){
		setStatus(OK);
		setResponse(response);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them (int status, then three
	 * strings); changing one side without the other shifts every later field, including the
	 * subclass fields read after this.
	 */
	protected RedCLSGenericOperativeResponse(Parcel in) {
		this.setStatus(in.readInt());
		this.setResponse(in.readString());
		this.setMsgKO(in.readString());
		this.setStackTraceKO(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The response string mirrors the error code, so code 500 gives status 500 and response "500".
	 */
	public void fillWithException(RedCLSProcesoErroneoException e){
		setStatus(e.getErrorCode());
		setMsgKO(e.getMsgReturn());
		setResponse(e.getErrorCode()+"");
		setStackTraceKO(e);
	}

	public String getMsgKO() {
		return msgKO;
	}

	public String getResponse() {
		return response;
	}

	public String getStackTraceKO() {
		return stackTraceKO;
	}

	public int getStatus() {
		return status;
	}

	public void setMsgKO(String msgKO) {
		this.msgKO = msgKO;
	}

	protected void setResponse(String response) {
		this.response = response;
	}

	/**
	 * Renders the exception's full printed stack trace, cause chain included, into one string.
	 */
	protected void setStackTraceKO(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		this.stackTraceKO = sw.toString();
	}

	protected void setStackTraceKO(String  stackTraceKO) {
		this.stackTraceKO = stackTraceKO;
	}

	protected void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString(){
		StringBuffer result = new StringBuffer();

		result.append("RedCLSGenericOperativeResponse");
		result.append("{");
		result.append("status=").append(this.status);
		result.append(", response='").append(this.response).append('\'');
		result.append(", msgKO='").append(this.msgKO).append('\'');
		result.append(", stackTraceKO='").append(this.stackTraceKO).append('\'');
		result.append(", codeNew=").append(this.codeNew);
		result.append('}');

		return result.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.getStatus());
		dest.writeString(this.getResponse());
		dest.writeString(this.getMsgKO());
		dest.writeString(this.getStackTraceKO());
	}
}
