/*
 * Renders a refund request as fourteen fields: customer, shop and POS ids, user and ticket cropped
 * to 20 characters, operation type, amount in cents, then seven empty fields. Setters chain, and
 * ClearOne always passes a positive amount. A field left unset goes out as 0 for numbers.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

public class RefundFrame implements IFrame 
{
	/**
	 * Sent as the decimal text "2" through add(int).
	 */
	final private int operationType = 0x02;
	private int clearOneCustomerId;
	private int clearOneShopId;
	private int clearOnePosId;
	private String user;
	private String ticket;
	private double netAmount;

	public RefundFrame setClearOneCustomerId(int clearOneCustomerId) {
		this.clearOneCustomerId = clearOneCustomerId;
		return this;
	}

	public RefundFrame setClearOneShopId(int clearOneShopId) {
		this.clearOneShopId = clearOneShopId;
		return this;
	}

	public RefundFrame setClearOnePosId(int clearOnePosId) {
		this.clearOnePosId = clearOnePosId;
		return this;
	}

	public RefundFrame setUser(String user) {
		this.user = user;
		return this;
	}

	public RefundFrame setTicket(String ticket) {
		this.ticket = ticket;
		return this;
	}

	public RefundFrame setNetAmount(double netAmount) {
		this.netAmount = netAmount;
		return this;
	}

	@Override
	public byte[] toByteArray() {
		// The seven trailing empty adds leave the frame ending in "1250;;;;;;;" before ETX,
		// because build strips only the last separator.
		return new FrameBuilder()
				.add(clearOneCustomerId)
				.add(clearOneShopId)
				.add(clearOnePosId)
				.add(user, 20)	
				.add(ticket, 20)
				.add(operationType)
				.add(netAmount)
				.add("")
				.add("")
				.add("")
				.add("", 19)
				.add("", 4)
				.add("")
				.add("", 6)
				.build();
	}
}
