/*
 * Wraps one BarCodeReader behind a lazily created singleton, and loads native libraries chosen by
 * SDK level when the class initializes. open() obtains the reader; on API 21 and up it picks the
 * reader id by matching camera size parameters against a fixed reference string. Every other
 * instance method forwards to that reader only when one is open; otherwise it does nothing or
 * returns false, -1 or "-1". Reader callbacks are adapted to this class's own interfaces, which
 * omit the reader argument. The expected order is getInstance, open, setScanCallback, scan or
 * stopScan, then close.
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class Barcode2DWithSoft {
  private static final String TAG = Barcode2DWithSoft.class.getSimpleName();
  
  private static Barcode2DWithSoft single = null;
  
  /**
   * Null until open succeeds and again after close; every forwarding method checks it first.
   */
  private BarCodeReader bcr = null;
  
  private Barcode2DWithSoft() {
    bcr = null;
  }
  
  /**
   * The first call creates the instance; later calls return that same object, with or without an
   * open reader.
   */
  public static synchronized Barcode2DWithSoft getInstance() {
    if (single == null) {
      synchronized (Barcode2DWithSoft.class) {
        if (single == null)
          single = new Barcode2DWithSoft(); 
      } 
    } 
    return single;
  }
  
  /**
   * Returns false if opening throws, and true only when a reader object was obtained. On API 21
   * and up, the id from getScannerIdFromCamera2 is passed unchanged, even when it is -1 because
   * nothing matched. API 18 to 20 uses the Context overload, and lower levels use the no-argument
   * open.
   */
  public synchronized boolean open(Context context) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        int scannerId = getScannerIdFromCamera2(context);
        try {
          bcr = BarCodeReader.open(scannerId, context);
        } catch (Exception exception) {
          exception.printStackTrace();
          return false;
        } 
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          bcr = BarCodeReader.open(context);
        } else {
          bcr = BarCodeReader.open();
        } 
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
      return false;
    } 
    if (bcr != null) {
      // Parameter 765 is set to 0 right after a successful open, only on levels below 21.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        bcr.setParameter(765, 0); 
      Log.i(TAG, "open() succ");
      return true;
    } 
    return false;
  }
  
  /**
   * Probes readers upward from id 0, opening each one, comparing eight size keys against the
   * reference string, and releasing it. A later match overwrites an earlier one, so the highest
   * matching id wins. For example, with ids 0 to 2 where 0 and 2 match, it returns 2. Returns -1
   * when none match, none open, or the count cannot be read, since the count then stays 0.
   */
  public static int getScannerIdFromCamera(Context context) {
    BarCodeReader barCodeReader = null;
    int readerCount = 0;
    try {
      readerCount = BarCodeReader.getNumberOfReaders();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    Log.d("getScannerIdFromCamera", "all bcr Number=" + readerCount);
    int scannerId = -1;
    BarCodeReader.Parameters parameters = null;
    for (int readerId = 0; readerId < readerCount; readerId++) {
      barCodeReader = null;
      try {
        barCodeReader = BarCodeReader.open(readerId, context);
      } catch (Exception exception) {
        exception.printStackTrace();
      } 
      if (barCodeReader != null) {
        // The reference parameters are parsed once, from the first reader that opens, and reused
        // for every later comparison.
        if (parameters == null)
          parameters = barCodeReader.getParametersFromString("picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120"); 
        BarCodeReader.Parameters readerParameters = barCodeReader.getParameters();
        boolean matches = (parameters.get("picture-size-values").equals(readerParameters.get("picture-size-values")) && parameters.get("preferred-preview-size-for-video").equals(readerParameters.get("preferred-preview-size-for-video")) && parameters.get("preview-size").equals(readerParameters.get("preview-size")) && parameters.get("preview-size-values").equals(readerParameters.get("preview-size-values")) && parameters.get("raw-size").equals(readerParameters.get("raw-size")) && parameters.get("supported-live-snapshot-sizes").equals(readerParameters.get("supported-live-snapshot-sizes")) && parameters.get("video-size").equals(readerParameters.get("video-size"))) ? parameters.get("video-size-values").equals(readerParameters.get("video-size-values")) : false;
        if (matches == true)
          scannerId = readerId; 
        barCodeReader.release();
      } 
    } 
    Log.d("getScannerIdFromCamera", " scannerid=" + scannerId);
    return scannerId;
  }
  
  /**
   * Gives the same answer as getScannerIdFromCamera but probes downward and stops at the first
   * match. For example, with 3 readers where 2 does not match and 1 does, it opens 2, then 1,
   * returns 1, and never opens 0.
   */
  public static int getScannerIdFromCamera2(Context context) {
    BarCodeReader barCodeReader = null;
    int i = 0;
    try {
      i = BarCodeReader.getNumberOfReaders();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    Log.d("getScannerIdFromCamera2", "all bcr Number=" + i);
    // Turns the count into the highest index; a count of 0 gives -1, so the loop never runs.
    i--;
    int scannerId = -1;
    BarCodeReader.Parameters parameters = null;
    while (i >= 0) {
      barCodeReader = null;
      try {
        barCodeReader = BarCodeReader.open(i, context);
      } catch (Exception exception) {
        exception.printStackTrace();
      } 
      if (barCodeReader != null) {
        if (parameters == null)
          parameters = barCodeReader.getParametersFromString("picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120"); 
        BarCodeReader.Parameters readerParameters = barCodeReader.getParameters();
        boolean matches = (parameters.get("picture-size-values").equals(readerParameters.get("picture-size-values")) && parameters.get("preferred-preview-size-for-video").equals(readerParameters.get("preferred-preview-size-for-video")) && parameters.get("preview-size").equals(readerParameters.get("preview-size")) && parameters.get("preview-size-values").equals(readerParameters.get("preview-size-values")) && parameters.get("raw-size").equals(readerParameters.get("raw-size")) && parameters.get("supported-live-snapshot-sizes").equals(readerParameters.get("supported-live-snapshot-sizes")) && parameters.get("video-size").equals(readerParameters.get("video-size"))) ? parameters.get("video-size-values").equals(readerParameters.get("video-size-values")) : false;
        // Set before release so that the break keeps it; a non-matching or unopenable reader falls
        // through to the reset to -1, so exhausting the loop yields -1.
        scannerId = i;
        barCodeReader.release();
        if (matches == true)
          break; 
      } 
      scannerId = -1;
      i--;
    } 
    Log.i("getScannerIdFromCamera2", " scannerid=" + scannerId);
    return scannerId;
  }
  
  /**
   * Starts decoding only when a reader is open, re-applying no-display mode before each start;
   * results arrive through the callback given to setScanCallback.
   */
  public synchronized void scan() {
    Log.i(TAG, "scan() ok");
    if (bcr != null) {
      setNoDisplayMode();
      bcr.startDecode();
    } 
  }
  
  public synchronized void stopScan() {
    if (bcr != null)
      bcr.stopDecode(); 
  }
  
  /**
   * Receives the decoder's symbology, length and data, without the reader object.
   */
  public static interface ScanCallback {
    void onScanComplete(int symbology, int length, byte[] data);
  }
  
  public static interface PictureCallback {
    void onPictureTaken(int format, int width, int height, byte[] data);
  }
  
  public static interface VideoCallback {
    void onVideoFrame(int format, int width, int height, byte[] data);
  }
  
  /**
   * These empty subclasses expose the BarCodeReader constant holders under this class's name.
   */
  public static class ScanerParamNum extends BarCodeReader.ParamNum {}
  
  public static class ScanerParamVal extends BarCodeReader.ParamVal {}
  
  public static class ScanerPropertyNum extends BarCodeReader.PropertyNum {}
  
  /**
   * Registers only if a reader is open at call time, so calling it before open has no effect.
   * Decode events are ignored. A length of -3 is logged and not forwarded, and every other length
   * is passed through.
   */
  public synchronized void setScanCallback(ScanCallback scanCallback) {
    if (bcr != null)
      bcr.setDecodeCallback(new BarCodeReader.DecodeCallback() {
            @Override
            public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {}
            
            @Override
            public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader) {
              if (length == -3) {
                Log.i(Barcode2DWithSoft.TAG, "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
              } else {
                scanCallback.onScanComplete(symbology, length, data);
              } 
            }
          }); 
  }
  
  public void setNoDisplayMode() {
    if (bcr != null)
      bcr.setNoDisplayMode(); 
  }
  
  /**
   * True only when a reader is open and the native call returns 0; a closed reader or any nonzero
   * result gives false.
   */
  public boolean setParameter(int paramNum, int paramVal) {
    boolean succeeded = false;
    if (bcr != null && bcr.setParameter(paramNum, paramVal) == 0)
      succeeded = true; 
    return succeeded;
  }
  
  public boolean setParameter(int paramNum, String paramVal) {
    boolean succeeded = false;
    if (bcr != null && bcr.setParameter(paramNum, paramVal) == 0)
      succeeded = true; 
    return succeeded;
  }
  
  /**
   * Returns -1 when no reader is open.
   */
  public int getNumParameter(int paramNum) {
    return (bcr != null) ? bcr.getNumParameter(paramNum) : -1;
  }
  
  /**
   * Returns the string "-1" when no reader is open.
   */
  public String getStrParameter(int paramNum) {
    return (bcr != null) ? bcr.getStrParameter(paramNum) : "-1";
  }
  
  public void setDefaultParameters() {
    if (bcr != null)
      bcr.setDefaultParameters(); 
  }
  
  public int getNumProperty(int propNum) {
    return (bcr != null) ? bcr.getNumProperty(propNum) : -1;
  }
  
  public String getStrProperty(int propNum) {
    return (bcr != null) ? bcr.getStrProperty(propNum) : "-1";
  }
  
  public void enableAllCodeTypes() {
    if (bcr != null)
      bcr.enableAllCodeTypes(); 
  }
  
  public void disableAllCodeTypes() {
    if (bcr != null)
      bcr.disableAllCodeTypes(); 
  }
  
  /**
   * Adapts the reader's picture callback by dropping its reader argument; does nothing when
   * closed.
   */
  public void takePicture(PictureCallback pictureCallback) {
    if (bcr != null)
      bcr.takePicture(new BarCodeReader.PictureCallback() {
            @Override
            public void onPictureTaken(int format, int width, int height, byte[] data, BarCodeReader reader) {
              pictureCallback.onPictureTaken(format, width, height, data);
            }
          }); 
  }
  
  public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
    if (bcr != null)
      bcr.setPreviewDisplay(holder); 
  }
  
  /**
   * Forwards each viewfinder frame without the reader argument; does nothing when closed.
   */
  public void startViewFinder(VideoCallback videoCallback) {
    if (bcr != null)
      bcr.startViewFinder(new BarCodeReader.VideoCallback() {
            @Override
            public void onVideoFrame(int format, int width, int height, byte[] data, BarCodeReader reader) {
              videoCallback.onVideoFrame(format, width, height, data);
            }
          }); 
  }
  
  public void startPreview() {
    if (bcr != null)
      bcr.startPreview(); 
  }
  
  public void stopPreview() {
    if (bcr != null)
      bcr.stopPreview(); 
  }
  
  /**
   * Releases and clears the reader so a later open starts fresh. It always returns true, even when
   * nothing was open, so repeated calls are harmless.
   */
  public synchronized boolean close() {
    if (bcr != null) {
      bcr.release();
      bcr = null;
      Log.i(TAG, "close() succ");
    } 
    return true;
  }
  
  static {
    // Runs once, when the class is first initialized. It loads IAL and SDL, then one reader
    // library: barcodereader44 on API 19 and up, barcodereader43 on API 18, plain barcodereader
    // below. A library that fails to load makes class initialization fail with
    // UnsatisfiedLinkError.
    System.loadLibrary("IAL");
    System.loadLibrary("SDL");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      System.loadLibrary("barcodereader44");
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      System.loadLibrary("barcodereader43");
    } else {
      System.loadLibrary("barcodereader");
    } 
  }
}
