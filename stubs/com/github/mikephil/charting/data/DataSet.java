/*
 * Stand-in for the MPAndroidChart renderer (not served): only what Summary calls. The chart views
 * keep the data they are given and draw nothing.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<E extends Entry> {
    private List<E> values;

    protected DataSet(List<E> values, String label) {
        this.values = values;
    }

    public List<E> getValues() {
        return values;
    }

    public void setValues(List<E> values) {
        this.values = values;
    }

    public void setColors(List<Integer> colors) {
    }

    public void setDrawIcons(boolean enabled) {
    }
}
