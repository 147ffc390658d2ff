/*
 * Implements the payment controller listener by forwarding every callback to a managed peer in the
 * Mono runtime. Class loading registers eleven native methods, one per callback. The constructor
 * then ties the new Java object to its managed counterpart. Each public method passes its
 * arguments unchanged to its native twin. For callbacks that return boolean or int, the value the
 * payment SDK receives is whatever the managed handler returns. The reference list keeps Java
 * objects alive on behalf of the managed side.
 */
package mono.ibox.pro.sdk.external;

public class PaymentControllerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		ibox.pro.sdk.external.PaymentControllerListener
{
	public static final String __md_methods;
	static {
		// Each line binds one native method by name and JNI signature, for example
		// (Ljava/util/List;D)Z takes a List and a double and returns boolean, to the handler
		// getter and invoker type that supply its managed body.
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
		// Registration happens in the static block, so the native bodies are bound before any
		// constructor or callback on this class can run.
		mono.android.Runtime.register ("Ibox.Pro.Sdk.External.IPaymentControllerListenerImplementor, iBoxProBindingLib, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", PaymentControllerListenerImplementor.class, __md_methods);
	}


	public PaymentControllerListenerImplementor () throws java.lang.Throwable
	{
		super ();
		// Subclasses pass through here via super(), but the exact-class test stops them being
		// activated as this managed type.
		if (this.getClass () == PaymentControllerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Ibox.Pro.Sdk.External.IPaymentControllerListenerImplementor, iBoxProBindingLib, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public void onBatteryState (double state)
	{
		n_onBatteryState (state);
	}

	private native void n_onBatteryState (double state);


	/**
	 * The boolean decision comes entirely from the managed handler; this method adds no default of
	 * its own.
	 */
	public boolean onCancellationTimeout ()
	{
		return n_onCancellationTimeout ();
	}

	private native boolean n_onCancellationTimeout ();


	/**
	 * Both the list and the double go to the managed side unchanged, and the managed reply is
	 * returned as is.
	 */
	public boolean onConfirmSchedule (java.util.List list, double value)
	{
		return n_onConfirmSchedule (list, value);
	}

	private native boolean n_onConfirmSchedule (java.util.List list, double value);


	public void onError (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message)
	{
		n_onError (error, message);
	}

	private native void n_onError (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message);


	public void onFinished (ibox.pro.sdk.external.PaymentResultContext context)
	{
		n_onFinished (context);
	}

	private native void n_onFinished (ibox.pro.sdk.external.PaymentResultContext context);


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


	/**
	 * The managed handler's boolean is passed back to the SDK directly, so any decision about the
	 * failed schedule is made there.
	 */
	public boolean onScheduleCreationFailed (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message)
	{
		return n_onScheduleCreationFailed (error, message);
	}

	private native boolean n_onScheduleCreationFailed (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message);


	/**
	 * The int returned is whatever the managed handler picks for the given list; no range check
	 * against the list size happens here.
	 */
	public int onSelectApplication (java.util.List list)
	{
		return n_onSelectApplication (list);
	}

	private native int n_onSelectApplication (java.util.List list);


	public void onTransactionStarted (java.lang.String transactionId)
	{
		n_onTransactionStarted (transactionId);
	}

	private native void n_onTransactionStarted (java.lang.String transactionId);

	/**
	 * Remains null until the first monodroidAddReference call, so a peer that never stores
	 * references allocates no list.
	 */
	private java.util.ArrayList refList;
	/**
	 * An ArrayList keeps duplicates, so adding the same object twice holds two entries until the
	 * list is cleared.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * A null list means nothing was ever added, so there is nothing to clear.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
