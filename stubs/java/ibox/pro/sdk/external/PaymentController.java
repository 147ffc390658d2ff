/*
 * Type-only stand-in for the payment SDK's ibox.pro.sdk.external.PaymentController (not here): only
 * the two member types that the generated listener peers name.
 */
package ibox.pro.sdk.external;

public class PaymentController {
    public static class PaymentError {
    }

    public static class ReaderEvent {
    }
}
