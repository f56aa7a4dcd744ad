/*
 * Turns a reply frame into a ResultCode and TransactionData. Fields 0 and 1 give the numeric code
 * and the message. DCC replies are parsed for conversion data, successful replies for transaction
 * data, and any other code gets an empty TransactionData. The two-argument create parses a later
 * reply and attaches DCC data kept from an earlier one.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

public class Response 
{
	private ResultCode code;
	private TransactionData data;
	
	private Response(ResultCode code, TransactionData data) {
		this.code = code;
		this.data = data;
	}

	private Response(ResultCode code) {
		this.code = code;
		this.data = new TransactionData();
	}

	public TransactionData getData() {
		return data;
	}
	
	public ResultCode getCode() {
		return code;
	}
	
	static public Response create(byte[] buffer) {
		String[] frameData = FrameParser.Parse(buffer);
		
		if(frameData.length < 2)
			throw new IllegalArgumentException("Buffer should contain at least response code and response message");
			
		// trim lets a padded code such as " 00" parse; a non-numeric code throws.
		ResultCode code = new ResultCode(
				Integer.parseInt(frameData[0].trim()),
				frameData[1].trim());

		// DCC is tested before success, so a DCC code is never treated as a finished transaction.
		if (code.isDCC())
			return new Response(code, TransactionData.fromPinpadDCC(frameData));

		if (!code.isSuccess())
			return new Response(code);
		
		return new Response(code, TransactionData.fromPinpad(frameData));
	}
	
	static public Response create(byte[] buffer, DCCData dccData) {
		Response response = Response.create(buffer);
		// The DCC data is attached to whatever the second reply yields, including the empty
		// TransactionData of a failed reply.
		return new Response(response.getCode(), response.getData().setDccData(dccData));
	}
}
