/*
 * Bluetooth transport for the POS link, shared as one instance from getInstance. connect only
 * stores or clears the target address. openConnection registers this object as the data listener,
 * can wait for bonding, then polls until the link reports connected, retrying once after a
 * failure. Bytes arrive through onDataReceived into receiveBuffer; write resets that buffer before
 * sending, and read polls it until a whole frame with a 0x4d header and a two-byte length is
 * present. close sets the need-quit flag, which ends the polling loops in openConnection and read.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.gardazo.xpos.bt2mode.dbridge.BluetoothDevice2;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDevice2.BondState;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDevice2.ConnectState;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothManager;

/**
 * Singleton transport that reads framed replies over Bluetooth. Incoming bytes arrive through
 * onDataReceived into receiveBuffer, and read() assembles them into frames.
 */
public class BluetoothPos extends PosTransport implements
		BluetoothManager.BluetoothDataListener {

	/**
	 * An empty string means no target; openConnection refuses to start until connect has stored a
	 * non-empty address.
	 */
	private String bluetoothAddress = "";

	private BluetoothPos() {
	};

	/**
	 * posService receives the bonding callbacks in openConnection without a null check, so it must
	 * be set before opening with auto-bond on.
	 */
	protected void setQposService(QPOSService service) {
		this.posService = service;
	}

	private static BluetoothPos instance = null;

	@Override
	protected void setAutoBond(boolean bond) {
		this.autoBond = bond;
	}

	protected boolean isAutoBond() {
		return autoBond;
	}

	@Override
	protected void setBondTime(int time) {
		this.connectTimeout = time;
	}

	@Override
	protected int getBondTime() {
		return connectTimeout;
	}

	private boolean isOpen = false;

	protected void clearInstance() {
		instance = null;
	}

	@Override
	protected String getDeviceInfo() {
		return bluetoothAddress;
	}

	/**
	 * Acts only when both the manager and a device object exist, pausing 150 ms before and 300 ms
	 * after the disconnect; clearing mSelectedDevice makes the next openConnection build a fresh
	 * device object from the stored address.
	 */
	private void disconnectBt() {
		PosLog.logDebug(">>>>>>>>>>>>disconnectbt");
		if (adapter != null && mSelectedDevice != null) {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			adapter.disconnectDevice(mSelectedDevice);
			PosLog.logDebug("disconnect bt success ");
			mSelectedDevice = null;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * A null or empty address tears the link down: the listener is unregistered only if an open
	 * connection registered it, then the device is disconnected. Any other address drops the
	 * current device and only stores the new address; openConnection does the connecting.
	 */
	@Override
	protected void connect(String btAddress) {
		if (btAddress == null || "".equals(btAddress)) {
			bluetoothAddress = "";
			try {
				if (adapter != null) {
					if (isOpen) {
						adapter.unregisterDataListener(this);
					}
					isOpen = false;
					disconnectBt();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			disconnectBt();
			bluetoothAddress = btAddress;
		}
		mSelectedDevice = null;
	}

	/**
	 * Created on first use; clearInstance sets it back to null so the next call builds a new
	 * object.
	 */
	public static BluetoothPos getInstance() {
		if (instance == null) {
			instance = new BluetoothPos();
		}
		return instance;
	}

	/**
	 * Seconds passed to connectDevice; openConnection overwrites it with 30 once polling starts,
	 * so getBondTime reports 30 afterwards.
	 */
	private int connectTimeout = 20;
	private boolean autoBond = true;
	private boolean bonded = false;

	protected boolean isBonded() {
		return bonded;
	}

	/**
	 * Returns false without trying when no address or manager is set. If the device already
	 * reports connected it only marks the link open. Otherwise the result comes from the bond wait
	 * and the connect poll below, and every failure path unregisters the listener and disconnects.
	 */
	@Override
	public boolean openConnection() {
		boolean con = false;
		setNeedQuit(false);
		PosLog.logTagError("VPosBluetooth_2mode: open: " + isOpen);
		if (getDeviceInfo() == null || "".equals(getDeviceInfo())) {
			PosLog.logDebug("VPosBluetooth_2mode: bluetooth address is null");
			return con;
		}
		if (adapter == null) {
			PosLog.logDebug("VPosBluetooth_2mode: mAdapter is null");
			return con;
		}
		if (mSelectedDevice == null) {
			mSelectedDevice = BluetoothDevice2.fromAddress(bluetoothAddress);
		}

		PosLog.logDebug("VPosBluetooth_2mode: open state isOpen : " + isOpen
                + " ,mSelectedDevice.isConnected(): "
				+ mSelectedDevice.isConnected());

		// Skipped when already open, where the listener is still registered, so it is not added
		// twice.
		if (!isOpen) {
			adapter.registerDataListener(this);
		}

		if (mSelectedDevice.getConnectStatus() == ConnectState.STATUS_CONNECTED && mSelectedDevice.isConnected()) {
			PosLog.logDebug("VPosBluetooth_2mode: is connet----------------------");
			con = true;
			isOpen = true;
		} else {
			synchronized (lock) {
				isOpen = false;// false for open(which can be conn)
				mConnecting = true;// true for open(which can be conn)
			}
			// mConnecting stays true only when the adapter is enabled and connectDevice accepted
			// the request; otherwise both wait loops are skipped and false is returned.
			if (adapter.isEnabled()) {
				adapter.setAutoBond(autoBond);
				boolean flag = adapter
						.connectDevice(mSelectedDevice, connectTimeout);
				if (!flag) {
					synchronized (lock) {
						mConnecting = false;
					}
				}
			} else {
				synchronized (lock) {
					mConnecting = false;// false for open(which can be conn)
				}
			}

			if (mConnecting) {
				boolean isBondShowed = false;
				boolean bondWaiting = true;
				bonded = false;
				// Spins on the bond state: bonding calls onBluetoothBonding once, bonded ends the
				// wait, failed, timed-out and none states report failure, and need-quit cancels
				// the bond. Any final state other than bonded tears down and returns false.
				if (autoBond) {
					while (bondWaiting) {
						if (mSelectedDevice.getBondStatus() == BondState.STATE_BONDING) {
							if (!isBondShowed) {
								posService.onBluetoothBonding();
								isBondShowed = true;
							}
						} else if (mSelectedDevice.getBondStatus() == BondState.STATE_BONDED) {
							bonded = true;
							posService.onBluetoothBonded();
							break;
						} else if (mSelectedDevice.getBondStatus() == BondState.STATE_BONDFAILED) {
							posService.onBluetoothBondFailed();
							break;
						} else if (mSelectedDevice.getBondStatus() == BondState.STATE_BOND_OVERTIME) {
							posService.onBluetoothBondTimeout();
							break;
						} else if (mSelectedDevice.getBondStatus() == BondState.STATE_BONDNONE) {
							posService.onBluetoothBondFailed();
							break;
						}

						if (getNeedQuit()) {
							adapter.cancelBond();
							break;
						}
					}

					PosLog.logDebug("mSelectedDevice.getBondStatus(): " + mSelectedDevice.getBondStatus());
					if (mSelectedDevice.getBondStatus() != BondState.STATE_BONDED) {
						isOpen = false;
						adapter.unregisterDataListener(this);
						disconnectBt();
						return con;
					}
				} else {// not autoBondBt
					bonded = true;
				}
				long startTime = System.currentTimeMillis();
				int i = 0;
				int con_failed_count = 0;
				PosLog.logInfo("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = " + mSelectedDevice.getConnectStatus());
				setNeedQuit(false);
				// i counts 10 ms sleeps, so the limit connectTimeout * 100 = 3000 passes gives up
				// after about 30 seconds.
				connectTimeout = 30;
				while (true) {
					if (getNeedQuit()) {
						isOpen = false;
						break;
					}

					// one reconnect attempt after the first failure
					if (mSelectedDevice.getConnectStatus() == ConnectState.STATUS_CONNECTFAILED) {
						PosLog.logInfo("connect status =  " + mSelectedDevice.getConnectStatus());
						// Resetting i gives the retried connection a full timeout window; a second
						// failure, with con_failed_count already 1, ends the loop.
						i = 0;
						if (con_failed_count == 1 ) {
							isOpen = false;
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						adapter.reconnectDevice(mSelectedDevice);
						con_failed_count++;
					}

					if (mSelectedDevice.isConnected() && mSelectedDevice.getConnectStatus() == ConnectState.STATUS_CONNECTED) {
						PosLog.logTagError(">>>>>>>>>>>>>>>>>connected time: "
								+ (System.currentTimeMillis() - startTime));
						isOpen = true;
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (i >= connectTimeout * 100) {
						isOpen = false;
						break;
					}
					i++;
				}
			}
			// Any path that did not end connected removes the listener registered above and drops
			// the device, so the next open starts from scratch.
			if (adapter != null) {// if connect error,disconnectbt
				if (!isOpen) {
					adapter.unregisterDataListener(this);
					disconnectBt();
				}
			}
			con = isOpen;
		}
		return con;
	};

	/**
	 * Setting need-quit first makes the bond wait, connect poll and read loop leave on their next
	 * pass; the device itself stays connected here.
	 */
	@Override
	public void close() {
		PosLog.logTagError("VPosBluetooth_IVT: close isOpen: " + isOpen);
		setNeedQuit(true);
		if (adapter != null) {
			if (isOpen) {
				adapter.unregisterDataListener(this);
				synchronized (lock) {
					isOpen = false;
				}
			}
		}
		synchronized (lock) {
			isOpen = false;
		}
	};

	private static final int BUFFER_SIZE = 10240;

	/**
	 * Filled by onDataReceived; read polls receiveLength, which is volatile so each new total
	 * written by the callback is visible to the reader.
	 */
	private byte[] receiveBuffer = new byte[BUFFER_SIZE];
	private volatile int receiveLength = 0;
	/**
	 * Set only after write has sent data; while it is false read returns an empty array without
	 * waiting.
	 */
	private boolean isBtWriteFlag = false;

	/**
	 * Prepares for the next reply: length back to zero and the header and length bytes cleared.
	 */
	@Override
	protected void onReceiveFinished() {
		receiveLength = 0;
		for (int i = 0; i < 4; i++) {
			receiveBuffer[i] = 0x00;
		}
	}

	/**
	 * Busy-polls receiveBuffer until it holds exactly one frame and returns a copy. Length is
	 * byte[1] * 256 + unsigned byte[2] + 4; for 4d 00 c8, 0xc8 becomes 200, so read waits for 204
	 * bytes. A wrong first byte, more bytes than the frame needs, a lost link, need-quit or an
	 * exception all yield an empty array.
	 */
	@Override
	public byte[] read() {
		int lastLen = 0;
		int len = 0;
		int frameLen = 0;

		byte[] b = new byte[0];
		try {

			if (this.isBtWriteFlag) {
				lastLen = 0;
				while (true) {
					// confirm if need quit
					if (adapter == null
							|| mSelectedDevice == null
							|| (mSelectedDevice.getConnectStatus() != ConnectState.STATUS_CONNECTED && !mSelectedDevice
									.isConnected())) {
						PosLog.logDebug("VPosBluetooth_IVT: read >> is not connected");
						break;
					}

					len = receiveLength;
					if (len > 0 && len != lastLen) {
						byte[] currentContent = new byte[len];
						System.arraycopy(this.receiveBuffer, 0, currentContent, 0,
								len);
					}
					lastLen = len;

					if (len > 3) {
						if (receiveBuffer[0] != 0x4d) {
							b = new byte[0];
							break;
						}
						int i = receiveBuffer[2];
						if (i < 0) {
							i = i + 256;
						}
						frameLen = (receiveBuffer[1] * 256) + i + 4;

						if (frameLen == len) {// 读取一条完整的记录
							b = new byte[len];
							System.arraycopy(this.receiveBuffer, 0, b, 0, len);
							break;
						} else if (frameLen < len) {// 读取记录超长，可以略过
							b = new byte[0];
							break;
						}
					}

					if (getNeedQuit()) {
						PosLog.logTagError("VPosBluetooth_IVT: read >> isNeedQuit");
						b = new byte[0];
						break;
					}
				}
			}
		} catch (Exception e) {
			b = new byte[0];
			e.printStackTrace();
		}

		return b;
	};

	private BluetoothManager adapter = null;
	private BluetoothDevice2 mSelectedDevice = null;
	private boolean mConnecting = false;

	private Object lock = new Object();

	/**
	 * Sends only while open and connected, after clearing receiveBuffer so the reply starts at
	 * index 0; isBtWriteFlag tells read whether a reply is expected.
	 */
	@Override
	public void write(byte[] msgArr) {
		PosLog.logDebug(">>>>>>>>>>>>>>>>.VPosBluetooth_2mode write: "
				+ (mSelectedDevice != null && mSelectedDevice.isConnected()));
		isBtWriteFlag = false;
		if(isOpen) {
			onReceiveFinished();
			if (mSelectedDevice!=null&&adapter!=null&&mSelectedDevice.getConnectStatus() == ConnectState.STATUS_CONNECTED) {
				adapter.sendData(mSelectedDevice,msgArr, msgArr.length);
				isBtWriteFlag = true;
			} else {
				PosLog.logTagError("VPosBluetooth_IVT: write error");
			}
		}
	};

	private boolean needConnect = true;

	/**
	 * Appends each chunk after the bytes already held; a chunk that would push the total past
	 * 10240 bytes is dropped whole and earlier bytes stay.
	 */
	@Override
	public void onDataReceived(BluetoothDevice2 device, byte[] buffer, int len) {
		if (receiveLength + len <= BUFFER_SIZE) {
			System.arraycopy(buffer, 0, receiveBuffer, receiveLength, len);
			receiveLength += len;
		}
	}

	/**
	 * Builds the BluetoothManager once; if its constructor throws, false is returned and the base
	 * setContext is not called.
	 */
	@Override
	protected boolean setContext(Context context) {
		if (adapter == null) {
			try {
				adapter = new BluetoothManager(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return super.setContext(context);
	}

	@Override
	protected boolean isConnected() {
		return (mSelectedDevice != null
				&& mSelectedDevice.getConnectStatus() == BluetoothDevice2.ConnectState.STATUS_CONNECTED && mSelectedDevice.isConnected());
	}

	/**
	 * Nulls the manager, so openConnection returns false until setContext creates a new one; then
	 * pauses 500 ms.
	 */
	@Override
	protected void destroy() {
		if (adapter != null) {
			try {
				adapter.destroy();
			} catch (Exception e) {
			}
		}
		adapter = null;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
