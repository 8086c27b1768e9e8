/*
 * Lets the user choose the start and end of the light cycle with four hour and minute pickers, and
 * returns them to the caller. The caller's start and end extras preset the pickers. On validate,
 * the range is checked with Global.computeProgramDurationStatus. An invalid range shows a message
 * and keeps the screen open; any other range is sent back as TimeInterval values with RESULT_OK.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Light;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.TimeInterval;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.R;

public class SelectTimeAreaActivity extends AppCompatActivity {
    private NumberPicker startHourNumberPicker;
    private NumberPicker startMinuteNumberPicker;
    private NumberPicker endHourNumberPicker;
    private NumberPicker endMinuteNumberPicker;

    private Button validateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_time_area);

        startHourNumberPicker = findViewById(R.id.startHourNumberPicker);
        loadHours(startHourNumberPicker);
        // Every picker change calls defineValidateButtonStatus, and so does the preset step at the
        // end of onCreate.
        startHourNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                defineValidateButtonStatus();
            }
        });

        startMinuteNumberPicker = findViewById(R.id.startMinuteNumberPicker);
        loadMinutes(startMinuteNumberPicker);
        startMinuteNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                defineValidateButtonStatus();
            }
        });

        endHourNumberPicker = findViewById(R.id.endHourNumberPicker);
        loadHours(endHourNumberPicker);
        endHourNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                defineValidateButtonStatus();
            }
        });

        endMinuteNumberPicker = findViewById(R.id.endMinuteNumberPicker);
        loadMinutes(endMinuteNumberPicker);
        endMinuteNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                defineValidateButtonStatus();
            }
        });

        validateButton = findViewById(R.id.validateButton);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });

        // Lecture des parameters initiaux
        Intent i = getIntent();
        // Extras default to -1 when absent. The pickers are preset only when both times were
        // passed; otherwise they stay at their minimum of 0.
        int start = i.getIntExtra("start", -1);
        int end = i.getIntExtra("end", -1);

        if (start > -1 && end > -1) {
            TimeInterval ti_start = new TimeInterval(start);
            TimeInterval ti_end = new TimeInterval(end);

            // The TimeInterval hour and minute parts are used directly as picker values, which fit
            // the 0-23 and 0-59 ranges set by loadHours and loadMinutes.
            startHourNumberPicker.setValue(ti_start.getHour());
            startMinuteNumberPicker.setValue(ti_start.getMinute());

            endHourNumberPicker.setValue(ti_end.getHour());
            endMinuteNumberPicker.setValue(ti_end.getMinute());

            defineValidateButtonStatus();
        }
    }

    // Fonction de chargement
    private void loadHours(NumberPicker c){
        // Labels are zero-padded, so 7 shows as 07. The array has one entry for each value from
        // min to max, as setDisplayedValues needs.
        String[] hours = new String[24];
        for (int i=0; i<24; i++) {
            hours[i] = String.format("%02d", i);
        }
        c.setMinValue(0);
        c.setMaxValue(23);
        // Wrapping lets the wheel go from 23 back to 00. Blocking descendant focus keeps the
        // picker's text field from taking focus, so values change only by scrolling.
        c.setWrapSelectorWheel(true);
        c.setDisplayedValues( hours );
        c.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Same setup as loadHours, applied to the 0-59 minute range.
     */
    private void loadMinutes(NumberPicker c) {
        String[] minutes = new String[60];
        for (int i=0; i<60; i++) {
            minutes[i] = String.format("%02d", i);
        }
        c.setMinValue(0);
        c.setMaxValue(59);
        c.setWrapSelectorWheel(true);
        c.setDisplayedValues( minutes );
        c.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private TimeInterval getStartTime() {
        // The pickers are read on every call, so the start time always matches what is shown on
        // screen.
        int hour = startHourNumberPicker.getValue();
        int minute = startMinuteNumberPicker.getValue();
        return new TimeInterval(hour, minute);
    }

    private TimeInterval getEndTime() {
        int hour = endHourNumberPicker.getValue();
        int minute = endMinuteNumberPicker.getValue();
        return new TimeInterval(hour, minute);

    }

    private void defineValidateButtonStatus() {
    }

    private int getSelectionStatus() {
        // calcule la durée
        TimeInterval duration = TimeInterval.duration(getStartTime(), getEndTime());
        return Global.computeProgramDurationStatus(duration);
    }

    private void validate() {
        // Vérifie le statut des valeurs sélectionnées
        int status = getSelectionStatus();
        // Only the INVALID statuses block. PROG_DURATION_TOO_LONG and TOO_SHORT are accepted here
        // and only flagged afterwards by LightFragment.
        if (status == Global.PROG_DURATION_INVALID_TOO_LONG) {
            Tools.showMessage(this, null, getString(R.string.screen_light_cycle_too_long));
        } else if (status == Global.PROG_DURATION_INVALID_TOO_SHORT) {
            Tools.showMessage(this, null, getString(R.string.screen_light_cycle_too_short));
        } else {

            // Values are sent as TimeInterval integers under start and end, the keys
            // LightFragment.onActivityResult reads; finish then returns to it.
            int start = getStartTime().getValue();
            int end = getEndTime().getValue();

            Intent i = new Intent();
            i.putExtra("start", start);
            i.putExtra("end", end);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }
}
