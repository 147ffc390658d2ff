/*
 * Stand-in for mono.android.TypeManager of the managed runtime (Mono.Android). Activate links a
 * Java-created peer to its managed type; with no managed runtime here it only records the pair.
 */
package mono.android;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class TypeManager {
    /** Each activated peer and the managed type it was activated as. */
    public static final Map<Object, String> activated = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * The signature and parameterList are ignored here; Mono.Android uses them to run the matching
     * managed constructor.
     */
    public static void Activate(String typeName, String signature, Object instance, Object[] parameterList) {
        activated.put(instance, typeName);
    }
}
