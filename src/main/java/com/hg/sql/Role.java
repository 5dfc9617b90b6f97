package com.hg.sql;

import java.util.HashMap;

/**
 * A role: privilege key to condition text. The role DBA holds every privilege.
 */
public class Role {
	public String name;
	public HashMap privileges = new HashMap();
}
