/*
 * A date picker dialog that keeps the chosen date between a lower and an upper bound and shows the
 * current choice as its title in MM/dd/yyyy form. The constructor fixes the bounds as year, month
 * and day fields, defaulting to today and 1 January 1970. onDateChanged snaps any date outside
 * them back to the nearer bound.
 */
package com.lannefen.haemonitor.gui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CustomDatePickerDialog extends DatePickerDialog {
  /**
   * The bounds are held as plain fields with 0-based months, as Calendar.MONTH gives them.
   */
  private final int minYear;
  private final int minMonth;
  private final int minDay;
  private int maxYear;
  private int maxMonth;
  private int maxDay;

  private final SimpleDateFormat formatter;

  private Calendar minCalendar;
  private Calendar maxCalendar;

  public CustomDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
    this(context, callBack, year, monthOfYear, dayOfMonth, null, null);
  }

  public CustomDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth,
      Calendar maxCalendar, Calendar minCalendar) {
    super(context, callBack, year, monthOfYear, dayOfMonth);

    // A copy, so the caller's Calendar is left as it was.
    this.maxCalendar = maxCalendar != null ? (Calendar) maxCalendar.clone() : null;
    this.minCalendar = minCalendar;

    if (this.maxCalendar == null) {
      this.maxCalendar = Calendar.getInstance();
      this.maxCalendar.setTime(new Date());
    }

    if (this.minCalendar == null) {
      // Only the year, month and day are set for the default lower bound; the time of day stays at
      // the current time.
      this.minCalendar = Calendar.getInstance();
      this.minCalendar.set(Calendar.YEAR, 1970);
      this.minCalendar.set(Calendar.MONTH, 0);
      this.minCalendar.set(Calendar.DAY_OF_MONTH, 1);
    }

    minYear = this.minCalendar.get(Calendar.YEAR);
    minMonth = this.minCalendar.get(Calendar.MONTH);
    minDay = this.minCalendar.get(Calendar.DAY_OF_MONTH);

    // The upper bound is the caller's, or today.
    maxYear = this.maxCalendar.get(Calendar.YEAR);
    maxMonth = this.maxCalendar.get(Calendar.MONTH);
    maxDay = this.maxCalendar.get(Calendar.DAY_OF_MONTH);

    // Once the bounds are read, maxCalendar is reused to hold the current selection for the title,
    // and the bound lives only in the int fields.
    this.maxCalendar.set(Calendar.YEAR, year);
    this.maxCalendar.set(Calendar.MONTH, monthOfYear);
    this.maxCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

    formatter = new SimpleDateFormat("MM/dd/yyyy");
    setTitle(formatter.format(this.maxCalendar.getTime()));
  }

  @Override
  public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

    // Compares year, then month, then day; for example, with a minimum of 1970-01-01, the date
    // 1969-12-31 fails on the year alone.
    boolean minOverflow = false;
    if (year < minYear) {
      minOverflow = true;
    } else if (year == minYear) {
      if (monthOfYear < minMonth) {
        minOverflow = true;
      } else if (monthOfYear == minMonth) {
        if (dayOfMonth < minDay) {
          minOverflow = true;
        }
      }
    }

    boolean maxOverflow = false;
    // The maximum is checked only when the minimum holds, so the minimum wins if the bounds cross.
    if (!minOverflow) {
      if (year > maxYear) {
        maxOverflow = true;
      } else if (year == maxYear) {
        if (monthOfYear > maxMonth) {
          maxOverflow = true;
        } else if (monthOfYear == maxMonth) {
          if (dayOfMonth > maxDay) {
            maxOverflow = true;
          }
        }
      }
    }

    if (minOverflow || maxOverflow) {
      if (minOverflow) {
        year = minYear;
        monthOfYear = minMonth;
        dayOfMonth = minDay;
      } else {
        year = maxYear;
        monthOfYear = maxMonth;
        dayOfMonth = maxDay;
      }

      // Moves the picker back to the bound; the clamped values also feed the title below.
      view.updateDate(year, monthOfYear, dayOfMonth);
    }

    maxCalendar.set(Calendar.YEAR, year);
    maxCalendar.set(Calendar.MONTH, monthOfYear);
    maxCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

    setTitle(formatter.format(maxCalendar.getTime()));
  }
}
