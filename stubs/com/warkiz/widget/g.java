// Stand-in for IndicatorSeekBar's seek params (com.warkiz.widget.g), written from the app's callers,
// which read the chosen tick's text.
package com.warkiz.widget;

public class g {

    /** Text of the chosen tick. */
    public String f;
}
