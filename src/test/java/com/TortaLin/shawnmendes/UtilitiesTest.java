/*
 * Plain JUnit checks of Utilities with no Robolectric: 185000 ms is 3 min 5 s, so seconds pad to
 * "05", and a zero duration yields 0 rather than dividing by zero.
 */
package com.TortaLin.shawnmendes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest {
    final Utilities utils = new Utilities();

    @Test
    public void timerShowsHoursOnlyWhenThereAreAnyAndPadsSeconds() {
        assertEquals("0:00", utils.milliSecondsToTimer(0));
        assertEquals("3:05", utils.milliSecondsToTimer(185000));
        assertEquals("1:02:05", utils.milliSecondsToTimer(3725000));
    }

    @Test
    public void percentageIsZeroWhileTheDurationIsUnknown() {
        assertEquals(0, (int) utils.getProgressPercentage(1000, 0));
    }
}
