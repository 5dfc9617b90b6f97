/*
 * Applet that hosts an XDocBuilder. The static block sets client-wide options once per class load.
 * init then merges applet parameters with the configuration file into SysMgr, builds the editor,
 * optionally uploads a license jar, opens the requested document or template, and calls back into
 * the page. destroy saves options before tearing the editor down.
 */
package com.hg.xdoc;

import com.beldarex.doc.DocFileChooser;
import com.beldarex.doc.DocUtils;
import com.beldarex.doc.DomUtil;
import com.beldarex.doc.FormatRegistry;
import com.beldarex.doc.GraphicsUtil;
import com.beldarex.doc.ImageUtil;
import com.beldarex.doc.LicenseUploader;
import com.beldarex.doc.UserOptions;
import com.report.swing.ComponentRegistry;
import com.report.swing.ErrorLogger;
import com.report.swing.ExtensionFilter;
import com.report.swing.Resource;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.ResourceLocator;
import com.alvotec.util.HgConfig;
import com.alvotec.util.HgLogger;
import com.alvotec.util.RuntimeEnv;
import com.alvotec.util.StreamUtil;
import com.alvotec.util.SysMgr;
import com.alvotec.util.XmlUtil;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.text.html.parser.ParserDelegator;

public class XDocApplet extends JApplet {


	static {
		ImageIO.setUseCache(false);
		RuntimeEnv.setServer(false);
		HgLogger.TRY_LOG4J = false;
		GraphicsUtil.antialias = false;		
		try {
			// Uses the JDK's internal Xerces classes when they are present; if a class is missing,
			// the error is ignored and the defaults stay.
			Class clsJdomReader = Class.forName("com.sun.org.apache.xerces.internal.parsers.SAXParser");
			XmlUtil.clsXmlReader = clsJdomReader;
		} catch (Throwable err) {}
		try {
			Class xmlReader = Class.forName("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
			DomUtil.factoryClass = xmlReader;
		} catch (Throwable err) {}
	}

	public XDocBuilder builder;

	public XDocApplet() {
	}

	private String getParam(String paramName, String def) {
		String param = getParameter(paramName);
		return param != null ? param : def;
	}

	private String getParam(String paramName) {
		return getParam(paramName, "");
	}

	public void init() {
		String serverUrl = getParam("serverUrl");
		SysMgr.setProperty("serverUrl", serverUrl);
		// A saved user option wins; otherwise the applet parameter is used, defaulting to "cross".
		String lnf = UserOptions.get("lookAndFeel");
		if (lnf.length() == 0) {
			lnf = getParam("lookAndFeel", "cross");
		}
		SysMgr.setProperty("userLookAndFeel", lnf);
		SysMgr.setProperty("fonts", getParam("fonts"));
		SysMgr.setProperty("grant", getParam("grant"));
		SysMgr.setProperty("version", getParam("version"));
		// 个性化界面
		if (getParam("locale").length() > 0) {
			SysMgr.setProperty("locale", getParam("locale"));
		}
		Properties c = new Properties();
		try {
			// A missing or unreadable configuration file is ignored, which leaves the properties
			// empty.
			InputStream in = new ResourceLocator(HgConfig.getHgConf()).getInputStream();
			try {
				c.load(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
		}
		String[] ps = "doc.xImgFilter,doc.xImgLib,doc.xShapeLib,doc.xFormat,doc.xDataSelector,doc.dbEnable".split(",");
		for (int i=0; i<ps.length; i++) {
			// For each listed key, an applet parameter overrides the file value, and a key found
			// in neither becomes "".
			c.put(ps[i], getParam(ps[i], c.getProperty(ps[i], "")));
		}
		com.beldarex.doc.DocCache.current = null;
		ImageUtil.init();
		FormatRegistry.load(c.getProperty("doc.xFormat"));
		// Initialises SysMgr with the merged properties; this comes before the builder is created,
		// and the builder's constructor also calls SysMgr.init.
		SysMgr.init(c, true);
		ComponentRegistry.setIcon(this, Resource.getIcon("xdoc").getImage());
		DocUtils.setSaas(getParam("saas").equals("true"));
		builder = new XDocBuilder();
		builder.setLafVisible(true);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(builder, BorderLayout.CENTER);
		// The license upload dialog appears only when there is a server URL and trail is set to
		// "true". The chosen jar is sent base64-encoded inside a data URL, and the result or error
		// is shown in a dialog.
		if (serverUrl.length() > 0 && getParam("trail", "").equals("true")) {
			DocFileChooser op = new DocFileChooser();
			op.setDialogTitle("请上传XDOC授权");
			op.setFileFilter(new ExtensionFilter(new String[] {
					"jar"}));
			int result = op.showOpenDialog(this);
			if (result == JFileChooser.APPROVE_OPTION) {
				try {
					FileInputStream fis = new FileInputStream(op.getChosenFile());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					StreamUtil.copy(fis, baos);
					fis.close();
					ErrorLogger.showMessage(this, new LicenseUploader().upload(serverUrl,
							"data:application/zip;base64," + Base64Codec.encodeBase64(baos.toByteArray())));
				} catch (Exception ex) {
					ErrorLogger.showError(this, ex);
				}
			}
		}
		String xdocPath = getParam("xdoc");
		String tdocPath = getParam("tdoc");
		String xFormat = getParam("xformat");
		// With no xdoc or tdoc parameter, the serverKey default is null rather than "".
		SysMgr.setProperty("serverKey", getParam("serverKey", xdocPath.length() > 0 || tdocPath.length() > 0 ? "" : null));
		if (xdocPath.length() > 0) {
			// A path starting with "./" marks the editor as relative.
			if (xdocPath.startsWith("./")) {
				builder.getEditor().setRelative(true);
			}
			// The tdoc path, or "{}" when it is absent, is passed as the data for the xdoc
			// document; a tdoc alone opens as a template.
			builder.getEditor().openWithData(xdocPath, xFormat, tdocPath.length() > 0 ? tdocPath : "{}", false);
		} else if (tdocPath.length() > 0) {
			builder.getEditor().openTemplate(tdocPath, "", true);
		}
		try {
			// Asks the browser to run onXDocBuilderOpen; any failure is ignored.
			AppletContext ctx = this.getAppletContext();
			URL url = new URL("javascript:onXDocBuilderOpen()");
			ctx.showDocument(url);
		} catch (Throwable err) {
		}
	}

	public void destroy() {
		// Options are saved before the builder is destroyed.
		builder.saveOption();
		builder.destroy();
	}

	public void start() {
		ParserDelegator parser = new ParserDelegator();
	}

}
