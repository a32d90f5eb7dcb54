/*
 * Undelete statement: adds nothing to DmlStatement, only marks the kind so callers can tell it
 * apart by type.
 */
package com.raldefen.sfsql.sfsql;

/**
 * undelete [from] Object [where condition] [limit n]
 */
public class UndeleteStatement extends DmlStatement {

	public UndeleteStatement(String text, int startOffset, int endOffset, String object, String whereCondition,
			Integer limit) {
		super(text, startOffset, endOffset, object, whereCondition, limit);
	}
}
