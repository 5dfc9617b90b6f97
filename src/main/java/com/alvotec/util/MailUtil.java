/*
 * Sends mail by one of three routes, chosen by the host value: form fields posted to an HTTP
 * endpoint, authenticated SMTP through a relay on port 25, or direct delivery to each recipient's
 * MX hosts found by a DNS lookup. The static block registers JavaMail content handlers on the
 * default command map so that text, multipart and message parts can be written. The shorter
 * sendMail overloads read the host and credentials from SysMgr properties and end in the
 * eight-argument sendMail, which picks the route.
 */
package com.alvotec.util;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * 邮件类
 */
public class MailUtil {
	static{
		// The cast assumes the default command map is a MailcapCommandMap; each entry maps a MIME
		// type to a JavaMail handler class.
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
	    mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
    	mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
	    mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
	    mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
	    mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
	}
	/**
	 * 用电子邮件发送
	 */
	public static void sendEms(String from, String mailid, String theme, String content, Object[] attachInfos) throws Exception{
		// Semicolons separate recipients. Each one is delivered on its own, and failures are
		// collected instead of stopping the loop.
		String mailid2[] = mailid.split(";");
		StringBuffer errmailid = new StringBuffer();
		Exception ex = null;
		for(int i=0;i<mailid2.length;i++){
			mailid = mailid2[i];
			// look up the MX records of the recipient's domain
			String dispatcherName = "dns://";
			// The domain is everything after the first '@'; with no '@', indexOf gives -1 and the
			// whole string is used as the host.
			int index = mailid.indexOf('@');
			String host = mailid.substring(index+1);
			Hashtable env = new Hashtable();
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			env.put("java.naming.provider.url", dispatcherName);
			DirContext ictx   = new InitialDirContext(env);
			javax.naming.directory.Attributes attr;
			try{
				// Only MX records are requested, and the context is closed even if the lookup
				// throws.
				attr  = ictx.getAttributes(host, new String[] { "MX" });
			}finally{
				ictx.close();
			}
			NamingEnumeration attrs = attr.getAll();
			boolean sendSucess = false;
			// With no MX records an error naming the host is kept, the loop below does nothing,
			// and the recipient is recorded as failed.
			if(!attrs.hasMore()){
				ex = new Exception(LocaleSettings.getString("doc.mail.InvalidHost",host));
			}
			while (attrs.hasMore()) {
			    Attribute atr = (Attribute) attrs.next();
			    for (int i2=0;i2<atr.size();i2++){
			    	String hostString =  (String)atr.get(i2);
			    	// An MX value holds a preference and then a host, as in "10 mx.example.com";
			    	// the text after the last space gives "mx.example.com".
			    	int index2 = hostString.lastIndexOf(' ');
			    	hostString = hostString.substring(index2+1);
				    try{
				    	sendSmtpMessage(hostString,from,mailid,theme,content,attachInfos);
				    	sendSucess = true;
				    	// Once one host accepts the mail, no further hosts of this record are
				    	// tried.
				    	break;
				    }catch(Exception ex2){
				    	ex = ex2;
				    	try{
					    	// retry once on a transient 4xx reply
					    	if(ex2.getMessage()!=null && ex2.getMessage().startsWith("4")){
					    		sendSmtpMessage(hostString,from,mailid,theme,content,attachInfos);
					    		sendSucess = true;
					    		break;
					    	}
				    	}catch(Exception ex3){
				    		ex = ex2;
				    	}
				    }
		    	}
			}
			// Failed recipients are joined with commas for the final error message.
			if(!sendSucess){
				if(errmailid.length()>0)
					errmailid.append(",");
				errmailid.append(mailid);
			}
		}
		// If any recipient failed, the last exception recorded is rethrown; the generic error
		// listing the failed recipients is thrown only when no exception was recorded.
		if(errmailid.length()>0){
			if(ex!=null)
				throw ex;
			throw new HgException(LocaleSettings.getString("doc.mail.SendError")+":"+errmailid.toString());
		}
	}
	/**
	 * Builds one message and hands it to the given MX host on port 25 with no authenticator. The
	 * body is always UTF-8 HTML, whereas sendMail checks for a leading "<html".
	 */
	private static void sendSmtpMessage(String host, String from, String mailid, String theme, String content, Object[] attachInfos) throws Exception{
		Properties props = new Properties();
    	int port = 25;
    	props.put("mail.smtp.host",host);
    	props.put("mail.smtp.port", String.valueOf(port));
    	props.put("mail.smtp.auth", "f");
    	Session mailSession = Session.getInstance(props,null);
    	Message msg = new MimeMessage(mailSession);
    	msg.setFrom(new InternetAddress(from));
    	// Commas split the address string into separate To recipients; an address that
    	// InternetAddress cannot parse throws and makes this attempt fail.
    	String toList[] = mailid.split(",");
    	InternetAddress addressTo[] = new InternetAddress[toList.length];
    	for(int i=0;i<toList.length;i++){
    		addressTo[i] = new InternetAddress(toList[i]);
    	}
    	msg.setRecipients(Message.RecipientType.TO, addressTo);
    	msg.setSubject(theme);
    	msg.setHeader("X-Mailer", "JavaMail");
    	msg.setSentDate(new Date());
    	Multipart mp = new MimeMultipart();
    	BodyPart bp = new MimeBodyPart();
    	bp.setContent(content,"text/html;charset=UTF-8");
    	mp.addBodyPart(bp);
    	// An attachment may be a file path, with empty strings skipped, or a DataSource; elements
    	// of any other type are ignored. Each part takes its file name from the data source.
    	if(attachInfos!=null){
	    	for(int i=0;i<attachInfos.length;i++){
	    		if(attachInfos[i] instanceof String){
	    			String attachPath = (String)attachInfos[i];
	    			if(attachPath.length()>0){
	    				bp = new MimeBodyPart();
	    				DataSource fds =new FileDataSource(attachPath);
	    				bp.setDataHandler(new DataHandler(fds));
	    				bp.setFileName(fds.getName());
	    				mp.addBodyPart(bp);
	    			}
	    		}else if(attachInfos[i] instanceof DataSource){
	    			bp = new MimeBodyPart();
	    			DataSource ds = (DataSource)attachInfos[i];
	    			bp.setDataHandler(new DataHandler(ds));
	    			bp.setFileName(ds.getName());
	    			mp.addBodyPart(bp);
	    		}
	    	}
    	}
    	msg.setContent(mp);
    	msg.setSentDate(new Date());
    	msg.saveChanges();
    	Transport.send(msg);
	}
	/**
	 * 发送邮件
	 */
	public static void sendMail(String mailid,String theme,String content) throws Exception{
		sendMail(mailid,theme,content,null);
	}
	/**
	 * 发送邮件
	 */
	public static void sendMail(String mailid,String theme, String content, Object[] attachInfos) throws Exception{
		String host = SysMgr.getProperty("doc.mail.host");
		String username = SysMgr.getProperty("doc.mail.user");
		String password = SysMgr.getProperty("doc.mail.password");
		String from = SysMgr.getProperty("doc.mail.user");
		sendMail(host,username,password,from,mailid,theme,content,attachInfos);
	}
	public static void sendMail(String host, String username, String password, String from,String mailid,String theme, String content, Object[] attachInfos) throws Exception{
		// an http host relays the mail through a web endpoint
		if(host.startsWith("http://")){
			sendHttpMail(host,username,password,from,mailid,theme,content,attachInfos);
			return;
		}
		// without a host the mail goes straight to the recipients' MX servers
		if(host.length()==0){
			// The sender is a no-reply address whose middle part is the count of whole days since
			// the epoch (milliseconds divided by 86,400,000), so it changes once a day.
			sendEms(new StringBuffer("noreply@x").append(System.currentTimeMillis()/(24*60*60*1000)).append(".example").toString(),mailid,theme,content,attachInfos);
			return;
		}
		Properties props = new Properties();
    	int port = 25;
    	props.put("mail.smtp.host",host);
    	props.put("mail.smtp.port", String.valueOf(port));
    	// Authentication is required, and PasswordAuthenticator supplies the user name and
    	// password; through the property-reading overload, the sender address equals the user
    	// name.
    	props.put("mail.smtp.auth", "true");
    	Authenticator auth = new PasswordAuthenticator(username,password);
    	Session mailSession = Session.getInstance(props,auth);
    	MimeMessage msg = new MimeMessage(mailSession);
    	msg.setFrom(new InternetAddress(from));
    	String toList[] = mailid.split(",");
    	InternetAddress addressTo[] = new InternetAddress[toList.length];
    	for(int i=0;i<toList.length;i++){
    		addressTo[i] = new InternetAddress(toList[i]);
    	}
    	msg.setRecipients(Message.RecipientType.TO, addressTo);
    	msg.setSubject(theme);
    	Multipart mp = new MimeMultipart();
    	MimeBodyPart bp = new MimeBodyPart();
    	// Content starting with "<html" (case-sensitive) is sent as UTF-8 HTML; anything else is
    	// sent as plain text.
    	if(content.startsWith("<html")){
    		bp.setContent(content,"text/html;charset=UTF-8");
    	}else{
    		bp.setText(content);
    	}
    	mp.addBodyPart(bp);
    	if(attachInfos!=null){
	    	for(int i=0;i<attachInfos.length;i++){
	    		if(attachInfos[i] instanceof String){
	    			String attachPath = (String)attachInfos[i];
	    			if(attachPath.length()>0){
	    				bp = new MimeBodyPart();
	    				DataSource fds =new FileDataSource(attachPath);
	    				bp.setDataHandler(new DataHandler(fds));
	    				bp.setFileName(fds.getName());
	    				mp.addBodyPart(bp);
	    			}
	    		}else if(attachInfos[i] instanceof DataSource){
	    			bp = new MimeBodyPart();
	    			DataSource ds = (DataSource)attachInfos[i];
	    			bp.setDataHandler(new DataHandler(ds));
	    			bp.setFileName(ds.getName());
	    			mp.addBodyPart(bp);
	    		}
	    	}
    	}
    	msg.setContent(mp);
    	msg.setSentDate(new Date());
    	Transport.send(msg);
	}
	/**
	 * Posts to, subject and content as URL-encoded form fields in HashMap iteration order, with
	 * each pair prefixed by '&'. After trimming, any reply other than "ok" becomes the exception
	 * message.
	 */
	private static void sendHttpMail(String httpMailUrl, String username, String password, String from,String mailid,String theme, String content, Object[] attachInfos) throws Exception{
		URL url = new URL(httpMailUrl);
		HttpURLConnection hc = (HttpURLConnection)url.openConnection();
		hc.setDoOutput(true);
		OutputStream os = hc.getOutputStream();
		Map props = new HashMap();
		props.put("to",mailid);
		props.put("subject", theme);
		props.put("content", content);
		for(Iterator iter=props.keySet().iterator();iter.hasNext();){
			String key = (String)iter.next();
			// URL-encoded text is ASCII, so the default charset used by getBytes does not change
			// the bytes.
			os.write(new StringBuffer("&").append(urlEncode(key)).append("=").toString().getBytes());
			os.write(urlEncode(props.get(key)).getBytes());
		}
		os.flush();
		os.close();
		String ret = StreamUtil.readString(hc.getInputStream()).trim();
		if(ret.equals("ok")){
		}else{
			throw new Exception(ret);
		}
	}
	/**
	 * Falls back to the raw string if UTF-8 encoding throws; String.valueOf turns a null value
	 * into the text "null".
	 */
	private static String urlEncode(Object value){
		try {
			return URLEncoder.encode(String.valueOf(value),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
}
