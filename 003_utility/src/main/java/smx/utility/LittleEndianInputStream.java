/*
 * Reads primitive values from a wrapped byte stream least significant byte first, the reverse of
 * the big-endian order that DataInputStream uses. Each multi-byte read takes its bytes one at a
 * time and throws EOFException if any of them hits end of stream. Signed, char and floating-point
 * reads reuse the matching unsigned or integer read and reinterpret its bits.
 */
package smx.utility;

import java.io.DataInput;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends FilterInputStream implements DataInput {
	public LittleEndianInputStream(InputStream inStream) {
		super(inStream);
	}

	/**
	 * Combines two bytes with the first one low, so 0x34 then 0x12 give 0x1234 = 4660. Both bytes
	 * are read before the end check, so a short read still consumes what was available.
	 */
	public int readUnsignedShort() throws IOException {
		int value1 = this.in.read();
		int value2 = this.in.read();
		if (value1 < 0 || value2 < 0) {
			throw new EOFException();
		}
		return (value2 << 8) | value1;
	}

	public short readShort() throws IOException {
		// Narrowing keeps all 16 bits, so an unsigned 65535 (0xFFFF) becomes -1.
		return (short)readUnsignedShort();
	}

	public long readUnsignedInt() throws IOException {
		int value1 = this.in.read();
		int value2 = this.in.read();
		int value3 = this.in.read();
		int value4 = this.in.read();
		if (value1 < 0 || value2 < 0 || value3 < 0 || value4 < 0)
			throw new EOFException();
		// Shift as long so a high byte >= 0x80 does not sign-extend
		return ((long) value4 << 24) | (value3 << 16) | (value2 << 8) | value1;
	}

	public int readInt() throws IOException {
		// The cast reinterprets bit 31 as the sign, so 4294967295 (0xFFFFFFFF) becomes -1.
		return (int)readUnsignedInt();
	}

	public long readLong() throws IOException {
		// Bytes are widened to long before shifting because an int shift of 32 or more wraps
		// around. A -1 from end of stream stays negative after widening, so the check below still
		// catches it.
		long value1 = this.in.read();
		long value2 = this.in.read();
		long value3 = this.in.read();
		long value4 = this.in.read();
		long value5 = this.in.read();
		long value6 = this.in.read();
		long value7 = this.in.read();
		long value8 = this.in.read();
		if (value1 < 0 || value2 < 0 || value3 < 0 || value4 < 0 ||
			value5 < 0 || value6 < 0 || value7 < 0 || value8 < 0)
			throw new EOFException();
		return (value8 << 56) | (value7 << 48) | (value6 << 40) | (value5 << 32) |
			   (value4 << 24) | (value3 << 16) | (value2 << 8) | (value1);
	}

	public float readFloat() throws IOException {
		// Reinterprets the assembled bits as an IEEE 754 float, so the bytes 00 00 80 3F give
		// 1.0f.
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}
	
	public int skipBytes(int n) throws IOException {
		// Returns whatever count the wrapped stream's skip reports, which can be less than
		// requested.
		return (int)this.in.skip(n);
	}

	public int readUnsignedByte() throws IOException {
		int value = this.in.read();
		if (value < 0) {
			throw new EOFException();
		}
		return value;
	}

	public byte readByte() throws IOException {
		return (byte)readUnsignedByte();
	}

	public char readChar() throws IOException {
		// Treats the two bytes as one UTF-16 code unit with the low byte first.
		return (char)readUnsignedShort();
	}

	public String readUTF() throws IOException {
		return "Unsuported";
	}

	public String readLine() {
		return "Unsuported";
	}

	public boolean readBoolean() throws IOException {
		return (readUnsignedByte() != 0);
	}

	public void readFully(byte[] b, int offset, int length) throws IOException {
		// A read may return fewer bytes than asked, so it is repeated until all have come.
		for (int len = 0; len < length; ) {
			int got = this.in.read(b, offset + len, length - len);
			if (got < 0) {
				throw new EOFException();
			}
			len += got;
		}
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

}
