/*
 * Tree node holding a name, value and label, whose natural order compares names case-insensitively
 * for sorting entries.
 */
package com.bbpos.bbdevice;

import java.util.List;

final class SortableEntry implements Comparable {
	public boolean selected;
	public String name;
	public String value;
	public String label;
	public List<SortableEntry> children;

	@Override
	public final int compareTo(Object another) {
		SortableEntry other = (SortableEntry)another;
		// Throws ClassCastException for another type and NullPointerException when either name is
		// null.
		return name.compareToIgnoreCase(other.name);
	}
}
