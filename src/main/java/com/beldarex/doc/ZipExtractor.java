/*
 * Unpacks a zip stream into a new temp folder named by a compact UUID and returns that folder's
 * path with a trailing slash. Entries are written until xdoc.xml has been written, and later
 * entries are not extracted. On any error the folder is deleted and the exception rethrown, and
 * the zip stream is closed in every case.
 */
package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.FileUtil;
import com.alvotec.util.StreamUtil;
import com.alvotec.util.SysMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
	public static String extractZipToTemp(InputStream in) throws Exception {
		ZipInputStream zin = new ZipInputStream(in);
        ZipEntry e;

    	String baseDir = new File(SysMgr.getTmpPath() +
				Base64Codec.compactUuid()).getAbsolutePath()
				+ "/";
    	// The canonical base plus a separator makes the prefix test exact: an entry such as ../x
    	// resolves outside it and is skipped, and a sibling folder whose name merely starts the
    	// same way doesn't match.
    	String basePath = new File(baseDir).getCanonicalPath() + File.separator;

        try {
        while((e = zin.getNextEntry()) != null) {
        	File f = new File(baseDir + e.getName());
        	// skip entries that would be written outside the target directory
        	if(!f.getCanonicalPath().startsWith(basePath)) {
        		continue;
        	}
            if(e.isDirectory()) {
            	f.mkdirs();
            }else {
            	if(!f.getParentFile().exists()) f.getParentFile().mkdirs();
            	FileOutputStream fout = null;
        		try {
	            	fout = new FileOutputStream(baseDir + e.getName());
    	        	StreamUtil.copy(zin, fout);
        		}
        		finally {
        			if(fout != null) fout.close();
        		}
                zin.closeEntry();
                if(e.getName().equals("xdoc.xml")) {
                	break;
                }
            }
        }
        
        } catch(Exception ex) {
        	FileUtil.deleteRecursive(baseDir);
        	throw ex;
        } finally {
        	zin.close();
        }
        return baseDir;
	}
}
