package com.meldatia;

import static org.junit.Assert.assertEquals;

import biz.source_code.dsp.signal.RmsNormalizer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NormalizeAndFadeTest {

    private static short[] normalized(boolean xperia, int window, int fadePercent, short[] data) {
        MyApplication.IS_XPERIA = xperia;
        RmsNormalizer.normalizeAndFadeInOut(data, window, fadePercent);
        return data;
    }

    private static short[] levels(int... halves) {
        short[] data = new short[100];
        Arrays.fill(data, 0, 50, (short) halves[0]);
        Arrays.fill(data, 50, 100, (short) halves[1]);
        return data;
    }

    @Test
    public void loudestWindowSetsTheFactorAndTheEndsFade() {
        // off the add-on devices the level stays and only the fades apply
        short[] plain = normalized(false, 10, 10, levels(1000, 1000));
        assertEquals(500, plain[5]);
        assertEquals(1000, plain[50]);

        // on them (as MainActivity finds this host), a level of 1000 gives the factor
        // 13106.8 / 1000; the fades take 10 samples each way, the last sample 0
        short[] flat = normalized(true, 10, 10, levels(1000, 1000));
        assertEquals(0, flat[0]);
        assertEquals(6553, flat[5]);
        assertEquals(13106, flat[10]);
        assertEquals(13106, flat[89]);
        assertEquals(11796, flat[90]);
        assertEquals(1310, flat[98]);
        assertEquals(0, flat[99]);

        // the louder half sets the factor for the whole clip
        short[] steps = normalized(true, 10, 10, levels(1000, 2000));
        assertEquals(6553, steps[20]);
        assertEquals(13106, steps[70]);

        // a short tail joins the window before it: windows 0-30, 30-60, 60-100 (RMS 2000 there)
        short[] tail = new short[100];
        Arrays.fill(tail, 90, 100, (short) 4000);
        assertEquals(26213, normalized(true, 30, 1, tail)[95]);
    }
}
