/*
 * Provides static date helpers built on Calendar and SimpleDateFormat: formatting now or an epoch
 * timestamp, parsing with a given pattern, detecting which known pattern fits a string, shifting
 * by minutes and measuring differences. detectDateFormat returns a pattern string that can be
 * handed to parseDate, and formatDuration builds on differenceInMillis. parseDate, getCurrentDate
 * and formatTimestamp log failures under LOG_TAG and return null or an empty string.
 * formatNowPlusHours, differenceInMillis and formatDuration let exceptions from bad input
 * propagate.
 */
package io.github.elnerix.util;

import android.annotation.SuppressLint;

import io.github.elnerix.internal.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Every formatter here uses the default locale and, except in formatTimestamp, the default time
 * zone, so month and day names follow the device settings.
 */
@SuppressLint("SimpleDateFormat")
public class DateUtils {

    /**
     * Tag passed to every Logger.log call in this class.
     */
    private static final String LOG_TAG = "NV-DU";

    /**
     * hour is parsed as a signed int, so "-3" moves back; a non-numeric value throws
     * NumberFormatException. Calendar.add rolls over days, so "2" at 23:30:00 gives 01:30:00 on
     * the next date. Null or empty means now.
     */
    public static String formatNowPlusHours(String hour){
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        if (hour != null && !hour.isEmpty()) {
            cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        }
        return sdf.format(cal.getTime());
    }

    /**
     * Example: 90 minutes adds 5,400,000 ms. The product is computed in int before widening, so it
     * wraps for minute beyond about ±35791 (roughly 24.8 days). A null date returns null.
     */
    public static Date addMinutes(int minute, Date date){
        Date resultDate = null;
        if(date != null) {
            final int ONEMINS = 60000;
            long timeInMillis = date.getTime(); // Get the time
            resultDate = new Date(timeInMillis + (minute * ONEMINS));
        }
        return resultDate;
    }

    /**
     * Positive when date1 is later than date2. Either date being null throws.
     */
    public static long differenceInMillis(Date date1, Date date2){
        return (date1.getTime() - date2.getTime());
    }

    // Tries the known patterns in turn and returns the first one that parses the input;
    // falls back to "dd-MMM-HH:mm aaa" when none does.
    public static String detectDateFormat(String date){
        Date user_parsed_dateTime;
        Date default_parsed_dateTime;
        // The first pattern tried uses hh, the 1–12 hour, while the value returned when nothing
        // matches uses HH. DateFormat.parse(String) succeeds when a leading part of the input
        // matches and is lenient by default, so the order of the tries decides which pattern wins.
        String returnDateFormatStr="dd-MMM-hh:mm aaa";
        SimpleDateFormat nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
        try {
            user_parsed_dateTime = nvDateFormat.parse(date);
        }
        catch (ParseException e) {
            try {
                returnDateFormatStr="MM-dd HH:mm";
                nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
                default_parsed_dateTime = nvDateFormat.parse(date);
            }
            catch (ParseException f) {
                try {
                    returnDateFormatStr = "yyyy-MM-dd HH:mm:ss";
                    nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
                    default_parsed_dateTime = nvDateFormat.parse(date);
                }
                catch (ParseException g) {
                    try {
                        returnDateFormatStr = "MM-dd-yyyy h:mm a";
                        nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
                        default_parsed_dateTime = nvDateFormat.parse(date);
                    }
                    catch (ParseException h) {
                        try {
                            returnDateFormatStr = "E, d MMM yyyy HH:mm:ss";
                            nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
                            default_parsed_dateTime = nvDateFormat.parse(date);
                        }
                        catch (ParseException i) {
                            try {
                                returnDateFormatStr = "MMM d, h:mm a";
                                nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
                                default_parsed_dateTime = nvDateFormat.parse(date);
                            }
                            catch (ParseException j) {
                                try {
                                    returnDateFormatStr = "dd/MM/yyyy h:mm a";
                                    nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
                                    default_parsed_dateTime = nvDateFormat.parse(date);
                                }
                                catch(ParseException k){
                                    try {
                                        returnDateFormatStr = "MM-dd-yyyy HH:mm";
                                        nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
                                        default_parsed_dateTime = nvDateFormat.parse(date);
                                    }
                                    catch (ParseException l){
                                        try {
                                            returnDateFormatStr="dd-MMM-yyyy hh:mm aaa";
                                            nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
                                            default_parsed_dateTime = nvDateFormat.parse(date);
                                        }
                                        catch (ParseException m){

                                            returnDateFormatStr="dd-MMM-HH:mm aaa";
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return returnDateFormatStr;
    }

    /**
     * Null or empty input returns null without logging. An invalid pattern or unparseable text is
     * logged and also returns null. Parsing uses the default time zone.
     */
    public static Date parseDate(String date, String dateTimeFormat) {
        Date parsedDate=null;
        try {
            if(date != null && !date.isEmpty()) {
                SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
                parsedDate = sdf.parse(date);
            }
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error1 = " + error, 1);
        }
        return parsedDate;
    }

    /**
     * Formats now with the pattern and parses it back, so fields the pattern lacks fall to their
     * epoch defaults. Example: "yyyy-MM-dd" gives today at midnight, local time, while "HH:mm"
     * gives the current time on 1 January 1970.
     */
    public static Date getCurrentDate(String dateTimeFormat){
        Date parsedDate=null;
        try {
            Calendar cal = Calendar.getInstance();

            SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
            String date = sdf.format(cal.getTime());
            parsedDate = sdf.parse(date);
        }
        catch (Exception error){
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error2 = " + error, 1);
        }
        return parsedDate;
    }

    /**
     * Splits endDate minus startDate into whole days, hours, minutes and seconds, dropping
     * leftover milliseconds. Example: 90,061,500 ms gives 1d:1h:1m:1s. When end is before start,
     * division truncates toward zero, so -90,061,500 gives -1d:-1h:-1m:-1s.
     */
    public static String formatDuration(Date startDate, Date endDate){
        long different = differenceInMillis(endDate, startDate);
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;
        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;
        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;
        long elapsedSeconds = different / secondsInMilli;

        return elapsedDays+"d:"+elapsedHours+"h:"+elapsedMinutes+"m:"+elapsedSeconds+"s";
    }

    /**
     * timeStamp is in epoch seconds, multiplied by 1000. The default zone's offset at that instant
     * is added to the milliseconds and the result is formatted as UTC, which yields the local
     * wall-clock time. Example: "0" in a UTC+2 zone gives 1970-01-01 02:00:00. Non-numeric input
     * is logged and returns "".
     */
    public static String formatTimestamp(String timeStamp) {
        String dateTime="";
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(Long.parseLong(timeStamp) * 1000);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The offset is already added above, so this formatter must not add it again.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateTime = sdf.format(calendar.getTime());

        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error3 = " + error, 0);
        }
        return dateTime;
    }

 }
