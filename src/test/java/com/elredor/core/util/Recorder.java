/*
 * Builds a dynamic proxy for any interface that appends each call, with its arguments, to a shared
 * list, so tests can check the order of callbacks.
 */
package com.elredor.core.util;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * A listener of any interface that records each call as "prefix method[arguments]".
 */
public class Recorder {
	@SuppressWarnings("unchecked")
	public static <T> T of(Class<T> type, String prefix, List<String> calls)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
		{
			switch (method.getName())
			{
				// These three are answered by identity and never recorded. That lets a listener
				// list find the same proxy again, for a duplicate add or a remove.
				case "equals": return proxy == args[0];
				case "hashCode": return System.identityHashCode(proxy);
				case "toString": return prefix;
			}
			calls.add(prefix + method.getName() + (args == null ? "" : Arrays.deepToString(args)));
			return null;
		});
	}
}
