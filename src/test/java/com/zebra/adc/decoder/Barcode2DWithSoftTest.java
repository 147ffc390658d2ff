package com.zebra.adc.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Barcode2DWithSoftTest {
  private final Context context = RuntimeEnvironment.getApplication();
  
  private final Barcode2DWithSoft reader = Barcode2DWithSoft.getInstance();
  
  private final List<String> seen = new ArrayList<>();
  
  @After
  public void tearDown() {
    reader.close();
    System.clearProperty("barcode.imager.sensors");
  }
  
  private void open() {
    assertTrue(reader.open(context));
    reader.setScanCallback((symbology, length, data) -> seen.add(symbology + ":" + (length > 0 ? new String(data, 0, length) : length)));
  }
  
  private void scan(BarcodeFormat format, String text) throws Exception {
    BarcodeLabel.show(format, text);
    reader.scan();
    idle(Duration.ZERO);
  }
  
  private static void idle(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }
  
  @Test
  public void opensTheImagerByItsParametersAndDecodesQrAndCode128() throws Exception {
    System.setProperty("barcode.imager.sensors", "1280x720,752x480,640x480");
    open();
    assertEquals(1, reader.getNumProperty(Barcode2DWithSoft.ScanerPropertyNum.READER_ID));
    scan(BarcodeFormat.QR_CODE, "Z1 QR text");
    scan(BarcodeFormat.CODE_128, "Z1-128");
    assertEquals(List.of(BarcodeFormat.QR_CODE.ordinal() + ":Z1 QR text", BarcodeFormat.CODE_128.ordinal() + ":Z1-128"), seen);
  }
  
  @Test
  public void stopScanCancelsTheDecodeAndCloseEndsTheReader() throws Exception {
    open();
    BarcodeLabel.show(BarcodeFormat.QR_CODE, "never read");
    reader.scan();
    reader.stopScan();
    idle(Duration.ZERO);
    assertTrue(reader.close());
    reader.scan();
    idle(Duration.ZERO);
    assertEquals(List.of(), seen);
    assertFalse(reader.setParameter(765, 1));
    assertEquals(-1, reader.getNumParameter(765));
    assertEquals("-1", reader.getStrProperty(Barcode2DWithSoft.ScanerPropertyNum.SENSOR_SIZE));
    assertTrue(reader.close());
  }
  
  @Test
  public void noReaderMatchingTheImagerOrABusyOneIsNotTaken() {
    System.setProperty("barcode.imager.sensors", "640x480,1280x720");
    assertFalse(reader.open(context));
    System.setProperty("barcode.imager.sensors", "752x480,752x480");
    BarCodeReader busy = BarCodeReader.open(1, context);
    int readerId = Barcode2DWithSoft.getScannerIdFromCamera(context);
    busy.release();
    assertEquals(0, readerId);
  }
  
  @Test
  public void parametersAndPropertiesReadBackAndCodeTypesGateTheDecode() throws Exception {
    open();
    assertTrue(reader.setParameter(765, 3));
    assertTrue(reader.setParameter(900, "abc"));
    assertFalse(reader.setParameter(-1, 1));
    assertEquals(3, reader.getNumParameter(765));
    assertEquals("abc", reader.getStrParameter(900));
    assertEquals("752x480", reader.getStrProperty(Barcode2DWithSoft.ScanerPropertyNum.SENSOR_SIZE));
    reader.disableAllCodeTypes();
    scan(BarcodeFormat.QR_CODE, "Z2");
    reader.enableAllCodeTypes();
    scan(BarcodeFormat.QR_CODE, "Z2");
    reader.setDefaultParameters();
    assertEquals(-1, reader.getNumParameter(765));
    assertEquals(List.of("0:" + BarCodeReader.DECODE_STATUS_TIMEOUT, BarcodeFormat.QR_CODE.ordinal() + ":Z2"), seen);
  }
  
  @Test
  public void pictureAndViewFinderDeliverTheFrame() throws Exception {
    open();
    BarcodeLabel.show(BarcodeFormat.QR_CODE, "Z3");
    List<Integer> frames = new ArrayList<>();
    reader.takePicture((format, width, height, data) -> seen.add(format + ":" + width + "x" + height + ":" + data.length));
    reader.startViewFinder((format, width, height, data) -> frames.add(data.length));
    idle(Duration.ofMillis(100));
    reader.stopPreview();
    idle(Duration.ofSeconds(1));
    int size = BarcodeLabel.WIDTH * BarcodeLabel.HEIGHT;
    assertEquals(List.of(ImageFormat.Y8 + ":" + BarcodeLabel.WIDTH + "x" + BarcodeLabel.HEIGHT + ":" + size), seen);
    assertEquals(List.of(size, size), frames);
  }
}
