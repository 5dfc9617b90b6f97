package com.hg.sql;

import com.hg.data.Field;

/**
 * A column definition of CREATE or ALTER TABLE.
 */
public class TemplateColumn extends Field {
	// TODO #6
}
