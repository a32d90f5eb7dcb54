/*
 * Pins down SfSqlUtils' statement handling: the SOQL each DML statement converts to and the
 * DslException messages with their line and column. It also covers how a select list's fields are
 * named, how a script splits into statements and how * expands. Each case expects the exact text,
 * so a change in spacing or field order in the output fails it.
 */
package com.raldefen.sfsql.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The statement parser's rules: DML to SOQL, select lists, scripts, and syntax errors with their place. */
class SfSqlUtilsTest {

	@Test
	void dmlStatementsBecomeTheSoqlSelectingTheirRecords() {
		// Delete keeps its where and limit as written and selects only Id.
		assertEquals("select Id from Contact where LastName = 'Coyote' limit 10",
				SfSqlUtils.convertDeleteToSoqlStmt("delete from Contact where LastName = 'Coyote' limit 10"));
		// the set fields and the fields the expressions read, each once
		assertEquals("select Id, Title, Phone, FirstName, LastName from Contact where AccountId != null",
				SfSqlUtils.convertUpdateToSoqlStmt(
						"update Contact set Title = FirstName & ' ' & LastName, Phone = '1' where AccountId != null", null));
		// Undelete has no from. Its condition is put in parentheses after IsDeleted = true, and
		// ALL ROWS is added so deleted records are found.
		assertEquals("select Id from Account where IsDeleted = true and (Name like 'A%') all rows",
				SfSqlUtils.convertUndeleteToSoqlStmt("undelete Account where Name like 'A%'"));
		// Purge without a where still selects every deleted record of the object.
		assertEquals("select Id from Account where IsDeleted = true all rows",
				SfSqlUtils.convertPurgeToSoqlStmt("purge from Account"));
		// the validator sees each expression and its refusal stops the conversion
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
				() -> SfSqlUtils.convertUpdateToSoqlStmt("update Contact set Title = BAD(1)", expr -> {
					throw new IllegalArgumentException(expr);
				}));
		// The validator receives the expression text exactly as written, here BAD(1).
		assertEquals("BAD(1)", refused.getMessage());
		// A statement of another kind makes the delete converter throw DslException; it does not
		// return anything.
		assertThrows(DslException.class, () -> SfSqlUtils.convertDeleteToSoqlStmt("select Id from Account"));
		// A script of two statements is refused even when both are deletes.
		assertThrows(DslException.class, () -> SfSqlUtils.convertDeleteToSoqlStmt("delete Account; delete Contact"));
	}

	@Test
	void syntaxErrorsTellLineAndColumn() {
		// Columns are 1-based and point at the offending token: the comma is the 10th character of
		// "select Id,".
		assertError("Missing field after ','", 1, 10, "select Id,\n  from Account");
		assertError("Missing ')' for '('", 2, 7, "select Id from Account\nwhere (Name = 'a'");
		// Column 24 is where "where" starts, the last token before the text ends.
		assertError("Unexpected end of statement after 'where'", 1, 24, "select Id from Account where");
		assertError("Unterminated comment", 1, 1, "/* x\n select Id from Account");
		// Column 16 is Name, the token found where SET was expected.
		assertError("Missing SET after Account", 1, 16, "update Account Name = 'x'");
	}

	/**
	 * Checks that the full message ends with " at line L column C" and that getLine and getColumn
	 * give the same numbers. The source text labels the assertion if nothing is thrown.
	 */
	private static void assertError(String message, int line, int column, String text) {
		DslException e = assertThrows(DslException.class, () -> SfSqlUtils.parseToModel(text), text);
		assertEquals(message + " at line " + line + " column " + column, e.getMessage());
		assertEquals(line, e.getLine());
		assertEquals(column, e.getColumn());
	}

	@Test
	void selectListsAndScriptsAreSplitAsSalesforceAnswers() {
		SoqlStmt soql = SfSqlUtils.parseSoql("select Id, toLabel(Industry), count(Id), Name n, (select Id from Contacts), "
				+ "a.Owner.Name from Account a all rows");
		assertEquals("Account", soql.getSobject());
		assertTrue(soql.isAllRows());
		// Names follow Salesforce's query response. toLabel(Industry) becomes Industry, and
		// count(Id) with no alias becomes expr0. Name keeps its own name rather than the alias n,
		// a subquery takes its relationship name Contacts, and the object alias a is dropped from
		// a.Owner.Name.
		assertEquals(List.of("Id", "Industry", "expr0", "Name", "Contacts", "Owner.Name"),
				soql.getFields().stream().map(f -> f.getName()).collect(Collectors.toList()));
		// The semicolon inside the quoted 'a;b' does not split the script; each statement's model
		// class is checked by its simple name.
		assertEquals(List.of("SoqlStatement", "SoslStatement", "DeleteStatement"),
				SfSqlUtils.parseToModel("select Id from Account where Name = 'a;b'; find {x} returning Account; delete Contact")
						.getModel().getStatements().stream().map(s -> s.getClass().getSimpleName())
						.collect(Collectors.toList()));
		// * takes the object's fields not named already; other queries stay as written
		assertEquals("select Id, Industry, Name from Account; select Id from Contact", SfSqlUtils
				.expandSoql("select *, Name from Account; select Id from Contact", o -> List.of("Id", "Name", "Industry")));
	}
}
