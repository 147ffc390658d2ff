/*
 * Type-only stand-in for the device scanner library's com.symbol.scanning.Scanner (not here): only
 * the two listener types that the generated peers in mono.com.symbol.scanning implement.
 */
package com.symbol.scanning;

public class Scanner {
    public interface DataListener {
        void onData(ScanDataCollection collection);
    }

    public interface StatusListener {
        void onStatus(StatusData data);
    }
}
