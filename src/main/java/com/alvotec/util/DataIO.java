/*
 * Turns strings into bytes for DataOutput and back in two framings, each led by a four-byte
 * length. writeUTF and readUTF carry modified UTF-8; write and read carry the text zipped as a
 * one-entry archive and passed through encode or decode, which rearrange bytes inside each whole
 * 8-byte block and XOR them with xorKey. The static initializer fills the order tables and calls
 * config, which loads xorKey from sys.netPassword, so reader and writer must share that setting.
 */
package com.alvotec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DataIO {
	private static final byte[] encodeOrder;
	private static final byte[] decodeOrder;
	private static byte[] xorKey;

	static {
		encodeOrder = new byte[8];
		encodeOrder[0] = 3;
		encodeOrder[1] = 5;
		encodeOrder[2] = 1;
		encodeOrder[3] = 2;
		encodeOrder[4] = 7;
		encodeOrder[6] = 4;
		encodeOrder[7] = 6; 

		decodeOrder = new byte[8];
		decodeOrder[0] = 5;
		decodeOrder[1] = 2;
		decodeOrder[2] = 3;
		decodeOrder[4] = 6;
		decodeOrder[5] = 1;
		decodeOrder[6] = 7;
		decodeOrder[7] = 4; 

		// placeholder key; the real bytes are read from the sys.netPassword property
		xorKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		config();
	}


	/**
	 * Like DataOutput.writeUTF but with a four-byte length, so more than 65535 encoded bytes fit.
	 * Example: "aé€" counts 1+2+3 = 6 bytes, prefix 00 00 00 06, and 10 is returned.
	 */
	public static int writeUTF(String value, DataOutput dataOutput) throws IOException { 
		int strlen = value.length(); 
		int utflen = 0; 
		char[] charr = new char[strlen]; 
		int c, count = 0; 

		value.getChars(0, strlen, charr, 0); 

		for (int i = 0; i < strlen; i++) { 
			c = charr[i]; 
			// U+0000 fails this test and is written as C0 80, so no zero byte appears; each half
			// of a surrogate pair gets its own three bytes.
			if ((c >= 0x0001) && (c <= 0x007F)) { 
				utflen++; 
			} else if (c > 0x07FF) { 
				utflen += 3; 
			} else { 
				utflen += 2; 
			} 
		}

		// 4-byte big-endian length prefix followed by modified UTF-8 bytes
		byte[] bs = new byte[utflen + 4];
		bs[count++] = (byte) ((utflen >>> 24) & 0xFF);
		bs[count++] = (byte) ((utflen >>> 16) & 0xFF);
		bs[count++] = (byte) ((utflen >>> 8) & 0xFF);
		bs[count++] = (byte) ((utflen >>> 0) & 0xFF);

		for (int i = 0; i < strlen; i++) { 
			c = charr[i]; 
			if ((c >= 0x0001) && (c <= 0x007F)) {
				bs[count++] = (byte) c;
			} else if (c > 0x07FF) {
				bs[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				bs[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				bs[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			} else {
				bs[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				bs[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			} 
		} 

		dataOutput.write(bs);   
		return utflen + 4;
	} 

	/**
	 * Decodes by each lead byte's high four bits: 0–7 one byte, 12–13 two, 14 three; any other
	 * value or a sequence past the length throws. Example: C3 A9 gives (0x03<<6)|0x29 = 0xE9, é.
	 */
	public static String readUTF(DataInput dataInput) throws IOException { 
		int utflen = dataInput.readInt();
		StringBuffer str = new StringBuffer(utflen);
		byte bytearr[] = new byte[utflen];
		int c, char2, char3;
		int count = 0;

		dataInput.readFully(bytearr, 0, utflen);

		while (count < utflen) {
			c = (int) bytearr[count] & 0xff;
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				count++;
				str.append((char) c);
				break;
			case 12:
			case 13:
				count += 2;
				if (count > utflen)
					throw new UTFDataFormatException();
				char2 = (int) bytearr[count - 1];
				if ((char2 & 0xC0) != 0x80)
					throw new UTFDataFormatException();
				str.append((char) (((c & 0x1F) << 6) | (char2 & 0x3F)));
				break;
			case 14:
				count += 3;
				if (count > utflen)
					throw new UTFDataFormatException();
				char2 = (int) bytearr[count - 2];
				char3 = (int) bytearr[count - 1];
				if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
					throw new UTFDataFormatException();
				str.append((char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
				break;
			default:
				throw new UTFDataFormatException();
			}
		}
		return new String(str);
	} 

	/**
	 * The length is that of the zipped bytes, which encode leaves unchanged; the return adds the
	 * 4-byte prefix.
	 */
	public static int write(String value, DataOutput dataOutput) throws IOException { 
		byte[] bs = zip(value);
		dataOutput.writeInt(bs.length);
		DataIO.encode(bs, 0);
		dataOutput.write(bs);
		return bs.length + 4;
	}
	public static String read(DataInput dataInput) throws IOException { 
		byte[] bs = new byte[dataInput.readInt()];
		dataInput.readFully(bs);
		decode(bs, 0);
		return unzip(bs);
	}

	// shuffles each full 8-byte block, then XORs every byte with the key
	public static void encode(byte[] data, int sIdx) {
		byte[] err = new byte[8];
		int eIdx = 0;
		// Only whole blocks from sIdx are rearranged: 20 bytes from index 0 give two blocks, and
		// the last four bytes get only the XOR.
		int i = Math.round((data.length - sIdx) / 8);
		for (int j = 0; j < i; j++) {
			// The block is copied first because it is rewritten in place: position k takes the
			// byte that was at encodeOrder[k].
			System.arraycopy(data, j * 8 + sIdx, err, 0, 8);
			for (int k = 0; k < encodeOrder.length; k++) {
				eIdx = encodeOrder[k];
				data[j * 8 + sIdx + k] = err[eIdx]; 
			} 
		} 
		// The key index counts from sIdx, so bytes before sIdx stay untouched.
		for (int j = sIdx; j < data.length; j++) 
			data[j] ^= xorKey[((j - sIdx) % 8)];
	}

	/**
	 * Runs encode's steps in reverse order: XOR first, then each whole block is rearranged by
	 * decodeOrder.
	 */
	public static void decode(byte[] data, int sIdx) {
		for (int j = sIdx; j < data.length; j++) 
			data[j] ^= xorKey[((j - sIdx) % 8)]; 
		byte[] err = new byte[8];
		int eIdx = 0;
		int i = Math.round((data.length - sIdx) / 8);
		for (int j = 0; j < i; j++) {
			System.arraycopy(data, j * 8 + sIdx, err, 0, 8);
			for (int k = 0; k < encodeOrder.length; k++) {
				eIdx = decodeOrder[k];
				data[j * 8 + sIdx + k] = err[eIdx]; 
			} 
		} 
	}

	/**
	 * One entry named "0" holding the UTF-8 bytes; unzip reads only the first entry.
	 */
	public static final byte[] zip(String str) throws IOException {
		ByteArrayOutputStream out = null;
		ZipOutputStream zout = null;
		try {
			out = new ByteArrayOutputStream();
			zout = new ZipOutputStream(out);
			ZipEntry zipEntry = new ZipEntry("0");
			zout.putNextEntry(zipEntry);
			zout.write(str.getBytes("UTF-8"));
			zout.closeEntry();
			return out.toByteArray();
		} finally {
			if (zout != null)
				try {
					zout.close();
				} catch (IOException e) {
				} 
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				} 
		} 
	}

	public static final String unzip(byte[] bs) throws IOException {
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		ZipInputStream zin = null;
		try {
			out = new ByteArrayOutputStream();
			in = new ByteArrayInputStream(bs);
			zin = new ZipInputStream(in);
			byte[] buffer = new byte[1024];
			int offset = -1;
			zin.getNextEntry();
			while ((offset = zin.read(buffer)) != -1) 
				out.write(buffer, 0, offset);
			return out.toString("UTF-8"); 
		} finally {
			if (zin != null)
				try {
					zin.close();
				} catch (IOException e) {
				} 
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				} 
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				} 
		} 
	}

	/**
	 * Parses up to eight comma-separated values with Byte.parseByte: "12, -5,x" sets key bytes 0
	 * and 1 to 12 and -5, while "x" and missing positions keep their earlier byte, also on a
	 * repeat call.
	 */
	public static void config() {
		try {
			String s = SysMgr.getProperty("sys.netPassword");
			if (s.length() > 0) {
				String[] ss = s.split(",");
				for (int i = 0; i < ss.length; i++) {
					if (i >= 8)
						break;
					try {
						xorKey[i] = Byte.parseByte(ss[i].trim());
					} catch (Exception e) {
					} 
				} 
			} 
		} catch (Exception e) {
			HgLogger.error("网络数据加密传输口令配置错误", e); 
		} 
	}

	public static void main(String[] args) {
		try {
			HgLogger.error(DataIO.unzip(DataIO.zip("网络数据加密传输口令配置错误")));
		} catch (IOException e) {
			HgLogger.error(e);
		} 
	}

}
