/*
 * Collects an HTTP request's parameters into one map that the typed getters, setParam and toMap
 * all share. The constructor copies every servlet parameter, passing each value through
 * Base64Codec.urlDecode when the _de parameter is "true", and decodes the _version value from
 * Base64. For a multipart/form-data body it buffers the whole body, cuts it at boundary delimiters
 * and hands each part to putElement. That method stores plain fields as UTF-8 text and file fields
 * as base64 data URIs, overwriting any same-named parameter.
 */
package com.beldarex.doc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.FileUtil;
import com.alvotec.util.MapUtil;
import com.alvotec.util.MimeTypes;
import com.alvotec.util.StreamUtil;

public class FormRequest {
	/**
	 * The value under this key is Base64-decoded to a UTF-8 string after the parameters are
	 * copied.
	 */
	private static final String VERSION_KEY = "_version";
	private HttpServletRequest request;
	
	/**
	 * Filled once by the constructor; afterwards it changes only through setParam or the live key
	 * set returned by keys.
	 */
	private HashMap params;

	public FormRequest(HttpServletRequest request) throws IOException {
		this.request = request;
		String contentType = this.request.getContentType();
		if(contentType == null){
			// A null content type becomes "" so the multipart test below needs no null check.
			contentType = "";
		}
		// Set before the first getParameter call, because the servlet API applies the encoding
		// only to parameters that have not been parsed yet.
		this.request.setCharacterEncoding("UTF-8");
		boolean isEncodedInBase64 = "true".equals(this.request.getParameter("_de"));
		
		params = new HashMap();
		Enumeration targetEnum = this.request.getParameterNames();
		while (targetEnum.hasMoreElements()) {
			String key = (String) targetEnum.nextElement();
			params.put(key, isEncodedInBase64? Base64Codec.urlDecode(request.getParameter(key)) : request.getParameter(key));
		}
		
		if(params.containsKey(VERSION_KEY)){
			try{
				// If decoding fails, the exception is swallowed and the raw value stays in the
				// map.
				params.put(VERSION_KEY,  new String(Base64Codec.decodeBase64((String)params.get(VERSION_KEY)), "UTF-8"));
			}catch(Exception err){}
		}		
		
		if(contentType.toLowerCase().startsWith("multipart/form-data")){
			int pos = contentType.indexOf("boundary=");
			if(pos>0){
				ByteArrayOutputStream boas = new ByteArrayOutputStream();
				// The whole body is held in memory.
				StreamUtil.copy(this.request.getInputStream(), boas);
				byte []buf = boas.toByteArray();
				boas = null;
				byte []split = contentType.substring(pos+9).getBytes();
				// Length of one delimiter line: CR LF, "--", the boundary, then CR LF or the
				// closing "--". For boundary "XYZ" this is 9.
				int spl = split.length+6;
				// The first part starts after the opening "--XYZ" CR LF, which is spl-2 bytes (7
				// for "XYZ"). This assumes the body begins with that opening delimiter.
				int curStart = spl-2;
				//分析分成的数据
				int arrCount = 0;
				// The loop stops while spl bytes still remain, so buf[c+spl-1] is always in range.
				for(int c=curStart; c+spl-1<buf.length; c++){
					if(buf[c]==0x0d && buf[c+1] == 0x0a && buf[c+2]  == 0x2d && buf[c+3]  == 0x2d){
						// A match counts only if the boundary is followed by CR LF (another part)
						// or "--" (the closing delimiter).
						if(!(buf[c+spl-2]  == 0x0d && buf[c+spl-1]  == 0x0a) && !((buf[c+spl-2]  == 0x2d && buf[c+spl-1]  == 0x2d)))
							continue;
						boolean isEq = true;
						for(int i=0; i<split.length; i++){
							if(buf[c+4+i] != split[i]){
								isEq = false;
								break;
							}
						}
						if(isEq){
							//取出
							putElement(buf, curStart, c);
							c+=spl;
							curStart = c;
							// c-- offsets the loop's c++. A match at 20 with spl 9 sets curStart
							// to 29, and scanning resumes at 29.
							c--;
						}
					}
				}
			}
		}
	}

	/**
	 * 解析一个multipart段并存入参数
	 */
	private void putElement(byte[] abtain, int start, int end) {
		// Matched case-sensitively at the start of a header line.
		String NAME = "Content-Disposition:";
		byte []tmp = null;
	    for(int c=start; c+3<end; c++){
	    	// The first blank line (CR LF CR LF) ends the headers, and everything after it up to
	    	// end is the part's body.
	    	if(abtain[c]==0x0d && abtain[c+1]==0x0a && abtain[c+2]==0x0d && abtain[c+3]==0x0a){
	    		tmp = new byte[c-start];
	    		System.arraycopy(abtain, start, tmp, 0, tmp.length);
	    		byte[] binData = new byte[end-c-4];
	    		System.arraycopy(abtain, c+4, binData, 0, binData.length);
	    		// Splitting on LF alone leaves a CR on each line; trim below removes it from the
	    		// last attribute.
	    		String arr[] = new String(tmp).split("\n");
	    		for(int i=0; i<arr.length; i++){
	    			if(arr[i].startsWith(NAME)){
	    				String val = arr[i].substring(NAME.length());
	    				String ad[] = val.split(";");
	    				String key =null;
	    				String __val = null;
	    				for(int j=0; j<ad.length; j++){
	    					ad[j] = ad[j].trim();
	    					if(ad[j].startsWith("name=")){
	    						key = ad[j].substring(5);
	    						if(key.startsWith("\"") && key.endsWith("\"")){
	    							// Quotes are removed only when the value both starts and ends
	    							// with one.
	    							key = key.substring(1, key.length()-1);
	    						}
	    					}
	    					else if(ad[j].startsWith("filename=")){
	    						__val = ad[j].substring(9);
	    						if(__val.startsWith("\"") && __val.endsWith("\"")){
	    							__val = __val.substring(1, __val.length()-1);
	    							// Directory parts are cut only from quoted filenames and only
	    							// when the separator is past position 0. For example,
	    							// "C:\docs\a.png" becomes "a.png".
	    							if(__val.indexOf('/')>0){
	    								__val = __val.substring(__val.lastIndexOf('/')+1);
	    							}
	    							
	    							if(__val.indexOf('\\')>0){
	    								__val = __val.substring(__val.lastIndexOf('\\')+1);
	    							}
	    						}
	    						// Any filename attribute turns the value into
	    						// "data:<mime>;base64,<body>", with the MIME type looked up from
	    						// the file extension.
	    						__val = "data:"+ MimeTypes.getMimeType(FileUtil.getExtension(__val))+";base64,"+Base64Codec.encodeBase64(binData);
	    					}
	    				}
	    				if(key != null){
	    					// Without a filename, the body is stored as UTF-8 text.
	    					params.put(key, __val==null?new String(binData, Charset.forName("UTF-8")):__val);
	    				}
	    				// Only the first Content-Disposition line of a part is used.
	    				return;
	    			}
	    		}
	    		// Stops after the first header block even when no disposition line was found. A
	    		// part with no blank line stores nothing.
	    		break;
	    	}
	    }
	}
	
	public String getString(String string) {
		return getString(string, "");
	}

	public String getString(String string, String def) {
		return MapUtil.getString(params, string, def);
	}

	public Date getDate(String string, Date def) {
		return MapUtil.getDate(params, string, def);
	}

	public int getInt(String string, int def) {
		return MapUtil.getInt(params, string, def);
	}

	public boolean getBoolean(String string, boolean def) {
		return MapUtil.getBoolean(params, string, def);
	}   

	public double getDouble(String string, double def) {
		return MapUtil.getDouble(params, string, def);
	}	
	
	public HashMap copyParams(){
		// Shallow copy, so later puts on either map do not affect the other.
		return (HashMap)params.clone();
	}
	
	public Set keys(){
		// HashMap's key set is a live view: removing a key here removes it from params.
		return params.keySet();
	}
	
	public boolean hasParam(String key){
		return params.containsKey(key);
	}
	
	public void setParam(String key, String value){
		params.put(key, value);
	}
	
	public Map toMap(){
		HashMap ret  = new HashMap();
		Iterator targetIt = params.keySet().iterator();
		while(targetIt.hasNext()){
			String key = (String)targetIt.next();
			// This skip keeps _de and _version out of the result.
			if(key.startsWith("_")){
				continue; //跳过以_开头的参数
			}
			else{
				ret.put(key, getString(key)); 
			}
		}
		return ret;
	}
	
}
