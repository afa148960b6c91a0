/*
 * Logging gate: while enabled is false, the debug methods return -1 without logging and exceptions
 * are not printed.
 */
package app.logging;

public class DebugLog {

	private static boolean enabled;
	

	public static boolean isEnabled() {
		return enabled;
	}

	public static int debug(String tag, String msg) {
		if (enabled) {
			return android.util.Log.d(tag, msg);
		} else {
			return -1;
		}
	}

	/**
	 * Formatting happens only when enabled, so disabled calls pay no String.format cost.
	 */
	public static int debugFormat(String tag, String format, Object... args) {
		if (enabled) {
			return android.util.Log.d(tag, String.format(format, args));
		} else {
			return -1;
		}
	}

	public static void logException(Throwable ex) {
		if (enabled) {
			ex.printStackTrace();
		}
	}

}
