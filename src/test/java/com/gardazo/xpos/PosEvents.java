/*
 * Stands in for the `QPOSService` listener and lets a test wait for callbacks by name.
 * `listener()` returns a dynamic proxy that appends each call's method name and arguments to one
 * shared list under this object's monitor, wakes waiting threads, and runs any one-shot action
 * registered with `then`. `await` scans forward from a cursor and returns the first matching call.
 * The cursor moves past that call, so tests must await callbacks in the order they arrive.
 */
package com.gardazo.xpos;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records every callback a QPOSService makes (by method name, with its arguments) and lets a test
 * wait for the next one of a name.
 */
public class PosEvents {
    /**
     * Each entry is `{method name, argument array}`. Entries are never removed, so the timeout
     * message can list every callback.
     */
    private final List<Object[]> events = new ArrayList<>();
    private final Map<String, Runnable> actions = new HashMap<>();
    /**
     * The index of the first entry not yet passed over by `await`.
     */
    private int consumed = 0;

    public QPOSService.QPOSServiceListener listener() {
        return (QPOSService.QPOSServiceListener) Proxy.newProxyInstance(
                QPOSService.QPOSServiceListener.class.getClassLoader(),
                new Class<?>[]{QPOSService.QPOSServiceListener.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        // `equals` compares by identity. The other `Object` methods are answered
                        // with the identity hash.
                        return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                    }
                    Runnable action;
                    synchronized (this) {
                        // A callback with no arguments is stored as an empty array, never null, so
                        // a test may index it safely.
                        events.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
                        notifyAll();
                        // Removing the action makes it fire only once. It runs after the lock is
                        // released, so it may call into the service or this recorder without
                        // holding the monitor.
                        action = actions.remove(method.getName());
                    }
                    if (action != null) {
                        action.run();
                    }
                    return null;
                });
    }

    /** Runs action once, on the callback's own thread, inside the next callback named name. */
    public synchronized void then(String name, Runnable action) {
        actions.put(name, action);
    }

    /** The arguments of the next callback named name (earlier ones of other names are passed over). */
    public synchronized Object[] await(String name) throws InterruptedException {
        // The 30 s deadline uses the wall clock, not the clock the tests move by hand.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            for (int i = consumed; i < events.size(); i++) {
                if (events.get(i)[0].equals(name)) {
                    // Entries between the old cursor and this match, of any name, are passed over
                    // for good. For example, after `onA` is awaited, an `onB` that arrived before
                    // `onA` is no longer found.
                    consumed = i + 1;
                    return (Object[]) events.get(i)[1];
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no " + name + "; got " + names());
            }
            // `wait` releases the monitor, so the listener thread can add events; the loop rescans
            // after each wake-up.
            wait(left);
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object[] event : events) {
            names.add((String) event[0]);
        }
        return names;
    }
}
