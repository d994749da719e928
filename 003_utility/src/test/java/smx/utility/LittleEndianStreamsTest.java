/*
 * Tests of LittleEndianInputStream and LittleEndianOutputStream: each value's bytes are those of
 * DataOutputStream reversed, and what the output stream writes the input stream reads back.
 */
package smx.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class LittleEndianStreamsTest {
	/**
	 * Takes ints so that literals such as 0xFE need no cast; the cast keeps the low 8 bits, so
	 * 0xFE becomes -2.
	 */
	private static LittleEndianInputStream input(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			b[i] = (byte)bytes[i];
		}
		return new LittleEndianInputStream(new ByteArrayInputStream(b));
	}

	@Test
	public void readsEachValueLowByteFirst() throws IOException {
		// Groups in read order: FE gives byte -2; 0 and 1 give false and true; C8 gives 200; 34 12
		// gives 0x1234; 41 00 gives 'A'; 00 00 80 3F gives the bits 0x3F800000, which is 1.0f; 00
		// ... F0 BF gives 0xBFF0000000000000, which is -1.0.
		LittleEndianInputStream in = input(0xFE, 0, 1, 0xC8, 0x34, 0x12, 0xFF, 0xFF, 0x41, 0,
			0x78, 0x56, 0x34, 0x12, 0xFF, 0xFF, 0xFF, 0xFF,
			8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0x80, 0x3F,
			0, 0, 0, 0, 0, 0, 0xF0, 0xBF, 9, 8, 7, 6, 5);
		assertEquals(-2, in.readByte());
		assertFalse(in.readBoolean());
		assertTrue(in.readBoolean());
		assertEquals(200, in.readUnsignedByte());
		assertEquals(0x1234, in.readShort());
		assertEquals(65535, in.readUnsignedShort());
		assertEquals('A', in.readChar());
		assertEquals(0x12345678, in.readInt());
		assertEquals(4294967295L, in.readUnsignedInt());
		assertEquals(0x0102030405060708L, in.readLong());
		assertEquals(1.0f, in.readFloat(), 0);
		assertEquals(-1.0, in.readDouble(), 0);
		byte[] two = new byte[2];
		in.readFully(two);
		assertArrayEquals(new byte[] {9, 8}, two);
		assertEquals(2, in.skipBytes(2));
		assertEquals(5, in.readUnsignedByte());
	}

	@Test
	public void endOfDataThrowsEOFException() throws IOException {
		// Each input is at least one byte short of the width asked for, and the empty input covers
		// a read of a single byte.
		try {
			input(1).readUnsignedShort();
			fail();
		} catch (EOFException e) {}
		try {
			input(1, 2, 3).readInt();
			fail();
		} catch (EOFException e) {}
		try {
			input(1, 2, 3, 4, 5, 6, 7).readDouble();
			fail();
		} catch (EOFException e) {}
		try {
			input().readByte();
			fail();
		} catch (EOFException e) {}
		try {
			input(1).readFully(new byte[2]);
			fail();
		} catch (EOFException e) {}
	}

	@Test
	public void readFullyGoesOnAfterAShortRead() throws IOException {
		// Hands out one byte a call, as a socket may.
		LittleEndianInputStream in = new LittleEndianInputStream(
			new FilterInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3})) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					// Hands out at most one byte per call, so readFully must keep calling until
					// all three bytes have come.
					return super.read(b, off, Math.min(len, 1));
				}
			});
		byte[] three = new byte[3];
		in.readFully(three);
		assertArrayEquals(new byte[] {1, 2, 3}, three);
	}

	/**
	 * Writes the same values, of widths 2, 2, 4, 8, 4 and 8 bytes, to either byte order.
	 */
	private static void writeMultiByteValues(DataOutput out) throws IOException {
		// Each value has a distinct byte in every position, so the reversal check below would
		// catch any bytes out of order.
		out.writeShort(-2);
		out.writeChar('Z');
		out.writeInt(0x89ABCDEF);
		out.writeLong(-0x123456789ABCDEFL);
		out.writeFloat(-2.5f);
		out.writeDouble(Math.PI);
	}

	@Test
	public void outputIsReadBackAndReversesDataOutputStream() throws IOException {
		ByteArrayOutputStream little = new ByteArrayOutputStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(little);
		writeMultiByteValues(out);
		// The single-byte writes come after the multi-byte values, so the reversal check covers
		// only the first 2+2+4+8+4+8 = 28 bytes.
		out.write(0x7F);
		out.writeByte(-1);
		out.writeBoolean(true);
		// writeBytes writes one low byte per char, while writeChars writes two bytes per char,
		// read back with readChar.
		out.writeBytes("hi");
		out.writeChars("ok");

		ByteArrayOutputStream big = new ByteArrayOutputStream();
		writeMultiByteValues(new DataOutputStream(big));
		byte[] l = little.toByteArray();
		byte[] b = big.toByteArray();
		int[] widths = {2, 2, 4, 8, 4, 8};
		int pos = 0;
		for (int width : widths) {
			for (int i = 0; i < width; i++) {
				// Byte i of a big-endian value must equal byte width-1-i of its little-endian
				// form; for example writeShort(-2) gives FF FE one way and FE FF the other.
				assertEquals(b[pos + i], l[pos + width - 1 - i]);
			}
			pos += width;
		}

		LittleEndianInputStream in = new LittleEndianInputStream(new ByteArrayInputStream(l));
		assertEquals(-2, in.readShort());
		assertEquals('Z', in.readChar());
		assertEquals(0x89ABCDEF, in.readInt());
		assertEquals(-0x123456789ABCDEFL, in.readLong());
		assertEquals(-2.5f, in.readFloat(), 0);
		assertEquals(Math.PI, in.readDouble(), 0);
		assertEquals(0x7F, in.readUnsignedByte());
		assertEquals(-1, in.readByte());
		assertTrue(in.readBoolean());
		assertEquals('h', in.readUnsignedByte());
		assertEquals('i', in.readUnsignedByte());
		assertEquals('o', in.readChar());
		assertEquals('k', in.readChar());
		// -1 shows nothing was written beyond the values checked.
		assertEquals(-1, in.read());
	}
}
