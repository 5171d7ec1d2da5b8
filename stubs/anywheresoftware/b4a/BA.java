// Stand-in for B4A's runtime, the host program that loads this library (no registry serves it).
// It holds only what com.velreria.mqtt calls. An event goes to the public method of the host
// object whose lowercased name equals the event name; there is no UI thread here.
package anywheresoftware.b4a;

import java.lang.reflect.Method;
import java.util.Locale;

public class BA {
	public static final Locale cul = Locale.US;
	public @interface Version { float value(); }
	public @interface Author { String value(); }
	public @interface ShortName { String value(); }
	public @interface Hide {}

	private final Object subs;

	public BA(Object subs) {
		this.subs = subs;
	}

	private Method sub(String name) {
		for (Method m : subs.getClass().getMethods())
			if (m.getName().toLowerCase(cul).equals(name))
				return m;
		return null;
	}

	public boolean subExists(String name) {
		return sub(name) != null;
	}

	public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub, Object... params) {
		Method m = sub(event);
		if (m == null)
			return null;
		try {
			return m.invoke(subs, params);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the sub at once on the calling thread, whereas B4A queues the event for its main
	 * thread.
	 */
	public void raiseEventFromDifferentThread(Object sender, Object container, int taskId, String event, boolean throwErrorIfMissingSub, Object[] params) {
		raiseEvent2(sender, false, event, throwErrorIfMissingSub, params);
	}
}
