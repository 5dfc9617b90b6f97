package com.hg.sql;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A user: privilege key to condition text, and the user's roles.
 */
public class User {
	public String name;
	public HashMap privileges = new HashMap();
	public ArrayList roles = new ArrayList();
}
