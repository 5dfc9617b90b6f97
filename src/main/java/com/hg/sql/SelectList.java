/*
 * Splits a SELECT list into SelectItem entries, each a prepared SqlExpression plus an alias.
 * prepare takes the first piece returned by SqlUtils.split, cuts it at commas outside quotes and
 * brackets, and passes each piece to parseItem. parseItem splits off an alias and sets hasFunction
 * when an expression's kind is not 7 and isTrue() holds. bind prepares on demand, then binds each
 * expression into the caller's list or adds wildcard text to it.
 */
package com.hg.sql;

import com.alvotec.util.HgException;

import java.util.ArrayList;

public class SelectList extends SqlCommand{
	/**
	 * Holds SelectItem objects in select-list order; only prepare adds to it.
	 */
	public ArrayList items=new ArrayList();
	public SelectList(Query parent,String sql)
	{
		super(parent,sql);
	}
    private boolean hasFunction=false;
    public boolean hasFunction()
    {return hasFunction;}
	@SuppressWarnings("unchecked")
	public void prepare() throws HgException
	{
		// The prepared guard keeps repeated calls from adding the items a second time.
		if(prepared)
			return;
		String sql=SqlUtils.split(this.sql)[0];
		if(sql.length()>0)
		{
			boolean inStr=false;
			boolean byStr=false;
			int brackets=0;
			int prI=0;
			// split on commas outside quotes ('' escapes a quote) and brackets
			for(int i=0;i<sql.length();i++)
			{
				char ch=sql.charAt(i);
				// byStr marks a quote just seen inside a string; if the next char is not a quote,
				// that quote closed the string, so 'it''s' stays one string.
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
				else if(!inStr && brackets==0 && ch==',')
				{
					SelectItem item=parseItem(sql.substring(prI,i));
					items.add(item);
					prI=i+1;
				}
			}
			// Text after the last comma becomes the final item; a trailing comma adds nothing, so
			// "a," gives one item, while "a,,b" gives an empty middle piece that parseItem turns
			// into ''.
			if(prI<sql.length())
			{
				SelectItem item=parseItem(sql.substring(prI));
				items.add(item);
			}
		}
		else
			throw new HgException("\u9009\u62e9\u9879\u4e0d\u80fd\u4e3a\u7a7a");
		prepared=true;
	}
	public SelectItem parseItem(String sql) throws HgException
	{
		sql=sql.trim();
		SelectItem item=new SelectItem();
		// The alias starts at the first top-level space not next to an operator: in "a + b total"
		// the spaces around '+' are skipped, giving expression "a + b" and alias "total".
		if(sql.length()>0)
		{
			boolean inStr=false;
			boolean byStr=false;
			int brackets=0;
			String as="";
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
				else if(!inStr && brackets==0 && ch==' ')
				{
					// a space next to an operator is part of the expression, not the alias separator
					String left=sql.substring(0,i).trim();
					if(left.endsWith("+") || left.endsWith("-") || left.endsWith("*") || left.endsWith("/") || left.endsWith("|"))
						continue;
					String right=sql.substring(i).trim();
					if(right.startsWith("+") || right.startsWith("-") || right.startsWith("*") || right.startsWith("/") || right.startsWith("|"))
						continue;
					item.expression=new SqlExpression(parent,sql.substring(0,i).trim());
					item.expression.prepare();
                    if(item.expression.kind!=7 && item.expression.isTrue())
                        hasFunction=true;
					as=sql.substring(i).trim();
					// Only an uppercase "AS " prefix followed by more text is stripped, so "AS x"
					// yields alias "x".
					if(as.length()>3 && as.substring(0,3).equals("AS "))
						as=as.substring(3).trim();
					item.alias=as;
					break;
				}
			}
			if(item.expression==null)
			{
				item.expression=new SqlExpression(parent,sql);
                item.expression.prepare();
                if(item.expression.kind!=7 && item.expression.isTrue())
                    hasFunction=true;
				item.alias="";
			}
		}
		else
		{
			// An empty piece becomes the literal '' with no alias.
			item.expression=new SqlExpression(parent,"''");
            item.expression.prepare();
			item.alias="";
		}
		return item;
	}
	@SuppressWarnings("unchecked")
	public void bind(ArrayList list) throws HgException {
		if(!prepared)
			prepare();
		for(int i=0;i<items.size();i++)
		{
			SelectItem item=(SelectItem)items.get(i);
			// A wildcard item ("*" or "t.*") is collected once by its text instead of
			// being bound.
			if(item.expression.sql.equals("*") || item.expression.sql.endsWith(".*"))
			{
				// Each distinct wildcard text is added only once.
				if(!list.contains(item.expression.sql))
					list.add(item.expression.sql);
			}
			else
				item.expression.bind(list);
		}
	}
}
