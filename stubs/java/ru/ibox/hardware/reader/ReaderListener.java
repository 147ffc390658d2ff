/*
 * Type-only stand-in for the card reader library's ru.ibox.hardware.reader.ReaderListener (not
 * here): the callbacks and member types that its generated peer (ReaderListenerImplementor) names.
 */
package ru.ibox.hardware.reader;

import java.util.List;

public interface ReaderListener {
    class TransactionResult {
    }

    class ReaderEvent {
    }

    class PinPadKeyCode {
    }

    void onAutoConfigError();

    void onAutoConfigFinished(String text, boolean flag);

    void onAutoConfigProgress(double progress);

    void onBatteryStatus(int status);

    void onCardSwiped(String cardData);

    void onConnectionChanged(boolean connected);

    void onEMVFinished(TransactionResult result, String data);

    void onEMVInserted();

    void onError();

    void onEvent(ReaderEvent event);

    void onNFCDetected();

    void onPinEntered(String pin);

    void onPinPadPressed(PinPadKeyCode code);

    void onPinRequest();

    void onPinTimeout();

    String onProcessOnline(String request);

    int onSelectApplication(List list);

    void onStartInit();

    void onStopInit(boolean success);

    void onWaitingForCard();

    void onWaitingForCardCanceled();
}
