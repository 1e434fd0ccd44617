/*
 * Stand-in for the MPAndroidChart renderer (not served): only what Summary calls. The chart views
 * keep the data they are given and draw nothing.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {
    public MPPointF(float x, float y) {
    }
}
