/*
 * Holds a language's code, name and native name. Languages sort by name and print as the name,
 * with the native name added in parentheses when the two differ.
 */
package com.priterel.profile;

/**
 * A language a profile can learn, as listed in langs.json. Sorted by name.
 */
public class Language implements Comparable<Language> {
	private String code;
	private String name;
	private String nativeName;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNativeName() {
		return nativeName;
	}

	public void setNativeName(String nativeName) {
		this.nativeName = nativeName;
	}

	@Override
	public int compareTo(Language o) {
		// Plain case-sensitive String order. A null name throws NullPointerException.
		return name.compareTo(o.name);
	}

	@Override
	public String toString() {
		// For example, name "German" and native name "Deutsch" print as "German (Deutsch)".
		return name.equals(nativeName) ? name : name + " (" + nativeName + ")";
	}
}
