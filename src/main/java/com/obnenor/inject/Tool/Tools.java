/*
 * Looks up resource ids by name and type in the running app's own package.
 */
package com.obnenor.inject.Tool;

import android.content.Context;

public class Tools {
	/**
	 * Returns the id of the app's resource with this name and type, or 0 if there is none.
	 */
	public static int findId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
