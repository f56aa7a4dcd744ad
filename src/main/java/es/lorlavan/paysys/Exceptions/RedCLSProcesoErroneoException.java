/*
 * Carries a message and a numeric error code for a failed operation, and logs both through Log.e
 * whenever the message is non-null. The wrapping constructor also copies another exception's stack
 * trace onto this one and prints it.
 */
package es.lorlavan.paysys.Exceptions;

import es.lorlavan.paysys.Utils.Log;


public class RedCLSProcesoErroneoException extends Exception {
	private String msgReturn = null;
	private int errorCode = -1;

	public RedCLSProcesoErroneoException(String msgReturn, int errorCode) {
		super(msgReturn);
		setErrorCode(errorCode);
		setMsgReturn(msgReturn);

		if(msgReturn != null) {
			String tag = RedCLSProcesoErroneoException.class.getSimpleName();
			String message = "Message:" + msgReturn + " -- ErrorCode:"
					+ errorCode;
			Log.e(tag, message);
		}

	}

	public RedCLSProcesoErroneoException(Exception e, String msgReturn,
			int errorCode) {
		// Reuses the main constructor for storing and logging, then replaces this stack trace with
		// e's. e is not set as the cause, and a null e throws NullPointerException.
		this(msgReturn, errorCode);
		setStackTrace(e.getStackTrace());
		printStackTrace();
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMsgReturn() {
		return msgReturn;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setMsgReturn(String msgReturn) {
		this.msgReturn = msgReturn;
	}
}
