/*
 * Stand-in for mono.android.IGCUserPeer of the managed runtime (Mono.Android): the interface every
 * generated Java peer implements so the runtime's collector can hold and drop references for it.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
