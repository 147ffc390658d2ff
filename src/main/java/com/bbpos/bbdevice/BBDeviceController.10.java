package com.bbpos.bbdevice;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import java.io.PipedInputStream;
import java.util.Arrays;
import com.bbpos.bbdevice001.BleController;

/**
 * All connection state is static, so every instance of this controller shares one connection mode,
 * one manager and one active connection. Each public entry point checks connectionMode first, and
 * only NONE lets a scan or connection start.
 */
public class BBDeviceController {

  private static Context appContext;
  private static BluetoothManager bluetoothManager;
  /**
   * This stays null until first assigned. A null mode matches no enum branch, so most methods fall
   * into their final else and return without reporting anything. disconnectBT is the exception: it
   * reports COMM_LINK_UNINITIALIZED.
   */
  private static ConnectionModeInternal connectionMode;
  /**
   * The handler is bound to the main looper, so listener callbacks run on the UI thread whatever
   * thread called the controller.
   */
  private static Handler mainHandler = new Handler(Looper.getMainLooper());
  protected static BleController activeConnection = null;
  protected static boolean sessionActive = false;
  
  /**
   * NONE is the idle state, and the only one from which a scan or connection may start.
   */
  public enum ConnectionModeInternal {
    NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
  }

  /**
   * The classic scan runs first. A BLE scan follows only when the API level is 18 or higher and
   * the device reports the bluetooth_le feature. Both scans can start only from NONE.
   */
  public void startBTScan(String[] deviceName, int scanTimeout) {
    Logger.log("[BBDeviceController] [startScan] deviceNamePrefix : " + Arrays.toString(deviceName) + ", scanTimeout : " + scanTimeout);
    
    if (connectionMode == ConnectionModeInternal.NONE) {
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
      return;
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.USB) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
      return;
    } else {
      return;
    }

    // The mode is checked before permission, so calling in the wrong mode is reported as a mode
    // error even when permission is also missing.
    if (!hasLocationPermission()) {
      notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "");
      return;
    }

    // A negative timeout is clamped, so -5 becomes 0. Zero and positive values pass through
    // unchanged.
    if (scanTimeout < 0) {
      scanTimeout = 0;
    }

    if (connectionMode == ConnectionModeInternal.NONE) {
      bluetoothManager.scanBTv2(deviceName, scanTimeout);
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
    }
    
    // Without BLE support, the method ends after the classic scan and reports no error.
    if (Build.VERSION.SDK_INT < 18 || !appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
      return;
    }
    
    
    // The mode is checked again after the classic scan has been started. A mode change in between
    // ends the call with an error before any BLE scan starts.
    if (connectionMode == ConnectionModeInternal.NONE) {
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while audio is started");
      return;
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth 2.0 is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth low energy is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while serial is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.USB) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while USB is connected");
      return;
    } else {
      return;
    }

    if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
      bluetoothManager.scanBTv4(deviceName, scanTimeout);
    } else {
      notifyError(Error.BTV4_NOT_SUPPORTED, "");
    }

  }
  
  /**
   * This stops the classic scan and posts onBTScanStopped. When BLE is available, it also stops
   * the BLE scan and posts onBTScanStopped again, so a listener can be called twice for one
   * stopBTScan.
   */
  public void stopBTScan() {
    Logger.log("[BBDeviceController] [stopScan]");
    
    if (connectionMode == ConnectionModeInternal.NONE) {
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
      return;
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
      return;
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
      return;
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
      return;
    } else if (connectionMode == ConnectionModeInternal.USB) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
      return;
    } else {
      return;
    }

    if (connectionMode == ConnectionModeInternal.NONE) {
      bluetoothManager.stopBTv2Scan();

    }
    
    Logger.log("[BBDeviceController] [onBTScanStopped] (2)");
    // The callback runs on the main thread. The listener field is read when the Runnable runs, so
    // a listener cleared before then receives nothing.
    mainHandler.post(new Runnable() {
      public void run() {
        if (onBTScanStoppedListener != null) {
          onBTScanStoppedListener.onBTScanStopped();
        }
      }
    });
    
    if (Build.VERSION.SDK_INT < 18 || !appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
      return;
    }
    
    if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
      bluetoothManager.stopBTv4Scan();

      mainHandler.post(new Runnable() {
        public void run() {
          if (onBTScanStoppedListener != null) {
            onBTScanStoppedListener.onBTScanStopped();
          }
        }
      });
    } else {
      notifyError(Error.BTV4_NOT_SUPPORTED, "");
    }

  }
  
  /**
   * This picks the transport from the device type. Both scans are stopped first, on every path,
   * before any connect call.
   */
  public void connectBT(BluetoothDevice bluetoothDevice) {
    Logger.log("[BBDeviceController] [connectBT] bluetoothDevice : " + bluetoothDevice);
    Logger.log("[BBDeviceController] [connectBT] "+Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

    if (connectionMode == ConnectionModeInternal.NONE) {
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
      return;
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.USB) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
      return;
    } else {
      return;
    }
    
    // The permission check comes after the mode check, as in startBTScan.
    if (!hasLocationPermission()) {
      notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "");
      return;
    }
    
    bluetoothManager.stopBTv2Scan();

    if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
      bluetoothManager.stopBTv4Scan();
    }
    
    // Without BLE support, every device type connects over classic Bluetooth.
    if (Build.VERSION.SDK_INT < 18 || !appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
      startBTv2Connection(bluetoothDevice);
      return;
    }

    
    if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
      startBTv2Connection(bluetoothDevice);
      return;
    } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
      // An LE-typed device is first matched against a classic device from the manager. If a match
      // is found, the connection goes over classic Bluetooth and not BLE.
      BluetoothDevice btDevice = bluetoothManager.findBTv2Device(bluetoothDevice);

      if (btDevice == null) {
        if (connectionMode == ConnectionModeInternal.NONE) {
          if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            // The mode is set before connectBTv4 is called. A second connect arriving while this
            // one is in progress is then rejected by the BLUETOOTH_4 branches instead of starting
            // another link.
            connectionMode = ConnectionModeInternal.BLUETOOTH_4;
            // The BLE scan is stopped again right before connecting.
            bluetoothManager.stopBTv4Scan();
            bluetoothManager.connectBTv4(bluetoothDevice);
          } else {
            notifyError(Error.BTV4_NOT_SUPPORTED, "");
          }
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
          notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
          return;
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
          notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
          return;
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
          notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
          return;
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
          notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
          return;
        } else if (connectionMode == ConnectionModeInternal.USB) {
          notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
          return;
        }
        
      } else {
        startBTv2Connection(btDevice);
      }
      
    } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
      // Dual-mode devices connect over classic Bluetooth.
      startBTv2Connection(bluetoothDevice);
    } else {
      // Unknown device types also connect over classic Bluetooth.
      startBTv2Connection(bluetoothDevice);
    }

  }
  
  /**
   * This starts a classic connection only from NONE. In any other mode it reports an error and
   * changes nothing.
   */
  private void startBTv2Connection(BluetoothDevice bluetoothDevice) {
    
    if (connectionMode == ConnectionModeInternal.NONE) {
      // The mode is claimed before connectBTv2 runs, for the same reason as the BLE path. A
      // repeated call is rejected with an error rather than opening a second link.
      connectionMode = ConnectionModeInternal.BLUETOOTH_2;
      bluetoothManager.connectBTv2(bluetoothDevice);
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
    }

    
  }

  /**
   * This works like startBTv2Connection but uses a socket supplied by the caller. It skips the
   * permission check and does not stop scans. The mode becomes BLUETOOTH_2 before the socket is
   * handed to the manager.
   */
  public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
    Logger.logInternal("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);

    if (connectionMode == ConnectionModeInternal.NONE) {
      connectionMode = ConnectionModeInternal.BLUETOOTH_2;
      bluetoothManager.connectBTv2Socket(bluetoothDevice, bluetoothSocket);
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
    }

  }

  /**
   * This tears down whichever Bluetooth link is active and resets the mode to NONE. Calling it in
   * any other mode only reports an error.
   */
  public void disconnectBT() {
    Logger.log("[BBDeviceController] [disconnectBT]");

    if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
        // activeConnection is used only while sessionActive is true, so it must be non-null
        // whenever sessionActive is set. It is told about the disconnect before the manager tears
        // the link down.
        if (sessionActive) {
          activeConnection.onBTv2Disconnected();
        }
        
        bluetoothManager.disconnectBTv2(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
        // The mode returns to NONE only after the manager's disconnect call, which allows scanning
        // and connecting again.
        connectionMode = ConnectionModeInternal.NONE;

      } else if (connectionMode == ConnectionModeInternal.AUDIO) {
        notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
      } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
        notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
      } else if (connectionMode == ConnectionModeInternal.SERIAL) {
        notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
      } else if (connectionMode == ConnectionModeInternal.USB) {
        notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
      } else {
        notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
      }
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
        if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
          if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            if (sessionActive) {
              activeConnection.onBTv4Disconnected();
            }
            bluetoothManager.disconnectBTv4();
            connectionMode = ConnectionModeInternal.NONE;
          } else {
            notifyError(Error.BTV4_NOT_SUPPORTED, "");
          }
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
          notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
          notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
          notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
          notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
        } else {
          notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
        }
      }
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
    } else {
      // This branch covers both NONE and a null mode.
      notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
    }

  }

  /**
   * This starts BLE using a GATT, a characteristic, a pipe and a lock supplied by the caller, and
   * passes them to the manager as given. It runs only from NONE and does no permission check.
   */
  public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object lock) {
    Logger.logInternal("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);

    if (connectionMode == ConnectionModeInternal.NONE) {
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
      return;
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
      return;
    } else if (connectionMode == ConnectionModeInternal.USB) {
      notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
      return;
    } else {
      // A null mode returns here without an error.
      return;
    }
    
    if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
      // The mode is claimed before the GATT is handed over, so a repeated call is rejected as
      // already connected.
      connectionMode = ConnectionModeInternal.BLUETOOTH_4;
      bluetoothManager.connectBTv4Gatt(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
    } else {
      notifyError(Error.BTV4_NOT_SUPPORTED, "");
    }

  }

}
