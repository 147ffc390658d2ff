/*
 * Forwards card reader events to a managed peer in the Mono runtime. The static initializer
 * registers all twenty-one callbacks as native methods, each tied to the reader listener invoker
 * type. The constructor activates the managed counterpart for direct instances only. Every
 * callback then hands its arguments unchanged to the matching native method. Three callbacks
 * return values: onProcessOnline returns a String and onSelectApplication returns an int, both
 * taken directly from managed code. The reference list lets the managed side pin Java objects so
 * they are not collected while it holds them.
 */
package mono.ru.ibox.hardware.reader;

public class ReaderListenerImplementor
	implements
		mono.android.IGCUserPeer,
		ru.ibox.hardware.reader.ReaderListener
{
	public static final String __md_methods;
	static {
		// Entries have four colon-separated parts: native name, JNI signature, handler getter, and
		// invoker type with assembly. For example, (Ljava/lang/String;)Ljava/lang/String; marks
		// onProcessOnline as taking and returning a String.
		__md_methods = 
			"n_onAutoConfigError:()V:GetOnAutoConfigErrorHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onAutoConfigFinished:(Ljava/lang/String;Z)V:GetOnAutoConfigFinished_Ljava_lang_String_ZHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onAutoConfigProgress:(D)V:GetOnAutoConfigProgress_DHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onBatteryStatus:(I)V:GetOnBatteryStatus_IHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onCardSwiped:(Ljava/lang/String;)V:GetOnCardSwiped_Ljava_lang_String_Handler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onConnectionChanged:(Z)V:GetOnConnectionChanged_ZHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onEMVFinished:(Lru/ibox/hardware/reader/ReaderListener$TransactionResult;Ljava/lang/String;)V:GetOnEMVFinished_Lru_ibox_hardware_reader_ReaderListener_TransactionResult_Ljava_lang_String_Handler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onEMVInserted:()V:GetOnEMVInsertedHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onError:()V:GetOnErrorHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onEvent:(Lru/ibox/hardware/reader/ReaderListener$ReaderEvent;)V:GetOnEvent_Lru_ibox_hardware_reader_ReaderListener_ReaderEvent_Handler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onNFCDetected:()V:GetOnNFCDetectedHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onPinEntered:(Ljava/lang/String;)V:GetOnPinEntered_Ljava_lang_String_Handler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onPinPadPressed:(Lru/ibox/hardware/reader/ReaderListener$PinPadKeyCode;)V:GetOnPinPadPressed_Lru_ibox_hardware_reader_ReaderListener_PinPadKeyCode_Handler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onPinRequest:()V:GetOnPinRequestHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onPinTimeout:()V:GetOnPinTimeoutHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onProcessOnline:(Ljava/lang/String;)Ljava/lang/String;:GetOnProcessOnline_Ljava_lang_String_Handler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onSelectApplication:(Ljava/util/List;)I:GetOnSelectApplication_Ljava_util_List_Handler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onStartInit:()V:GetOnStartInitHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onStopInit:(Z)V:GetOnStopInit_ZHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onWaitingForCard:()V:GetOnWaitingForCardHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"n_onWaitingForCardCanceled:()V:GetOnWaitingForCardCanceledHandler:RU.Ibox.Hardware.Reader.IReaderListenerInvoker, iBoxProBindingLib\n" +
			"";
		// This binds the native declarations below to managed code. Because it sits in a static
		// block, it completes when the class loads, before any instance exists.
		mono.android.Runtime.register ("RU.Ibox.Hardware.Reader.IReaderListenerImplementor, iBoxProBindingLib, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", ReaderListenerImplementor.class, __md_methods);
	}


	public ReaderListenerImplementor () throws java.lang.Throwable
	{
		super ();
		// When a subclass is constructed, getClass() returns the subclass, so this activation is
		// skipped and the subclass activates its own managed type.
		if (this.getClass () == ReaderListenerImplementor.class)
			mono.android.TypeManager.Activate ("RU.Ibox.Hardware.Reader.IReaderListenerImplementor, iBoxProBindingLib, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public void onAutoConfigError ()
	{
		n_onAutoConfigError ();
	}

	private native void n_onAutoConfigError ();


	/**
	 * The string and the flag are passed to the managed handler in the same order and unchanged.
	 */
	public void onAutoConfigFinished (java.lang.String text, boolean flag)
	{
		n_onAutoConfigFinished (text, flag);
	}

	private native void n_onAutoConfigFinished (java.lang.String text, boolean flag);


	/**
	 * The double is forwarded as received; no scaling or range check is applied here.
	 */
	public void onAutoConfigProgress (double progress)
	{
		n_onAutoConfigProgress (progress);
	}

	private native void n_onAutoConfigProgress (double progress);


	/**
	 * The int status goes through untouched; how it is interpreted is left to the managed handler.
	 */
	public void onBatteryStatus (int status)
	{
		n_onBatteryStatus (status);
	}

	private native void n_onBatteryStatus (int status);


	public void onCardSwiped (java.lang.String cardData)
	{
		n_onCardSwiped (cardData);
	}

	private native void n_onCardSwiped (java.lang.String cardData);


	public void onConnectionChanged (boolean connected)
	{
		n_onConnectionChanged (connected);
	}

	private native void n_onConnectionChanged (boolean connected);


	/**
	 * The result enum and the data string cross to managed code together in one call.
	 */
	public void onEMVFinished (ru.ibox.hardware.reader.ReaderListener.TransactionResult result, java.lang.String data)
	{
		n_onEMVFinished (result, data);
	}

	private native void n_onEMVFinished (ru.ibox.hardware.reader.ReaderListener.TransactionResult result, java.lang.String data);


	public void onEMVInserted ()
	{
		n_onEMVInserted ();
	}

	private native void n_onEMVInserted ();


	public void onError ()
	{
		n_onError ();
	}

	private native void n_onError ();


	public void onEvent (ru.ibox.hardware.reader.ReaderListener.ReaderEvent event)
	{
		n_onEvent (event);
	}

	private native void n_onEvent (ru.ibox.hardware.reader.ReaderListener.ReaderEvent event);


	public void onNFCDetected ()
	{
		n_onNFCDetected ();
	}

	private native void n_onNFCDetected ();


	/**
	 * The PIN string is passed across unchanged and is not copied or stored in this class.
	 */
	public void onPinEntered (java.lang.String pin)
	{
		n_onPinEntered (pin);
	}

	private native void n_onPinEntered (java.lang.String pin);


	public void onPinPadPressed (ru.ibox.hardware.reader.ReaderListener.PinPadKeyCode code)
	{
		n_onPinPadPressed (code);
	}

	private native void n_onPinPadPressed (ru.ibox.hardware.reader.ReaderListener.PinPadKeyCode code);


	public void onPinRequest ()
	{
		n_onPinRequest ();
	}

	private native void n_onPinRequest ();


	public void onPinTimeout ()
	{
		n_onPinTimeout ();
	}

	private native void n_onPinTimeout ();


	/**
	 * The reader receives the managed handler's String reply directly; this method performs no
	 * null check or transformation.
	 */
	public java.lang.String onProcessOnline (java.lang.String request)
	{
		return n_onProcessOnline (request);
	}

	private native java.lang.String n_onProcessOnline (java.lang.String request);


	/**
	 * The chosen int index comes from managed code unchanged and is not checked against the list
	 * size here.
	 */
	public int onSelectApplication (java.util.List list)
	{
		return n_onSelectApplication (list);
	}

	private native int n_onSelectApplication (java.util.List list);


	public void onStartInit ()
	{
		n_onStartInit ();
	}

	private native void n_onStartInit ();


	/**
	 * The success flag passes to managed code unchanged.
	 */
	public void onStopInit (boolean success)
	{
		n_onStopInit (success);
	}

	private native void n_onStopInit (boolean success);


	public void onWaitingForCard ()
	{
		n_onWaitingForCard ();
	}

	private native void n_onWaitingForCard ();


	public void onWaitingForCardCanceled ()
	{
		n_onWaitingForCardCanceled ();
	}

	private native void n_onWaitingForCardCanceled ();

	/**
	 * Holds strong Java references requested by the managed peer. The list is created on first use
	 * and never set back to null.
	 */
	private java.util.ArrayList refList;
	/**
	 * The null check creates the list lazily on the first call; later calls append, keeping
	 * duplicates.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing drops every held reference, which makes those objects collectable again if nothing
	 * else refers to them.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
