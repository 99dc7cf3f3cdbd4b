package com.zenrivio.logger;

public final class Manifest {
	public static final class permission {
		/**
		 * Same string as in com.zenrivio.lib.Manifest; keep the two equal.
		 */
		public static final String C2D_MESSAGE = "com.quavevex.permission.C2D_MESSAGE";
	}
}
