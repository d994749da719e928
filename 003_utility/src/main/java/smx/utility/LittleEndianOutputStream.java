/*
 * Writes primitive values to a wrapped byte stream least significant byte first, the reverse of
 * the big-endian order that DataOutputStream uses, so LittleEndianInputStream reads them back.
 * Wider writes are built from narrower ones, and float and double values go out as the bits of
 * their int and long forms.
 */
package smx.utility;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LittleEndianOutputStream extends FilterOutputStream implements DataOutput {
	public LittleEndianOutputStream(OutputStream outStream) {
		super(outStream);
	}

	/**
	 * Writes the low 16 bits with the low byte first, so 0x1234 goes out as 0x34 then 0x12.
	 */
	public void writeShort(int value) throws IOException {
		this.out.write(value & 0xFF);
		this.out.write((value >>> 8) & 0xFF);
	}

	public void writeChar(int value) throws IOException {
		writeShort(value);
	}

	public void writeInt(int value) throws IOException {
		writeShort(value);
		writeShort(value >>> 16);
	}

	public void writeLong(long value) throws IOException {
		writeInt((int)value);
		writeInt((int)(value >>> 32));
	}

	public void writeFloat(float value) throws IOException {
		writeInt(Float.floatToIntBits(value));
	}

	public void writeDouble(double value) throws IOException {
		writeLong(Double.doubleToLongBits(value));
	}

	public void writeByte(int value) throws IOException {
		this.out.write(value);
	}

	public void writeBoolean(boolean value) throws IOException {
		this.out.write(value ? 1 : 0);
	}

	/**
	 * Writes the low byte of each char and drops the high one, as DataOutput specifies.
	 */
	public void writeBytes(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			this.out.write(s.charAt(i));
		}
	}

	public void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			writeChar(s.charAt(i));
		}
	}

	/**
	 * Unsupported, like readUTF in LittleEndianInputStream.
	 */
	public void writeUTF(String s) throws IOException {
		throw new UnsupportedOperationException();
	}

}
