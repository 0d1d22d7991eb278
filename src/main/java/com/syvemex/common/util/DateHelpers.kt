/*
 * Date helpers for arithmetic, setting a time of day, formatting and reading calendar fields. Date
 * helpers work on a new Calendar copy and return a new Date, leaving the receiver unchanged;
 * Calendar helpers use the Calendar passed in.
 */
package com.syvemex.common.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Date and calendar helpers for the Kotlin screens; times are in the device's time zone. */

private fun Date.toCalendar(): Calendar = Calendar.getInstance().also { it.time = this }

/**
 * A new SimpleDateFormat per call with the device locale, so weekday and month names follow the
 * device language.
 */
private fun Date.format(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)

fun Date.addDays(days: Int): Date = toCalendar().apply { add(Calendar.DAY_OF_MONTH, days) }.time

/**
 * Changes and returns the same Calendar it is given; Calendar.add carries into the next month, so
 * the 31st plus one day is the 1st.
 */
fun addDays(calendar: Calendar, days: Int): Calendar = calendar.apply { add(Calendar.DAY_OF_MONTH, days) }

fun Date.addMinutes(minutes: Int): Date = toCalendar().apply { add(Calendar.MINUTE, minutes) }.time

/**
 * Seconds and milliseconds are cleared, so 14:37:22.500 with withTime(9, 0) becomes 09:00:00.000
 * on the same day.
 */
fun Date.withTime(hour: Int, minute: Int): Date = toCalendar().apply {
    set(Calendar.HOUR_OF_DAY, hour)
    set(Calendar.MINUTE, minute)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.time

fun Date.startOfDay(): Date = withTime(0, 0)

fun Date.atNineAm(): Date = withTime(9, 0)

fun Date.formatIsoDateTime(): String = Helper.formatIsoDateTime(this)

fun Date.formatDateTime(): String = format("dd.MM.yyyy HH:mm")

fun formatTime(date: Date): String = Helper.formatTime(date)

fun formatShortDate(date: Date): String = date.format("dd.MM.")

fun formatDayOfMonth(date: Date): String = date.format("d")

fun formatShortWeekday(date: Date): String = date.format("EEE")

fun formatWeekdayName(date: Date): String = date.format("EEEE")

fun formatMonthName(date: Date): String = date.format("MMMM")

fun Date.getHour(): Int = toCalendar().get(Calendar.HOUR_OF_DAY)

fun Date.getMinute(): Int = toCalendar().get(Calendar.MINUTE)

fun Date.getDayOfMonth(): Int = toCalendar().get(Calendar.DAY_OF_MONTH)

fun getDayOfMonth(calendar: Calendar): Int = calendar.get(Calendar.DAY_OF_MONTH)

fun getYear(calendar: Calendar): Int = calendar.get(Calendar.YEAR)

/**
 * Calendar.MONTH counts from zero, so January gives 0.
 */
fun getMonth(calendar: Calendar): Int = calendar.get(Calendar.MONTH)
