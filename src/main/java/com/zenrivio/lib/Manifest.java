package com.zenrivio.lib;

public final class Manifest {
	public static final class permission {
		/**
		 * Same string as in com.zenrivio.logger.Manifest; keep the two equal.
		 */
		public static final String C2D_MESSAGE = "com.quavevex.permission.C2D_MESSAGE";
	}
}
