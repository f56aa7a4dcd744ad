/*
 * Builds the frame STX, the text ACK, ETX that confirms a successful reply.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

public class AckFrame implements IFrame {
	@Override
	public byte[] toByteArray() {
		return new FrameBuilder().add("ACK").build();
	}
}
