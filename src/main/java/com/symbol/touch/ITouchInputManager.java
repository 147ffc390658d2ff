/*
 * Binder interface for reading the touch panel's firmware version and for reading or setting its
 * integer mode.
 */
package com.symbol.touch;

import android.os.IInterface;
import android.os.RemoteException;

public interface ITouchInputManager extends IInterface {
  int getTouchPanelFWVersion() throws RemoteException;

  int getTouchPanelMode() throws RemoteException;

  void setTouchPanelMode(int mode) throws RemoteException;
}
