// Stand-in for IndicatorSeekBar's seek params (com.warkiz.widget.SeekParams), written from the app's
// callers, which read the chosen tick's text.
package com.warkiz.widget;

public class SeekParams {

    /** Text of the chosen tick. */
    public String tickText;
}
