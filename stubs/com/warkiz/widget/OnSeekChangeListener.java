// Stand-in for IndicatorSeekBar's seek listener (com.warkiz.widget.OnSeekChangeListener), written from
// the app's callers: touch start, each tick chosen while seeking, touch end.
package com.warkiz.widget;

public interface OnSeekChangeListener {

    /** A touch on the bar starts. */
    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    /** A tick was chosen. */
    void onSeeking(SeekParams seekParams);

    /** The touch on the bar ends. */
    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
