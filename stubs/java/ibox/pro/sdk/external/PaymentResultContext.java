/*
 * Type-only stand-in for the payment SDK's ibox.pro.sdk.external.PaymentResultContext (not here),
 * the result that the generated listener peers pass on.
 */
package ibox.pro.sdk.external;

public class PaymentResultContext {
}
