/*
 * Reads an account row's id, mail, key and balance from its column map, each converted by
 * RowConverter.
 */
package com.hg.doc.account;

import com.alvotec.util.RowConverter;

import java.util.Map;

/**
 * One row of xacc.
 */
public class AccountRecord {
	/**
	 * Kept as given, so changes to the map show through the getters.
	 */
	private Map row;

	public AccountRecord(Map row) {
		this.row = row;
	}

	public int getId() {
		return RowConverter.toInt(row.get("id"));
	}

	public String getMail() {
		return RowConverter.toText(row.get("mail"));
	}

	public String getAdminKey() {
		return RowConverter.toText(row.get("xkey"));
	}

	/**
	 * The balance in seconds.
	 */
	public long getTime() {
		return RowConverter.toLong(row.get("xtime"));
	}
}
