/*
 * JavaMail Authenticator that answers every credential request with the fixed user name and
 * password given to its constructor.
 */
package com.alvotec.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 用户认证类.
 */
class PasswordAuthenticator extends Authenticator{
	private String user;
	private String password;
	
	public PasswordAuthentication getPasswordAuthentication(){
		return new PasswordAuthentication(this.user,this.password);
	}
	
	public PasswordAuthenticator(String user,String password){
		this.user=user;
		this.password=password;
	}
}
