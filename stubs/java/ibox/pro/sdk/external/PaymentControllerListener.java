/*
 * Type-only stand-in for the payment SDK's ibox.pro.sdk.external.PaymentControllerListener (not
 * here): the callbacks its generated peers implement, with the signatures that the peers give them.
 */
package ibox.pro.sdk.external;

import java.util.List;

public interface PaymentControllerListener {
    void onBatteryState(double level);

    boolean onCancellationTimeout();

    boolean onConfirmSchedule(List schedule, double amount);

    void onError(PaymentController.PaymentError error, String message);

    void onFinished(PaymentResultContext result);

    void onPinEntered();

    void onPinRequest();

    void onReaderEvent(PaymentController.ReaderEvent event);

    boolean onScheduleCreationFailed(PaymentController.PaymentError error, String message);

    int onSelectApplication(List applications);

    void onTransactionStarted(String transactionId);
}
