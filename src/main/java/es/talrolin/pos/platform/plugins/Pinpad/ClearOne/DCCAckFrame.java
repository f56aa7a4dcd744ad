/*
 * Builds the frame STX, ACK_DCC, ETX, which ClearOne sends after a DCC reply and before it reads
 * the second reply.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

public class DCCAckFrame implements IFrame 
{
	@Override
	public byte[] toByteArray() 
	{
		return new FrameBuilder().add("ACK_DCC").build();
	}
}
