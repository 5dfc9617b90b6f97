package com.hg.doc.service;

/**
 * Base of the server-side services: holds the key of the account the request came with.
 */
public class BaseService {
	protected String key = null;

	public void loadAccount(String key) {
		this.key = key;
	}

	/**
	 * Ends every mail the services send.
	 */
	public String getMailFooter() {
		return "\n此邮件由XDOC服务自动发送，请勿直接回复。\n";
	}
}
