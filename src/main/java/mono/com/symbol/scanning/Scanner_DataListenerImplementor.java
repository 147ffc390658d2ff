/*
 * Lets the scanner library deliver scan results to a managed object running in the Mono runtime.
 * Loading the class registers its one native method against a managed type. The constructor then
 * links each new instance to a managed peer. When the scanner calls onData, the collection is
 * passed straight through to that peer.
 */
package mono.com.symbol.scanning;

public class Scanner_DataListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.symbol.scanning.Scanner.DataListener
{
	public static final String __md_methods;
	static {
		// Each newline-terminated entry lists the native method name, its JNI signature, the
		// managed handler getter, and the invoker type with its assembly; the trailing empty
		// string only closes the concatenation.
		__md_methods = 
			"n_onData:(Lcom/symbol/scanning/ScanDataCollection;)V:GetOnData_Lcom_symbol_scanning_ScanDataCollection_Handler:Com.Symbol.Scanning.Scanner/IDataListenerInvoker, ZebraMediatekBindings\n" +
			"";
		// This runs in the static initializer, so the native method is bound once, when the class
		// loads and before any instance can receive a callback.
		mono.android.Runtime.register ("Com.Symbol.Scanning.Scanner+IDataListenerImplementor, ZebraMediatekBindings, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", Scanner_DataListenerImplementor.class, __md_methods);
	}


	public Scanner_DataListenerImplementor () throws java.lang.Throwable
	{
		super ();
		// The exact-class check skips activation for subclasses, which pass through here via
		// super() and activate their own managed type instead.
		if (this.getClass () == Scanner_DataListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Symbol.Scanning.Scanner+IDataListenerImplementor, ZebraMediatekBindings, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public void onData (com.symbol.scanning.ScanDataCollection collection)
	{
		n_onData (collection);
	}

	private native void n_onData (com.symbol.scanning.ScanDataCollection collection);

	/**
	 * Objects added here stay strongly reachable from this peer. The Java garbage collector
	 * therefore keeps them while the managed side still needs them.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
