/*
 * Passes every callback of the payment SDK's PaymentControllerListener interface on to a managed
 * .NET object through the Mono for Android runtime. The static block registers the class with the
 * runtime, giving it a table that maps each native n_ method to a managed handler, and the
 * constructor then activates the matching managed object. Each public callback only calls its
 * native counterpart, and the boolean and int callbacks return the managed answer unchanged.
 * refList keeps Java objects reachable for the managed side until it clears them.
 */
package md5d47bb8b02f8c58c90801af9bd70f29d3;

public class IBoxPinpad_PaymentControllerListener
	implements
		mono.android.IGCUserPeer,
		ibox.pro.sdk.external.PaymentControllerListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry reads name:JNI signature:handler getter:invoker type and
		// assembly; the final empty string adds nothing, so there are eleven entries, one per
		// native method below.
		__md_methods = 
			"n_onBatteryState:(D)V:GetOnBatteryState_DHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onCancellationTimeout:()Z:GetOnCancellationTimeoutHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onConfirmSchedule:(Ljava/util/List;D)Z:GetOnConfirmSchedule_Ljava_util_List_DHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onError:(Libox/pro/sdk/external/PaymentController$PaymentError;Ljava/lang/String;)V:GetOnError_Libox_pro_sdk_external_PaymentController_PaymentError_Ljava_lang_String_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onFinished:(Libox/pro/sdk/external/PaymentResultContext;)V:GetOnFinished_Libox_pro_sdk_external_PaymentResultContext_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onPinEntered:()V:GetOnPinEnteredHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onPinRequest:()V:GetOnPinRequestHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onReaderEvent:(Libox/pro/sdk/external/PaymentController$ReaderEvent;)V:GetOnReaderEvent_Libox_pro_sdk_external_PaymentController_ReaderEvent_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onScheduleCreationFailed:(Libox/pro/sdk/external/PaymentController$PaymentError;Ljava/lang/String;)Z:GetOnScheduleCreationFailed_Libox_pro_sdk_external_PaymentController_PaymentError_Ljava_lang_String_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onSelectApplication:(Ljava/util/List;)I:GetOnSelectApplication_Ljava_util_List_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onTransactionStarted:(Ljava/lang/String;)V:GetOnTransactionStarted_Ljava_lang_String_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"";
		// The static block runs when the class is initialized, which is before any instance can
		// call a native method, so every n_ method is bound before its first use.
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.Pinpad.IBoxPinpad+PaymentControllerListener, Cleverence.Compact.Core, Version=3.0.0.211, Culture=neutral, PublicKeyToken=null", IBoxPinpad_PaymentControllerListener.class, __md_methods);
	}
	
	public IBoxPinpad_PaymentControllerListener () throws java.lang.Throwable
	{
		super ();
		// For a Java subclass this check fails and no activation happens here; the empty signature
		// and empty argument array select the managed constructor that takes no arguments.
		if (getClass () == IBoxPinpad_PaymentControllerListener.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.Pinpad.IBoxPinpad+PaymentControllerListener, Cleverence.Compact.Core, Version=3.0.0.211, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}
	
	public void onBatteryState (double level)
	{
		n_onBatteryState (level);
	}
	
	private native void n_onBatteryState (double level);
	
	public boolean onCancellationTimeout ()
	{
		// The boolean comes entirely from the managed handler; nothing on the Java side adds a
		// default or changes it.
		return n_onCancellationTimeout ();
	}
	
	private native boolean n_onCancellationTimeout ();
	
	public boolean onConfirmSchedule (java.util.List schedule, double amount)
	{
		// The raw List and the amount reach the managed handler exactly as the SDK passed them.
		return n_onConfirmSchedule (schedule, amount);
	}
	
	private native boolean n_onConfirmSchedule (java.util.List schedule, double amount);
	
	public void onError (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message)
	{
		n_onError (error, message);
	}
	
	private native void n_onError (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message);
	
	public void onFinished (ibox.pro.sdk.external.PaymentResultContext result)
	{
		n_onFinished (result);
	}
	
	private native void n_onFinished (ibox.pro.sdk.external.PaymentResultContext result);
	
	public void onPinEntered ()
	{
		n_onPinEntered ();
	}
	
	private native void n_onPinEntered ();
	
	public void onPinRequest ()
	{
		n_onPinRequest ();
	}
	
	private native void n_onPinRequest ();
	
	public void onReaderEvent (ibox.pro.sdk.external.PaymentController.ReaderEvent event)
	{
		n_onReaderEvent (event);
	}
	
	private native void n_onReaderEvent (ibox.pro.sdk.external.PaymentController.ReaderEvent event);
	
	public boolean onScheduleCreationFailed (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message)
	{
		// Same arguments as onError, but this callback also returns the managed handler's boolean.
		return n_onScheduleCreationFailed (error, message);
	}
	
	private native boolean n_onScheduleCreationFailed (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message);
	
	public int onSelectApplication (java.util.List applications)
	{
		// The int is returned unchecked; nothing here compares it with applications.size().
		return n_onSelectApplication (applications);
	}
	
	private native int n_onSelectApplication (java.util.List applications);
	
	public void onTransactionStarted (java.lang.String transactionId)
	{
		n_onTransactionStarted (transactionId);
	}
	
	private native void n_onTransactionStarted (java.lang.String transactionId);
	
	/**
	 * Created on first add and only cleared afterwards, never set back to null; while this peer is
	 * alive, the list's strong references keep every added object alive.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Duplicates are kept, so an object added twice takes two slots.
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Does nothing if nothing was ever added, because refList is then still null.
		if (refList != null)
			refList.clear ();
	}
}
