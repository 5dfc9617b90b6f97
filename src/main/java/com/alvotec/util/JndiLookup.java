/*
 * Resolves JNDI names, first as given and then relative to java:comp/env, and builds on that
 * lookup to open JDBC connections from a DataSource; a separate helper lists the environment's
 * jdbc entries.
 */
package com.alvotec.util;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.sql.DataSource;

/**
 * JNDI helper.
 */
public class JndiLookup {
    public static Object lookup(String name) throws HgException {
        try {
            InitialContext ic = new InitialContext();
            try{
            	return ic.lookup(name);
            }catch(Exception e){
            	// Only reached when the direct lookup throws; a name like "jdbc/x" then resolves
            	// as "java:comp/env/jdbc/x".
            	Context envContext=(Context)ic.lookup("java:comp/env");            
            	return envContext.lookup(name);
            }
        }
        catch (Exception e) {
            throw new HgException(e);
        }
    }

    public static Connection getConnection(String name) throws HgException {
        try {
            // A result that is not a DataSource fails this cast and is wrapped in HgException like
            // any other error.
            DataSource ds = (DataSource) lookup(name);
            return ds.getConnection();
        }
        catch (Exception e) {
            throw new HgException(e);
        }
    }
    
    public static String listDataSourceNames(){
        try {
            InitialContext ic = new InitialContext();
            Context envContext=(Context)ic.lookup("java:comp/env");
            NamingEnumeration e=envContext.list("jdbc");
            StringBuffer strBuf=new StringBuffer();
            while(e.hasMore()){
            	NameClassPair pair=(NameClassPair)e.next();
            	if(strBuf.length()>0){
            		strBuf.append(",");
            	}
            	// Names come back relative to the jdbc subcontext, so the prefix is restored;
            	// entries a and b give "jdbc/a,jdbc/b".
            	strBuf.append("jdbc/"+pair.getName());
            }
            return strBuf.toString();
        }
        catch (Exception e) {
           return "";
        }    	
    }
}
