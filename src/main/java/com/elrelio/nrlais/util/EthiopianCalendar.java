package com.elrelio.nrlais.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.JulianFields;

/**
 * A date of the Ethiopian calendar: twelve months of 30 days, a thirteenth of 5 (6 in a leap
 * year), the year starting on Meskerem 1.
 */
public class EthiopianCalendar {
    /**
     * Julian day number from which the four-year cycles of the calendar are counted.
     */
    static final long EPOCH = 1723856;

    public int year;
    public int month;
    public int day;

    public EthiopianCalendar(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static EthiopianCalendar ToEth(LocalDate date) {
        long jdn = date.getLong(JulianFields.JULIAN_DAY);
        long r = Math.floorMod(jdn - EPOCH, 1461);
        long n = (r % 365) + 365 * (r / 1460);
        long year = 4 * Math.floorDiv(jdn - EPOCH, 1461) + r / 365 - r / 1460;
        return new EthiopianCalendar((int) year, (int) (n / 30) + 1, (int) (n % 30) + 1);
    }

    /**
     * The Ethiopian date of an instant given in epoch milliseconds, in the server's time zone.
     */
    public static EthiopianCalendar ToEth(long millis) {
        return ToEth(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate());
    }

    @Override
    public String toString() {
        return String.format("%02d/%02d/%04d", day, month, year);
    }
}
