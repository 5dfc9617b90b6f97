/*
 * Parses an SQL scalar expression into a tree of literals, column references, function calls,
 * subqueries and binary operators, then evaluates that tree against either one row or a whole row
 * set. prepare splits the text at the loosest top-level operator and recurses into each side, and
 * foldConstants collapses an operation on two literals into a literal. execute passes currentRow
 * and startNo down to the children, runs them, and combines their cachedValue and typeCode
 * bottom-up; precedence 3 marks a single value and 4 a ValueList with one entry per row. execute
 * reads the kind and children that prepare set, while isTrue, getChildren, bind, equals and
 * inferType call prepare themselves when needed.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;

import java.sql.Types;
import java.util.ArrayList;

public class SqlExpression extends SqlCommand {
  public ExpressionContext context;
  /**
   * Kinds 0 to 3 are the literal kinds that isConstant accepts; a folded operation is moved into
   * one of them.
   */
  private static final int KIND_BOOLEAN = 0;
  private static final int KIND_LONG = 1;
  private static final int KIND_DOUBLE = 2;
  private static final int KIND_STRING = 3;
  public static final int KIND_COLUMN = 4;
  private static final int KIND_FUNCTION = 5;
  private static final int KIND_OPERATION = 6;
  public static final int KIND_SUBQUERY = 7;
  /**
   * One of the KIND_ constants; it decides how lastValue, left and right are read throughout the
   * class.
   */
  public int kind;
  /**
   * Left operand for an operation, the FunctionCall for a function, the SubQuery for a subquery,
   * otherwise null.
   */
  public SqlCommand left;
  /**
   * Set only for an operation; null for every other kind and after folding.
   */
  public SqlCommand right;
  /**
   * One of + - | * / %, taken from the split point; '|' also stands for a written "||".
   */
  private char operator;
  
  public SqlExpression(Query parent, String expression) {
    super(parent, expression);
  }
  
  /**
   * Clearing prepared is required because prepare returns at once on a prepared node; the children
   * are dropped so prepare rebuilds the tree from the new text.
   */
  public void setExpression(String expression) throws HgException {
    this.sql = expression;
    this.prepared = false;
    this.lastValue = null;
    this.left = null;
    this.right = null;
    prepare();
  }
  
  public void prepare() throws HgException {
    if (prepared) {
      return;
    }

    if (this.sql.length() > 0) {
      //split into parts
      boolean quote = false;
      boolean quote2 = false;
      int parentheses = 0;
      boolean split = false;
      String leftexpr = "";
      String rightexpr = "";
      // Only the first part returned by SqlUtils.split is parsed.
      String expr = SqlUtils.split(this.sql)[0];

      // Loops again only when a pair of enclosing parentheses has been stripped, so "((a+b))" is
      // unwrapped twice before it is split.
      do {
        if (expr.length() == 0) {
          expr = "''";
        }
        
        // The first pass looks for + - or | outside quotes and parentheses, scanning from the
        // right so the rightmost operator is the split point; this makes the operators
        // left-associative, e.g. "10-4-3" splits into "10-4" and "3" and gives 3, not 9.
        for (int i = expr.length() - 1; i > -1; i--) {
          char c = expr.charAt(i);
          // quote2 records that an apostrophe was just seen inside a quote; if the next character
          // to the left is not another apostrophe the literal has ended, while a doubled '' is an
          // escaped apostrophe and the quote stays open.
          if (c != '\'' && quote2) {
            quote2 = false;
            quote = false;
          }
          if (c == '\'') {
            if (!quote) {
              quote = true;
            }
            else if (quote2) {
              quote2 = false;
            }
            else {
              quote2 = true;
            }
          } else if (!quote && c == '(') {
            // Scanning right to left, ')' is met first and drives the counter below zero, so it
            // returns to 0 only outside every group.
            parentheses++;
          } else if (!quote && c == ')') {
            parentheses--;
          } else if (!quote && parentheses == 0 && (c == '+' || (c == '-' && !followsMultiplicative(expr, i)) || c == '|')) {
            this.operator = c;
            rightexpr = expr.substring(i + 1);
            // For "a||b" the right side is "b" and i steps back over the first bar, so the left
            // side is "a" rather than "a|".
            if (c == '|' && i-1 >= 0 && expr.charAt(i - 1) == '|') {
              i = i-1;
            }
            leftexpr = expr.substring(0, i);
            split = true;
          }
          if (split)
            break;
        }
        // Multiplicative operators are looked for only when no additive one was found, so they
        // bind tighter: "2+3*4" splits at '+' first and its right side "3*4" splits at '*'.
        if (!split) {
          for (int i = expr.length() - 1; i > -1; i--) {
            char c = expr.charAt(i);
            if (c != '\'' && quote2) {
              quote2 = false;
              quote = false;
            }
            if (c == '\'') {
              if (!quote) {
                quote = true;
              }
              else if (quote2) {
                quote2 = false;
              }
              else {
                quote2 = true;
              }
            } else if (!quote && c == '(') {
              parentheses++;
            } else if (!quote && c == ')') {
              parentheses--;
            } else if (!quote && parentheses == 0 && (c == '*' || c == '/' || c == '%')) {
              this.operator = c;
              leftexpr = expr.substring(0, i);
              rightexpr = expr.substring(i + 1);
              split = true;
              break;
            }
          }
        }
        // Only an unsplit expression is unwrapped; "(a)+(b)" was already split at '+' and keeps
        // its parentheses on each side.
        if (!split && expr.charAt(0) == '(' && expr.charAt(expr.length() - 1) == ')') {
          expr = expr.substring(1, expr.length() - 1).trim();
          // A parenthesised SELECT, SELECTX or # text is left for the subquery branch instead of
          // being parsed as arithmetic.
          if (!expr.startsWith("SELECT ") && !expr.startsWith("SELECTX ") && !expr.startsWith("#")) {
            // enclosing parentheses removed, parse the inner expression again
            continue;
          }
        }
        break;
      } while (true);
      if (!split) {
        // A text both starting and ending with an apostrophe is a string literal; SqlUtils.unquote
        // produces its value.
        if (expr.charAt(0) == '\'' && expr.charAt(expr.length() - 1) == '\'') {
          this.typeCode = Types.VARCHAR;
          this.kind = KIND_STRING;
          this.lastValue = SqlUtils.unquote(expr);
        }
        else {
          //may be a constant
          if (expr.indexOf('.') >= 0) {
            try {
              this.lastValue = Double.valueOf(expr);
              this.typeCode = Types.DOUBLE;
              this.kind = KIND_DOUBLE;
            }
            catch (Exception e) {}
          }
          else {
            try {
              this.lastValue = Long.valueOf(expr);
              this.typeCode = Types.BIGINT;
              this.kind = KIND_LONG;
            }
            catch (Exception e) {}
          }
          
          if (this.lastValue == null) {
            //may be column
            if (expr.startsWith("SELECT ") || expr.startsWith("SELECTX ") || expr.startsWith("#")) {
              this.kind = KIND_SUBQUERY;
              this.left = new SubQuery(this.parent, expr, expr.startsWith("SELECTX "));
              this.left.prepare();
            }
            else {
              // A '(' after the first character marks a function call such as "upper(name)".
              if (expr.indexOf('(') > 0) {
                this.kind = KIND_FUNCTION;
                this.left = new FunctionCall(this.parent, expr);
                this.left.prepare();
              }
              else if (expr.equals("NULL")){
                // NULL is represented as an empty VARCHAR string, not as a Java null.
                this.kind = KIND_STRING;
                this.typeCode = Types.VARCHAR;
                this.lastValue = "";
              }
              else if (expr.equals("TRUE")){
                this.kind = KIND_BOOLEAN;
                this.typeCode = Types.BOOLEAN;
                this.lastValue = Boolean.TRUE;
              }
              else if (expr.equals("FALSE")){
                this.kind = KIND_BOOLEAN;
                this.typeCode = Types.BOOLEAN;
                this.lastValue = Boolean.FALSE;
              }
              else {
                // For a column the name itself is kept in lastValue and resolved against a row
                // during execute.
                this.kind = KIND_COLUMN;
                this.lastValue = expr;
              }
            }
          }
        }
      } else {
        // Each side becomes its own node and is prepared at once, so the whole tree is parsed
        // before foldConstants inspects the children.
        this.left = new SqlExpression(this.parent, leftexpr);
        this.right = new SqlExpression(this.parent, rightexpr);
        this.left.prepare();
        this.right.prepare();
        this.kind = KIND_OPERATION;
      }
    } else {
      // An empty expression is the long 0, which gives a leading minus its meaning: "-3" splits
      // into "" and "3" and folds to 0 - 3 = -3.
      this.typeCode = Types.BIGINT;
      this.kind = KIND_LONG;
      this.lastValue = new Long(0);
    }
    // Runs after the children are prepared, so folding works bottom-up: in "2*3+1" the product
    // folds to 6 first, then 6+1 folds to 7.
    foldConstants();
    this.prepared = true;
  }

  /**
   * Uses the same type rules as execute: e.g. 2*3 gives the Long 6 with BIGINT, 1.5+2 gives the
   * Double 3.5, and 'a'|'b' gives "ab" as VARCHAR.
   */
  private void foldConstants() {
    //an operation on two constants becomes a constant
    if (this.kind == KIND_OPERATION && ((SqlExpression) this.left).isConstant() && ((SqlExpression) this.right).isConstant()) {
      Object lvalue = this.left.lastValue;
      Object rvalue = this.right.lastValue;

      if (this.operator == '-') {
        if (this.left.typeCode == Types.BIGINT && this.right.typeCode == Types.BIGINT) {
          this.typeCode = Types.BIGINT;
          this.cachedValue = new Long(RowConverter.toLong(lvalue) - RowConverter.toLong(rvalue));
        }
        else {
          this.typeCode = Types.DOUBLE;
          this.cachedValue = new Double(RowConverter.toDouble(lvalue) - RowConverter.toDouble(rvalue));
        }
      } else if (this.operator == '*') {
        if (this.left.typeCode == Types.BIGINT && this.right.typeCode == Types.BIGINT) {
          this.typeCode = Types.BIGINT;
          this.cachedValue = new Long(RowConverter.toLong(lvalue) * RowConverter.toLong(rvalue));
        }
        else {
          this.typeCode = Types.DOUBLE;
          this.cachedValue = new Double(RowConverter.toDouble(lvalue) * RowConverter.toDouble(rvalue));
        }
      } else if (this.operator == '/') {
        this.typeCode = Types.DOUBLE;
        // precedence 3: single value, 4: one value per row
        if (RowConverter.toDouble(rvalue) == 0) {
          // A constant zero divisor gives Double.MAX_VALUE instead of dividing.
          this.cachedValue = new Double(Double.MAX_VALUE);
        }
        else {
          this.cachedValue = new Double(RowConverter.toDouble(lvalue) / RowConverter.toDouble(rvalue));
        }
      } else if (this.operator == '%') {
        this.typeCode = Types.BIGINT;
        if (this.precedence == 3 && RowConverter.toLong(rvalue) == 0) {
          this.cachedValue = new Long(Long.MAX_VALUE);
        }
        else {
          this.cachedValue = new Long(RowConverter.toLong(lvalue) % RowConverter.toLong(rvalue));
        }
      } else if (this.operator == '+' || this.operator == '|') {
        if (this.operator == '+' && this.left.typeCode == Types.BIGINT && this.right.typeCode == Types.BIGINT) {
          this.typeCode = Types.BIGINT;
          this.cachedValue = new Long(RowConverter.toLong(lvalue) + RowConverter.toLong(rvalue));
        }
        else if (this.operator == '|' || this.left.typeCode == Types.VARCHAR || this.right.typeCode == Types.VARCHAR) {
          this.typeCode = Types.VARCHAR;
          this.cachedValue = new StringBuffer().append(RowConverter.toText(lvalue)).append(RowConverter.toText(rvalue)).toString();
        }
        else {
          this.typeCode = Types.DOUBLE;
          this.cachedValue = new Double(RowConverter.toDouble(lvalue) + RowConverter.toDouble(rvalue));
        }
      }
      // With the children gone the node is a plain literal, so getChildren returns none and bind
      // and execute treat it like any parsed literal.
      this.left = null;
      this.right = null;
      // The literal kind is chosen from the result type; lastValue then holds the folded value, as
      // execute expects for literals.
      if (this.typeCode == Types.BOOLEAN) {
        this.kind = KIND_BOOLEAN;
      }
      else if (this.typeCode == Types.BIGINT) {
        this.kind = KIND_LONG;
      }
      else if (this.typeCode == Types.DOUBLE) {
        this.kind = KIND_DOUBLE;
      }
      else if (this.typeCode == Types.VARCHAR) {
        this.kind = KIND_STRING;
      }
      this.lastValue = this.cachedValue;
    }
  }

  /**
   * Computes cachedValue, typeCode and precedence for this node; startNo equal to 1 means
   * currentRow is a single Row, any other value means it is a RowSet and results become per-row
   * ValueLists.
   */
  public void execute(Connection2 conn) throws HgException {
    super.execute(conn);

    // Children must see the same row and mode before they are executed below, or they would
    // evaluate against stale input.
    if (this.left != null) {
      this.left.currentRow = this.currentRow;
      this.left.startNo = this.startNo;
    }
    if (this.right != null) {
      this.right.currentRow = this.currentRow;
      this.right.startNo = this.startNo;
    }

    if (this.kind == KIND_BOOLEAN || this.kind == KIND_LONG || this.kind == KIND_DOUBLE || this.kind == KIND_STRING) {
      // duplicate simple values
      if (this.kind == KIND_BOOLEAN) {
        this.typeCode = Types.BOOLEAN;
      }
      else if (this.kind == KIND_LONG) {
        this.typeCode = Types.BIGINT;
      }
      else if (this.kind == KIND_DOUBLE) {
        this.typeCode = Types.DOUBLE;
      }
      else if (this.kind == KIND_STRING) {
        this.typeCode = Types.VARCHAR;
      }
      // Over a row set the literal is copied once per row so it can be combined element-wise with
      // column lists, e.g. 5 over three rows gives [5, 5, 5].
      if (this.startNo != 1) {
        this.precedence = 4;
        int len = ((RowSet) this.currentRow).size();
        ValueList arr = new ValueList(this.typeCode);
        for (int i = 0; i < len; i++) {
          arr.add(this.lastValue);
        }
        this.cachedValue = arr;
      }
      else {
        this.precedence = 3;
        this.cachedValue = this.lastValue;
      }
    } else if (this.kind == KIND_COLUMN) {
      // column
      if (this.startNo == 1) {
        this.precedence = 3;
        Field field = null;
        // A leading ':' skips the row and forces a parameter lookup with the colon removed, so
        // ":id" reads parameter "id" even when the row has an id column.
        if (this.currentRow != null && ((String) this.lastValue).charAt(0) != ':') {
          Row row = (Row) this.currentRow;
          field = row.getField((String) this.lastValue);
          if (field != null) {
            this.typeCode = field.type;
            this.cachedValue = row.get((String) this.lastValue);
          }
        }
        if (field == null) {
          if (((String) this.lastValue).charAt(0) != ':') {
            this.cachedValue = lookupValue((String) this.lastValue);
          }
          else {
            this.cachedValue = lookupValue(((String) this.lastValue).substring(1));
          }
          if (this.cachedValue != null) {
            // A list-valued parameter is reduced to its first entry in single-row mode; an empty
            // list is kept as it is.
            if (this.cachedValue instanceof ValueList) {
              if (((ValueList) this.cachedValue).size() > 0) {
                this.cachedValue = ((ValueList) this.cachedValue).get(0);
              }
            }
            this.typeCode = typeOf(this.cachedValue);
          }
          else {
            // A name found neither in the row nor among the parameters evaluates to an empty
            // VARCHAR string.
            this.typeCode = Types.VARCHAR;
            this.cachedValue = "";
          }
        }
      } else {
        // Over a row set the column is read once per row into a ValueList typed by the field.
        this.precedence = 4;
        this.cachedValue = null;

        Field field = null;
        RowSet rows = (RowSet) this.currentRow;
        if (this.currentRow != null) {
          field = rows.getField((String) this.lastValue);
          if (field != null) {
            this.typeCode = field.type;
            ValueList arr = new ValueList(this.typeCode);
            for (int i = 0; i < rows.size(); i++) {
              arr.add(rows.get(i).get((String) this.lastValue));
            }
            this.cachedValue = arr;
          }
        }
        // A name that is not a column of the row set falls back to a parameter, repeated once per
        // row.
        if (field == null) {
          // treat as constant
          this.cachedValue = lookupValue(((String) this.lastValue).charAt(0) != ':' ? (String) this.lastValue : ((String) this.lastValue).substring(1));
          if (this.cachedValue != null) {
            this.typeCode = typeOf(this.cachedValue);
            ValueList arr = new ValueList(this.typeCode);
            for (int i = 0; i < rows.size(); i++) {
              arr.add(this.cachedValue);
            }
            this.cachedValue = arr;
          }
          else {
            //treat as col not found
            this.typeCode = 0;
            ValueList arr = new ValueList();
            for (int i = 0; i < rows.size(); i++) {
              arr.add("");
            }
            this.cachedValue = arr;
          }
        }
      }
    } else if (this.kind == KIND_OPERATION) {
      // operation
      this.left.execute(conn);
      this.right.execute(conn);

      Object lvalue = null;
      Object rvalue = null;

      // If either side is a single value the result is a single value: a per-row side is collapsed
      // by reduceToScalar, so [5, 5, 5] + 2 gives 7, while a side whose rows differ collapses to
      // the empty string first.
      if (this.left.precedence == 3 || this.right.precedence == 3) {
        this.precedence = 3;
        if (this.left.precedence == 4) {
          ((SqlExpression) this.left).reduceToScalar();
        }
        if (this.right.precedence == 4) {
          ((SqlExpression) this.right).reduceToScalar();
        }
        lvalue = this.left.cachedValue;
        rvalue = this.right.cachedValue;
      }
      else {
        this.precedence = 4;
      }

      if (this.operator == '-') {
        // The result is BIGINT only when both sides are BIGINT; any other mix is computed as
        // DOUBLE, e.g. 7 - 2.5 gives 4.5.
        if (this.left.typeCode == Types.BIGINT && this.right.typeCode == Types.BIGINT) {
          this.typeCode = Types.BIGINT;
          if (this.precedence != 3) {
            // Entries are paired by index and the loop follows the left list's size, so both
            // children must yield lists of the same length, as they do when evaluated against the
            // same row set.
            ValueList arr1 = (ValueList) this.left.cachedValue;
            ValueList arr2 = (ValueList) this.right.cachedValue;

            ValueList arr = new ValueList(Types.BIGINT);
            for (int i = 0; i < arr1.size(); i++) {
              arr.add(new Long(RowConverter.toLong(arr1.get(i)) - RowConverter.toLong(arr2.get(i))));
            }
            this.cachedValue = arr;
          }
          else {
            this.cachedValue = new Long(RowConverter.toLong(lvalue) - RowConverter.toLong(rvalue));
          }
        }
        else {
          this.typeCode = Types.DOUBLE;
          if (this.precedence != 3) {
            ValueList arr1 = (ValueList) this.left.cachedValue;
            ValueList arr2 = (ValueList) this.right.cachedValue;

            ValueList arr = new ValueList(Types.DOUBLE);
            for (int i = 0; i < arr1.size(); i++) {
              arr.add(new Double(RowConverter.toDouble(arr1.get(i)) - RowConverter.toDouble(arr2.get(i))));
            }
            this.cachedValue = arr;
          }
          else {
            this.cachedValue = new Double(RowConverter.toDouble(lvalue) - RowConverter.toDouble(rvalue));
          }
        }
      } else if (this.operator == '*') {
        if (this.left.typeCode == Types.BIGINT && this.right.typeCode == Types.BIGINT) {
          this.typeCode = Types.BIGINT;
          if (this.precedence != 3) {
            ValueList arr1 = (ValueList) this.left.cachedValue;
            ValueList arr2 = (ValueList) this.right.cachedValue;

            ValueList arr = new ValueList(Types.BIGINT);
            for (int i = 0; i < arr1.size(); i++) {
              arr.add(new Long(RowConverter.toLong(arr1.get(i)) * RowConverter.toLong(arr2.get(i))));
            }
            this.cachedValue = arr;
          }
          else {
            this.cachedValue = new Long(RowConverter.toLong(lvalue) * RowConverter.toLong(rvalue));
          }
        }
        else {
          this.typeCode = Types.DOUBLE;
          if (this.precedence != 3) {
            ValueList arr1 = (ValueList) this.left.cachedValue;
            ValueList arr2 = (ValueList) this.right.cachedValue;

            ValueList arr = new ValueList(Types.DOUBLE);
            for (int i = 0; i < arr1.size(); i++) {
              arr.add(new Double(RowConverter.toDouble(arr1.get(i)) * RowConverter.toDouble(arr2.get(i))));
            }
            this.cachedValue = arr;
          }
          else {
            this.cachedValue = new Double(RowConverter.toDouble(lvalue) * RowConverter.toDouble(rvalue));
          }
        }
      } else if (this.operator == '/') {
        this.typeCode = Types.DOUBLE;
        // A single zero divisor gives Double.MAX_VALUE, while a zero divisor in a row gives 0.0
        // for that row only.
        if (this.precedence == 3 && RowConverter.toDouble(rvalue) == 0) {
          this.cachedValue = new Double(Double.MAX_VALUE);
        }
        else {
          if (this.precedence != 3) {
            ValueList arr1 = (ValueList) this.left.cachedValue;
            ValueList arr2 = (ValueList) this.right.cachedValue;

            ValueList arr = new ValueList(Types.DOUBLE);
            for (int i = 0; i < arr1.size(); i++) {
              if (RowConverter.toDouble(arr2.get(i)) == 0) {
                arr.add(new Double(0));
              }
              else {
                arr.add(new Double(RowConverter.toDouble(arr1.get(i)) / RowConverter.toDouble(arr2.get(i))));
              }
            }
            this.cachedValue = arr;
          }
          else {
            this.cachedValue = new Double(RowConverter.toDouble(lvalue) / RowConverter.toDouble(rvalue));
          }
        }
      } else if (this.operator == '%') {
        this.typeCode = Types.BIGINT;
        // Modulo follows the same rule: Long.MAX_VALUE for a scalar divisor that truncates to zero,
        // 0 for each such row. Operands are truncated to long first, so 7.9 % 2 gives 1.
        if (this.precedence == 3 && RowConverter.toLong(rvalue) == 0) {
          this.cachedValue = new Long(Long.MAX_VALUE);
        }
        else {
          if (this.precedence != 3) {
            ValueList arr1 = (ValueList) this.left.cachedValue;
            ValueList arr2 = (ValueList) this.right.cachedValue;

            ValueList arr = new ValueList(Types.BIGINT);
            for (int i = 0; i < arr1.size(); i++) {
              if (RowConverter.toLong(arr2.get(i)) == 0) {
                arr.add(new Long(0));
              }
              else {
                arr.add(new Long(RowConverter.toLong(arr1.get(i)) % RowConverter.toLong(arr2.get(i))));
              }
            }
            this.cachedValue = arr;
          }
          else {
            this.cachedValue = new Long(RowConverter.toLong(lvalue) % RowConverter.toLong(rvalue));
          }
        }
      } else if (this.operator == '+' || this.operator == '|') {
        // '+' adds numerically only for two BIGINT sides; '|' always concatenates, and '+' also
        // concatenates when either side is VARCHAR, so 'a'+1 gives "a1".
        if (this.operator == '+' && this.left.typeCode == Types.BIGINT && this.right.typeCode == Types.BIGINT) {
          this.typeCode = Types.BIGINT;
          if (this.precedence != 3) {
            ValueList arr1 = (ValueList) this.left.cachedValue;
            ValueList arr2 = (ValueList) this.right.cachedValue;

            ValueList arr = new ValueList(Types.BIGINT);
            for (int i = 0; i < arr1.size(); i++) {
              arr.add(new Long(RowConverter.toLong(arr1.get(i)) + RowConverter.toLong(arr2.get(i))));
            }
            this.cachedValue = arr;
          }
          else {
            this.cachedValue = new Long(RowConverter.toLong(lvalue) + RowConverter.toLong(rvalue));
          }
        }
        else if (this.operator == '|' || this.left.typeCode == Types.VARCHAR || this.right.typeCode == Types.VARCHAR) {
          this.typeCode = Types.VARCHAR;
          if (this.precedence != 3) {
            ValueList arr1 = (ValueList) this.left.cachedValue;
            ValueList arr2 = (ValueList) this.right.cachedValue;

            ValueList arr = new ValueList();
            for (int i = 0; i < arr1.size(); i++) {
              arr.add(new StringBuffer().append(RowConverter.toText(arr1.get(i))).append(RowConverter.toText(arr2.get(i))).toString());
            }
            this.cachedValue = arr;
          }
          else {
            this.cachedValue = new StringBuffer().append(RowConverter.toText(lvalue)).append(RowConverter.toText(rvalue)).toString();
          }
        }
        else {
          this.typeCode = Types.DOUBLE;
          if (this.precedence != 3) {
            ValueList arr1 = (ValueList) this.left.cachedValue;
            ValueList arr2 = (ValueList) this.right.cachedValue;

            ValueList arr = new ValueList(Types.DOUBLE);
            for (int i = 0; i < arr1.size(); i++) {
              arr.add(new Double(RowConverter.toDouble(arr1.get(i)) + RowConverter.toDouble(arr2.get(i))));
            }
            this.cachedValue = arr;
          }
          else {
            this.cachedValue = new Double(RowConverter.toDouble(lvalue) + RowConverter.toDouble(rvalue));
          }
        }
      }
    }
    else if (this.kind == KIND_FUNCTION) {
      //scalar function
      this.left.execute(conn);
      // 9001: row set result, 9000: single row result
      if (this.left.typeCode == 9001) {
        // A row set from the function is reduced to one value unless this node's typeCode is
        // already 9001, in which case the whole set is kept.
        RowSet results = (RowSet) this.left.cachedValue;
        if (this.typeCode != 9001) {

          // The first column of the first row is taken, or "" with no rows; with no columns only
          // the type is set to VARCHAR and cachedValue keeps its earlier content.
          if (results.fieldSize() > 0) {
            this.typeCode = results.fieldAt(0).type;
            if (results.size() > 0) {
              this.cachedValue = results.getCellValue(0, 0);
            }
            else {
              this.cachedValue = "";
            }
          }
          else {
            this.typeCode = Types.VARCHAR;
          }
        }
        else {
          this.cachedValue = results;
        }
      }
      else if (this.left.typeCode == 9000) {
        // For a single row the value of its first field is used.
        Row results = (Row) this.left.cachedValue;
        if (results.fieldSize() > 0) {
          this.typeCode = results.fieldAt(0).type;
          this.cachedValue = results.get(results.fieldAt(0).name);
        }
        else {
          this.typeCode = Types.VARCHAR;
        }
      }
      else {
        // Any other function result is taken over unchanged, including a per-row precedence of 4.
        this.precedence = this.left.precedence;
        this.typeCode = this.left.typeCode;
        this.cachedValue = this.left.cachedValue;
      }


    }
    else if (this.kind == KIND_SUBQUERY) {
      // subquery
      //pass the values of the current row to the subquery
      if (this.currentRow != null) {
        // Every field of the outer row is put into the subquery's parent parameters under its full
        // field name, so the subquery can read the outer row's values.
        Row row = (Row) this.currentRow;
        for (int i = 0; i < row.fieldSize(); i++) {
          String col = row.fullFieldNameAt(i);
          this.left.parent.parameters.put(col, row.get(col));
        }
      }
      this.left.execute(conn);
      RowSet results = (RowSet) this.left.cachedValue;
      // The same reduction as for a function result: first cell, "" for no rows, or the whole set
      // when this node's typeCode is 9001.
      if (this.typeCode != 9001) {
        if (results.fieldSize() > 0) {
          this.typeCode = results.fieldAt(0).type;
          if (results.size() > 0) {
            this.cachedValue = results.getCellValue(0, 0);
          }
          else {
            this.cachedValue = "";
          }
        }
        else {
          this.typeCode = Types.VARCHAR;
        }
      }
      else {
        this.cachedValue = results;
      }
    }
  }

  /**
   * Maps a runtime value to the type code execute reports; anything unmatched, including null,
   * counts as VARCHAR.
   */
  private static int typeOf(Object object) {
    int type = Types.VARCHAR;
    if (object instanceof Double) {
      type = Types.DOUBLE;
    }
    else if (object instanceof Long) {
      type = Types.BIGINT;
    }
    else if (object instanceof Boolean) {
      type = Types.BOOLEAN;
    }
    else if (object instanceof Row) {
      type = 9000;
    }
    else if (object instanceof RowSet) {
      type = 9001;
    }
    return type;
  }

  /**
   * Walks left from position i past spaces and reports whether the first other character is * / or
   * %; at the start of the text it returns false.
   */
  private static boolean followsMultiplicative(String expr, int i) {
    int j = i - 1;
    while (j >= 0 && expr.charAt(j) == ' ') {
      j--;
    }
    return j >= 0 && (expr.charAt(j) == '*' || expr.charAt(j) == '/' || expr.charAt(j) == '%');
  }

  /**
   * Without a parent query there are no parameters, so every lookup gives null.
   */
  private Object lookupValue(String key) {
    if (this.parent != null) {
      return this.parent.getParameter(key);
    }
    return null;
  }

  /**
   * Collapses a per-row list to one value: the common entry when every entry equals the first, ""
   * when any differs, and null for an empty list; precedence becomes 3 so callers treat it as a
   * single value.
   */
  public void reduceToScalar() throws HgException {
    Object lastval = null;
    ValueList arr = (ValueList) this.cachedValue;
    if (arr.size() > 0) {
      lastval = arr.get(0);
    }
    for (int i = 1; i < arr.size(); i++) {
      if (!arr.get(i).equals(lastval)) {
        lastval = "";
        break;
      }
    }
    this.cachedValue = lastval;
    this.precedence = 3;
  }

  /**
   * True when either child reports true, checking left first and skipping right once left is true;
   * nodes without children, such as literals and columns, give false, and a subquery child is
   * neither type so it gives false too.
   */
  public boolean isTrue() throws HgException {
    if (!this.prepared) {
      prepare();
    }

    boolean test = false;

    if (this.left != null) {
      if (this.left instanceof FunctionCall) {
        test = ((FunctionCall) this.left).isTrue();
      }
      else if (this.left instanceof SqlExpression) {
        test = ((SqlExpression) this.left).isTrue();
      }
    }
    if (!test) {
      if (this.right != null) {
        if (this.right instanceof FunctionCall) {
          test = ((FunctionCall) this.right).isTrue();
        }
        else if (this.right instanceof SqlExpression) {
          test = ((SqlExpression) this.right).isTrue();
        }
      }
    }
    return test;
  }

  /**
   * Gives two children for an operation, one for a function or subquery, and none for literals,
   * columns and folded operations.
   */
  public ArrayList getChildren(Connection2 conn) throws HgException {
    ArrayList children = new ArrayList();
    
    if (!this.prepared) {
      prepare();
    }
    if (this.left != null) {
      children.add(this.left);
    }
    if (this.right != null) {
      children.add(this.right);
    }
    return children;
    
  }

  /**
   * Folded operations count as constants because foldConstants moves them to a literal kind.
   */
  public boolean isConstant() {
    if (this.kind == KIND_BOOLEAN ||
       this.kind == KIND_LONG ||
       this.kind == KIND_DOUBLE ||
       this.kind == KIND_STRING) {
      return true;
    }
    return false;
  }

  /**
   * Adds each referenced column name to columns at most once, recursing through operations and
   * function calls; literals and subqueries add nothing.
   */
  public void bind(ArrayList columns) throws HgException {
    if (!this.prepared) {
      prepare();
    }

    if (this.kind == KIND_COLUMN) {
      if (!columns.contains(this.lastValue)) {
        columns.add(this.lastValue);
      }
    }
    else if (this.kind == KIND_OPERATION) {
      ((SqlExpression) this.left).bind(columns);
      ((SqlExpression) this.right).bind(columns);
    }
    else if (this.kind == KIND_FUNCTION) {
      ((FunctionCall) this.left).bind(columns);
    }
  }

  /**
   * Both nodes are prepared first, with parse errors ignored, because kind, left and right exist
   * only after prepare; different kinds never compare equal.
   */
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    else if (object instanceof SqlExpression) {
      SqlExpression expr = (SqlExpression) object;
      if (!expr.prepared) { //both sides must be prepared to have the correct 'kind', left or right
        try {expr.prepare();} catch (HgException e) {}
      }
      if (!this.prepared) {
        try {this.prepare();} catch (HgException e) {}
      }
      if (expr.kind == this.kind) {
        if (this.kind == KIND_BOOLEAN ||
        this.kind == KIND_LONG ||
        this.kind == KIND_DOUBLE ||
        this.kind == KIND_STRING) {
          return expr.lastValue.equals(this.lastValue);
        }
        else if (this.kind == KIND_COLUMN) {
          String col1 = (String) this.lastValue;
          String col2 = (String) expr.lastValue;
          // Columns match when the names are equal or one ends with "." plus the other, so
          // "t.price" equals "price".
          if (col1.equals(col2) ||
          col1.endsWith(new StringBuffer().append(".").append(col2).toString()) ||
          col2.endsWith(new StringBuffer().append(".").append(col1).toString() )) {
            return true;
          }
          return false;
        }
        else if (this.kind == KIND_OPERATION) {
          // Operations match only with the same operator and pairwise equal children, so a+b does
          // not equal b+a.
          if (this.operator == expr.operator && this.left.equals(expr.left) && this.right.equals(expr.right)) {
            return true;
          }
          return false;
        }
        else if (this.kind == KIND_FUNCTION) {
          return this.left.equals(expr.left);
        }
        else if (this.kind == KIND_SUBQUERY) {
          return ((SubQuery) this.left).sql.equals(((SubQuery) expr.left).sql);
        }
      }
    }
    return false;
  }

  /**
   * Derives typeCode from a template row without evaluating; it defaults to VARCHAR, which
   * functions, subqueries and the % operator keep.
   */
  public void inferType(Row template) throws HgException {
    if (!this.prepared) {
      prepare();
    }
    this.typeCode = Types.VARCHAR;
    if (this.kind == KIND_BOOLEAN || this.kind == KIND_LONG || this.kind == KIND_DOUBLE || this.kind == KIND_STRING) {
      if (this.kind == KIND_BOOLEAN) {
        this.typeCode = Types.BOOLEAN;
      }
      else if (this.kind == KIND_LONG) {
        this.typeCode = Types.BIGINT;
      }
      else if (this.kind == KIND_DOUBLE) {
        this.typeCode = Types.DOUBLE;
      }
      else if (this.kind == KIND_STRING) {
        this.typeCode = Types.VARCHAR;
      }
    } else if (this.kind == KIND_COLUMN) {
      // column
      Object lvalue = null;
      // A column missing from the template keeps VARCHAR.
      Field field = template.getField((String) this.lastValue);
      if (field != null) {
        this.typeCode = field.type;
      }
    }
    else if (this.kind == KIND_OPERATION) {
      // operation
      if (this.operator == '-') {
        if (this.left.typeCode == Types.BIGINT && this.right.typeCode == Types.BIGINT) {
          this.typeCode = Types.BIGINT;
        }
        else {
          this.typeCode = Types.DOUBLE;
        }
      } else if (this.operator == '*') {
        if (this.left.typeCode == Types.BIGINT && this.right.typeCode == Types.BIGINT) {
          this.typeCode = Types.BIGINT;
        }
        else {
          this.typeCode = Types.DOUBLE;
        }
      } else if (this.operator == '/') {
        this.typeCode = Types.DOUBLE;
      } else if (this.operator == '+' || this.operator == '|') {
        if (this.operator == '+' && this.left.typeCode == Types.BIGINT && this.right.typeCode == Types.BIGINT) {
          this.typeCode = Types.BIGINT;
        }
        else if (this.operator == '|' || this.left.typeCode == Types.VARCHAR || this.right.typeCode == Types.VARCHAR) {
          this.typeCode = Types.VARCHAR;
        }
        else {
          this.typeCode = Types.DOUBLE;
        }
      }
    }
  }
}
