package com.hg.sql.func;

/**
 * A function over all rows of a group: data is the group's RowSet and each argument a list of
 * one value per row.
 */
public abstract class AggregateFunction extends Function {
}
