/*
 * Forwards the audio barcode reader's connect, disconnect and barcode events, unchanged, to the
 * controller given at construction.
 */
package com.bbpos.bbdevice;

/**
 * Receives the audio barcode reader's events on behalf of one controller.
 */
public class AudioCallback {

	final BBDeviceController controller;

	AudioCallback(BBDeviceController controller) {
		this.controller = controller;
	}

	public void onBarcodeReaderConnected() {
		controller.onBarcodeReaderConnected();
	}

	public void onBarcodeReaderDisconnected() {
		controller.onBarcodeReaderDisconnected();
	}

	public void onReturnBarcode(String barcode) {
		controller.onReturnBarcode(barcode);
	}
}
