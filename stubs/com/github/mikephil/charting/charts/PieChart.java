/*
 * Stand-in for the MPAndroidChart renderer (not served): only what Summary calls. The chart views
 * keep the data they are given and draw nothing.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    public PieChart(Context context) {
        super(context);
    }

    public void highlightValues(Object[] highlights) {
    }

    public void setUsePercentValues(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setHoleColor(int color) {
    }

    public void setHoleRadius(float percent) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawEntryLabels(boolean enabled) {
    }
}
