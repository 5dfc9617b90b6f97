package com.hg.sql;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A user of a catalog: its password, its privileges (privilege key to the SQL condition that
 * grants it) and its roles.
 */
public class User {
	public String name;
	public String password;
	public HashMap privileges = new HashMap();
	public ArrayList roles = new ArrayList();

	public User(String name, String password) {
		this.name = name;
		this.password = password;
	}
}
