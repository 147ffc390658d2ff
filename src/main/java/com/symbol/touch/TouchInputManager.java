/*
 * Declares touch-input constants and an API surface whose constructor and methods all throw
 * RuntimeException("Stub!"). It therefore only supplies signatures and constants at build time,
 * and any runtime call fails. The strings "finger" and "stylus" sit beside the int modes 1 and 2.
 */
package com.symbol.touch;

public class TouchInputManager {
  public static final String Finger = "finger";
  
  public static final int Mode_Finger = 1;
  
  public static final int Mode_Stylus = 2;
  
  public static final String Stylus = "stylus";
  
  public TouchInputManager() {
    throw new RuntimeException("Stub!");
  }
  
  public static ITouchInputManager getService() {
    throw new RuntimeException("Stub!");
  }
  
  public void SetOperationMode(int mode) {
    throw new RuntimeException("Stub!");
  }
  
  public String GetOperationMode() {
    throw new RuntimeException("Stub!");
  }
  
  public int GetFirmwareVersion() {
    throw new RuntimeException("Stub!");
  }
}
