/*
 * Checks FormulaServiceImpl in two ways: evaluate runs a formula against fixed variables through
 * eval, and validate checks syntax alone. Each test pins a rule by its result: integer or decimal
 * outcomes, null and blank handling, text positions counted from 1, date arithmetic, and the
 * message of the BusinessException thrown on bad input.
 */
package com.raldefen.dataloader.common.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;

/** The formula rules the dataload SQL panel (validate) and the formula playground (evaluate) rest on. */
class FormulaServiceImplTest {
	private final FormulaServiceImpl service = new FormulaServiceImpl();

	/**
	 * The variables are a text, an integer, whitespace-only text, a null and a date. The field
	 * Stage gets the value Won, so stage resolves like a variable.
	 */
	private Object eval(String formula) {
		Map<String, Object> vars = new HashMap<>();
		vars.put("Account.Name", "Acme");
		vars.put("Amount", 250);
		vars.put("Empty", "  ");
		vars.put("Missing", null);
		vars.put("Close", LocalDate.of(2024, 3, 10));
		return service.evaluate(formula, vars, new Field("Stage"), "Won");
	}

	@Test
	void operatorsBindByPrecedenceAndKeepIntegersIntegral() {
		assertEquals(14, eval("2 + 3 * 4"));
		assertEquals(20, eval("(2 + 3) * 4"));
		// 3 ^ 2 is taken first, giving 2 ^ 9 = 512; grouping to the left would give 8 ^ 2 = 64.
		assertEquals(512, eval("2 ^ 3 ^ 2"), "power groups to the right");
		assertEquals(-1, eval("2 - 3"));
		// Integers that don't divide evenly give a decimal, 2.5, while 2 + 3 * 4 stays the integer
		// 14.
		assertEquals(2.5, eval("5 / 2"));
		assertEquals(1, eval("MOD(7, 3)"));
		assertEquals(true, eval("1 + 1 = 2 && !(3 < 2) || FALSE"));
		assertEquals("2.5 items", eval("5 / 2 & ' items'"));
	}

	@Test
	void namesIgnoreCaseAndTheFieldTakesItsValue() {
		assertEquals("ACME-Won", eval("UPPER(account.name) & '-' & stage"));
		assertEquals(500, eval("amount * 2"));
		assertEquals("Acme!", eval("Account.Name + \"!\""), "+ with text joins");
		assertEquals(true, eval("IF(Amount > 100, 'big', 'small') = 'big'"));
	}

	@Test
	void blanksAndNullsFollowTheFormulaRules() {
		assertNull(eval("Missing + 1"), "arithmetic with null gives null");
		// & reads null as empty text. Comparing null with > gives false, while = NULL gives true.
		assertEquals("x", eval("Missing & 'x'"));
		// Empty holds only spaces. ISBLANK counts it as blank and ISNULL does not, so BLANKVALUE
		// replaces it and NULLVALUE returns it unchanged.
		assertEquals(true, eval("ISBLANK(Empty)"));
		assertEquals(false, eval("ISNULL(Empty)"));
		assertEquals("default", eval("BLANKVALUE(Empty, 'default')"));
		assertEquals("  ", eval("NULLVALUE(Empty, 'default')"));
		assertEquals(0, eval("LEN(Missing)"));
		assertEquals(false, eval("Missing > 1"));
		assertEquals(true, eval("Missing = NULL"));
	}

	@Test
	void textFunctionsCountFromOne() {
		// Positions start at 1: MID from 2 for 3 characters takes the second to fourth letters.
		// FIND gives 0 when the text is absent.
		assertEquals("cme", eval("MID(Account.Name, 2, 3)"));
		assertEquals(2, eval("FIND('c', Account.Name)"));
		assertEquals(0, eval("FIND('z', Account.Name)"));
		assertEquals("00042", eval("LPAD(TEXT(42), 5, '0')"));
		assertEquals("Ac", eval("LEFT(Account.Name, 2)"));
		assertEquals("A-me", eval("SUBSTITUTE(Account.Name, 'c', '-')"));
		assertEquals("two", eval("CASE(Amount, 100, 'one', 250, 'two', 'other')"));
		assertEquals("other", eval("CASE(Amount, 1, 'one', 'other')"));
		assertEquals(12.5, eval("VALUE(' 12.5 ')"));
		assertEquals(3, eval("ROUND(2.5, 0)"));
		// MAX skips the null Missing and returns 3.
		assertEquals(3, eval("MAX(1, Missing, 3, 2)"));
	}

	@Test
	void datesAddDaysAndSubtractToDays() {
		assertEquals(LocalDate.of(2024, 3, 15), eval("Close + 5"));
		assertEquals(LocalDate.of(2024, 3, 8), eval("Close - 2"));
		// Adding a number moves the date by that many days. Subtracting a date gives the days
		// between them: the 10th minus the 1st of one month is 9.
		assertEquals(9, eval("Close - DATE(2024, 3, 1)"));
		assertEquals(LocalDate.of(2024, 4, 10), eval("ADDMONTHS(Close, 1)"));
		assertEquals(2024, eval("YEAR(Close)"));
		assertEquals(true, eval("Close > DATE(2024, 1, 1)"));
	}

	@Test
	void validateNamesTheFault() {
		service.validate("IF(ISBLANK(Name), 'none', LEFT(Name, 3))");
		assertMessage("Unknown function [FOO]", () -> service.validate("FOO(1)"));
		assertMessage("Function LEFT takes 2 argument(s) but has 1", () -> service.validate("LEFT('a')"));
		assertMessage("not closed", () -> service.validate("'abc"));
		assertMessage("Expected [)]", () -> service.validate("(1 + 2"));
		// The position counts from 1: the 3 in "2 3" is the third character.
		assertMessage("Unexpected [3] at position 3", () -> service.validate("2 3"));
		assertMessage("Unexpected character [#]", () -> service.validate("1 # 2"));
		assertMessage("empty", () -> service.validate(" "));
		// CASE with an expression and two pairs but no default value is refused.
		assertMessage("CASE", () -> service.validate("CASE(1, 1, 'a', 2, 'b')"));
	}

	@Test
	void evaluationErrorsAreBusinessErrors() {
		assertMessage("Unknown field or variable [Nope]", () -> eval("Nope + 1"));
		assertMessage("Division by zero", () -> eval("Amount / 0"));
		assertMessage("is not a number", () -> eval("VALUE('abc')"));
		assertMessage("is not a number", () -> eval("Account.Name * 2"));
	}

	private static void assertMessage(String part, Runnable code) {
		// The assertion also fails when another exception type is thrown, and it shows the actual
		// message when the part is missing.
		BusinessException e = assertThrows(BusinessException.class, code::run);
		assertTrue(e.getMessage().contains(part), e.getMessage());
	}
}
