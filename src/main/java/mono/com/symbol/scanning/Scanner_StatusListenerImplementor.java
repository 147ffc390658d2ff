/*
 * Passes scanner status updates from the Java listener interface to a managed peer. The static
 * initializer registers the single native method once. The constructor activates the managed peer,
 * and onStatus hands each StatusData to it unchanged.
 */
package mono.com.symbol.scanning;

public class Scanner_StatusListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.symbol.scanning.Scanner.StatusListener
{
	public static final String __md_methods;
	static {
		// Entry format is name, JNI signature, handler getter, then invoker type and assembly, one
		// per line.
		__md_methods = 
			"n_onStatus:(Lcom/symbol/scanning/StatusData;)V:GetOnStatus_Lcom_symbol_scanning_StatusData_Handler:Com.Symbol.Scanning.Scanner/IStatusListenerInvoker, ZebraMediatekBindings\n" +
			"";
		mono.android.Runtime.register ("Com.Symbol.Scanning.Scanner+IStatusListenerImplementor, ZebraMediatekBindings, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", Scanner_StatusListenerImplementor.class, __md_methods);
	}


	public Scanner_StatusListenerImplementor () throws java.lang.Throwable
	{
		super ();
		// Only an instance of exactly this class activates here; subclasses reach this line via
		// super() and activate their own managed type.
		if (this.getClass () == Scanner_StatusListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Symbol.Scanning.Scanner+IStatusListenerImplementor, ZebraMediatekBindings, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public void onStatus (com.symbol.scanning.StatusData data)
	{
		n_onStatus (data);
	}

	private native void n_onStatus (com.symbol.scanning.StatusData data);

	/**
	 * The list is created lazily on first add, and clearing it keeps the empty list for later
	 * reuse.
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
