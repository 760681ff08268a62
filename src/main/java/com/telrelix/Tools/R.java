package com.telrelix.Tools;

/**
 * Looks the app's resources up by type and name, so the payment library needs no ids of its
 * own.
 */
public class R {

	// An unknown type gives a Resource in which every name is unknown.
	public static Resource getResource(String type) {
		try {
			return new Resource(Class.forName(com.ltgame.game.sgcards.c360.R.class.getName()
					+ "$" + type));
		} catch (ClassNotFoundException e) {
			return new Resource(null);
		}
	}

	// 0 when the name is unknown.
	public static int getResourceValue(Resource resource, String name) {
		try {
			return resource.type.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
