/*
 * Stand-in for BarCodeReader, the front of the device's imager and its native decoder (libIAL,
 * libSDL, libbarcodereader44), which are not here. Only the members Barcode2DWithSoft calls.
 * The readers are the sensor sizes listed by the system property barcode.imager.sensors (default
 * "752x480": one reader); each reports camera parameters built from its sensor size. The frame a
 * reader sees is the image file named by barcode.imager.frame (a dark frame when there is none);
 * startDecode decodes it with com.google.zxing:core and reports zxing's BarcodeFormat ordinal as
 * the symbology. Callbacks arrive on the main looper, as a real reader's events do.
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class BarCodeReader {
  /** Length reported to onDecodeComplete when the frame holds no enabled code type. */
  public static final int DECODE_STATUS_TIMEOUT = 0;
  
  private static final long FRAME_INTERVAL_MS = 100;
  
  // Sizes the imager offers below its sensor size, per kind of stream.
  private static final String[] PICTURE_SIZES = {"720x480", "640x480", "352x288", "320x240", "176x144", "160x120"};
  
  private static final String[] PREVIEW_SIZES = {"720x480", "640x480", "576x432", "480x360", "384x288", "352x288", "320x240", "240x160", "176x144", "160x120", "144x176"};
  
  private static final String[] VIDEO_SIZES = {"720x480", "640x480", "480x360", "352x288", "320x240", "176x144", "160x120"};
  
  private static final Set<Integer> readersInUse = new HashSet<>();
  
  private final int readerId;
  
  private final String sensorSize;
  
  private final Map<Integer, String> params = new HashMap<>();
  
  private final Map<Integer, String> properties = new HashMap<>();
  
  private final Handler handler = new Handler(Looper.getMainLooper());
  
  private final Runnable decode = this::decodeFrame;
  
  private final Runnable preview = this::previewFrame;
  
  private DecodeCallback decodeCallback;
  
  private VideoCallback videoCallback;
  
  private BarCodeReader(int readerId) {
    this.readerId = readerId;
    sensorSize = sensors()[readerId];
    properties.put(PropertyNum.READER_ID, String.valueOf(readerId));
    properties.put(PropertyNum.SENSOR_SIZE, sensorSize);
    setDefaultParameters();
  }
  
  private static String[] sensors() {
    return System.getProperty("barcode.imager.sensors", "752x480").split(",");
  }
  
  public static int getNumberOfReaders() {
    return sensors().length;
  }
  
  /** A reader that does not exist or is already open cannot be opened. */
  public static BarCodeReader open(int readerId, Context context) {
    synchronized (readersInUse) {
      if (readerId < 0 || readerId >= getNumberOfReaders() || !readersInUse.add(readerId))
        throw new RuntimeException("Cannot connect to reader " + readerId);
    }
    return new BarCodeReader(readerId);
  }
  
  public static BarCodeReader open(Context context) {
    return open(0, context);
  }
  
  public static BarCodeReader open() {
    return open(0, null);
  }
  
  public void release() {
    handler.removeCallbacksAndMessages(null);
    synchronized (readersInUse) {
      readersInUse.remove(readerId);
    }
  }
  
  public Parameters getParameters() {
    return getParametersFromString("picture-size-values=" + sizes(PICTURE_SIZES) + ";preferred-preview-size-for-video=" + sensorSize + ";preview-size=" + sensorSize + ";preview-size-values=" + sizes(PREVIEW_SIZES) + ";raw-size=" + sensorSize + ";supported-live-snapshot-sizes=" + sizes(PICTURE_SIZES) + ";video-size=" + sensorSize + ";video-size-values=" + sizes(VIDEO_SIZES));
  }
  
  /** Parses "key=value;key=value". */
  public Parameters getParametersFromString(String flattened) {
    Parameters parameters = new Parameters();
    for (String pair : flattened.split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        parameters.values.put(pair.substring(0, eq), pair.substring(eq + 1));
    }
    return parameters;
  }
  
  // The sensor size first, then each size of the table that fits the sensor.
  private String sizes(String[] table) {
    int[] sensor = dimensions(sensorSize);
    StringBuilder list = new StringBuilder(sensorSize);
    for (String size : table) {
      int[] d = dimensions(size);
      if (d[0] <= sensor[0] && d[1] <= sensor[1] && !size.equals(sensorSize))
        list.append(',').append(size);
    }
    return list.toString();
  }
  
  private static int[] dimensions(String size) {
    String[] wh = size.split("x");
    return new int[] {Integer.parseInt(wh[0].trim()), Integer.parseInt(wh[1].trim())};
  }
  
  /** Returns 0 when the parameter is stored, -1 for a negative number or a null value. */
  public int setParameter(int paramNum, int paramVal) {
    return setParameter(paramNum, String.valueOf(paramVal));
  }
  
  public int setParameter(int paramNum, String paramVal) {
    if (paramNum < 0 || paramVal == null)
      return -1;
    params.put(paramNum, paramVal);
    return 0;
  }
  
  /** -1 when the parameter is not set or not a number. */
  public int getNumParameter(int paramNum) {
    return number(params.get(paramNum));
  }
  
  public String getStrParameter(int paramNum) {
    return params.get(paramNum);
  }
  
  public int getNumProperty(int propNum) {
    return number(properties.get(propNum));
  }
  
  public String getStrProperty(int propNum) {
    return properties.get(propNum);
  }
  
  private static int number(String value) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException exception) {
      return -1;
    } 
  }
  
  /** Clears every parameter and enables every code type. */
  public void setDefaultParameters() {
    params.clear();
    enableAllCodeTypes();
  }
  
  public void enableAllCodeTypes() {
    setAllCodeTypes(ParamVal.ENABLE);
  }
  
  public void disableAllCodeTypes() {
    setAllCodeTypes(ParamVal.DISABLE);
  }
  
  private void setAllCodeTypes(int paramVal) {
    for (BarcodeFormat format : BarcodeFormat.values())
      setParameter(ParamNum.CODE_TYPE + format.ordinal(), paramVal); 
  }
  
  /** Frames are never drawn here, so the display settings change nothing. */
  public void setNoDisplayMode() {}
  
  /**
   * The holder is dropped here, whereas the device's reader shows its live preview on the surface
   * it is given.
   */
  public void setPreviewDisplay(SurfaceHolder holder) {}
  
  public void setDecodeCallback(DecodeCallback callback) {
    decodeCallback = callback;
  }
  
  public void startDecode() {
    handler.post(decode);
  }
  
  public void stopDecode() {
    handler.removeCallbacks(decode);
  }
  
  private void decodeFrame() {
    if (decodeCallback == null)
      return; 
    Result result = null;
    try {
      result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(frame())));
    } catch (NotFoundException exception) {}
    if (result == null || getNumParameter(ParamNum.CODE_TYPE + result.getBarcodeFormat().ordinal()) != ParamVal.ENABLE) {
      decodeCallback.onDecodeComplete(0, DECODE_STATUS_TIMEOUT, null, this);
    } else {
      byte[] data = result.getText().getBytes(StandardCharsets.UTF_8);
      decodeCallback.onDecodeComplete(result.getBarcodeFormat().ordinal(), data.length, data, this);
    } 
  }
  
  /** The frame the imager sees, as 8-bit luminance. */
  private RGBLuminanceSource frame() {
    BufferedImage image = null;
    try {
      image = ImageIO.read(new File(System.getProperty("barcode.imager.frame", "")));
    } catch (IOException exception) {}
    if (image == null) {
      int[] size = dimensions(sensorSize);
      return new RGBLuminanceSource(size[0], size[1], new int[size[0] * size[1]]);
    } 
    int w = image.getWidth(), h = image.getHeight();
    return new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
  }
  
  public void takePicture(PictureCallback callback) {
    handler.post(() -> {
          RGBLuminanceSource frame = frame();
          callback.onPictureTaken(ImageFormat.Y8, frame.getWidth(), frame.getHeight(), frame.getMatrix(), this);
        });
  }
  
  public void startViewFinder(VideoCallback callback) {
    videoCallback = callback;
    startPreview();
  }
  
  public void startPreview() {
    handler.removeCallbacks(preview);
    handler.post(preview);
  }
  
  public void stopPreview() {
    handler.removeCallbacks(preview);
  }
  
  private void previewFrame() {
    if (videoCallback != null) {
      RGBLuminanceSource frame = frame();
      videoCallback.onVideoFrame(ImageFormat.Y8, frame.getWidth(), frame.getHeight(), frame.getMatrix(), this);
    } 
    handler.postDelayed(preview, FRAME_INTERVAL_MS);
  }
  
  public static class Parameters {
    private final Map<String, String> values = new HashMap<>();
    
    public String get(String key) {
      return values.get(key);
    }
  }
  
  public interface DecodeCallback {
    void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);
    
    void onEvent(int event, int info, byte[] data, BarCodeReader reader);
  }
  
  public interface PictureCallback {
    void onPictureTaken(int format, int width, int height, byte[] data, BarCodeReader reader);
  }
  
  public interface VideoCallback {
    void onVideoFrame(int format, int width, int height, byte[] data, BarCodeReader reader);
  }
  
  /** Parameter numbers: CODE_TYPE + a symbology enables or disables that code type. */
  public static class ParamNum {
    public static final int CODE_TYPE = 0x1000;
  }
  
  public static class ParamVal {
    public static final int DISABLE = 0;
    
    public static final int ENABLE = 1;
  }
  
  public static class PropertyNum {
    public static final int READER_ID = 1;
    
    public static final int SENSOR_SIZE = 2;
  }
}
