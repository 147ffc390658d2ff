package com.gardazo.xpos;

/**
 * Holds a start and an end; no ordering between them is enforced.
 */
public class IntPair {
    private int start;
    private int _position;

    /**
     * The second argument is the value getEnd returns.
     */
    public IntPair(int _vL, int position) {
        start = _vL;
        _position = position;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int _vL) {
        start = _vL;
    }

    public int getEnd() {
        return _position;
    }

    public void setEnd(int _position) {
        this._position = _position;
    }
}
