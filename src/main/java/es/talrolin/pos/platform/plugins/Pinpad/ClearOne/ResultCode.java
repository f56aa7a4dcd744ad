package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

/**
 * Result code and message of a terminal reply (the first two fields of the frame).
 */
public class ResultCode
{
	/** No valid transaction. */
	public static final int INVALID = 0;
	/** Operation approved: the frame carries the transaction data. */
	public static final int APPROVED = 1;
	/** Currency conversion offered: the frame carries the DCC figures and waits for ACK_DCC. */
	public static final int DCC = 198;

	private final int code;
	private final String description;

	public ResultCode(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public boolean isSuccess() {
		return code == APPROVED;
	}

	public boolean isDCC() {
		return code == DCC;
	}

	public String getDescription() {
		return description;
	}
}
