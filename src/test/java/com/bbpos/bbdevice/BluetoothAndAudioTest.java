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
import com.bbpos.bbdevice001.StandInReader;
import com.google.zxing.BarcodeFormat;
import com.zebra.adc.decoder.BarcodeLabel;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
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
 * The card reader SDK's Bluetooth and audio-jack links (D2) and its barcode reader (D11), from the
 * public entry, under Robolectric's Bluetooth shadows and the stand-in audio engine and reader.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAndAudioTest {

	private static final byte[] RAW = { 0x02, (byte) 0xA0, (byte) 0xFF, 0x03 };

	private final List<String> names = new ArrayList<String>();
	private final List<Object[]> args = new ArrayList<Object[]>();
	private Application app;
	private BluetoothAdapter adapter;
	private StandInReader reader;
	private BBDeviceController controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		reader = StandInReader.reset();
		// The controller is a singleton that outlives a test: a new one for this test's application.
		ReflectionHelpers.setStaticField(BBDeviceController.class, "instance", null);
		controller = BBDeviceController.getInstance(app, (BBDeviceControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { BBDeviceControllerListener.class }, (proxy, method, a) -> {
					names.add(method.getName());
					args.add(a);
					return method.getName().equals("equals") ? proxy == a[0] : null;
				}));
	}

	@After
	public void tearDown() {
		controller.releaseBBDeviceController();
		idle();
		System.clearProperty("barcode.imager.frame");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The arguments of the last call of that callback, waiting up to two seconds for it. */
	private Object[] last(String callback) throws InterruptedException {
		for (int i = 0; i < 200 && !names.contains(callback); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(callback + " not in " + names, names.contains(callback));
		return args.get(names.lastIndexOf(callback));
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** A headset-plug broadcast, as Android sends it (sticky) for the audio jack. */
	private void plug(int state) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", state));
		idle();
	}

	@Test
	public void bluetoothClassicScanConnectCommandDisconnect() throws Exception {
		BluetoothDevice wisePad = device("00:11:22:33:44:55", "WisePad 2 0123");
		controller.startBTScan(new String[] { "Chipper", "WisePad" }, 5);
		assertTrue(adapter.isDiscovering());
		for (BluetoothDevice found : new BluetoothDevice[] { device("00:11:22:33:44:66", "Headset"), wisePad }) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		assertEquals(Collections.singletonList(wisePad), last("onBTReturnScanResults")[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		last("onBTScanTimeout");
		assertFalse(adapter.isDiscovering());

		controller.startBTScan(new String[] { "WisePad" }, 0);
		controller.stopBTScan();
		last("onBTScanStopped");

		controller.connectBT(wisePad);
		assertSame(wisePad, last("onBTConnected")[0]);
		assertEquals(ConnectionMode.BLUETOOTH, controller.getConnectionMode());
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
		BluetoothSocket socket = wisePad.createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).setConnectException(new IOException("reader switched off"));
		socket.close();
		controller.internalFunction1(wisePad, socket);
		assertEquals(Error.FAIL_TO_START_BT, last("onError")[0]);
		assertEquals(ConnectionMode.NONE, controller.getConnectionMode());
		controller.startBTScan(new String[] { "WisePad" }, 0);
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void bluetoothLowEnergyScanConnectCommandDisconnect() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothDevice chipper = device("00:11:22:33:44:77", "Chipper 2X");
		shadowOf(chipper).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(chipper, null, -50, 0));
		controller.startBTScan(new String[] { "Chipper" }, 5);
		assertEquals(Collections.singletonList(chipper), last("onBTReturnScanResults")[0]);

		controller.connectBT(chipper);
		BluetoothGatt gatt = shadowOf(chipper).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ));
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(write);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(chipper.getAddress());
		assertSame(chipper, last("onBTConnected")[0]);
		assertEquals(write.getUuid(), BluetoothManager.characteristicUuid);
		controller.internalFunction3("02A0FF03");
		assertArrayEquals(RAW, shadowOf(gatt).getLatestWrittenBytes());

		controller.disconnectBT();
		last("onBTDisconnected");
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void audioStartPlugUnplugAndStop() throws Exception {
		controller.startAudio();
		last("onNoAudioDeviceDetected");
		controller.stopAudio();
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
		reader.audioVolumeNeeded = 6;
		controller.startAudioAutoConfig();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6 * AudioController.AUTO_CONFIG_STEP_MS));
		assertEquals(6, Collections.frequency(names, "onAudioAutoConfigProgressUpdate"));
		assertEquals(40.0, last("onAudioAutoConfigProgressUpdate")[0]);
		assertArrayEquals(new Object[] { false, "6" }, last("onAudioAutoConfigCompleted"));

		controller.startAudioAutoConfig();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioController.AUTO_CONFIG_STEP_MS));
		controller.cancelAudioAutoConfig();
		assertEquals(AudioAutoConfigError.INTERRUPTED, last("onAudioAutoConfigError")[0]);

		reader.audioVolumeNeeded = 16;
		controller.startAudioAutoConfig();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15 * AudioController.AUTO_CONFIG_STEP_MS));
		assertEquals(AudioAutoConfigError.PHONE_NOT_SUPPORTED, last("onAudioAutoConfigError")[0]);
	}

	@Test
	public void audioSettingsAndCheckCard() throws Exception {
		plug(1);
		controller.startAudio();
		reader.audioVolumeNeeded = 6;
		controller.setAudioAutoConfig("5");
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
		controller.checkCard(data);
		assertEquals(Error.TIMEOUT, last("onError")[0]);

		controller.resetAudioConfig();
		data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
		controller.checkCard(data);
		assertEquals(CheckCardMode.SWIPE_OR_INSERT, last("onWaitingForCard")[0]);
		reader.swipe(new StandInReader.Card("5413330089010012", "DOE/JANE", "2612", "101"));
		Object[] result = last("onReturnCheckCardResult");
		assertEquals(CheckCardResult.MSR, result[0]);
		assertEquals("541333XXXXXX0012", ((Hashtable<?, ?>) result[1]).get("maskedPAN"));
	}

	@Test
	public void barcodeReaderStartReadStop() throws Exception {
		controller.startBarcodeReader();
		last("onBarcodeReaderConnected");
		BarcodeLabel.show(BarcodeFormat.CODE_128, "BBPOS-0042");
		assertTrue(controller.getBarcode());
		assertEquals("BBPOS-0042", last("onReturnBarcode")[0]);
		controller.stopBarcodeReader();
		last("onBarcodeReaderDisconnected");
		assertFalse(controller.getBarcode());
	}
}
