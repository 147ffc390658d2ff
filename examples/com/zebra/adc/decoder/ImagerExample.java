/*
 * Uses the 2D imager singleton under Robolectric. It opens the imager, sets a scan callback, shows
 * two barcode labels and scans each one. It then sets and reads back one numeric parameter, reads
 * the sensor size property, takes a picture and closes. Results come through callbacks on the main
 * looper, so each scan and the picture are followed by idling it.
 */
package com.zebra.adc.decoder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The barcode imager as an app uses it: open, scan two labels, set a parameter, take a picture, close. */
@RunWith(RobolectricTestRunner.class)
public class ImagerExample {
  @Test
  public void run() throws Exception {
    Barcode2DWithSoft imager = Barcode2DWithSoft.getInstance();
    System.out.println("open: " + imager.open(RuntimeEnvironment.getApplication()));
    // The symbology number is used as an index into ZXing's BarcodeFormat values, and only the
    // first length bytes of data are decoded as text.
    imager.setScanCallback((symbology, length, data) -> System.out.println("scan: " + BarcodeFormat.values()[symbology] + " \"" + new String(data, 0, length) + "\""));
    // Each label is shown before its scan, so the scan has that label to read.
    BarcodeLabel.show(BarcodeFormat.QR_CODE, "ITEM 42: 3 x bolt M6");
    imager.scan();
    shadowOf(Looper.getMainLooper()).idle();
    BarcodeLabel.show(BarcodeFormat.CODE_128, "ORDER-2024-0815");
    imager.scan();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("setParameter(765, 0): " + imager.setParameter(765, 0) + ", read back " + imager.getNumParameter(765));
    System.out.println("sensor: " + imager.getStrProperty(Barcode2DWithSoft.ScanerPropertyNum.SENSOR_SIZE));
    imager.takePicture((format, width, height, data) -> System.out.println("picture: " + width + "x" + height + ", " + data.length + " bytes"));
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("close: " + imager.close());
  }
}
