/*
 * Type-only stand-in for md51452b6d9d0706c798b778fb478ed3cd3.BarcodeScanner, the generated Java peer
 * of a managed base scanner type (not in the files) that ZebraMC36Scanner extends.
 */
package md51452b6d9d0706c798b778fb478ed3cd3;

public class BarcodeScanner {
}
