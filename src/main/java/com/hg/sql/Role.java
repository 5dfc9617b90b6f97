package com.hg.sql;

import java.util.HashMap;

/**
 * A role: privileges (key to condition) that reach every user holding it. DBA holds them all.
 */
public class Role {
	public String name;
	public HashMap privileges = new HashMap();

	public Role(String name) {
		this.name = name;
	}
}
