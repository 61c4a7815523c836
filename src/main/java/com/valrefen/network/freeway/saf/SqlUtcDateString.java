package com.valrefen.network.freeway.saf;

import com.valrefen.network.freeway.FreewayDateUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

/**
 * A wrapper for a sql-utc dates string
 */
public class SqlUtcDateString {
    /**
     * Records built with the no-argument constructor or a null string start at the epoch.
     */
    private String dateString = "1970-01-01 00:00:00";
    private Date date;

    public SqlUtcDateString() {
    }

    /**
     * @param date a sql-utc dates string
     */
    public SqlUtcDateString(String date) {
        // A null argument keeps the epoch default rather than storing null, so toString never
        // returns null.
        if (date == null)
            return;
        dateString = date;
    }

    /**
     * @param date a date object
     */
    public SqlUtcDateString(Date date) {
        this.date = date;
        dateString = FreewayDateUtil.formatSqlUtc(date);
    }


    /**
     * @return a date representing this sql-utc dates string
     */
    public Date toDate() {
        if (date != null)
            return date;
        // If parsing fails, the current time set here is kept and returned, so a bad string yields
        // the moment of the first call.
        date = new Date();
        try {
            date = FreewayDateUtil.parseSqlUtcDate(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * @return a sql-utc dates string representing this date
     */
    @Override
    public String toString() {
        return dateString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SqlUtcDateString that = (SqlUtcDateString) o;
        // Equality and hash use only the string form, so two instances with the same text are
        // equal whatever their cached Date.
        return Objects.equals(dateString, that.dateString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dateString);
    }
}
