/*
 * Stand-in for the host engine's context tree: each value is kept under its dotted path, in the
 * order set.
 */
package mirevel.engine.context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Etf {

	public static final Map<String, String> values = new LinkedHashMap<String, String>();

	public static void setChildValue(String path, String value) {
		values.put(path, value);
	}
}
