/*
 * Converts the date-picker and time-picker output into an absolute epoch-millis instant, validates
 * it and renders it for display. todayUtcMillis produces a value in the same UTC-midnight form the
 * picker uses. combineDateAndTime turns such a day plus an hour and minute into a device-local
 * instant. isFarEnoughAhead and format then act on that instant. Nothing is cached, so every call
 * reads the current default zone and locale.
 */
package app.torvador.gateway.scheduled

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pure date/time arithmetic for the scheduled-SMS dialog: combining a
 * [DatePickerState]-style **UTC-midnight** [date][combineDateAndTime] value with an
 * [hour]:[minute] into a single epoch-millis instant, formatting it for display, and the
 * "far enough ahead" guard. Kept free of Compose/Android so it's trivially unit-testable.
 *
 * ### The Material3 date-picker gotcha this centralises
 * `DatePickerState.selectedDateMillis` is a **UTC-midnight** instant for the chosen day.
 * Interpreting that with the device's default-zone `Calendar` shifts the date by whatever
 * UTC offset the phone has. So [combineDateAndTime] decomposes the date **in UTC** and
 * recomposes it in the **device default** zone with the chosen time, yielding the correct
 * local occurrence.
 */
object ScheduleTime {

    /** The minimum lead time the picker will accept: a scheduled send must be in the future. */
    const val MIN_LEAD_MILLIS: Long = 60_000L // 1 minute

    /**
     * Combine a picked [dateUtcMillis] (UTC-midnight of the chosen day, as produced by
     * material3 `DatePickerState.selectedDateMillis`) with a picked time [hour]:[minute]
     * (24-hour), expressed in the device's default timezone, and return the resulting
     * epoch-millis instant (seconds and millis zeroed).
     */
    fun combineDateAndTime(dateUtcMillis: Long, hour: Int, minute: Int): Long {
        // Reading the fields in UTC keeps the day the picker meant. For example, UTC-midnight of
        // 10 July read in a UTC-5 zone would be 9 July 19:00, which is the wrong day.
        val utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = dateUtcMillis
        }
        // getInstance() starts at the current moment in the default zone, so every field down to
        // the millisecond is overwritten. For example, 10 July with 14:30 in a UTC+3 zone yields
        // 10 July 11:30 UTC.
        val local = Calendar.getInstance().apply {
            set(Calendar.YEAR, utcCal.get(Calendar.YEAR))
            set(Calendar.MONTH, utcCal.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, utcCal.get(Calendar.DAY_OF_MONTH))
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return local.timeInMillis
    }

    /**
     * UTC-midnight of the UTC day containing [now]. Pass [now] in tests for determinism.
     */
    fun todayUtcMillis(now: Long = System.currentTimeMillis()): Long {
        // The day is taken in UTC, not the local zone, so near local midnight it can differ from
        // the local date. For example, 01:30 on 10 July in UTC+3 is 22:30 on 9 July UTC, so this
        // returns UTC-midnight of 9 July.
        val todayUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return todayUtc.timeInMillis
    }

    /** Locale-aware display, e.g. `"10 July, 14:30"`. Date is `d MMMM`, time is `HH:mm`. */
    fun format(atMillis: Long, locale: Locale = Locale.getDefault()): String =
        SimpleDateFormat("d MMMM, HH:mm", locale).format(Date(atMillis))

    /** True if [atMillis] is at least [MIN_LEAD_MILLIS] in the future relative to [now]. */
    fun isFarEnoughAhead(atMillis: Long, now: Long = System.currentTimeMillis()): Boolean =
        atMillis - now >= MIN_LEAD_MILLIS
}
