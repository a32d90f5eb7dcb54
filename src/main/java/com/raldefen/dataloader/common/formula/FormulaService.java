package com.raldefen.dataloader.common.formula;

import java.util.Map;

import com.raldefen.common.core.model.Field;

/**
 * Checks and evaluates formulas: Salesforce-style expressions with literals, field and variable
 * references, operators (+ - * / &amp; comparisons, &amp;&amp; ||) and functions such as IF, AND,
 * ISBLANK, LEFT, TEXT, VALUE or TODAY.
 */
public interface FormulaService {

	/**
	 * Throws a BusinessException naming the problem when the expression is no valid formula.
	 */
	void validate(String expr);

	/**
	 * Evaluates the formula. Names are looked up ignoring case: the field's name gives the value
	 * passed with it, any other name the entry of variables. The result is a String, Boolean,
	 * Integer, Long, Double, LocalDate, ZonedDateTime or null.
	 */
	Object evaluate(String formula, Map<String, Object> variables, Field field, Object value);
}
