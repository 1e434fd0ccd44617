/*
 * Stand-in for the MPAndroidChart renderer (not served): only what Summary calls. The chart views
 * keep the data they are given and draw nothing.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

public class HorizontalBarChart extends Chart<BarData> {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setFitBars(boolean enabled) {
    }
}
