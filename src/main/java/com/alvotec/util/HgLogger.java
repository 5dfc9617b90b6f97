/*
 * Routes log messages through a static level filter to a swappable backend. A console logger is
 * installed when the class loads, and init replaces it with a log4j adapter when it finds a root
 * logger key and can configure log4j by reflection. Levels are ordered so lower numbers are more
 * verbose, and each logging method forwards a message only when the current level is at or below
 * its own. A failure during init puts the console logger back.
 */
package com.alvotec.util;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Properties;

public class HgLogger {
	public final static int LOG_LEVEL_OFF = 4;
	public final static int LOG_LEVEL_ERROR = 3;
	public final static int LOG_LEVEL_WARN = 2;
	public final static int LOG_LEVEL_INFO = 1;
	public final static int LOG_LEVEL_DEBUG = 0;
	/**
	 * Current threshold; it starts at info, so debug messages are dropped until init reads
	 * sys.logLevel.
	 */
	private static int level = LOG_LEVEL_INFO;
	public static boolean TRY_LOG4J = true;
	/**
	 * Backend used by every logging call; init reassigns it, and so does the fallback in its catch
	 * block.
	 */
	public static LogAdapter logger = null;
	/**
	 * Cached Properties class, used as the parameter type when looking up the configure method.
	 */
	private static Class propertiesClass;
	static{
		// The console logger is set first so logging works before init is ever called.
		initConsoleLogger();
		ListenerRegistry.getInstance().addListener(new LogListener());
	}
	private static void initConsoleLogger(){
		logger = new ConsoleLogger();
	}
	public static void init(Properties properties){
		try{
			// The level is applied before the log4j setup, so it still holds if that setup fails.
			if(properties.containsKey("sys.logLevel")){
				setLogLevel(properties.getProperty("sys.logLevel"));
			}
			if(TRY_LOG4J){
				Properties log4jProps = new Properties();
				Iterator iterator = properties.keySet().iterator();
				String rootLogger = null;
				while(iterator.hasNext()){
					String key = (String)iterator.next();
					String value = (String)properties.get(key);
					// file appender paths are resolved before being handed to log4j
					if(key.startsWith("log4j.")){
						if(key.endsWith(".File")){
							value = SysMgr.getRealPath(value);
						}
						log4jProps.put(key,value);
					}
					// Only the first comma-separated token is kept, trimmed and lowercased; for
					// example "INFO, stdout" gives "info". Whether log4j gets configured depends
					// only on this key being present, not on its value.
					if(key.equals("log4j.rootCategory")||key.equals("log4j.rootLogger")){
						rootLogger = value.split(",")[0].trim().toLowerCase();
					}
				}
				if(rootLogger!=null){
					// log4j is reached only by reflection, so this code has no compile-time
					// reference to it; a ClassNotFoundException falls into the outer catch and
					// leaves the console logger.
					Class configurator = Class.forName("org.apache.log4j.PropertyConfigurator");
					Object instance = configurator.newInstance();
					Class[] paramTypes = new Class[1];
					if(propertiesClass==null){
						try {
							propertiesClass = Class.forName("java.util.Properties");
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
					}
					paramTypes[0] = propertiesClass;
					Method configure = configurator.getMethod("configure",paramTypes);
					configure.invoke(instance,new Object[]{log4jProps});
					logger = new Log4jLogAdapter();
				}
			}
		}catch(Exception ex){
			// Any exception here brings back the console logger, including a null properties
			// argument or a failed configure call.
			initConsoleLogger();
		}
	}
	/**
	 * Matching ignores case, and an unrecognised value such as "trace" leaves the level unchanged.
	 */
	private static void setLogLevel(String level2){
		if(level2.equalsIgnoreCase("error")){
			level = LOG_LEVEL_ERROR;
		} else if(level2.equalsIgnoreCase("debug")){
			level = LOG_LEVEL_DEBUG;
		} else if(level2.equalsIgnoreCase("warn")){
			level = LOG_LEVEL_WARN;
		} else if(level2.equalsIgnoreCase("info")){
			level = LOG_LEVEL_INFO;
		} else if(level2.equalsIgnoreCase("off")){
			level = LOG_LEVEL_OFF;
		}
	}
	public static void debug(String msg){
		if(level<=LOG_LEVEL_DEBUG)
			logger.debug(msg);
	}
	public static void info(String msg){
		if(level<=LOG_LEVEL_INFO){
			logger.info(msg);
		}
	}
	public static void warn(String msg){
		if(level<=LOG_LEVEL_WARN){
			logger.warn(msg);
		}
	}
	public static boolean isDebugEnabled(){
		if(level<=LOG_LEVEL_DEBUG){
			return true;
		}
		return false;
	}
	public static void error(String msg){
		error(msg,null);
	}
	public static void error(Throwable error){
		error(null,error);
	}
	/**
	 * An exception that HgException.isTip accepts is logged by its message alone, without the
	 * throwable. A null message falls back to the exception's message and then to an empty string,
	 * so the backend never receives a null message.
	 */
	public static void error(String msg,Throwable error){
		if(level<=LOG_LEVEL_ERROR){
			if(HgException.isTip(error)){
				msg = error.getMessage();
				error = null;
			}
			if(msg==null){
				if(error!=null && error.getMessage()!=null)
					msg = error.getMessage();
				else
					msg = "";
			}
			logger.error(msg,error);
		}
	}
}
