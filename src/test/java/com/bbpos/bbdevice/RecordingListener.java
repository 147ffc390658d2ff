/*
 * Records every callback the controller makes on a listener interface, in call order, so tests can
 * read back the arguments. listener() builds a dynamic proxy that appends each callback's name and
 * arguments to two parallel lists. last() first runs the main looper's pending work and then reads
 * from those lists.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's listener in the tests: records each callback the controller makes, with its arguments.
 */
final class RecordingListener {

	final List<String> names = new ArrayList<String>();
	final List<Object[]> args = new ArrayList<Object[]>();

	BBDeviceControllerListener listener() {
		return (BBDeviceControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BBDeviceControllerListener.class }, (proxy, method, a) -> {
					if (method.getDeclaringClass() == Object.class) {
						// Object methods are answered here and never recorded. equals compares by
						// identity, hashCode is 0 and anything else (toString) returns "recorder".
						return method.getName().equals("equals") ? proxy == a[0] : method.getName().equals("hashCode") ? 0 : "recorder";
					}
					names.add(method.getName());
					// The two lists grow together, so one index pairs a callback's name with its
					// arguments.
					args.add(a);
					return null;
				});
	}

	/** The arguments of the last call of that callback, once the main looper has run what it holds. */
	Object[] last(String callback) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(callback + " not in " + names, names.contains(callback));
		// lastIndexOf picks the newest call when a callback has fired more than once.
		return args.get(names.lastIndexOf(callback));
	}
}
