/*
 * Common type for outgoing frames, each rendering itself as the bytes to send.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

public interface IFrame 
{
	byte[] toByteArray();
}
