package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stand-in for a browser's applet container, which JDK 17 lacks (it has no appletviewer): it puts
 * the applet in a frame, gives it its parameters from the command line (name=value, names in any
 * case as in a page; width and height size the frame), and runs init and start; closing the
 * frame runs stop and destroy. Its context prints the documents that the applet shows, such as
 * the javascript: calls to the page, whose URLs it lets the applet make.
 *
 * java -cp CLASSPATH stubs.AppletHost com.hg.xdoc.XDocViewApplet url=doc.xdoc width=800 height=600
 */
public class AppletHost implements AppletStub, AppletContext {
	private static boolean javascript;
	public final Applet applet;
	public final JFrame frame;
	private final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, InputStream> streams = new HashMap<>();
	private boolean active;

	private AppletHost(Applet applet, Map<String, String> params) {
		this.applet = applet;
		this.params.putAll(params);
		frame = new JFrame(applet.getClass().getName());
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(size("width", 1000), size("height", 700));
		applet.setStub(this);
	}

	private int size(String name, int def) {
		return params.containsKey(name) ? Integer.parseInt(params.get(name)) : def;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> params = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		final AppletHost host = start(args[0], params);
		host.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				host.close();
				System.exit(0);
			}
		});
	}

	/** Shows the applet of the class in its frame, and runs its init and start. */
	public static AppletHost start(String className, Map<String, String> params) throws Exception {
		allowJavascriptUrls();
		final Class<?> cls = Class.forName(className);
		final AppletHost[] host = new AppletHost[1];
		onEventThread(() -> {
			try {
				host[0] = new AppletHost((Applet) cls.getDeclaredConstructor().newInstance(), params);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			host[0].frame.setVisible(true);
			host[0].applet.init();
			host[0].applet.start();
			host[0].active = true;
			host[0].frame.validate();
		});
		return host[0];
	}

	/** Runs stop and destroy, then closes the frame. */
	public void close() {
		onEventThread(() -> {
			active = false;
			applet.stop();
			applet.destroy();
			frame.dispose();
		});
	}

	private static void onEventThread(Runnable r) {
		try {
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A page runs javascript: URLs; here they may be made, and go to showDocument. */
	private static synchronized void allowJavascriptUrls() {
		if (javascript)
			return;
		javascript = true;
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException {
				throw new IOException("javascript: runs in a page only");
			}
		});
	}

	// AppletStub

	public boolean isActive() {
		return active;
	}

	/** The folder the host runs in. */
	public URL getDocumentBase() {
		try {
			return new File("").getAbsoluteFile().toURI().toURL();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		frame.setSize(width, height);
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return name.equals(params.get("name")) ? applet : null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + (target.equals("_self") ? "" : " in " + target));
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
		if (stream == null)
			streams.remove(key);
		else
			streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
