package JalbeRen;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log of the provider: messages beginning "E: " are errors, the others ("T: ") trace; both go to
 * java.util.logging under the name of the calling method.
 */
final class Log {
	private static final Logger LOGGER = Logger.getLogger("JalbeRen");

	static void log(String msg) {
		// skip(1) drops log itself, so each record carries the caller's class and method.
		StackWalker.StackFrame caller = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).get();
		LOGGER.logp(msg.startsWith("E: ") ? Level.SEVERE : Level.FINEST, caller.getClassName(), caller.getMethodName(), msg);
	}
}
