/*
 * Holds a date string and timezone details read from a JSON object, and formats a pair of stamps
 * as a compact day.month.year span. The formatter uses only the date string; the timezone fields
 * are stored but not consulted, so dates are read in the device's default time zone.
 */
package cz.daldazo.event.entity.excluded;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeStamp {

    private static final String FORMAT = "yyyy-MM-dd HH:mm";

    private String date;
    private int timezoneType;
    private String timezone;

    /**
     * On a JSONException, fields read before the failing key keep their values and the rest stay
     * null or 0.
     */
    public TimeStamp(JSONObject json) {
        try {
            this.date = json.getString("date");
            this.timezoneType = json.getInt("timezone_type");
            this.timezone = json.getString("timezone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getTimezoneType() {
        return timezoneType;
    }

    public void setTimezoneType(int timezoneType) {
        this.timezoneType = timezoneType;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public static String getFormatedTimeStamps(TimeStamp first, TimeStamp second) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT);

        String finalResult = "";

        try {
            // DateFormat.parse(String) reads from the start of the text and may ignore trailing
            // characters, so text with seconds after the minutes still parses. Text that does not
            // match the pattern gives a ParseException and an empty result.
            Date firstDate = simpleDateFormat.parse(first.getDate());
            Date secondDate = simpleDateFormat.parse(second.getDate());

            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();

            c1.setTime(firstDate);
            c2.setTime(secondDate);

            // The same month of the same year; in this branch the year printed comes from the first
            // date.
            if(c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) {
                // Days that are equal or exactly one apart go here, and a gap of two or more days
                // goes to the range below.
                if(c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) || c1.get(Calendar.DAY_OF_MONTH) + 1 == c2.get(Calendar.DAY_OF_MONTH)) {
                    if(c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
                        finalResult += c2.get(Calendar.DAY_OF_MONTH) + "." + (c1.get(Calendar.MONTH) + 1) + "." + c1.get(Calendar.YEAR);
                    } else {
                        // Consecutive days, e.g. 12 and 13 of month 5, print "12. a 13.5."
                        // followed by the year.
                        finalResult += c1.get(Calendar.DAY_OF_MONTH) + ". a " + c2.get(Calendar.DAY_OF_MONTH) + "." + (c1.get(Calendar.MONTH) + 1) + "." + c1.get(Calendar.YEAR);
                    }

                } else {
                    // E.g. days 3 and 20 of month 5 print "3.5. - 20.5." followed by the year.
                    finalResult += c1.get(Calendar.DAY_OF_MONTH) + "." + (c1.get(Calendar.MONTH) + 1) + ". - " + c2.get(Calendar.DAY_OF_MONTH) + "." + (c1.get(Calendar.MONTH) + 1) + "." + c1.get(Calendar.YEAR);
                }
            } else {
                // Both months are printed and the year comes from the second date. Consecutive
                // days across a month end also land here, e.g. 31.5 and 1.6 print "31.5. - 1.6."
                // then the year.
                finalResult += c1.get(Calendar.DAY_OF_MONTH) + "." + (c1.get(Calendar.MONTH) + 1) + ". - " + c2.get(Calendar.DAY_OF_MONTH) + "." + (c2.get(Calendar.MONTH) + 1) + "." + c2.get(Calendar.YEAR);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return finalResult;

    }

}
