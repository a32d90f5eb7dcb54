/*
 * Immutable description of one select item, built by the parser: kind, source text, response key,
 * alias, nested subquery and source offsets.
 */
package com.raldefen.sfsql.sfsql;

/**
 * One item of a select list. The name is the key under which Salesforce returns the item's value:
 * the field path for a plain field and for toLabel/convertCurrency/format of a field, the
 * relationship for a subquery or a TYPEOF, and exprN for an aggregate or other function without an
 * alias (N counts the unaliased ones from 0, as Salesforce does).
 */
public class SelectField {

	/**
	 * star is a bare *, fields is FIELDS(...), function is any other name followed by '(', and
	 * field is a plain path.
	 */
	public enum Kind {
		field, function, subquery, typeof, star, fields
	}

	private final Kind kind;
	private final String text;
	/**
	 * For star and FIELDS(...) the parser sets this to the item text; for an aliased function that
	 * wraps no single field it is the text too.
	 */
	private final String name;
	private final String alias;
	/**
	 * Non-null only for kind subquery.
	 */
	private final SoqlStatement subquery;
	private final int startOffset;
	/**
	 * End of the item's last token before any alias; e.g. for "Name n" it is the end of Name, not
	 * of n.
	 */
	private final int endOffset;

	public SelectField(Kind kind, String text, String name, String alias, SoqlStatement subquery, int startOffset,
			int endOffset) {
		this.kind = kind;
		this.text = text;
		this.name = name;
		this.alias = alias;
		this.subquery = subquery;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	public Kind getKind() {
		return kind;
	}

	/** The item as written, without its alias. */
	public String getText() {
		return text;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	/** The key of the value in the query response: the alias when there is one, else the name. */
	public String getSoqlResponseName() {
		return alias != null ? alias : name;
	}

	public SoqlStatement getSubquery() {
		return subquery;
	}

	public boolean isSubquery() {
		return kind == Kind.subquery;
	}

	public boolean isStar() {
		return kind == Kind.star;
	}

	/** True for the items that give a value in the response (all but * and FIELDS(...)). */
	public boolean isValueField() {
		return kind != Kind.star && kind != Kind.fields;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	@Override
	public String toString() {
		// Rebuilds the item with its alias after one space; comments or extra spaces that stood
		// between them are lost.
		return alias == null ? text : text + " " + alias;
	}
}
