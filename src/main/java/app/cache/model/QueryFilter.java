/*
 * Named filter within a Query group, with description and drawable icon.
 */
package app.cache.model;

import com.velnefen.velnefen.R;

public class QueryFilter {

	private final int icon;
	private final Query group;
	private final String name;
	private final String description;

	/**
	 * Uses the default query-filter drawable.
	 */
	QueryFilter(Query group, String name, String description) {
		this(group, name, description, R.drawable.icon_queryfilter);
	}
	
	QueryFilter(Query group, String name, String description, int icon) {
		this.group = group;
		this.name = name;
		this.description = description;
		this.icon = icon;
	}
	
	public int getIcon() {
		return icon;
	}
	
	public String getName() {
		return name;
	}
	
	public Query getGroup() {
		return group;
	}
	
	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object another) {
		if (this == another) return true;
		if (!(another instanceof QueryFilter)) return false;
		final QueryFilter other = (QueryFilter)another;
		// group is compared by identity and name by value, matching hashCode, which uses the
		// group's identity hash.
		return (group == other.group) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return 31 * System.identityHashCode(group) + name.hashCode();
	}
}
