/*
 * Holds the app's JPush message permission name as a constant.
 */
package com.welnezo;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.welnezo.permission.JPUSH_MESSAGE";
	}
}
