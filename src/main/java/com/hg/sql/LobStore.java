/*
 * Base for large-object storage kept under a per-id path inside a shared root directory. The root
 * comes from the db.lob property through SysMgr, once at class load, with ${HOME}lob as the
 * default. Subclasses supply reading, writing, truncating and length; file import and export copy
 * to and from the resolved path.
 */
package com.hg.sql;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.FileUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.ResourceLocator;
import com.alvotec.util.SysMgr;

import java.io.File;

public abstract class LobStore {
    public String lobId;
    public File lobDir;
    private static String lobRootPath = "${HOME}lob";

    static {
        initRoot();
    }

    public LobStore(String id) {
        lobId = id;

        // lobDir is computed once here; resolveDir is called again by import and export and
        // rebuilds the same path from the root.
        lobDir = new File(resolveDir());
    }

    public String resolveDir() {
        // Creates the root directory on every call so that copies into it have a parent.
        new File(lobRootPath).mkdirs();

        return ResourceLocator.withSeparator(lobRootPath) + lobId;
    }

    public void importFile(String file) throws HgException {
        FileUtil.copyTo(file, resolveDir());
    }

    public void exportFile(String file) throws HgException {
        FileUtil.copyTo(resolveDir(), file);
    }

    public void deleteDir() {
        lobDir.delete();
    }

    public void appendFile(String data) throws HgException {
        // Appends by passing position -1L to writeAt, so subclasses must read that position as the
        // end of the data.
        writeAt(data, -1L);
    }

    public abstract int length() throws HgException;

    public abstract String readAt(long start, long length) throws HgException;

    public abstract void truncate(long size) throws HgException;

    public abstract void writeAt(String data, long position) throws HgException;

    /**
     * Ids come from Base64Codec.compactUuid and name the object's path under the root.
     */
    public static String newId() throws HgException {
        return Base64Codec.compactUuid();
    }

    public static void initRoot(){
        lobRootPath = SysMgr.getRealPath(SysMgr.getProperty("db.lob", lobRootPath));
    }
}
