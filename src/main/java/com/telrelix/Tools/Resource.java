package com.telrelix.Tools;

/**
 * One type of the app's resources (drawable, string, layout, id, …).
 */
public class Resource {
	final Class<?> type;

	Resource(Class<?> type) {
		this.type = type;
	}
}
