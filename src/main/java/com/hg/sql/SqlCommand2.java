/*
 * Classifies one SQL statement by its leading keyword, creates and prepares the matching statement
 * object in command, then execute runs it on a Connection2 and leaves the result in cachedValue
 * and its type in typeCode. Text starting with '#' is instead run by name through
 * conn.executeNamed. For INSERT, DELETE and UPDATE the table name picks the route: "//" names are
 * resolved through the connection's directory, existing tables go to the connection, and other
 * names, or names with a leading ':', edit an in-memory RowSet from getRowSet. execute calls
 * prepare itself when needed.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.alvotec.util.HgException;

import java.util.ArrayList;

public class SqlCommand2 extends SqlCommand{
	/**
	 * Stays null after prepare for empty text or a '#' statement.
	 */
	public SqlCommand command;
	public SqlCommand getCommand() {
		return command;
	}
	public final static int KIND_NONE=0;
	public final static int KIND_LOCAL=1;
	public final static int KIND_SELECT=2;
	public final static int KIND_DELETE=3;
	public final static int KIND_INSERT=4;
	public final static int KIND_UPDATE=5;
	public final static int KIND_CREATE=6;
	public final static int KIND_DROP=7;
	public final static int KIND_ALTER=8;
	public final static int KIND_SPECIAL=9;
	public final static int KIND_OTHER=11;
	public final static int KIND_GRANT=12;
	public final static int KIND_REVOKE=13;
	public final static int KIND_COMMENT=14;
	/**
	 * Set by prepare; stays KIND_NONE for empty or '#' text, which execute then skips.
	 */
	public int kind=KIND_NONE;
	public String label;
	/**
	 * Must be set before prepare: when true, text that matches no keyword is run as "SELECT " plus
	 * the text instead of as an expression.
	 */
	public boolean implicitSelect=false;

	public int getKind() {
		return kind;
	}
	public SqlCommand2(Query parent,String sql)
	{
		super(parent,sql);
	}
	private boolean commented=false;
	public void prepare() throws HgException
	{
		if(prepared)
			return;
		// Tests the untrimmed text; empty text leaves command null but still marks the command
		// prepared.
		if(sql.length()>0)
		{
			boolean inStr=false;
			boolean byStr=false;
			int brackets=0;
			String sql=this.sql.trim();
			boolean end=false;
			if(sql.startsWith("#"))
			{
				commented=true;
				// Keeps the name after '#' in lastValue for the named call in execute.
				lastValue=sql.substring("#".length());
			}
			else if(SpecialStatement.accepts(sql))
			{
				command=new SpecialStatement(parent,sql);
				kind=KIND_SPECIAL;
			}
			else if(sql.length()>7 && sql.substring(0,7).equals("DELETE "))
			{
				kind=KIND_DELETE;
				command=new DeleteStatement(parent,sql);
				command.prepare();
			}
			else if(sql.length()>7 && sql.substring(0,7).equals("INSERT "))
			{
				kind=KIND_INSERT;
				command=new InsertStatement(parent,sql);
				command.prepare();
			}
			else if(sql.length()>7 && sql.substring(0,7).equals("UPDATE "))
			{
				kind=KIND_UPDATE;
				command=new UpdateStatement(parent,sql);
				command.prepare();
			}
			else if(sql.length()>7 && sql.substring(0,7).equals("CREATE "))
			{
				kind=KIND_CREATE;
				command=new CreateStatement(parent,sql);
				command.prepare();
			}
			else if(sql.length()>5 && sql.substring(0,5).equals("DROP "))
			{
				kind=KIND_DROP;
				command=new DropStatement(parent,sql);
				command.prepare();
			}
			else if(sql.length()>6 && sql.substring(0,6).equals("ALTER "))
			{
				kind=KIND_ALTER;
				command=new AlterStatement(parent,sql);
				command.prepare();
			}
			else if(sql.length()>8 && sql.substring(0,8).equals("COMMENT "))
			{
				kind=KIND_COMMENT;
				command=new CommentStatement(parent,sql);
				command.prepare();
			}
			else if(sql.length()>6 && sql.substring(0,6).equals("GRANT "))
			{
				kind=KIND_GRANT;
				command=new GrantStatement(parent,sql);
				command.prepare();
			}
			else if(sql.length()>7 && sql.substring(0,7).equals("REVOKE "))
			{
				kind=KIND_REVOKE;
				command=new RevokeStatement(parent,sql);
				command.prepare();
			}
			else
			{
				// look for a set operator outside quotes ('' escapes a quote) and brackets
				for(int i=0;i<sql.length();i++)
				{
					char ch=sql.charAt(i);
					if(ch!='\'' && byStr)
					{
						inStr=false;
						byStr=false;
					}
					if(ch=='\'')
					{
					    if(!inStr)
					        inStr=true;
					    else if(byStr)
					        byStr=false;
					    else
					        byStr=true;
					}
					else if(!inStr && ch=='(')
					    brackets++;
					else if(!inStr && ch==')')
					    brackets--;
					else if(!inStr && brackets==0 && i+11<sql.length() && (sql.substring(i,i+7).equals(" UNION ") || sql.substring(i,i+7).equals(" MINUS ") ||
					        sql.substring(i,i+11).equals(" INTERSECT ")))
					{
					    kind=KIND_SELECT;
						command=new SubQuery(parent,sql);
						command.prepare();
						end=true;
						break;
					}
				}
				if(!end)
				{
					if(sql.length()>5 && sql.substring(0,5).equals("FROM "))
					{
						kind=KIND_SELECT;
						// "FROM t" is shorthand for "SELECT * FROM t".
						command=new SubQuery(parent,"SELECT * "+sql);
						command.prepare();
					}
					else if(sql.length()>7 && sql.substring(0,7).equals("SELECT "))
					{
						kind=KIND_SELECT;
						command=new SubQuery(parent,sql);
						command.prepare();
					}
					else if(sql.length()>8 && sql.substring(0,8).equals("SELECTX "))
					{
						kind=KIND_SELECT;
						command=new SubQuery(parent,sql,true);
						command.prepare();
					}
					else if(implicitSelect)
					{
						kind=KIND_SELECT;
						command=new SubQuery(parent,"SELECT "+sql);
						command.prepare();
					}
                    else
                    {
                        kind=KIND_OTHER;
                        command=new SqlExpression(parent,sql);
                        // typeCode is set before prepare, so the expression is prepared with it.
                        command.typeCode=9001;
                        command.prepare();
                    }
				}
			}
		}
		prepared=true;
	}
	@SuppressWarnings("unchecked")
	public void execute(Connection2 conn) throws HgException
	{
		if(!prepared)
			prepare();
		// Runs before every branch, named statements included.
		beforeExecute(conn);
		if(!commented)
		{
			if(getKind()==KIND_INSERT)
			{
				InsertStatement command=(InsertStatement)getCommand();
				if(command.getTableName().startsWith("//"))
				{
					// Remote names containing '@' are refused before any resolution is tried.
					if(command.getTableName().indexOf("@")>=0)
						throw new HgException("\u8fdc\u7a0b\u76ee\u5f55\u9879\u4e0d\u652f\u6301\u63d2\u5165");
					String uri=conn.context.directory.resolve(conn,command.getTableName());
					// insertMode 1 inserts one built row, 2 a built row set; other modes leave
					// cachedValue as it was.
					if(command.insertMode==1)
						cachedValue=String.valueOf(conn.insertRow(RemotePath.schemaOf(uri),
								RemotePath.tableOf(uri),
								command.buildRow(conn)));
					else if(command.insertMode==2)
						cachedValue=String.valueOf(conn.insertRows(RemotePath.schemaOf(uri),
								RemotePath.tableOf(uri),
								command.buildRows(conn)));
				}
				else if(command.getTableName().charAt(0)!=':' && conn.hasTable(command.getSchemaName(),
						command.getTableName()))
				{
					if(command.getFields()==null)
						command.setFields(conn.getSchema(command.getSchemaName()).getTable(
								command.getTableName()).fields);
					if(command.insertMode==1)
						cachedValue=String.valueOf(conn.insertRow(
								command.getSchemaName(),command.getTableName(),
								command.buildRow(conn)));
					else if(command.insertMode==2)
						cachedValue=String.valueOf(conn.insertRows(
								command.getSchemaName(),command.getTableName(),
								command.buildRows(conn)));
				}
				else
				{
					RowSet table=null;
					// The ':' is stripped before lookup, so ":t" and "t" reach the same row set.
					if(command.getTableName().charAt(0)!=':')
						table=getRowSet(conn,command.getTableName());
					else
						table=getRowSet(conn,command.getTableName().substring(1));
					if(command.getFields()==null)
						command.setFields(table.cloneFields());
					if(command.insertMode==1)
					{
						table.add().setData(command.buildRow(conn));
						// A single-row insert into a row set always reports "1".
						cachedValue="1";
					}
					else if(command.insertMode==2)
					{
						RowSet newRows=command.buildRows(conn);
						table.addAll(newRows);
						cachedValue=String.valueOf(newRows.size());

					}
				}
				typeCode=-5;
			}
			else if(getKind()==KIND_DELETE)
			{
				DeleteStatement command=(DeleteStatement)getCommand();
				typeCode=-5;
				Condition condition=null;
				if(command.getWhere().length()>0)
					condition=new Condition(parent,command.getWhere());
				if(command.getTableName().startsWith("//"))
				{
					if(command.getTableName().indexOf("@")>=0)
						throw new HgException("\u8fdc\u7a0b\u76ee\u5f55\u9879\u4e0d\u652f\u6301\u5220\u9664");
					String uri=conn.context.directory.resolve(conn,command.getTableName());
					cachedValue=String.valueOf(conn.deleteRows(RemotePath.schemaOf(uri),
							RemotePath.tableOf(uri),
							condition));
				}
				else if(command.getTableName().charAt(0)!=':' && conn.hasTable(command.getSchemaName(),command.getTableName()))
					cachedValue=String.valueOf(conn.deleteRows(
								command.getSchemaName(),command.getTableName(),
								condition));
				else if(command.getTableName().charAt(0)!=':')
					cachedValue=String.valueOf(RowSetEditor.deleteRows(
							conn,getRowSet(conn,command.getTableName()),condition));
				else
					cachedValue=String.valueOf(RowSetEditor.deleteRows(
							conn,getRowSet(conn,command.getTableName().substring(1)),condition));
			}
			else if(getKind()==KIND_UPDATE)
			{
				UpdateStatement command=(UpdateStatement)getCommand();
				typeCode=-5;
				Condition condition=null;
				if(command.getWhere().length()>0)
					condition=new Condition(parent,command.getWhere());
				if(command.getTableName().startsWith("//"))
				{
					if(command.getTableName().indexOf("@")>=0)
						throw new HgException("\u8fdc\u7a0b\u76ee\u5f55\u9879\u4e0d\u652f\u6301\u4fee\u6539");
					String uri=conn.context.directory.resolve(conn,command.getTableName());
					cachedValue=String.valueOf(conn.updateRows(RemotePath.schemaOf(uri),
							RemotePath.tableOf(uri),
							command.getAssignments(),
							condition));
				}
				else if(command.getTableName().charAt(0)!=':' && conn.hasTable(command.getSchemaName(),command.getTableName()))
					cachedValue=String.valueOf(conn.updateRows(
							command.getSchemaName(),command.getTableName(),
							command.getAssignments(),
							condition));
				else if(command.getTableName().charAt(0)!=':')
					cachedValue=String.valueOf(RowSetEditor.updateRows(
							conn,getRowSet(conn,command.getTableName()),command.getAssignments(),condition));
				else
					cachedValue=String.valueOf(RowSetEditor.updateRows(
							conn,getRowSet(conn,command.getTableName().substring(1)),command.getAssignments(),
							condition));
			}
			else if(getKind()==KIND_SELECT)
			{
				SubQuery command=(SubQuery)getCommand();
				command.execute(conn);
				typeCode=9001;
				cachedValue = command.cachedValue;
				// Clears the subquery's reference so the result is held only here.
				command.cachedValue=null;
			}
            else if(getKind()==KIND_SPECIAL || getKind()==KIND_CREATE || getKind()==KIND_DROP || getKind()==KIND_ALTER || getKind()==KIND_COMMENT
                    || getKind()==KIND_GRANT || getKind()==KIND_REVOKE || getKind()==KIND_OTHER)
            {
                command.execute(conn);
                // A null result from the statement is stored as an empty string.
                if(command.cachedValue!=null)
                    cachedValue=command.cachedValue;
                else cachedValue="";
                typeCode=command.typeCode;
            }
		}
		else
		{
			// "#name": the result is either a row set or a count
			Object obj = conn.executeNamed(parent,(String)lastValue);
			try
			{
				RowSet rs=(RowSet)obj;
				typeCode=9001;
				cachedValue = rs;
			}
			catch(Exception e)
			{
				try
				{
					Integer.parseInt((String)obj);
					typeCode=-5;
					cachedValue = (String)obj;
				}
				catch(Exception e1)
				{
					typeCode=12;
					cachedValue = "";
				}
			}
		}
	}
	/**
	 * Halts here while a debugger holds this command.
	 */
	protected void beforeExecute(Connection2 conn) {
		waitWhileBusy(conn);
	}
	/**
	 * Prepares on demand and returns the single child command, or an empty list for empty or '#'
	 * text.
	 */
	public ArrayList getChildren(Connection2 conn) throws HgException {
		ArrayList list=new ArrayList();
		if(!prepared)
			prepare();
		if(command!=null)
			list.add(command);
		return list;
	}
    public String getSql()
    {
        return sql.trim();
    }
}
