/*
 * Robolectric tests of BBDeviceController's public API, grouped as D1 to D4. Each test gets a new
 * temporary file as the serial node, named through the bbdevice001.serial.node property, and a
 * freshly reset StandInReader. Outcomes are read from the recorder, which keeps every listener
 * callback with its arguments. The main looper is idled after start and release calls so posted
 * callbacks arrive.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.ConnectionMode;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.SessionError;
import com.bbpos.bbdevice001.StandInReader;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The card reader SDK's jobs D1-D4 from the public entry, over serial and USB to the stand-in
 * session engine and reader.
 */
@RunWith(RobolectricTestRunner.class)
public class BBDeviceControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every callback name and argument list lands here; names is its ordered list of callback
	 * names, used to assert that a callback never came.
	 */
	private final RecordingListener recorder = new RecordingListener();
	private final List<String> names = recorder.names;
	private File node;
	private StandInReader reader;
	private BBDeviceController controller;

	/**
	 * One card used for the swipe, insert and tap cases.
	 */
	private static final StandInReader.Card CARD = new StandInReader.Card("4761739001010119", "DOE/JOHN", "2512", "201");

	@Before
	public void setUp() throws Exception {
		// The node is an empty plain file, so bytes the controller writes to it can be read back,
		// as d3 does.
		node = folder.newFile("ttyMT1");
		System.setProperty("bbdevice001.serial.node", node.getPath());
		reader = StandInReader.reset();
		// getInstance returns one shared controller, which is why tearDown releases it after every
		// test.
		controller = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), recorder());
	}

	@After
	public void tearDown() {
		// Releasing and idling ends any link and delivers the resulting callbacks before the
		// property is cleared for the next test.
		controller.releaseBBDeviceController();
		idle();
		System.clearProperty("bbdevice001.serial.node");
	}

	private BBDeviceControllerListener recorder() {
		return recorder.listener();
	}

	private static void idle() {
		// Callbacks posted to the main looper arrive only when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The arguments of the last call of that callback. */
	private Object[] last(String callback) {
		return recorder.last(callback);
	}

	private void startSerial() {
		controller.startSerial();
		idle();
		assertEquals(ConnectionMode.SERIAL, controller.getConnectionMode());
	}

	@Test
	public void d1InstanceVersionTlvAndDebugLog() {
		// A second call returns the same controller, even with a null context.
		assertSame(controller, BBDeviceController.getInstance(null, recorder()));
		assertEquals("3.1.0", BBDeviceController.getApiVersion());

		Hashtable<String, String> tlv = new Hashtable<String, String>();
		tlv.put("5F2A", "0840");
		tlv.put("DF8301", new String(new char[260]).replace('\0', 'A'));
		String encoded = BBDeviceController.encodeTlv(tlv);
		// Example: tag 5F2A, length 02, value 0840. The 260 hex digits under DF8301 are 130 bytes,
		// over 127, so the length takes the long form 81 82 before the AAAA value.
		assertTrue(encoded, encoded.startsWith("5F2A020840DF83018182AAAA"));
		assertEquals(tlv, BBDeviceController.decodeTlv(encoded));
		// The length 06 asks for six value bytes but only three follow, and the whole input
		// decodes to an empty table.
		assertTrue(BBDeviceController.decodeTlv("9F0206000000").isEmpty());

		BBDeviceController.setDebugLogEnabled(true);
		assertTrue(BBDeviceController.isDebugLogEnabled());
		BBDeviceController.getApiVersion();
		// With debug logging on, the last BBDeviceController log line names the call just made.
		// With it off, the same call adds no line.
		int logged = ShadowLog.getLogsForTag("BBDeviceController").size();
		assertTrue(ShadowLog.getLogsForTag("BBDeviceController").get(logged - 1).msg.contains("getApiVersion"));
		BBDeviceController.setDebugLogEnabled(false);
		logged = ShadowLog.getLogsForTag("BBDeviceController").size();
		BBDeviceController.getApiVersion();
		assertFalse(BBDeviceController.isDebugLogEnabled());
		assertEquals(logged, ShadowLog.getLogsForTag("BBDeviceController").size());

		startSerial();
		controller.releaseBBDeviceController();
		// Releasing the controller also closes the serial link and sets the mode back to NONE.
		last("onSerialDisconnected");
		assertEquals(ConnectionMode.NONE, controller.getConnectionMode());
	}

	@Test(expected = IllegalArgumentException.class)
	public void d1GetInstanceWantsAListener() {
		// A null listener is refused with IllegalArgumentException.
		BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), null);
	}

	@Test
	public void d2SerialConnectsAndDisconnects() {
		startSerial();
		last("onSerialConnected");
		// A second startSerial while serial is up is an error, not a reconnect. stopSerial with no
		// link reports COMM_LINK_UNINITIALIZED.
		controller.startSerial();
		assertEquals(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, last("onError")[0]);
		controller.stopSerial();
		last("onSerialDisconnected");
		assertEquals(ConnectionMode.NONE, controller.getConnectionMode());
		controller.stopSerial();
		assertEquals(Error.COMM_LINK_UNINITIALIZED, last("onError")[0]);
	}

	@Test
	public void d2SerialWithoutTheNodeFails() {
		// Points the property at a file never created, so opening the node fails:
		// FAIL_TO_START_SERIAL, the mode stays NONE, and onSerialConnected never comes.
		System.setProperty("bbdevice001.serial.node", new File(folder.getRoot(), "absent").getPath());
		controller.startSerial();
		assertEquals(Error.FAIL_TO_START_SERIAL, last("onError")[0]);
		assertEquals(ConnectionMode.NONE, controller.getConnectionMode());
		assertFalse(names.contains("onSerialConnected"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void d2UsbConnectsAndDisconnects() {
		Context context = RuntimeEnvironment.getApplication();
		controller.startUsb();
		// Without the USB host feature the controller stops at USB_NOT_SUPPORTED. With the feature
		// but no attached device it reports USB_DEVICE_NOT_FOUND.
		assertEquals(Error.USB_NOT_SUPPORTED, last("onError")[0]);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);

		controller.startUsb();
		assertEquals(Error.USB_DEVICE_NOT_FOUND, last("onError")[0]);
		assertEquals(ConnectionMode.NONE, controller.getConnectionMode());

		// UsbDevice has no public constructor, so the test builds one by reflection, passing an
		// interface implementation loaded by name.
		Class<Object> serialReader = (Class<Object>) ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.hardware.usb.IUsbSerialReader");
		UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
				ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 0x0483),
				ClassParameter.from(int.class, 0x5740), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "maker"),
				ClassParameter.from(String.class, "reader"), ClassParameter.from(String.class, "1.0"),
				ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
				ClassParameter.from(serialReader, ReflectionHelpers.newInstance(ReflectionHelpers.loadClass(
						getClass().getClassLoader(), "android.hardware.usb.IUsbSerialReader$Default"))),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false));
		// Registers the device with the shadow UsbManager with permission granted, so the third
		// startUsb connects.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		controller.startUsb();
		last("onUsbConnected");
		assertEquals(ConnectionMode.USB, controller.getConnectionMode());
		controller.getDeviceInfo();
		// Device info reports the USB link as the string "true".
		assertEquals("true", ((Hashtable<?, ?>) last("onReturnDeviceInfo")[0]).get("isUsbConnected"));
		controller.stopUsb();
		last("onUsbDisconnected");
		assertEquals(ConnectionMode.NONE, controller.getConnectionMode());
	}

	@Test
	public void d3DeviceInfoResetRawCommandAndSession() throws Exception {
		controller.isDeviceHere();
		// Before any link, isDeviceHere gives CMD_NOT_AVAILABLE rather than
		// COMM_LINK_UNINITIALIZED.
		assertEquals(Error.CMD_NOT_AVAILABLE, last("onError")[0]);
		startSerial();
		// Set on the reader after connecting and still returned by getDeviceInfo, so the info is
		// fetched at call time.
		reader.deviceInfo.put("serialNumber", "4131223344");
		controller.getDeviceInfo();
		assertEquals("4131223344", ((Hashtable<?, ?>) last("onReturnDeviceInfo")[0]).get("serialNumber"));
		controller.isDeviceHere();
		assertEquals(true, last("onDeviceHere")[0]);

		controller.internalFunction3("02A0FF03");
		// The raw hex command reaches the node byte for byte, 02 A0 FF 03, with nothing added.
		assertArrayEquals(new byte[] { 0x02, (byte) 0xA0, (byte) 0xFF, 0x03 }, Files.readAllBytes(node.toPath()));

		reader.vendorToken = "1A2B3C";
		// A token that differs in its last digit is refused with INVALID_VENDOR_TOKEN and leaves
		// no session. The exact token opens a session, and resetSession closes it.
		controller.initSession("1A2B3D");
		assertEquals(SessionError.INVALID_VENDOR_TOKEN, last("onSessionError")[0]);
		assertFalse(controller.isSessionInitialized());
		controller.initSession("1A2B3C");
		last("onSessionInitialized");
		assertTrue(controller.isSessionInitialized());
		controller.resetSession();
		assertFalse(controller.isSessionInitialized());

		controller.initSession("1A2B3C");
		// internalFunction4 resets the device (onDeviceReset), which also ends the session.
		controller.internalFunction4();
		last("onDeviceReset");
		assertFalse(controller.isSessionInitialized());
	}

	@Test
	public void d4CheckCardSwipeInsertTapAndCancel() {
		startSerial();
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("checkCardMode", CheckCardMode.SWIPE);
		controller.checkCard(data);
		assertEquals(CheckCardMode.SWIPE, last("onWaitingForCard")[0]);
		// The controller waits: no result comes until the reader is swiped.
		assertFalse(names.contains("onReturnCheckCardResult"));
		reader.swipe(CARD);
		Object[] result = last("onReturnCheckCardResult");
		assertEquals(CheckCardResult.MSR, result[0]);
		Hashtable<?, ?> card = (Hashtable<?, ?>) result[1];
		// The PAN is masked to its first six and last four digits.
		assertEquals("476173XXXXXX0119", card.get("maskedPAN"));
		assertEquals("DOE/JOHN", card.get("cardholderName"));
		assertEquals("2512", card.get("expiryDate"));

		// A card built from two track strings and false gives BAD_SWIPE with no data, and
		// startSwipe alone is enough to read it.
		reader.swipe(new StandInReader.Card("%B47617390^DOE", ";4761739001=25?", false));
		controller.startSwipe();
		result = last("onReturnCheckCardResult");
		assertEquals(CheckCardResult.BAD_SWIPE, result[0]);
		assertNull(result[1]);

		reader.insert(CARD);
		// The card is inserted before checkCard. An empty data table defaults to SWIPE_OR_INSERT,
		// and the waiting card is reported at once as INSERTED_CARD.
		controller.checkCard(new Hashtable<String, Object>());
		assertEquals(CheckCardMode.SWIPE_OR_INSERT, last("onWaitingForCard")[0]);
		assertEquals(CheckCardResult.INSERTED_CARD, last("onReturnCheckCardResult")[0]);

		data.put("checkCardMode", CheckCardMode.TAP);
		controller.checkCard(data);
		// Cancelling while waiting for a tap reports true; a new checkCard then sees the tap.
		controller.cancelCheckCard();
		assertEquals(true, last("onReturnCancelCheckCardResult")[0]);
		controller.checkCard(data);
		reader.tap(CARD);
		assertEquals(CheckCardResult.TAP_CARD_DETECTED, last("onReturnCheckCardResult")[0]);
	}

	@Test
	public void commandsWithoutALinkAreRefused() {
		// An empty raw command is INPUT_INVALID even with no link, while checkCard with no link is
		// COMM_LINK_UNINITIALIZED.
		controller.internalFunction3("");
		assertEquals(Error.INPUT_INVALID, last("onError")[0]);
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("checkCardMode", CheckCardMode.SWIPE);
		controller.checkCard(data);
		assertEquals(Error.COMM_LINK_UNINITIALIZED, last("onError")[0]);
	}
}
