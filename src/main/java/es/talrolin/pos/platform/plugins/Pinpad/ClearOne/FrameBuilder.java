/*
 * Assembles an outgoing frame as STX, then text fields separated by semicolons, then ETX. Each add
 * appends one field and a separator, and build drops the final separator and appends ETX, so
 * add(1).add("A") gives STX "1;A" ETX.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

import es.talrolin.pos.platform.plugins.Common.ByteArrayUtils;

import java.util.ArrayList;

public class FrameBuilder 
{
	final private byte STX = 0x02;
	final private byte ETX = 0x03;
	final private byte SEMICOLON = 0x3b;
	
	private ArrayList<Byte> data = new ArrayList<>();
	
	public FrameBuilder() {
		data.add(STX);
	}
	
	public FrameBuilder add(int value) {
		return add(new Integer(value));
	}

	public FrameBuilder add(Integer value) {
		// A null value becomes an empty field, so the separator still keeps the positions of the
		// fields that follow.
		return value != null ? add(value.toString()) : add("");
	}
	
	public FrameBuilder add(String value) {	
		// getBytes uses the platform default charset.
		ByteArrayUtils.addRange(data, value.getBytes());
		data.add(SEMICOLON);
		return this;
	}
	
	public FrameBuilder add(String value, int maxLength) {	
		// Crops to maxLength characters, so "ABCDEFG" with 4 becomes "ABCD"; shorter values pass
		// through unchanged.
		String croppedValue = value.substring(0, Math.min(value.length(), maxLength));
		ByteArrayUtils.addRange(data, croppedValue.getBytes());
		data.add(SEMICOLON);
		return this;
	}
	
	public FrameBuilder add(double value) {
		return add(new Double(value));
	}
	
	// Amounts are sent in cents
	public FrameBuilder add(Double value) {
		// 12.5 becomes 1250 and is sent as the text "1250".
		return value != null ? add(new Integer((int) Math.round(value * 100))) : add("");
	}
		
	public byte[] build() {		
		// Only one separator is removed, so add("x").add("") gives "x;" and the empty last field
		// survives. With no fields at all the frame is just STX ETX.
		if(data.get(data.size() - 1) == SEMICOLON)
			data.remove(data.size() - 1);
			
		data.add(ETX);
		return ByteArrayUtils.toByteArray(data);
	}
}
