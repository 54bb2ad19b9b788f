/*
 * Immutable row data for the themes list: a code and a display name.
 */
package common;

/**
 * A row of the themes list. A code of zero or one character marks a letter header.
 */
public class ThemeItem {
	private final String code;
	private final String name;

	public ThemeItem(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
