/*
 * Turns script text into tokens in one forward pass, keeping a cursor plus the current line and
 * the offset where that line starts so each token and each error carries a 1-based line and
 * column. tokenize repeats skipBlanksAndComments then next until the text is used up; next picks
 * the token kind by its first character. Any character it does not know becomes a one-character op
 * token, so lexing fails only on an unterminated comment, string or brace.
 */
package com.raldefen.sfsql.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits statement text into tokens. Comments (// to the end of the line, /* ... *&#47;) and white
 * space are dropped; offsets of the tokens refer to the original text.
 */
final class SfSqlLexer {

	private final String src;
	/**
	 * Cursor into src; every helper reads and moves this one position.
	 */
	private int pos;
	private int line = 1;
	/**
	 * Offset of the first character of the current line, used to turn offsets into columns.
	 */
	private int lineStart;

	SfSqlLexer(String src) {
		// Null is treated as an empty script, which yields no tokens.
		this.src = src == null ? "" : src;
	}

	/**
	 * A new lexer is needed per text, as the position state is not reset.
	 */
	List<Token> tokenize() {
		List<Token> tokens = new ArrayList<>();
		while (true) {
			skipBlanksAndComments();
			if (pos >= src.length()) {
				return tokens;
			}
			tokens.add(next());
		}
	}

	private void skipBlanksAndComments() {
		while (pos < src.length()) {
			char c = src.charAt(pos);
			// Line counting happens only on '\n', so a lone '\r' does not start a line.
			if (c == '\n') {
				pos++;
				line++;
				lineStart = pos;
			} else if (Character.isWhitespace(c)) {
				pos++;
			} else if (c == '/' && peek(1) == '/') {
				while (pos < src.length() && src.charAt(pos) != '\n') {
					pos++;
				}
			} else if (c == '/' && peek(1) == '*') {
				// The comment's start is kept so an unterminated comment is reported where it
				// opens.
				int startLine = line, startCol = column(pos);
				pos += 2;
				while (pos < src.length() && !(src.charAt(pos) == '*' && peek(1) == '/')) {
					// advance, not pos++, so newlines inside the comment still move the line
					// count.
					advance();
				}
				if (pos >= src.length()) {
					throw new DslException("Unterminated comment", startLine, startCol);
				}
				pos += 2;
			} else {
				return;
			}
		}
	}

	private Token next() {
		int start = pos;
		int startLine = line;
		int startCol = column(pos);
		char c = src.charAt(pos);

		// The same quote character opens and closes; a backslash skips the next character, so \'
		// inside '...' does not end the string. Quotes stay in the token text.
		if (c == '\'' || c == '"') {
			pos++;
			while (pos < src.length() && src.charAt(pos) != c) {
				if (src.charAt(pos) == '\\' && pos + 1 < src.length()) {
					pos++;
				}
				advance();
			}
			if (pos >= src.length()) {
				throw new DslException("Unterminated string", startLine, startCol);
			}
			pos++;
			return token(Token.Type.string, start, startLine, startCol);
		}
		// SOSL search term in braces, read up to the first '}', with the same backslash escape as
		// strings.
		if (c == '{') {
			pos++;
			while (pos < src.length() && src.charAt(pos) != '}') {
				if (src.charAt(pos) == '\\' && pos + 1 < src.length()) {
					pos++;
				}
				advance();
			}
			if (pos >= src.length()) {
				throw new DslException("Missing closing brace of the search term", startLine, startCol);
			}
			pos++;
			return token(Token.Type.brace, start, startLine, startCol);
		}
		// Words include digits, '.', '_' and '$', so numbers, paths like Account.Name and globals
		// like $User are single word tokens.
		if (isWordChar(c)) {
			while (pos < src.length() && isWordChar(src.charAt(pos))) {
				pos++;
			}
			return token(Token.Type.word, start, startLine, startCol);
		}
		// ':' followed by a word character is a bind variable such as :name; a lone ':' falls
		// through to an op token.
		if (c == ':' && pos + 1 < src.length() && isWordChar(src.charAt(pos + 1))) {
			pos++;
			while (pos < src.length() && isWordChar(src.charAt(pos))) {
				pos++;
			}
			return token(Token.Type.bind, start, startLine, startCol);
		}
		// Every remaining case is one character, so the cursor moves past it first.
		pos++;
		switch (c) {
		case '(':
			return token(Token.Type.lparen, start, startLine, startCol);
		case ')':
			return token(Token.Type.rparen, start, startLine, startCol);
		case ',':
			return token(Token.Type.comma, start, startLine, startCol);
		case ';':
			return token(Token.Type.semicolon, start, startLine, startCol);
		case '*':
			return token(Token.Type.star, start, startLine, startCol);
		case '!':
		case '<':
		case '>':
		case '=':
			// Takes a second character for <=, >=, !=, == and <>.
			if (pos < src.length() && (src.charAt(pos) == '=' || (c == '<' && src.charAt(pos) == '>'))) {
				pos++;
			}
			return token(Token.Type.op, start, startLine, startCol);
		case '&':
		case '|':
			// Doubles into && or ||; a single & or | stays one character.
			if (pos < src.length() && src.charAt(pos) == c) {
				pos++;
			}
			return token(Token.Type.op, start, startLine, startCol);
		default:
			// Any other character, e.g. '+' or '-', becomes a one-character operator.
			return token(Token.Type.op, start, startLine, startCol);
		}
	}

	private Token token(Token.Type type, int start, int startLine, int startCol) {
		// Token text is the source from start to the current cursor, so next must move pos before
		// calling this.
		return new Token(type, src.substring(start, pos), start, pos, startLine, startCol);
	}

	private void advance() {
		if (src.charAt(pos) == '\n') {
			line++;
			// The next line starts just after the newline character.
			lineStart = pos + 1;
		}
		pos++;
	}

	private char peek(int ahead) {
		// Returns 0 past the end, which matches none of the characters tested.
		return pos + ahead < src.length() ? src.charAt(pos + ahead) : 0;
	}

	private int column(int offset) {
		// 1-based: e.g. in "a\n  b" the b at offset 4, with lineStart 2, is column 3.
		return offset - lineStart + 1;
	}

	private static boolean isWordChar(char c) {
		// '.' is a word character, so a token can start with '.'; the parser skips such words when
		// collecting fields.
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
	}
}
