package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.util.ArrayList;

/**
 * Basisklasse für alle Commands
 */
public class SqlCommand {
	
	/**
	 * Use of this constant is left to subclasses.
	 */
	protected static final String separator = "#";

	/** Die aktuelle Row, die zu diesem Zeitpunkt vom
	 * Statement bearbeitet wird
	 */
	public Object currentRow;
	
	public int startNo = 1;

	
	public int typeCode = 12;
	
    public int precedence = 3;
    
    public Object cachedValue;
    
    public Object lastValue;
	
    protected boolean prepared = false;
    
    protected String sql = "";
    
    //in diesem Block/Query eingelagert
    public Query parent;
    
    public volatile boolean busy = false;
    
    public String getSql() {
    	return sql;
    }
    
    public SqlCommand(Query parent, String sql) {
    	this.parent = parent;
    	this.sql = sql;
    }

    public void prepare() throws HgException {
    	prepared = true;
    }
    
    /**
     * Liefert alle Kinder des Statements zurück
     * 
     * @param con
     * @return
     * @throws HgException
     */
    public ArrayList getChildren(Connection2 con) throws HgException {
    	return new ArrayList();
    }
    
    /**
     * Trägt Werte in Bind-Schlüssel-Objekte ein
     * 
     * @param bindValues
     * @throws HgException
     */
    public void bind(ArrayList bindValues) throws HgException {
    	
    }

    /**
     * Findet rekursiv das Statementobjekt zu einem Element 
     * Ergebnis null oder "1,2,4"
     * 
     * @param con
     * @param so
     * @return Pfad zum Objekt im SqlTree
     * @throws HgException
     */
    public String findPath(Connection2 con, SqlCommand so) throws HgException {
    	ArrayList v = getChildren(con);
    	
    	String ret = null;
    	for (int i=0;i<v.size();i++) {
    		SqlCommand ss = (SqlCommand)v.get(i);
    		// equals is used, so by default this is an identity match. The result lists 1-based
    		// child indexes separated by commas, for example "2,1".
    		if (ss.equals(so)) {
    			ret = String.valueOf(i+1);
    			break;
    		} else {
    			ret = ss.findPath(con,so);
    			if (ret != null) {
    				ret = new java.lang.StringBuffer(String.valueOf(i+1)).append(",").append(ret).toString();
    				break;
    			}
    		}
    	}
    	return ret;
    }
    
    /**
     * Findet ein SqlObject zu dem Pfad
     * 
     * @param con
     * @param path
     * @return
     * @throws HgException
     */
    public SqlCommand getByPath(Connection2 con, String path) throws HgException {
    	
    	//Aktueller Pfad
    	String x[] = path.split(",");
    	
    	//Index des aktuellen Element
    	int idx = Integer.parseInt(x[0]);
    	
    	ArrayList v = getChildren(con);
    	
    	SqlCommand so = null;
    	// The index is 1-based. "0" or a negative index is not checked and fails on get.
    	if (v != null && idx - 1 < v.size()) {
    		so = (SqlCommand)v.get(idx - 1);
    		if (x.length > 1) {
    			so = so.getByPath(con,path.substring(path.indexOf(",")+1));
    		}
    	}
    	
    	if (so == null) {
    		throw new HgException(LocaleSettings.getString("exp.1", new String[] {path}));
    	}
    	
    	return so;

    }

    
    /**
     * Führt das Command aus
     * 
     * @param con
     * @throws HgException
     */
    public void execute(Connection2 con) throws HgException {
    	
        if (!prepared)
            prepare();
        
        waitWhileBusy(con);
    }
    
    
    /**
     * Ergebnis Zeilenset aus einer anderen Query
     * 
     * @param con
     * @param name
     * @return
     * @throws HgException
     */
    protected RowSet getRowSet(Connection2 con, String name) throws HgException {
        if (name.equals("$OUTPUT")){
            return con.output;
        } else {
            
            
            if (parent != null) {
            	
                Object o = parent.getVariable(name);
                if (o != null) {
                    if (o instanceof RowSet) {
                        return (RowSet)o;
                    } else if (o instanceof ValueList) {
                        ValueList values = (ValueList)o;
                        ArrayList v = new ArrayList();
                        v.add(new Field("F1", values.getType()));
                        RowSet rs = new RowSet(v);
                        for (int i=0;i<values.size();i++) {
                            rs.add().set(0,values.get(i));
                        }
                        return rs;
                    } else if (o instanceof Throwable) {
                        throw new HgException((Throwable)o);
                    } else {
                        return RowConverter.toRowSet(o);
                    }
                } else {
                    throw new HgException(LocaleSettings.getString("exp.2", new String[] {name}));
                }
                
            } else {
                throw new HgException(LocaleSettings.getString("exp.3", new String[] {name}));
            }
        }
    }

    
    /**
     * Wartet solange das Command als beschäftigt markiert ist
     */
    public void waitWhileBusy(Connection2 con) {

        if (con != null && con.debugger != null) {
            // This only blocks when a debugger is attached. It reports this command as halted and
            // polls every 100 ms until another thread clears busy. It then sets busy again, so the
            // next call halts as well.
            if (busy) {
                con.debugger.currentCommand = this;
                con.debugger.halted = true;
                while (busy) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                busy = true;
            }
        }
    }
}
