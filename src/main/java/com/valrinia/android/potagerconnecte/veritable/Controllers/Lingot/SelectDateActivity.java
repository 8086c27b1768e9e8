/*
 * Lets the user pick a past or current date on three wheel pickers and returns it as milliseconds
 * to the calling activity. Each picker holds a zero-based index that is shifted to a real value:
 * the day index plus 1, the month index plus 1 and the year index plus 2000. Changing the month or
 * year calls defineDays, which shrinks or grows the day range to fit that month. The validate
 * button rebuilds the date at midnight and refuses any date later than the current moment.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Définition de la classe <SelectDateActivity>
 */
public class SelectDateActivity extends AppCompatActivity {

    /**
     * Index 0 to 30 stands for day 1 to 31; defineDays lowers the maximum for shorter months.
     */
    private NumberPicker                dayNumberPicker;
    /**
     * Index 0 to 99 stands for the years 2000 to 2099.
     */
    private NumberPicker                yearNumberPicker;
    private NumberPicker                monthNumberPicker;
    private Button                      validateButton;
    /**
     * Holds 31 labels that are shared by every day range; NumberPicker accepts more labels than
     * the range needs, so the same array still fits a 28-day month.
     */
    private String[]                    dayDisplay;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_date);

        // On remplit le tableau d'affichage jour avec les différents nombres de jours possibles
        this.dayDisplay = new String[31];
        // For example, i = 0 gives "01" and i = 30 gives "31", matching the picker index plus one.
        for (int i=0; i<31; i++)
            this.dayDisplay[i] = String.format("%02d", i+1);

        // On définit les bornes du sélecteur des jours
        this.dayNumberPicker = this.findViewById(R.id.dayNumberPicker);
        this.dayNumberPicker.setMinValue(0);
        this.dayNumberPicker.setMaxValue(30);
        this.dayNumberPicker.setWrapSelectorWheel(true);
        this.dayNumberPicker.setDisplayedValues(this.dayDisplay);
        this.dayNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Starts on index 0 ("01"); setValues at the end of onCreate moves it to today.
        this.dayNumberPicker.setValue(0);

        // On définit les éléments d'affichage des mois, dans la langue de l'application
        final String[] monthDisplay = new String[] {
                this.getString(R.string.common_month_01),
                this.getString(R.string.common_month_02),
                this.getString(R.string.common_month_03),
                this.getString(R.string.common_month_04),
                this.getString(R.string.common_month_05),
                this.getString(R.string.common_month_06),
                this.getString(R.string.common_month_07),
                this.getString(R.string.common_month_08),
                this.getString(R.string.common_month_09),
                this.getString(R.string.common_month_10),
                this.getString(R.string.common_month_11),
                this.getString(R.string.common_month_12)
        };

        // On définit les bornes du sélecteur des mois
        this.monthNumberPicker = this.findViewById(R.id.monthNumberPicker);
        this.monthNumberPicker.setMinValue(0);
        this.monthNumberPicker.setMaxValue(11);
        this.monthNumberPicker.setWrapSelectorWheel(true);
        this.monthNumberPicker.setDisplayedValues(monthDisplay);
        this.monthNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        this.monthNumberPicker.setValue(0);
        // A month change can make the chosen day impossible, so the day range is rebuilt after
        // every change.
        this.monthNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                SelectDateActivity.this.defineDays();
            }
        });

        // Définitions des NumberPicker
        final String[] yearDisplay = new String[100];
        // For example, i = 5 gives "2005"; the %02d pattern only pads to two digits, so four-digit
        // years print as they are.
        for (int i=0; i<100; i++)
            yearDisplay[i] = String.format("%02d", 2000+i);

        this.yearNumberPicker = this.findViewById(R.id.yearNumberPicker);
        this.yearNumberPicker.setMinValue(0);
        this.yearNumberPicker.setMaxValue(99);
        this.yearNumberPicker.setWrapSelectorWheel(true);
        this.yearNumberPicker.setDisplayedValues(yearDisplay);
        this.yearNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        this.yearNumberPicker.setValue(0);
        this.yearNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                SelectDateActivity.this.defineDays();
            }
        });

        // Configuration du bouton de validation
        this.validateButton = this.findViewById(R.id.validateButton);
        this.validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Récupération des valeurs choisies par l'utilisateur
                int day = dayNumberPicker.getValue()+1;
                // Turns the indexes back into calendar values; the month is shifted again below
                // because Calendar.MONTH counts from 0.
                int month = monthNumberPicker.getValue()+1;
                int year = yearNumberPicker.getValue()+2000;

                // On crée une instance GregorianCalendar pour vérifier la date
                GregorianCalendar greg = new GregorianCalendar();
                // The calendar recomputes only when getTime is called, so setting the day before
                // the month cannot cut a day such as 31 against the old month.
                greg.set(Calendar.DAY_OF_MONTH, day);
                greg.set(Calendar.MONTH, month-1);
                greg.set(Calendar.YEAR, year);
                // Setting the time to midnight means that choosing today gives a time no later
                // than now, so today passes the check below.
                greg.set(Calendar.HOUR_OF_DAY, 0);
                greg.set(Calendar.MINUTE, 0);
                greg.set(Calendar.SECOND, 0);
                Date date = greg.getTime();

                Date nowDate = Calendar.getInstance().getTime();
                // A future date shows a message and leaves the activity open so the user can
                // change the pickers.
                if (date.getTime() > nowDate.getTime()) {
                    // On avertit l'utilisateur qu'il y a une incohérence entre la date choisie et aujourd'hui
                    Tools.showMessage(SelectDateActivity.this, null, SelectDateActivity.this.getString(R.string.dialog_planting_date_error));
                } else {
                    // On retourne la valeur
                    Intent intent = new Intent();
                    // The caller reads the chosen moment from the "date" extra as milliseconds
                    // since the epoch.
                    intent.putExtra("date", date.getTime());
                    SelectDateActivity.this.setResult(RESULT_OK, intent);
                    SelectDateActivity.this.finish();
                }
            }
        });

        // On positionne par défaut les différents NumberPicker sur une date
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added here and setValues removes it again; for
        // example, 15 March 2024 gives the indexes 14, 2 and 24.
        this.setValues(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR));
    }

    /*
        Coche automatiquement les jours en fonction du mois
     */
    private void defineDays() {
        // Récupération des valeurs choisies par l'utilisateur
        int day                     = this.dayNumberPicker.getValue()+1;
        int month                   = this.monthNumberPicker.getValue()+1;
        int year                    = this.yearNumberPicker.getValue()+2000;
        // Tools supplies the number of days in that month and year, which is used as the last
        // valid day.
        int lastDayForCurrentMonth  = Tools.dayCountFromMonth(year, month);

        // Définition du nombre de jours
        this.dayNumberPicker.setMinValue(0);
        // For example, 30 days gives the indexes 0 to 29, so the labels "01" to "30" are shown.
        this.dayNumberPicker.setMaxValue(lastDayForCurrentMonth-1);
        this.dayNumberPicker.setWrapSelectorWheel(true);
        this.dayNumberPicker.setDisplayedValues(this.dayDisplay);
        this.dayNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Keeps the chosen day inside the new range: day 31 with a 30-day month gives index 29
        // ("30"), while day 12 stays at index 11.
        this.dayNumberPicker.setValue(day>lastDayForCurrentMonth ? lastDayForCurrentMonth-1 : day-1);
    }

    /*
        Set des valeurs
     */

    public void setValues(int day, int month, int year) {
        // On définit les valeurs de manière individuelle
        this.dayNumberPicker.setValue(day-1);
        this.monthNumberPicker.setValue(month-1);
        // The year is stored as an offset from 2000, so 2024 becomes index 24.
        this.yearNumberPicker.setValue(year-2000);
        // Setting a value in code does not fire the change listeners, so the day range is rebuilt
        // here explicitly.
        this.defineDays();
    }
}
