/*
 * Checks that a reply buffer opens with STX and closes with ETX and splits the text between them
 * on semicolons into fields.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

import java.util.Arrays;

public class FrameParser 
{	
	public static String[] Parse(byte[] buffer)
	{		
		if(buffer == null || buffer.length < 2)
			throw new IllegalArgumentException("Incorrect buffer size");
		
		if(buffer[0] != 0x02)
			throw new IllegalArgumentException("Buffer should start with STX");
		
		if(buffer[buffer.length - 1] != 0x03)
			throw new IllegalArgumentException("Buffer should end with ETX");
		
		byte[] responseData = Arrays.copyOfRange(buffer, 1, buffer.length - 1);
		// Decoded with the platform default charset.
		String strResponseData = new String(responseData);
		
		// split drops trailing empty fields, so "00;OK;;" gives two fields, and a bare STX ETX
		// gives a single empty field.
		return strResponseData.split(";");
	}
}
