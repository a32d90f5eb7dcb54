/*
 * Gives each instance a random UUID name when it is built, and bases equality and hashing on that
 * name alone. Two holders are therefore equal only when their names match.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.ui.UiUtils;

public class NameHolder {

	private String name;

	public NameHolder() {
		name = UiUtils.randomUuid();
	}
	
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null name hashes as 0, which matches equals treating two null names as equal.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NameHolder other = (NameHolder) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
	
	
}
