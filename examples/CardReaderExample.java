/*
 * Drives the card reader controller under Robolectric in two tests. The first checks a swiped card
 * over serial and then over the audio jack. The second loads an AID and a CA public key, then runs
 * an EMV purchase with an inserted chip card. connect builds a dynamic-proxy listener that prints
 * every callback and answers three reader requests, then starts serial. Every controller call is
 * followed by idling the main looper, so callbacks posted there run before the next step. The
 * proxy reaches the controller only through the controller field, so that field must be assigned
 * by getInstance before any request needs an answer.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.bbpos.bbdevice001.StandInReader;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Card reader SDK: connect to the reader over serial, check a card that is swiped, then over the
 * audio jack, then buy with a chip card, and print each callback the app's listener gets. The
 * listener answers the reader's EMV requests as a payment app would, its host approving.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderExample {

	private BBDeviceController controller;

	private BBDeviceController connect() throws Exception {
		// A fresh empty temporary file is used as the serial node, and it is removed when the JVM
		// exits. The system property pointing at it is set before the controller is created and
		// serial starts.
		File node = File.createTempFile("ttyMT1", null);
		node.deleteOnExit();
		System.setProperty("bbdevice001.serial.node", node.getPath());
		StandInReader.reset();

		BBDeviceController.BBDeviceControllerListener listener = (BBDeviceController.BBDeviceControllerListener) Proxy
				.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BBDeviceController.BBDeviceControllerListener.class },
						(proxy, method, args) -> {
							// Object methods called on the proxy, for example by collections or
							// string conversion, are answered here instead of being printed.
							// equals compares by identity, hashCode is a fixed 0, and toString
							// returns a fixed name.
							if (method.getDeclaringClass() == Object.class) {
								return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
							}
							System.out.println(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
							// Only three requests get an answer, and the EMV flow needs each of
							// them to go on: the first application, a confirmed final step, and a
							// fixed online reply string. Every other callback is only printed and
							// returns null.
							if (method.getName().equals("onRequestSelectApplication")) {
								controller.selectApplication(0);
							} else if (method.getName().equals("onRequestFinalConfirm")) {
								controller.sendFinalConfirmResult(true);
							} else if (method.getName().equals("onRequestOnlineProcess")) {
								controller.sendOnlineProcessResult("8A023030");
							}
							return null;
						});
		controller = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), listener);
		System.out.println("API version " + BBDeviceController.getApiVersion());

		controller.startSerial();
		// Idling runs what the controller posted to the main looper, so the connection callbacks
		// are printed before connect returns.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private void disconnect() {
		controller.stopSerial();
		shadowOf(Looper.getMainLooper()).idle();
		controller.releaseBBDeviceController();
	}

	@Test
	public void swipeACardOverSerialAndTheAudioJack() throws Exception {
		connect();
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
		controller.checkCard(data);
		// The card is swiped after checkCard, so the controller is already waiting for a swipe or
		// insert when it arrives.
		StandInReader.get().swipe(new StandInReader.Card("4761739001010119", "DOE/JOHN", "2512", "101"));
		shadowOf(Looper.getMainLooper()).idle();
		controller.stopSerial();
		shadowOf(Looper.getMainLooper()).idle();

		// The same reader in the audio jack: Android reports it plugged, auto-config finds the
		// music volume it needs, the reader tells its device info, and a card is swiped again.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", 1).putExtra("microphone", 1));
		StandInReader.get().audioVolumeNeeded = 9;
		controller.startAudio();
		controller.startAudioAutoConfig();
		// idleFor advances the looper clock by three seconds and runs delayed tasks as well as
		// pending ones, so the timed steps of the auto-config get to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		controller.getDeviceInfo();
		controller.checkCard(data);
		StandInReader.get().swipe(new StandInReader.Card("5413330089010012", "DOE/JANE", "2612", "201"));
		shadowOf(Looper.getMainLooper()).idle();
		// This test ends with stopAudio and release instead of disconnect, because disconnect
		// would stop serial, which was already stopped above.
		controller.stopAudio();
		controller.releaseBBDeviceController();
	}

	@Test
	public void buyWithAChipCard() throws Exception {
		connect();
		Hashtable<String, String> aid = new Hashtable<String, String>();
		aid.put("9F06", "A0000000031010");
		controller.updateAID(aid);
		CAPK capk = new CAPK();
		capk.rid = "A000000003";
		capk.index = "92";
		capk.exponent = "03";
		capk.modulus = "996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF6514EC060195318FD43BE9B8F0CC669E3F";
		capk.location = "01";
		capk.size = "30";
		// The checksum covers RID, index, modulus and exponent joined as hex. A leading digit 1
		// keeps leading zero nibbles through the BigInteger conversion. Here the joined hex has 10
		// + 2 + 96 + 2 = 110 digits, so with the 1 the top byte is 0x01. copyOfRange then drops
		// that byte and keeps the 55 data bytes.
		byte[] signed = new BigInteger("1" + capk.rid + capk.index + capk.modulus + capk.exponent, 16).toByteArray();
		// The digest is read as a positive number. %040X pads it to 40 upper-case hex digits,
		// which keeps any leading zeros of the 20-byte SHA-1 value.
		capk.checksum = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(signed, 1, signed.length))));
		controller.updateCAPK(capk);
		shadowOf(Looper.getMainLooper()).idle();

		StandInReader.Card card = new StandInReader.Card("4761739001010119", "DOE/JOHN", "2512", "201");
		// The card lists the same AID that updateAID loaded above, paired with its label, so the
		// reader has one matching application to offer.
		card.applications.put("A0000000031010", "VISA CREDIT");
		StandInReader.get().insert(card);
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("amount", "12.50");
		data.put("currencyCode", "840");
		data.put("transactionType", BBDeviceController.TransactionType.GOODS);
		data.put("terminalTime", "251231235959");
		controller.startEmv(data);
		// startEmv sets off the listener's requests and their answers. Idling runs the whole
		// exchange before disconnect stops serial and releases the controller.
		shadowOf(Looper.getMainLooper()).idle();
		disconnect();
	}
}
