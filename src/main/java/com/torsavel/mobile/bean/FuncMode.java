package com.torsavel.mobile.bean;

/** One item of a function grid: its text and icon, its state (0 idle) and whether it has focus. */
public class FuncMode {
    public String text;
    public int resId;
    public int state;
    public boolean isFocus;

    public FuncMode(String text, int resId) {
        this.text = text;
        this.resId = resId;
    }
}
