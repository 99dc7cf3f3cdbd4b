package com.quavevex;

public final class Manifest {
	public static final class permission {
		
		/**
		 * Permission name for C2DM messages, built on the com.quavevex package name.
		 */
		public static final String C2D_MESSAGE="com.quavevex.permission.C2D_MESSAGE";
	}
}
