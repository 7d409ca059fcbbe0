/*
 * Robolectric shadows that give the Visualizer fixed capture sizes (128 to 1024) and a maximum
 * capture rate of 20000. The Equalizer answers its level range and band levels itself and leaves
 * every other parameter to ShadowEqualizer.
 */
package com.ralvania.incallrecorder;

import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowVisualizer;

/** The host device's audio effects: the Visualizer's capture ranges, and (Eq) the Equalizer's levels. */
@Implements(Visualizer.class)
public class ShadowVisualizerHost extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() { return new int[] {128, 1024}; }

    @Implementation
    protected static int getMaxCaptureRate() { return 20000; }

    /** Level range -1500..1500 mB, each band at 0 until set. */
    @Implements(Equalizer.class)
    public static class Eq extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer p) {
            // The parameter id is the buffer's first int in native order. duplicate() reads it
            // without moving the caller's position.
            int k = p.duplicate().order(ByteOrder.nativeOrder()).getInt();
            // The level range is two shorts (4 bytes), and a band level is one short (2 bytes). A
            // fresh buffer is zeroed, so every band reads 0.
            ByteBuffer v = ByteBuffer.allocate(k == Equalizer.PARAM_LEVEL_RANGE ? 4 : 2).order(ByteOrder.nativeOrder());
            if (k == Equalizer.PARAM_LEVEL_RANGE) v.putShort(0, (short) -1500).putShort(2, (short) 1500);
            return k == Equalizer.PARAM_LEVEL_RANGE || k == Equalizer.PARAM_BAND_LEVEL ? Optional.of(v) : super.getDefaultParameter(p);
        }
    }
}
