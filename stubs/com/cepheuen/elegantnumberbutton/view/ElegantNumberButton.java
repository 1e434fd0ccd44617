/*
 * Stand-in for the ElegantNumberButton library (not served): a small working number picker,
 * "-", the number, "+", inflatable from XML. It does not go below zero.
 */
package com.cepheuen.elegantnumberbutton.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ElegantNumberButton extends LinearLayout {
    private final TextView number;

    public ElegantNumberButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        number = new TextView(context);
        number.setPadding(16, 0, 16, 0);
        addView(stepButton(context, "-", -1));
        addView(number);
        addView(stepButton(context, "+", 1));
        // Starts at 0 whatever attrs holds, whereas the library reads custom XML attributes such
        // as its initial and final number.
        setNumber("0");
    }

    private Button stepButton(Context context, String label, final int step) {
        Button button = new Button(context);
        button.setText(label);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setOnClickListener(v -> setNumber(String.valueOf(Math.max(0, Integer.parseInt(getNumber()) + step))));
        return button;
    }

    public String getNumber() {
        return number.getText().toString();
    }

    public void setNumber(String value) {
        number.setText(value);
    }
}
