/*
 * Acts as an android.content.ServiceConnection whose callbacks are all handled by a managed object
 * bound through the Mono for Android runtime. Registration in the static block connects the native
 * n_ methods named in __md_methods, activation in the constructor creates the managed peer, and
 * each callback only forwards its arguments. refList is where the managed side keeps objects
 * alive.
 */
package md5d47bb8b02f8c58c90801af9bd70f29d3;

public class SberbankSDKPluginConnection
	implements
		mono.android.IGCUserPeer,
		android.content.ServiceConnection
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Two entries, one per native method, each naming the Mono.Android invoker that supplies
		// its handler.
		__md_methods = 
			"n_onServiceConnected:(Landroid/content/ComponentName;Landroid/os/IBinder;)V:GetOnServiceConnected_Landroid_content_ComponentName_Landroid_os_IBinder_Handler:Android.Content.IServiceConnectionInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_onServiceDisconnected:(Landroid/content/ComponentName;)V:GetOnServiceDisconnected_Landroid_content_ComponentName_Handler:Android.Content.IServiceConnectionInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.Pinpad.SberbankSDKPluginConnection, Cleverence.Compact.Core, Version=3.0.0.211, Culture=neutral, PublicKeyToken=null", SberbankSDKPluginConnection.class, __md_methods);
	}
	
	public SberbankSDKPluginConnection () throws java.lang.Throwable
	{
		super ();
		// Only an instance of exactly this class triggers activation, here of the managed type
		// with no arguments.
		if (getClass () == SberbankSDKPluginConnection.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.Pinpad.SberbankSDKPluginConnection, Cleverence.Compact.Core, Version=3.0.0.211, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}
	
	public void onServiceConnected (android.content.ComponentName name, android.os.IBinder binder)
	{
		n_onServiceConnected (name, binder);
	}
	
	private native void n_onServiceConnected (android.content.ComponentName name, android.os.IBinder binder);
	
	public void onServiceDisconnected (android.content.ComponentName name)
	{
		// Only the component name arrives on disconnect; any binder that was held earlier is no
		// longer passed.
		n_onServiceDisconnected (name);
	}
	
	private native void n_onServiceDisconnected (android.content.ComponentName name);
	
	/**
	 * Stays null until the first add; after that it is only cleared, never released.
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
