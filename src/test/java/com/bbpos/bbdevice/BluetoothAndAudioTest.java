/*
 * Drives the card reader controller through its public methods under Robolectric's Bluetooth,
 * Looper and broadcast shadows, and checks which listener callbacks fire and with what arguments.
 * Each test gets a new controller singleton whose listener is a dynamic proxy that appends every
 * callback's name and arguments to two parallel lists. The last() helper drains the main looper
 * and polls those lists. Audio tests send a sticky headset-plug broadcast, call startAudio, and
 * script the StandInReader (volume needed, inserted card, keys, device info) before each
 * controller call. tearDown releases the controller and drains the looper so queued work does not
 * reach the next test.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bbpos.bb03z.AudioController;
import com.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError;
import com.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.ConnectionMode;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;
import com.bbpos.bbdevice.BBDeviceController.ReadNdefRecord;
import com.bbpos.bbdevice.BBDeviceController.SessionError;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;
import com.bbpos.bbdevice001.StandInReader;
import com.google.zxing.BarcodeFormat;
import com.zebra.adc.decoder.BarcodeLabel;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The card reader SDK's Bluetooth and audio-jack links (D2), the commands over the audio jack
 * (D3-D10) and its barcode reader (D11), from the public entry, under Robolectric's Bluetooth
 * shadows and the stand-in audio engine and reader.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAndAudioTest {

	/**
	 * The bytes that the hex command "02A0FF03" passed to internalFunction3 must arrive as,
	 * whether over the RFCOMM socket or the GATT write.
	 */
	private static final byte[] RAW = { 0x02, (byte) 0xA0, (byte) 0xFF, 0x03 };
	private static final String PAN = "4761739001010119";
	private static final String DEBIT = "A0000000032010";

	/**
	 * Callback names in call order; args holds the same call's argument array at the same index,
	 * so lastIndexOf on names finds the matching arguments.
	 */
	private final List<String> names = new ArrayList<String>();
	private final List<Object[]> args = new ArrayList<Object[]>();
	private Application app;
	private BluetoothAdapter adapter;
	private StandInReader reader;
	private BBDeviceController controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Without these grants the Bluetooth scan and connect calls would be refused by the
		// shadowed platform.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// StandInReader.reset hands back reader state that the tests then script: cards, keys,
		// AIDs, CAPKs and the audio volume needed.
		reader = StandInReader.reset();
		// The controller is a singleton that outlives a test: a new one for this test's application.
		ReflectionHelpers.setStaticField(BBDeviceController.class, "instance", null);
		// Every listener method is recorded; equals is answered by identity so the controller can
		// compare listeners, and every other call returns null.
		controller = BBDeviceController.getInstance(app, (BBDeviceControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { BBDeviceControllerListener.class }, (proxy, method, a) -> {
					names.add(method.getName());
					args.add(a);
					return method.getName().equals("equals") ? proxy == a[0] : null;
				}));
	}

	@After
	public void tearDown() {
		// Releasing and then draining the looper runs any disconnect or stop callbacks now rather
		// than in the next test.
		controller.releaseBBDeviceController();
		idle();
		// Clears the barcode property so a later test starts without it.
		System.clearProperty("barcode.imager.frame");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The arguments of the last call of that callback, once the main looper has run what it holds,
	 * waiting up to two seconds for it.
	 */
	private Object[] last(String callback) throws InterruptedException {
		idle();
		// Polls up to 200 times with a 10 ms sleep, about two seconds, for callbacks posted from
		// other threads; each pass drains the looper again so posted callbacks run.
		for (int i = 0; i < 200 && !names.contains(callback); i++) {
			idle();
			Thread.sleep(10);
		}
		// The failure message lists every callback seen so far, which shows what came instead.
		assertTrue(callback + " not in " + names, names.contains(callback));
		// lastIndexOf returns the most recent call, so a callback fired earlier in the same test
		// is shadowed by the newer one.
		return args.get(names.lastIndexOf(callback));
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** A headset-plug broadcast, as Android sends it (sticky) for the audio jack. */
	private void plug(int state) {
		// Being sticky, the last plug state is also delivered to a receiver registered later,
		// which is why plugging before startAudio still reports onAudioDevicePlugged.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", state));
		idle();
	}

	@Test
	public void bluetoothClassicScanConnectCommandDisconnect() throws Exception {
		BluetoothDevice wisePad = device("00:11:22:33:44:55", "WisePad 2 0123");
		// Only names starting with one of these prefixes should be reported; the scan stops after
		// 5 seconds.
		controller.startBTScan(new String[] { "Chipper", "WisePad" }, 5);
		assertTrue(adapter.isDiscovering());
		for (BluetoothDevice found : new BluetoothDevice[] { device("00:11:22:33:44:66", "Headset"), wisePad }) {
			// The headset is broadcast as found too, but the expected result below holds only the
			// WisePad, so unmatched names are filtered out.
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		assertEquals(Collections.singletonList(wisePad), last("onBTReturnScanResults")[0]);
		// Advancing the shadowed clock by the scan's 5 seconds fires the scan timeout and stops
		// discovery.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		last("onBTScanTimeout");
		assertFalse(adapter.isDiscovering());

		controller.startBTScan(new String[] { "WisePad" }, 0);
		controller.stopBTScan();
		last("onBTScanStopped");

		controller.connectBT(wisePad);
		assertSame(wisePad, last("onBTConnected")[0]);
		assertEquals(ConnectionMode.BLUETOOTH, controller.getConnectionMode());
		// The hex string becomes raw bytes on the connected socket; they are read back from the
		// shadow socket's output sink.
		controller.internalFunction3("02A0FF03");
		byte[] sent = new byte[RAW.length];
		new DataInputStream(shadowOf(BluetoothManager.connectedSocket).getOutputStreamSink()).readFully(sent);
		assertArrayEquals(RAW, sent);

		controller.disconnectBT();
		last("onBTDisconnected");
		assertEquals(ConnectionMode.NONE, controller.getConnectionMode());
	}

	@Test
	public void bluetoothConnectThatFailsLeavesNoMode() throws Exception {
		BluetoothDevice wisePad = device("00:11:22:33:44:55", "WisePad 2 0123");
		// A socket whose connect throws and which is already closed, handed straight to the
		// controller so the connection attempt fails.
		BluetoothSocket socket = wisePad.createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).setConnectException(new IOException("reader switched off"));
		socket.close();
		controller.internalFunction1(wisePad, socket);
		assertEquals(Error.FAIL_TO_START_BT, last("onError")[0]);
		assertEquals(ConnectionMode.NONE, controller.getConnectionMode());
		// After the failed connection a new scan still starts, so the failure leaves the adapter
		// usable.
		controller.startBTScan(new String[] { "WisePad" }, 0);
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void bluetoothLowEnergyScanConnectCommandDisconnect() throws Exception {
		// Robolectric reports no BLE support unless the feature is set; with it and an LE device
		// type the scan goes through the LE scanner.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothDevice chipper = device("00:11:22:33:44:77", "Chipper 2X");
		shadowOf(chipper).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(chipper, null, -50, 0));
		controller.startBTScan(new String[] { "Chipper" }, 5);
		assertEquals(Collections.singletonList(chipper), last("onBTReturnScanResults")[0]);

		controller.connectBT(chipper);
		BluetoothGatt gatt = shadowOf(chipper).getBluetoothGatts().get(0);
		// A service with one notify-only and one writable characteristic; the assertion below
		// checks that the controller chose the writable one for commands.
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ));
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(write);
		shadowOf(gatt).addDiscoverableService(service);
		// Reporting the GATT connection lets the controller discover the added service and then
		// report onBTConnected.
		shadowOf(gatt).notifyConnection(chipper.getAddress());
		assertSame(chipper, last("onBTConnected")[0]);
		assertEquals(write.getUuid(), BluetoothManager.characteristicUuid);
		controller.internalFunction3("02A0FF03");
		assertArrayEquals(RAW, shadowOf(gatt).getLatestWrittenBytes());

		controller.disconnectBT();
		last("onBTDisconnected");
		// Disconnecting must also close the GATT client.
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void audioStartPlugUnplugAndStop() throws Exception {
		controller.startAudio();
		last("onNoAudioDeviceDetected");
		controller.stopAudio();
		// The plug event arrives after stopAudio, so no plugged callback is expected.
		plug(1);
		assertFalse("plug events are followed only while audio is started", names.contains("onAudioDevicePlugged"));

		controller.startAudio();
		last("onAudioDevicePlugged");
		assertTrue(controller.isAudioDevicePlugged());
		assertEquals(ConnectionMode.AUDIO, controller.getConnectionMode());
		plug(0);
		last("onAudioDeviceUnplugged");
		assertFalse(controller.isAudioDevicePlugged());
		controller.stopAudio();
		assertEquals(ConnectionMode.NONE, controller.getConnectionMode());
	}

	@Test
	public void audioAutoConfigProgressCompletedCancelledAndNotSupported() throws Exception {
		plug(1);
		controller.startAudio();
		// The reader answers only once the configured level reaches 6, so the automatic search
		// needs six steps of AUTO_CONFIG_STEP_MS.
		reader.audioVolumeNeeded = 6;
		controller.startAudioAutoConfig();
		// Advancing six steps gives six progress updates, the last reporting 40.0, followed by
		// completion with the found value "6".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6 * AudioController.AUTO_CONFIG_STEP_MS));
		assertEquals(6, Collections.frequency(names, "onAudioAutoConfigProgressUpdate"));
		assertEquals(40.0, last("onAudioAutoConfigProgressUpdate")[0]);
		assertArrayEquals(new Object[] { false, "6" }, last("onAudioAutoConfigCompleted"));

		controller.startAudioAutoConfig();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioController.AUTO_CONFIG_STEP_MS));
		// Cancelling after one step reports INTERRUPTED rather than completion.
		controller.cancelAudioAutoConfig();
		assertEquals(AudioAutoConfigError.INTERRUPTED, last("onAudioAutoConfigError")[0]);

		reader.audioVolumeNeeded = 16;
		controller.startAudioAutoConfig();
		// A needed level of 16 is not reached within 15 steps, and the search ends with
		// PHONE_NOT_SUPPORTED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15 * AudioController.AUTO_CONFIG_STEP_MS));
		assertEquals(AudioAutoConfigError.PHONE_NOT_SUPPORTED, last("onAudioAutoConfigError")[0]);
	}

	@Test
	public void audioSettingsAndCheckCard() throws Exception {
		plug(1);
		controller.startAudio();
		reader.audioVolumeNeeded = 6;
		// A manual setting of 5 is below the 6 the reader needs, so the next command gets no
		// answer and ends in a timeout.
		controller.setAudioAutoConfig("5");
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
		controller.checkCard(data);
		assertEquals(Error.TIMEOUT, last("onError")[0]);

		// After the reset the reader answers again, and the same card check reaches
		// onWaitingForCard.
		controller.resetAudioConfig();
		data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
		controller.checkCard(data);
		assertEquals(CheckCardMode.SWIPE_OR_INSERT, last("onWaitingForCard")[0]);
		reader.swipe(new StandInReader.Card("5413330089010012", "DOE/JANE", "2612", "101"));
		Object[] result = last("onReturnCheckCardResult");
		assertEquals(CheckCardResult.MSR, result[0]);
		// The masked PAN keeps the first six and last four digits: 5413330089010012 becomes
		// 541333XXXXXX0012.
		assertEquals("541333XXXXXX0012", ((Hashtable<?, ?>) result[1]).get("maskedPAN"));
	}

	/** A chip card with a credit and a debit application and an offline PIN; the reader takes both, with their CAPK. */
	private StandInReader.Card chipCard() {
		// The last two arguments become the track 2 expiry and service code (compare the track 2
		// value checked in CardReaderSessionTest).
		StandInReader.Card card = new StandInReader.Card(PAN, "DOE/JOHN", "2502", "201");
		card.applications.put("A0000000031010", "CREDIT");
		card.applications.put(DEBIT, "DEBIT");
		card.pin = "4321";
		// An AID entry with this RID and a CAPK for the same RID are loaded so the terminal
		// accepts the card's applications.
		Hashtable<String, String> aid = new Hashtable<String, String>();
		aid.put("9F06", "A000000003");
		reader.aids.add(aid);
		CAPK capk = new CAPK();
		capk.rid = "A000000003";
		capk.index = "92";
		capk.exponent = "03";
		capk.modulus = "996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF6514EC060195318FD43BE9B8F0CC669E3F";
		capk.location = "01";
		reader.capks.add(TlvUtil.convertCapk(capk));
		return card;
	}

	@Test
	public void audioDeviceInfoSessionSwipeAndEmvPurchaseWithPin() throws Exception {
		plug(1);
		controller.startAudio();
		reader.deviceInfo.put("serialNumber", "5012345678901234");
		controller.getDeviceInfo();
		assertEquals("5012345678901234", ((Hashtable<?, ?>) last("onReturnDeviceInfo")[0]).get("serialNumber"));
		reader.vendorToken = "VT-0042";
		// A token other than the reader's is rejected and leaves the session uninitialized; only a
		// matching token initializes it.
		controller.initSession("VT-0041");
		assertEquals(SessionError.INVALID_VENDOR_TOKEN, last("onSessionError")[0]);
		assertFalse(controller.isSessionInitialized());
		controller.initSession("VT-0042");
		last("onSessionInitialized");
		assertTrue(controller.isSessionInitialized());

		controller.startSwipe();
		assertEquals(CheckCardMode.SWIPE, last("onWaitingForCard")[0]);
		reader.swipe(new StandInReader.Card("5413330089010012", "DOE/JANE", "2612", "101"));
		Object[] swiped = last("onReturnCheckCardResult");
		assertEquals(CheckCardResult.MSR, swiped[0]);
		assertEquals("DOE/JANE", ((Hashtable<?, ?>) swiped[1]).get("cardholderName"));

		// With no keypad on the reader, the PIN is asked for from the phone.
		reader.keypad = false;
		reader.insert(chipCard());
		controller.startEmv(new Hashtable<String, Object>());
		assertEquals(Arrays.asList("CREDIT", "DEBIT"), last("onRequestSelectApplication")[0]);
		// Index 1 picks the second listed application, DEBIT, which the online request's tag 4F
		// then carries.
		controller.selectApplication(1);
		last("onRequestSetAmount");
		assertTrue(controller.setAmount("12.50", "0", "840", TransactionType.GOODS, null));
		last("onRequestTerminalTime");
		controller.sendTerminalTime("250228101500");
		last("onRequestFinalConfirm");
		controller.sendFinalConfirmResult(true);
		assertEquals(PinEntrySource.PHONE, last("onRequestPinEntry")[0]);
		controller.sendPinEntryResult("1111");
		assertEquals(PinEntryResult.INCORRECT_PIN, last("onReturnPinEntryResult")[0]);
		controller.sendPinEntryResult("4321");
		assertEquals(PinEntryResult.ENTERED, last("onReturnPinEntryResult")[0]);
		Hashtable<String, String> request = BBDeviceController.decodeTlv((String) last("onRequestOnlineProcess")[0]);
		assertEquals(DEBIT, request.get("4F"));
		// The amount goes into tag 9F02 as twelve digits in minor units: 12.50 becomes
		// 000000001250.
		assertEquals("000000001250", request.get("9F02"));
		controller.sendOnlineProcessResult("8A023030");
		Hashtable<String, String> batch = BBDeviceController.decodeTlv((String) last("onReturnBatchData")[0]);
		assertEquals("40", batch.get("9F27"));
		// The same tag 9F37 value appears in the online request and in the batch data of one
		// transaction.
		assertEquals(request.get("9F37"), batch.get("9F37"));
		assertEquals(TransactionResult.APPROVED, last("onReturnTransactionResult")[0]);
		// The card is still inserted, so a new transaction reaches application selection, and
		// cancelling it ends with SELECT_APP_FAIL.
		controller.startEmv(new Hashtable<String, Object>());
		controller.cancelSelectApplication();
		assertEquals(TransactionResult.SELECT_APP_FAIL, last("onReturnTransactionResult")[0]);
	}

	@Test
	public void audioAmountSetWithoutALinkIsAskedForOverTheJack() throws Exception {
		// No amount request is pending, so the amount is kept for the next one.
		controller.cancelSetAmount();
		// setAmount returns true even without a link, while the missing link is reported through
		// onError.
		assertTrue(controller.setAmount("1.00", "0", "840", TransactionType.GOODS, null));
		assertEquals(Error.COMM_LINK_UNINITIALIZED, last("onError")[0]);
		plug(1);
		controller.startAudio();
		reader.insert(chipCard());
		controller.startEmv(new Hashtable<String, Object>());
		controller.selectApplication(1);
		// Once the link is up, the transaction still asks for the amount with onRequestSetAmount.
		last("onRequestSetAmount");
		// Stopping audio and cancelling the amount leaves no request open when the test ends.
		controller.stopAudio();
		controller.cancelSetAmount();
	}

	@Test
	public void audioCardDataCapksSettingsPinEncryptionIccAndNfc() throws Exception {
		plug(1);
		controller.startAudio();
		reader.insert(chipCard());
		controller.getEmvCardData();
		assertEquals(PAN, BBDeviceController.decodeTlv((String) last("onReturnEmvCardDataResult")[1]).get("5A"));
		controller.getEmvCardNumber();
		assertArrayEquals(new Object[] { true, "476173XXXXXX0119" }, last("onReturnEmvCardNumber"));
		controller.getCAPKList();
		assertEquals("92", ((CAPK) ((List<?>) last("onReturnCAPKList")[0]).get(0)).index);

		controller.updateTerminalSetting("9F1A020840");
		assertEquals(TerminalSettingStatus.SUCCESS, last("onReturnUpdateTerminalSettingResult")[0]);
		controller.readTerminalSetting("9F1A");
		assertArrayEquals(new Object[] { TerminalSettingStatus.SUCCESS, "9F1A020840" }, last("onReturnReadTerminalSettingResult"));

		Hashtable<String, Object> pin = new Hashtable<String, Object>();
		pin.put("pin", "987654");
		pin.put("pan", PAN);
		controller.encryptPin(pin);
		assertEquals("no PIN key", false, last("onReturnEncryptPinResult")[0]);
		// Loads a key at index 2, which PIN encryption needs; before this the same call fails.
		reader.loadKey(2, "FEDCBA98765432100123456789ABCDEF");
		controller.encryptPin(pin);
		// The encrypted PIN block is 8 bytes, so its hex form has 16 digits.
		assertEquals(16, ((String) ((Hashtable<?, ?>) last("onReturnEncryptPinResult")[1]).get("epb")).length());

		controller.powerOnIcc(new Hashtable<String, Object>());
		// Arguments are success, a null second value, the ATR hex and its length in bytes: 8 hex
		// digits make 4.
		assertArrayEquals(new Object[] { true, null, "3B021450", 4 }, last("onReturnPowerOnIccResult"));
		Hashtable<String, Object> apdu = new Hashtable<String, Object>();
		// A command that selects the debit application by its AID.
		apdu.put("apdu", "00A4040007" + DEBIT + "00");
		controller.sendApdu(apdu);
		Hashtable<?, ?> response = (Hashtable<?, ?>) last("onReturnApduResult")[1];
		assertEquals("6F128407A0000000032010A507500544454249549000", response.get("apdu"));
		// apduLength counts bytes of the response: 44 hex digits make 22.
		assertEquals(22, response.get("apduLength"));
		controller.powerOffIcc();
		assertEquals(true, last("onReturnPowerOffIccResult")[0]);

		StandInReader.Card tag = new StandInReader.Card(PAN, "DOE/JOHN", "2502", "201");
		tag.ndefRecords.add("D1010B5402656E48656C6C6F");
		controller.startNfcDetection(new Hashtable<String, Object>());
		assertEquals(NfcDetectCardResult.WAITING_FOR_CARD, last("onReturnNfcDetectCardResult")[0]);
		// Tapping the tag turns the waiting state into CARD_DETECTED, after which its first NDEF
		// record can be read.
		reader.tap(tag);
		assertEquals(NfcDetectCardResult.CARD_DETECTED, last("onReturnNfcDetectCardResult")[0]);
		Hashtable<String, Object> exchange = new Hashtable<String, Object>();
		exchange.put("readNdefRecord", ReadNdefRecord.READ_1ST);
		controller.nfcDataExchange(exchange);
		assertEquals("D1010B5402656E48656C6C6F", ((Hashtable<?, ?>) last("onReturnNfcDataExchangeResult")[1]).get("ndefRecord"));
	}

	@Test
	public void barcodeReaderStartReadStop() throws Exception {
		controller.startBarcodeReader();
		last("onBarcodeReaderConnected");
		// BarcodeLabel.show places a label before the imager; getBarcode then returns true and
		// reports its text.
		BarcodeLabel.show(BarcodeFormat.CODE_128, "BBPOS-0042");
		assertTrue(controller.getBarcode());
		assertEquals("BBPOS-0042", last("onReturnBarcode")[0]);
		controller.stopBarcodeReader();
		last("onBarcodeReaderDisconnected");
		// After the reader is stopped, getBarcode returns false.
		assertFalse(controller.getBarcode());
	}
}
