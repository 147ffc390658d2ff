/*
 * Takes Android's service-binding callbacks and hands each one to a managed object through the
 * Mono for Android runtime. The static block binds the two native methods listed in __md_methods,
 * and the constructor activates the managed peer. The two callbacks only forward their arguments.
 * refList holds objects the managed side needs kept reachable.
 */
package md5d47bb8b02f8c58c90801af9bd70f29d3;

public class PluginPinpadConnection
	implements
		mono.android.IGCUserPeer,
		android.content.ServiceConnection
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Both entries resolve through the Mono.Android service connection invoker rather than
		// through an application assembly.
		__md_methods = 
			"n_onServiceConnected:(Landroid/content/ComponentName;Landroid/os/IBinder;)V:GetOnServiceConnected_Landroid_content_ComponentName_Landroid_os_IBinder_Handler:Android.Content.IServiceConnectionInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_onServiceDisconnected:(Landroid/content/ComponentName;)V:GetOnServiceDisconnected_Landroid_content_ComponentName_Handler:Android.Content.IServiceConnectionInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.Pinpad.PluginPinpadConnection, Cleverence.Compact.Core, Version=3.0.0.211, Culture=neutral, PublicKeyToken=null", PluginPinpadConnection.class, __md_methods);
	}
	
	public PluginPinpadConnection () throws java.lang.Throwable
	{
		super ();
		// Runs only for this exact class and not for a Java subclass.
		if (getClass () == PluginPinpadConnection.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.Pinpad.PluginPinpadConnection, Cleverence.Compact.Core, Version=3.0.0.211, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}
	
	public void onServiceConnected (android.content.ComponentName name, android.os.IBinder binder)
	{
		// The binder is passed on exactly as Android delivered it, and no cast or check happens
		// here.
		n_onServiceConnected (name, binder);
	}
	
	private native void n_onServiceConnected (android.content.ComponentName name, android.os.IBinder binder);
	
	public void onServiceDisconnected (android.content.ComponentName name)
	{
		n_onServiceDisconnected (name);
	}
	
	private native void n_onServiceDisconnected (android.content.ComponentName name);
	
	/**
	 * Built on the first add; clearing keeps the empty list for later reuse.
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
