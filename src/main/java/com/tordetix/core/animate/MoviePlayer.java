/*
 * Plays a set of MovieUnits on one shared cycle counter while playing is set: a unit starts on the
 * cycle equal to its startPlayPoint, advances on each later cycle and is drawn from then on.
 */
package com.tordetix.core.animate;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class MoviePlayer {
    /**
     * Counts cycles while playing; stopPlay pauses without resetting it.
     */
    int curCycleCouner = 0;
    int cycleSum;
    boolean playing;
    Hashtable movieUnits = new Hashtable();

    public void startPlay() {
        playing = true;
    }

    public void stopPlay() {
        playing = false;
    }

    public void cycle() {
        if (!playing)
            return;
        Enumeration units = movieUnits.elements();
        while (units.hasMoreElements()) {
            MovieUnit mu = (MovieUnit) units.nextElement();
            // With startPlayPoint 3, startPlay runs at count 3 and cycle from count 4.
            if (curCycleCouner == mu.startPlayPoint)
                mu.startPlay();
            else if (curCycleCouner >= mu.startPlayPoint)
                mu.cycle();
        }
        curCycleCouner++;
    }

    public void draw(Graphics g) {
        if (!playing)
            return;
        Enumeration units = movieUnits.elements();
        while (units.hasMoreElements()) {
            MovieUnit mu = (MovieUnit) units.nextElement();
            if (curCycleCouner >= mu.startPlayPoint)
                mu.draw(g);
        }
    }
}
