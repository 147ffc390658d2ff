/*
 * Blocks a caller until another thread confirms or cancels an amount entry. One volatile state
 * string moves between waiting, set and cancelled. waitSetAmount asks the service to request the
 * amount and polls that state, while confirmWaitSetAmount and cancelWaitSetAmount change it from
 * elsewhere.
 */
package com.gardazo.xpos;

/**
 * @className  AmountWaiter
 * 
 * 等待用户设置金额
 */
public class AmountWaiter {
	private static final String SET_AMOUNT = "SET_AMOUNT";
	private static final String CANCEL_AMOUNT = "CANCEL_AMOUNT";
	private static final String WAITING_AMOUNT = "WAITING_AMOUNT";
	
	/**
	 * Volatile so that a change made by the confirming or cancelling thread is seen by the polling
	 * loop without locking.
	 */
	private volatile String waitSetAmountState = WAITING_AMOUNT;
	
	private QPOSService service = null;
	
	protected AmountWaiter(QPOSService service) {
		this.service = service;
	}
	
	/**
	 * 等待用户结果
	 */
	private String getWaitSetAmountState() {
		return waitSetAmountState;
	}

	/**
	 * 用户结果
	 */
	private void setWaitSetAmountState(String waitSetAmountState) {
		this.waitSetAmountState = waitSetAmountState;
	}

	/**
	 * 设置金额，这时，程序暂停运行，直到用户设置完金额时为止
	 */
	protected boolean waitSetAmount() {
		PosLog.logTagError("waitSetAmountState start");
		
		// A confirm that arrived before this call is used at once, without a new request, and only
		// for this call.
		if (getWaitSetAmountState().equals(SET_AMOUNT)) { 
			setWaitSetAmountState(WAITING_AMOUNT);
			return true;
		}

		// A cancel left over from before this call is dropped here, unlike an early confirm.
		setWaitSetAmountState(WAITING_AMOUNT);
		service.onRequestSetAmount();
		// Polls every 20 ms, so without a later confirm or cancel the caller stays blocked here.
		while (getWaitSetAmountState().trim().equals(WAITING_AMOUNT)) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) { 
				e.printStackTrace();
			}
		}
		PosLog.logDebug("getWaitSetAmountState = " + getWaitSetAmountState());
		if (getWaitSetAmountState().equals(CANCEL_AMOUNT)) {// 取消金额输入
			return false;
		} else if (getWaitSetAmountState().equals(SET_AMOUNT)) { // 继续之后的运行
			// Reset so that a later call asks for the amount again instead of reusing this
			// confirm.
			setWaitSetAmountState(WAITING_AMOUNT);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * 取消设置金额
	 */
	protected void cancelWaitSetAmount() {
		PosLog.logDebug("cancelWaitSetAmount");
		setWaitSetAmountState(CANCEL_AMOUNT);
	}

	/**
	 * 确认设置金额
	 */
	protected void confirmWaitSetAmount() {
		PosLog.logDebug("confirmWaitSetAmount");
		setWaitSetAmountState(SET_AMOUNT);
	}
}
