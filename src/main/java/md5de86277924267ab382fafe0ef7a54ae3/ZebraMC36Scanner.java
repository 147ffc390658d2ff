/*
 * Extends BarcodeScanner, adding no Java methods of its own, and ties each instance to a managed
 * scanner object through the Mono for Android runtime. The static block registers the class, the
 * constructor activates the managed peer, and refList holds references for the managed side.
 */
package md5de86277924267ab382fafe0ef7a54ae3;

public class ZebraMC36Scanner
	extends md51452b6d9d0706c798b778fb478ed3cd3.BarcodeScanner
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Empty, so the registration binds no native methods for this class.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.ZebraMC36.ZebraMC36Scanner, Cleverence.Compact.Core.Zebra.MC36, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", ZebraMC36Scanner.class, __md_methods);
	}
	
	public ZebraMC36Scanner () throws java.lang.Throwable
	{
		super ();
		if (getClass () == ZebraMC36Scanner.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.ZebraMC36.ZebraMC36Scanner, Cleverence.Compact.Core.Zebra.MC36, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add, so clearing before any add does nothing.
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
