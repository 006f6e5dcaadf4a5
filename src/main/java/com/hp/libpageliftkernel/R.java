package com.hp.libpageliftkernel;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static int ic_launcher = 2130837504;
	}

	public static final class string {
		/**
		 * Application Name.
		 */
		public static int app_name = 2130903040;
	}

	public static final class style {
		/**
		 * Base application theme.
		 */
		public static int AppBaseTheme = 2130968576;

		/**
		 * Application theme.
		 */
		public static int AppTheme = 2130968577;
	}
}
