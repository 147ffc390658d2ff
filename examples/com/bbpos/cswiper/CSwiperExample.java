/*
 * Runs the audio-jack swiper controller against an AudioJackSwiper under Robolectric. The reader
 * is plugged in and asked for its KSN, firmware and battery, then it is given one card's track 1
 * and track 2 data to swipe. The listener prints what it is told and sets done on every outcome
 * that ends the swipe, whether success or failure. The test keeps running the main looper until
 * done is set or about ten seconds pass, and then deletes the controller.
 */
package com.bbpos.cswiper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bbpos.cswiper.CSwiperController.CSwiperStateChangedListener;
import com.bbpos.cswiper.CSwiperController.DecodeResult;
import com.bbpos.cswiper.CSwiperController.PINKey;
import com.bbpos.cswiper.device.AudioJackSwiper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * An app using the audio-jack swiper: it plugs the stand-in reader into the headset jack, asks
 * for the reader's KSN, firmware and battery, and swipes a card. Run: mvn -q test -Dtest=CSwiperExample
 */
@RunWith(RobolectricTestRunner.class)
public class CSwiperExample {
    /**
     * Set by the listener when a swipe ends in any way. It is volatile so that the polling loop in
     * the test thread sees the write from whichever thread the callback runs on.
     */
    volatile boolean done;

    @Test
    public void swipeACard() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AudioJackSwiper reader = new AudioJackSwiper(app, "0123456789ABCDEFFEDCBA9876543210");
        CSwiperController swiper = CSwiperController.createInstance(app, new Listener());
        // Device change detection is turned on before plugIn, so the plug-in that follows is
        // watched for and the reader is present when it is queried.
        swiper.setDetectDeviceChange(true);
        reader.plugIn();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("API " + CSwiperController.getAPIVersion() + ", device here: " + swiper.isDeviceHere());
        System.out.println("KSN " + swiper.getCSwiperKsnInBlockMode() + ", firmware " + swiper.getFirmwareVersion()
                + ", battery " + swiper.getBatteryVoltage() + " V");

        // The swipe data is handed to the reader before startCSwiper begins waiting for it. Both
        // tracks carry the same card number and expiry.
        reader.swipe("B4761739001010119^DOE/JOHN                  ^25121010000000000000", "4761739001010119=25121010000000000000");
        swiper.startCSwiper();
        // The test waits at most 2000 rounds of 5 ms, about ten seconds plus looper work. Each
        // round runs the pending main-looper tasks so callbacks posted there are delivered, and
        // done ends the loop early.
        for (int i = 0; i < 2000 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        swiper.deleteCSwiper();
    }

    /**
     * Implements every callback of the interface. Those that end a swipe set done, and
     * onInterrupted does so without printing. The rest are left empty, so PIN, KSN, APDU and
     * exchange events are ignored.
     */
    class Listener implements CSwiperStateChangedListener {
        public void onDevicePlugged() { System.out.println("reader plugged in"); }
        public void onWaitingForCardSwipe() { System.out.println("swipe a card"); }
        public void onCardSwipeDetected() { System.out.println("card swiped"); }
        public void onDecodeCompleted(HashMap<String, String> cardData) { System.out.println("card: " + cardData); done = true; }
        public void onDecodeError(DecodeResult result) { System.out.println("decode error " + result); done = true; }
        public void onTimeout() { System.out.println("timeout"); done = true; }
        public void onError(int errorCode, String message) { System.out.println("error " + errorCode); done = true; }
        public void onNoDeviceDetected() { System.out.println("no device"); done = true; }
        public void onInterrupted() { done = true; }
        public void onDeviceUnplugged() { }
        public void onWaitingForDevice() { }
        public void onWaitingForPinEntry() { }
        public void onPinEntryDetected(PINKey key) { }
        public void onEPBDetected() { }
        public void onGetKsnCompleted(String ksn) { }
        public void onApduResponseReceived(String apduResponse) { }
        public void onBatchApduResponseReceived(HashMap<Integer, String> apduResponseList) { }
        public void onExchangeDataReceived(byte[] data) { }
    }
}
