/*
 * Runs SQL over one JDBC connection and copies each result into an in-memory RowSet, so results
 * outlive the statement and result set that are closed behind them. executeQuery creates the
 * statement, hands the open ResultSet to toRowSet, then closes both. close releases the connection
 * only when the instance was built to own it.
 */
package com.beldarex.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.HgLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DocDatabase {
    private Connection connection;
    /**
     * Set from the constructor's pool argument; true makes close() close the connection, and the
     * one-argument constructor passes true.
     */
    private boolean closeOnRelease;
    
    public DocDatabase(Connection conn){
    	this(conn,true);
    }
    public DocDatabase(Connection conn,boolean pool){
        connection=conn;
        closeOnRelease=pool;
    }
    /** Opens the connection that the source names. */
    public DocDatabase(ConnectionSource source,boolean pool) throws HgException{
        this(source.getConnection(),pool);
    }
    public Connection getConnection(){
    	return this.connection;
    }
    public RowSet executeQuery(String sql) throws HgException{
    	HgLogger.debug(sql);
        Statement stmt=null;
        ResultSet rs=null;
        try{
	        stmt=connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
	        rs=stmt.executeQuery(sql);
	        return toRowSet(rs);
        }catch(SQLException e){
        	throw new HgException(e);
        }finally{
            if(rs!=null){
                try{
                    rs.close();
                }catch(Exception e){}
            }
            if(stmt!=null){
                try{
                    stmt.close();
                }catch(Exception e){}
            }
        }
    }
    public static RowSet toRowSet(ResultSet rs) throws HgException{
        ArrayList fieldList=new ArrayList();
        RowSet rowSet=new RowSet(fieldList);
        try{
            ResultSetMetaData meta=rs.getMetaData();
            for(int i=1;i<=meta.getColumnCount();i++){
                Field field=new Field();
                field.name=meta.getColumnName(i);
                // Names are uppercased, so rows are looked up by the uppercase form whatever case
                // the driver reports; a null name becomes the literal NULL.
                if(field.name!=null){
                    field.name=field.name.toUpperCase();
                }else{
                    field.name="NULL";
                }
                field.type=meta.getColumnType(i);
                fieldList.add(field);
            }
            // A positive limit caps the copy, e.g. max 100 stops after 100 rows; zero or negative
            // reads every row.
            int max=DocSession.getMaxRows();
            while(rs.next()){
                if(max>0 && rowSet.size()>=max){
                    break;
                }
                Row row=rowSet.add();
                for(int i=1;i<=fieldList.size();i++){
                    Object data=rs.getObject(i);
                    if(data!=null){
                        row.set(i-1,data);
                    }else{
                        // SQL NULL is stored as an empty string, so callers cannot tell it apart
                        // from an empty text value.
                        row.set(i-1,"");
                    }
                }
            }
            return rowSet;
        }catch(Exception e){
            throw new HgException(e);
        }
    }
    public void close() {
    	if(closeOnRelease && connection!=null){
    		try{
    			connection.close();
    		}catch(Exception e){}
    		// Nulling the field makes a second close() do nothing and makes isClosed() return
    		// true; a failed isClosed check also counts as closed.
    		connection=null;
    	}
    }
    public boolean isClosed(){
    	try{
    		return connection==null || connection.isClosed();
    	}catch(SQLException e){
    		return true;
    	}
    }
}
