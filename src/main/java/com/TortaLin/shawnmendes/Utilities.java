package com.TortaLin.shawnmendes;

/**
 * Time and progress conversions for the player's labels and seek bar
 */
public class Utilities {

    /**
     * Milliseconds as [hours:]minutes:seconds, e.g. 200000 gives 3:20 and 3725000 gives 1:02:05
     */
    public String milliSecondsToTimer(long milliseconds) {
        // Integer division drops partial units, so 1999 ms shows as 0:01.
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds / (1000 * 60)) % 60;
        long seconds = (milliseconds / 1000) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Percent of the song played, 0 to 100; 0 while the duration is not known
     */
    public double getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        return currentDuration * 100.0 / totalDuration;
    }

    /**
     * Seek bar progress (0 to 100) back to milliseconds of the song
     */
    public int progressToTimer(int progress, int totalDuration) {
        // The multiplication is done in long so that 100 times a long duration cannot overflow an
        // int. For example, 50 of 200000 gives 100000.
        return (int) ((long) progress * totalDuration / 100);
    }
}
