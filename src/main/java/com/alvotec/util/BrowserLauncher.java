package com.alvotec.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a link in the desktop's web browser.
 */
public class BrowserLauncher {
	public static void open(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			HgLogger.error(url, e);
		}
	}
}
