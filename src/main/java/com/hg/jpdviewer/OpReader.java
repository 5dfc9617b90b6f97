package com.hg.jpdviewer;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the ops of one page entry, one ahead. Each op is a byte type, a short state index, a byte
 * argument count and the arguments, each a tag byte and its value. The stream ends at its end, or
 * at the first op that cannot be read. A missing entry has no ops. The links met are noted in the
 * document's link list as {target, page}.
 */
public class OpReader {
	static final int NULL = 0, INT = 1, FLOAT = 2, STRING = 3, DOUBLES = 4, FLOATS = 5, RECT = 6, MAP = 7, BOOL = 8;
	private DataInputStream in;
	private Page page;
	private PageOp next;

	public OpReader(InputStream in, Page page) {
		this.in = in == null ? null : new DataInputStream(in);
		this.page = page;
		next = read();
	}

	public boolean hasNext() {
		return next != null;
	}

	public PageOp next() {
		PageOp op = next;
		next = read();
		return op;
	}

	private PageOp read() {
		if (in == null) {
			return null;
		}
		try {
			int type = in.read();
			if (type < 0) {
				in.close();
				in = null;
				return null;
			}
			int state = in.readShort();
			Object[] args = new Object[in.readUnsignedByte()];
			for (int i = 0; i < args.length; i++) {
				args[i] = readArg(in);
			}
			if (type == PageOp.LINK) {
				page.document.getLinks().add(new Object[] {args[0], Integer.valueOf(page.pageIndex)});
			}
			return new PageOp(type, state, args);
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
			in = null;
			return null;
		}
	}

	static Object readArg(DataInputStream in) throws IOException {
		int tag = in.readUnsignedByte();
		switch (tag) {
		case NULL:
			return null;
		case INT:
			return Integer.valueOf(in.readInt());
		case FLOAT:
			return Float.valueOf(in.readFloat());
		case STRING:
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return new String(b, "UTF-8");
		case DOUBLES:
			double[] d = new double[in.readInt()];
			for (int i = 0; i < d.length; i++) {
				d[i] = in.readDouble();
			}
			return d;
		case FLOATS:
			float[] f = new float[in.readInt()];
			for (int i = 0; i < f.length; i++) {
				f[i] = in.readFloat();
			}
			return f;
		case RECT:
			return new Rectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		case MAP:
			Map m = new LinkedHashMap();
			for (int n = in.readInt(); n > 0; n--) {
				m.put(readArg(in), readArg(in));
			}
			return m;
		case BOOL:
			return Boolean.valueOf(in.readBoolean());
		default:
			throw new IOException("bad op argument " + tag);
		}
	}
}
