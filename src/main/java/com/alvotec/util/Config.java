package com.alvotec.util;

/**
 * A named JDBC connection setting: driver class, URL, user and password.
 */
public class Config {
	public String name = "";
	public String driver = "";
	public String url = "";
	public String user = "";
	public String password = "";
}
