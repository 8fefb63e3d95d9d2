// Stand-in for VoiceWaveView's WaveMode (me.xfans.lib.voicewaveview.WaveMode), written from the
// app's callers: how a VoiceWaveView moves its bars.
package me.xfans.lib.voicewaveview;

public enum WaveMode {
    /** The bars grow and shrink in place. */
    UP_DOWN,
    /** The body bars travel from left to right. */
    LEFT_RIGHT
}
