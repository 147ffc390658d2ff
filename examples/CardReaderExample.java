import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice001.StandInReader;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Card reader SDK: connect to the reader over serial, check a card that is swiped, then over the
 * audio jack, and print each callback the app's listener gets.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderExample {

	@Test
	public void swipeACardOverSerial() throws Exception {
		File node = File.createTempFile("ttyMT1", null);
		node.deleteOnExit();
		System.setProperty("bbdevice001.serial.node", node.getPath());

		BBDeviceController.BBDeviceControllerListener listener = (BBDeviceController.BBDeviceControllerListener) Proxy
				.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BBDeviceController.BBDeviceControllerListener.class },
						(proxy, method, args) -> {
							if (method.getDeclaringClass() == Object.class) {
								return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
							}
							System.out.println(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
							return null;
						});
		BBDeviceController controller = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), listener);
		System.out.println("API version " + BBDeviceController.getApiVersion());

		controller.startSerial();
		shadowOf(Looper.getMainLooper()).idle();

		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
		controller.checkCard(data);
		StandInReader.get().swipe(new StandInReader.Card("4761739001010119", "DOE/JOHN", "2512", "101"));
		shadowOf(Looper.getMainLooper()).idle();

		controller.stopSerial();
		shadowOf(Looper.getMainLooper()).idle();

		// The same reader in the audio jack: Android reports it plugged, auto-config finds the
		// music volume it needs, and a card is swiped again.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", 1).putExtra("microphone", 1));
		StandInReader.get().audioVolumeNeeded = 9;
		controller.startAudio();
		controller.startAudioAutoConfig();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		controller.checkCard(data);
		StandInReader.get().swipe(new StandInReader.Card("5413330089010012", "DOE/JANE", "2612", "201"));
		shadowOf(Looper.getMainLooper()).idle();
		controller.stopAudio();
		controller.releaseBBDeviceController();
	}
}
