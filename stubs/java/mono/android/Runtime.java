/*
 * Stand-in for mono.android.Runtime of the managed runtime (Mono.Android), which is not here.
 * register binds each peer's `private native n_*` methods from its __md_methods table through the
 * stand-in native library (stubs/native/monodroid.c, JNI RegisterNatives), so that every call of a
 * peer's callback reaches dispatch: it records the managed type, method and arguments, and answers
 * what the handler that the host set returns, else the return type's default. No managed logic.
 */
package mono.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Runtime {
    /** One call of a peer's native method, as the managed side would receive it. */
    public static final class Call {
        public final String type;
        public final String method;
        public final Object peer;
        public final Object[] args;

        Call(String type, String method, Object peer, Object[] args) {
            this.type = type;
            this.method = method;
            this.peer = peer;
            this.args = args;
        }

        @Override
        public String toString() {
            return type.split(",")[0] + "." + method + Arrays.toString(args);
        }
    }

    /** Plays the managed side: answers a call (Boolean, Integer or String as the method returns). */
    public interface Handler {
        Object answer(Call call);
    }

    public static volatile Handler handler;
    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private static final Map<Class<?>, String> types = new ConcurrentHashMap<>();

    static {
        System.loadLibrary("monodroid");
    }

    public static void register(String managedType, Class<?> type, String methods) {
        types.put(type, managedType);
        for (String entry : methods.split("\n")) {
            if (!entry.isEmpty()) {
                String[] fields = entry.split(":");
                bind(type, fields[0], fields[1]);
            }
        }
    }

    private static native void bind(Class<?> type, String name, String signature);

    /** Called from the native side: the caller's frame is the bound native method. */
    private static Object dispatch(Object peer, Object[] args) {
        StackWalker.StackFrame method = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.filter(StackWalker.StackFrame::isNativeMethod).findFirst()).get();
        Call call = new Call(types.get(method.getDeclaringClass()), method.getMethodName(), peer, args);
        calls.add(call);
        Handler current = handler;
        Object answer = current == null ? null : current.answer(call);
        Class<?> returns = method.getMethodType().wrap().returnType();
        return returns == Void.class ? null : returns.cast(answer);
    }
}
