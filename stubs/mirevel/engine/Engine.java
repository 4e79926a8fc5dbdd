/*
 * Stand-in for the host engine's part: finds a global function of BCM by its @Named name, passes
 * its arguments by their @Named names (an argument not given is null), calls it and prints the
 * return code and every Etf value.
 * Usage: Engine FUNCTION [name=value ...]
 */
package mirevel.engine;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

import mirevel.bcm.BCM;
import mirevel.engine.context.Etf;

public class Engine {

	public static void main(String[] args) throws Exception {
		String[] arguments = new String[args.length - 1];
		System.arraycopy(args, 1, arguments, 0, arguments.length);
		int ret = call(args[0], arguments);
		System.out.println("return " + ret);
		for (Map.Entry<String, String> e : Etf.values.entrySet())
			System.out.println(e.getKey() + "=" + e.getValue());
	}

	/** Calls the function named function with arguments given as "name=value". */
	public static int call(String function, String... arguments) throws Exception {
		Map<String, String> given = new HashMap<String, String>();
		for (String a : arguments) {
			int eq = a.indexOf('=');
			given.put(a.substring(0, eq), a.substring(eq + 1));
		}
		for (Method m : BCM.class.getMethods()) {
			Named named = m.getAnnotation(Named.class);
			if (named == null || !named.value().equals(function)
					|| !Modifier.isStatic(m.getModifiers()))
				continue;
			Annotation[][] params = m.getParameterAnnotations();
			Object[] values = new Object[params.length];
			for (int i = 0; i < params.length; i++)
				for (Annotation an : params[i])
					if (an instanceof Named)
						values[i] = given.get(((Named) an).value());
			return (Integer) m.invoke(null, values);
		}
		throw new IllegalArgumentException("no function " + function);
	}
}
