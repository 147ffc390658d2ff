/*
 * Holds two mutable ints, start and end, with getters and setters; nothing checks their order or
 * range.
 */
package com.gardazo.xpos;

public class IntPair {
    private int start;
    private int end;

    public IntPair(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
