package com.hg.sql;

import com.alvotec.util.HgException;

import java.io.RandomAccessFile;

/**
 * Klasse zum Speichern von Binär-Objekten
 */
public class BinaryFile extends LobStore {

	/**
	 * Erzeugt eine Datei zum Ablegen von Binär-Objekten
	 * 
	 * @param p
	 *            Pfad zu der Datei
	 */
	public BinaryFile(String p) {
		super(p);
	}

	/**
	 * Liest einen Teil der Datei aus
	 * 
	 * @param offset_
	 * @param length_
	 * @return
	 * @throws HgException
	 */
	public String readAt(long offset_, long length_) throws HgException {
		RandomAccessFile f = null;
		try {
			// The offset is 1-based. A value of 1 reads from the first byte, and values up to 0
			// are out of range.
			offset_--;
			f = new RandomAccessFile(lobDir, "r");
			byte[] b;
			if (offset_ < f.length() && length_ != 0) {

				// A negative length means read to the end. The next check clips it to the file
				// size.
				if (length_ < 0) {
					length_ = (int) f.length();
				}

				if (offset_ + length_ > f.length()) {
					length_ = (int) (f.length() - offset_);
				}

				f.seek(offset_);

				b = new byte[(int) length_];
				f.readFully(b);

			} else {
				return "";
			}

			// The result is a list of signed decimal bytes separated by commas, for example
			// "-1,0,65". It is the same form that writeAt takes.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(String.valueOf(b[i]));
			}

			return sb.toString();

		} catch (Exception e) {
			throw new HgException(e);

		} finally {
			try {
				f.close();
				f = null;
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Entfernt ab einer Bytestelle
	 * 
	 * @param offset_
	 * @throws HgException
	 */
	public void truncate(long offset_) throws HgException {

		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(lobDir, "rw");
			// A negative offset empties the file.
			if (offset_ < 0)
				offset_ = 0;
			f.setLength(offset_);

		} catch (Exception e) {
			throw new HgException(e);

		} finally {
			try {
				f.close();
				f = null;
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Schreibt kommaseparierte Stringbytes an eine Stelle
	 * 
	 * @param b
	 * @param offset_
	 * @throws HgException
	 */
	public void writeAt(String b, long offset_) throws HgException {
		RandomAccessFile f = null;

		// This is also 1-based. An offset outside the file appends at the end and does not fail.
		offset_--;
		try {
			f = new RandomAccessFile(lobDir, "rw");

			if (offset_ < 0 || offset_ >= f.length()) {
				f.seek(f.length());
			} else {
				f.seek(offset_);
			}

			String s[] = b.split(",");
			byte b_[] = new byte[s.length];

			for (int i = 0; i < s.length; i++) {
				// Each entry must parse as a signed byte from -128 to 127. Otherwise the write
				// fails and nothing is written.
				b_[i] = Byte.parseByte(s[i]);
			}
			f.write(b_);

		} catch (Exception e) {
			throw new HgException(e);

		} finally {
			try {
				f.close();
				f = null;
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Liefert die Dateigröße
	 * 
	 * @return Dateigröße in Bytes
	 */
	public int length() throws HgException {

		return (int) lobDir.length();
	}

}
