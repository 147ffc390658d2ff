/*
 * Checks that the scan key broadcast starts CaptureService once and that further presses start
 * nothing while a capture is pending. It also checks that the key works again after the capture
 * ends, even when the reader does not open. setUp clears MainActivity.isScanOpen, sets the QR
 * label M1-0042 for BarcodeLabel and builds MainActivity before each test.
 */
package com.mivevio.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.mivevio.Service.CaptureService;
import com.mivevio.barvodeScan.MainActivity;
import com.zebra.adc.decoder.BarcodeLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MainActivity.isScanOpen = false;
        BarcodeLabel.show(BarcodeFormat.QR_CODE, "M1-0042");
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Clears the sensors property so a setting from one test cannot reach the next.
        System.clearProperty("barcode.imager.sensors");
    }

    /** Presses a key as the device does, through the manifest's receiver; returns the service started. */
    private Intent press(int key) {
        // The main looper is idled after the broadcast, so the receiver has run before the next
        // started service is read; null means the press started nothing.
        app.sendBroadcast(new Intent("com.mivevio.keycode").putExtra("keyvalue", key));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private CaptureService capture(Intent start) {
        // Creates and starts the service with the pressed intent, then idles the looper so its
        // posted work, such as the toast and stopping itself, has run.
        CaptureService service = Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void scanKeyCapturesOnceAndWorksAgainAfterTheCapture() {
        // Key 135 starts CaptureService, and key 136 pressed before the capture runs starts
        // nothing.
        Intent start = press(135);
        assertEquals(CaptureService.class.getName(), start.getComponent().getClassName());
        assertNull(press(136));
        CaptureService service = capture(start);
        assertEquals("M1-0042", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(MainActivity.isScanOpen);
        // Key 24 starts nothing, while 136 starts the service again once the capture has finished.
        assertNull(press(24));
        assertNotNull(press(136));
    }

    @Test
    public void keyWorksAgainWhenTheReaderDoesNotOpen() {
        // With this sensors setting the service still stops itself, and the key then starts a new
        // capture.
        System.setProperty("barcode.imager.sensors", "640x480");
        CaptureService service = capture(press(135));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(press(135));
    }
}
