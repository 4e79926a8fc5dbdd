/*
 * Stand-in for the host engine's log: prints each line.
 */
package mirevel.engine.context;

public class Log {

	public static void info(String msg) {
		System.out.println("[INFO] " + msg);
	}
}
