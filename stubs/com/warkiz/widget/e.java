// Stand-in for IndicatorSeekBar's seek listener (com.warkiz.widget.e), written from the app's
// callers: touch start, each tick chosen while seeking, touch end.
package com.warkiz.widget;

public interface e {

    /** A touch on the bar starts. */
    void a(IndicatorSeekBar seekBar);

    /** A tick was chosen. */
    void a(g seekParams);

    /** The touch on the bar ends. */
    void b(IndicatorSeekBar seekBar);
}
