package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

/**
 * Result code and message of a terminal reply (the first two fields of the frame). Code 0 is no
 * valid transaction (fromPinpad refuses it) and 198 a DCC offer; any other code is a final reply
 * that carries the transaction data.
 */
public class ResultCode
{
	/** No valid transaction: the operation was refused or failed, and the message says why. */
	public static final int INVALID = 0;
	/** Currency conversion offered: the frame carries the DCC figures and waits for ACK_DCC. */
	public static final int DCC = 198;

	private final int code;
	private final String description;

	public ResultCode(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public boolean isSuccess() {
		// Codes 0 and 198 are not success. A DCC offer still waits for ACK_DCC, so it is not
		// final. Codes such as 1 or 500 count as success.
		return code != INVALID && code != DCC;
	}

	public boolean isDCC() {
		return code == DCC;
	}

	public String getDescription() {
		return description;
	}
}
