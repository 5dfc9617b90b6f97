/*
 * Adds jars and folders to the class path at run time, tells whether optional libraries are
 * present, fetching a missing one from the server's _lib folder, and calls methods reflectively.
 * The static initializer gets reflective handles to ClassLoader's classes field and
 * URLClassLoader.addURL, seeds the library table and picks systemLoader, the loader through which
 * hasCls, hasLib and callStatic resolve names. addURL2SystemClassLoader either extends that loader
 * in place or swaps in a child loader, so lookups must go through systemLoader rather than the
 * JVM's own system loader. hasLib stores each answer as a Boolean in libClassNames, and later
 * calls return it without probing again.
 */
package com.alvotec.util;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ClsUtil {
	/**
	 * Handle to ClassLoader's private classes field, read by getClassesLoadedByClassLoader; it
	 * stays null or inaccessible if the static initializer fails to prepare it.
	 */
	private static Field loadedClassesField;
	private static Method addUrlMethod;

	private static HashMap libClassNames, libProbeNames;

	/**
	 * systemLoader may be replaced by a new child loader each time a jar is added; extLoader is
	 * set once.
	 */
	private static URLClassLoader systemLoader, extLoader;
	private static String serverUrl;

	public static boolean viewLibLoad, threadLoadLib;

	static {
		// The Class objects are cached in the package fields declared near the end of the class; a
		// failed lookup of these core classes becomes a NoClassDefFoundError.
		Class cl = ClsUtil.classLoaderClass; 
		if (cl == null) { 
			try { 
				cl = Class.forName("java.lang.ClassLoader"); 
			} catch (ClassNotFoundException ex) { 
				throw new NoClassDefFoundError(ex.getMessage()); 
			} 
			classLoaderClass = cl; 
		} 
		try {
			loadedClassesField = cl.getDeclaredField("classes");
			Class[] ps = new Class[1];
			Class urlCls = ClsUtil.urlClass; 
			if (urlCls == null) { 
				try { 
					urlCls = Class.forName("java.net.URL"); 
				} catch (ClassNotFoundException ex) { 
					throw new NoClassDefFoundError(ex.getMessage()); 
				} 
				urlClass = urlCls; 
			} 
			ps[0] = urlCls;
			
			Class cl2 = ClsUtil.urlClassLoaderClass; 
			if (cl2 == null) { 
				try { 
					cl2 = Class.forName("java.net.URLClassLoader"); 
				} catch (ClassNotFoundException ex) { 
					throw new NoClassDefFoundError(ex.getMessage()); 
				} 
				urlClassLoaderClass = cl2; 
			}  
			addUrlMethod = cl2.getDeclaredMethod("addURL", ps);

			loadedClassesField.setAccessible(true);
			addUrlMethod.setAccessible(true);
		} catch (Exception e) {
			// Setup goes on after a reflection failure: getClassesLoadedByClassLoader then returns
			// an empty list, addURL2SystemClassLoader falls back to a child loader and
			// addURL2ExtClassLoader throws HgException.
			HgLogger.error(e); 
		}
		// library name -> probe class name; replaced by a Boolean once the library has been checked
		libClassNames = new HashMap();
		libClassNames.put("poi","org.apache.poi.hssf.usermodel.HSSFWorkbook");
		libClassNames.put("jfreechart","org.jfree.chart.JFreeChart");
		
		libClassNames.put("filters","com.jhlabs.image.GrayscaleFilter");
		libClassNames.put("itext","com.lowagie.text.pdf.PdfWriter");
		libClassNames.put("fgio","org.freehep.graphics2d.VectorGraphics");
		libClassNames.put("mail","javax.mail.Message");
		libClassNames.put("bsh","bsh.Interpreter");
		libClassNames.put("rsyntax","org.fife.ui.rsyntaxtextarea.RSyntaxTextArea");
		libClassNames.put("PDFRenderer","com.sun.pdfview.PDFRenderer");
		libClassNames.put("batik","org.apache.batik.transcoder.TranscoderInput");
		libClassNames.put("bcprov","org.bouncycastle.asn1.ASN1OctetString");
		libClassNames.put("icepdf","org.icepdf.core.pobjects.Document");
		// Copied before any entry turns into a Boolean, so libName can still map a probe class
		// back to its library.
		libProbeNames = new HashMap(libClassNames);

		

		// A value "app" or "app/" both become "app/_lib/", the folder hasLib fetches
		// "<library>.jar" from; with no value serverUrl stays null and no fetch is tried.
		String s = SysMgr.getProperty("serverUrl", "");
		if (s.length() > 0) {
			serverUrl = s;
			if(!serverUrl.endsWith("/"))
				serverUrl += "/";
			serverUrl += "_lib/";
		}
		
		// From Java 9 on these loaders are no URLClassLoaders: an empty child loader stands in.
		systemLoader = getSystemClassLoader() instanceof URLClassLoader ? (URLClassLoader)getSystemClassLoader() : new URLClassLoader(new URL[0], getSystemClassLoader());
		extLoader = getExtClassLoader() instanceof URLClassLoader ? (URLClassLoader)getExtClassLoader() : new URLClassLoader(new URL[0], getExtClassLoader());

		viewLibLoad = false;
		threadLoadLib = false;
	}
	public static ClassLoader getSystemClassLoader() {
		return ClassLoader.getSystemClassLoader();
	}
	public static ClassLoader getExtClassLoader() {
		return getSystemClassLoader().getParent();
	}
	public static List getClassesLoadedBySystemClassLoader() {
		return getClassesLoadedByClassLoader(getSystemClassLoader());
	}
	public static List getClassesLoadedByExtClassLoader() {
		return getClassesLoadedByClassLoader(getExtClassLoader());
	}
	/**
	 * Returns the classes field cast to List; any failure, such as a null handle or a value that
	 * is no List, yields a new empty ArrayList.
	 */
	public static List getClassesLoadedByClassLoader(ClassLoader cl) {
		try {
			return (List) loadedClassesField.get(cl);
		} catch (Exception e) {
			return new ArrayList();
		}
	}

	/**
	 * Lists only the URLs of the loader systemLoader points at now; after a fallback that is just
	 * the newest jar, since getURLs leaves out parent loaders.
	 */
	public static URL[] getSystemURLs() {
		return systemLoader.getURLs();
	}
	public static URL[] getExtURLs() {
		return extLoader.getURLs();
	}

	private static void printUrls(PrintStream ps, URL[] us) { 
		for (int i = 0; i < us.length; i++) { 
			ps.println(us[i]); 
		} 
	} 

	public static void listSystemClassPath() { 
		listSystemClassPath(System.out); 
	} 
	public static void listSystemClassPath(PrintStream ps) { 
		ps.println("SystemClassPath:");
		printUrls(ps, getSystemClassPath()); 
	}

	public static void listExtClassPath() {
		listExtClassPath(System.out);
	}
	public static void listExtClassPath(PrintStream ps) {
		ps.println("ExtClassPath:");
		printUrls(ps, getExtClassPath());
	}
	public static URL[] getSystemClassPath() {
		return getSystemURLs();
	} 
	public static URL[] getExtClassPath() {
		return getExtURLs();
	}

	public static void addURL2SystemClassLoader(URL u) throws HgException { 
		try {
			addUrlMethod.invoke(systemLoader,new Object[] { u });
		} catch (Exception e) {
			// From Java 9 on addURL can't be reached: the jar goes into a loader of ClsUtil's own
			// over the one before, which hasLib, hasCls and callStatic load through.
			systemLoader = new URLClassLoader(new URL[] { u }, systemLoader);
		} 
	} 
	/**
	 * There is no fallback loader here: any failure, such as an unreachable addURL, becomes an
	 * HgException.
	 */
	public static void addURL2ExtClassLoader(URL u) throws HgException { 
		try {
			addUrlMethod.invoke(extLoader,new Object[] { u });
		} catch (Exception e) {
			throw new HgException(e);
		} 	 
	} 
	public static void addClassPath(String path) throws HgException { 
		addClassPath(new File(path)); 
	} 
	public static void addExtClassPath(String path) throws HgException { 
		addExtClassPath(new File(path)); 
	} 
	/**
	 * File.toURI ends an existing directory's URL with a slash, which URLClassLoader needs to
	 * search it as a folder.
	 */
	public static void addClassPath(File file) throws HgException { 
		try {
			addURL2SystemClassLoader(file.toURI().toURL()); 
		} catch (Exception e) {
			throw new HgException(e); 
		} 
	} 
	public static void addExtClassPath(File file) throws HgException { 
		try {
			addURL2ExtClassLoader(file.toURI().toURL()); 
		} catch (Exception e) {
			throw new HgException(e); 
		} 
	}

	public static Class loadClass(String name, byte[] data) {
		ByteClassLoader myClsLoader = new ByteClassLoader(); 
		return myClsLoader.loadBytes(name, data);
	}

	public static Object callStatic(String className,String clsName) throws HgException {
		return callStatic(className,clsName,new Class[] {},new Object[] {});
	}
	public static Object callStatic(String className,String clsName, Class[] vars, Object[] vals) throws HgException {
		try {
			// Initializes the class and finds a public method by exact parameter types; a missing
			// class or method and any exception the method throws all come out as HgException.
			Class cls = Class.forName(className, true, systemLoader);
			return cls.getMethod(clsName, vars).invoke(null,vals);
		} catch (Throwable e) {
			throw new HgException(e); 
		} 
	}
	
	public static boolean hasCls(String clsName) {
		try {
			// Runs static initialization too; any Throwable, not only ClassNotFoundException,
			// means false.
			Class.forName(clsName, true, systemLoader); 
			return true;
		} catch (Throwable e) {
			return false;
		} 
	}
	/**
	 * clsName is used as the jar's URL; the library is marked present once the URL is added,
	 * without loading any class from it.
	 */
	public static void addLib(String libName,String clsName) throws HgException {
		try {
			HgLogger.info("加载程序库:"+clsName);
			addURL2SystemClassLoader(new URL(clsName)); 
			libClassNames.put(libName, true);
		} catch (Throwable e) {
			libClassNames.put(libName, false);
		} 
	}
	public static void checkLib(String libName) throws HgException {
		if (!ClsUtil.hasLib(libName)) 
			throw new HgException(LocaleSettings.getString("doc.LibraryNotFound", libName + ".jar")); 
	}
	/**
	 * Reverse lookup over the seeded probe names: "com.lowagie.text.pdf.PdfWriter" gives "itext",
	 * an unknown class gives null.
	 */
	public static String libName(String clsName) {
		Iterator it = libProbeNames.keySet().iterator();
		while(it.hasNext()) {
			String libName = (String)it.next();
			if(libProbeNames.get(libName).equals(clsName))
				return libName;
		}
		return null;
	}
	public static boolean hasLib(String libName) {
		try {
			// An unknown libName gives null, and obj.toString() then throws into the outer catch,
			// which records false for that name.
			Object obj = libClassNames.get(libName); 
			if (!(obj instanceof Boolean)) {
				String clsName = obj.toString();
				try {
					Class.forName(clsName, true, systemLoader);
					libClassNames.put(libName, true); 
				} catch (Throwable e) {
					// not on the class path: try to fetch the jar from the server's _lib folder
					if (serverUrl != null) {
						String url = serverUrl + libName + ".jar";
						HgLogger.info("加载程序库:"+url);
						addURL2SystemClassLoader(new URL(url)); 
						// Probes again after adding the server jar; if this fails too the outer
						// catch records false.
						Class.forName(clsName, true, systemLoader);
						libClassNames.put(libName, true); 
					} else {
						libClassNames.put(libName, false); 
					}
				} 
			} 
		} catch (Throwable e) {
			libClassNames.put(libName, false); 
		} 
		return ((Boolean) libClassNames.get(libName)).booleanValue();
	}
	/**
	 * Package-private caches of Class objects, filled on first need by the static initializer and
	 * by invoke.
	 */
	static Class classLoaderClass, urlClassLoaderClass, urlClass,objectClass;

	/**
	 * Keeps what follows the last dot: java.util.HashMap gives HashMap, and a nested class keeps
	 * its $ part, as in Map$Entry.
	 */
	public static String getSimpleName(Object o) {
		String s = o.getClass().getName();
		if (s.indexOf(".") >= 0)
			s = s.substring(s.lastIndexOf(".") + 1); 
		return s;
	}
	
	public static Object invoke(Object cka, String method, Object[] vals) throws Throwable {
		// Parameter types are the arguments' runtime classes, Object for null: {"a", null} looks
		// up method(String, Object). getMethod needs an exact match, so a method declared with int
		// or a supertype parameter is found only through the overload taking vars.
		Class[] vars = new Class[vals.length];
		for (int i = 0; i < vars.length; i++)
			if (vals[i] != null)
				vars[i] = vals[i].getClass();
			else {
				Class cl = objectClass; 
				if (cl == null) { 
					try { 
						cl = Class.forName("java.lang.Object"); 
					} catch (ClassNotFoundException ex) { 
						throw new NoClassDefFoundError(ex.getMessage()); 
					} 
					objectClass = cl; 
				} 
				vars[i] = cl;
			}

		return invoke(cka, method, vals, vars);
	} 
	public static Object invoke(Object cka, String method, Object[] vals, Class[] vars) throws Throwable {
		return cka.getClass().getMethod(method, vars).invoke(cka, vals);
	} 
	
}
