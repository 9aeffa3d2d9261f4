/*
 * Records how long geofence pushes are to be blocked: from now until a given date-time, plus extra
 * hours. blockPushUntil parses the given string in a detected format and compares it with the
 * current time. When the target lies ahead, it stores the current time string and the total
 * minutes in PrefsStore. A null context, a parse failure or a target that is not ahead stores
 * nothing.
 */
package io.github.elnerix.geofence;

import static io.github.elnerix.internal.Logger.LogLevel.ERROR;
import static io.github.elnerix.internal.Logger.LogLevel.INFO;

import android.annotation.SuppressLint;
import android.content.Context;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GeofencePushBlocker {

    private Context context;


    public GeofencePushBlocker(Context context) {
        this.context = context;
    }

    @SuppressLint("SimpleDateFormat")
    public void blockPushUntil(String givenDateTime, int repeatIn) {

        if (context != null) {

            try {

                String actualDateFormat;
                String dateFormat = DateUtils.detectDateFormat(givenDateTime);

                Logger.log(INFO, "NV-SGP", "UserDateFormat = " + dateFormat, 0);

                SimpleDateFormat df = new SimpleDateFormat(dateFormat);

                Date userDate = null;
                Date currentDate = null;

                try {
                    userDate = df.parse(givenDateTime);
                } catch (ParseException e) {
                    Logger.log(ERROR, "NV-SGP", "Error1 = " + e, 1);
                }

                Calendar cal = Calendar.getInstance();

                // The current time is formatted and reparsed with the user's pattern, so both
                // dates have the same precision. With a date-only pattern, for example, the
                // current time drops to midnight, and the minute difference counts from there.
                actualDateFormat = df.format(cal.getTime());

                Logger.log(INFO, "NV-SGP", "FormattedCurrentDate = " + actualDateFormat, 0);

                try {
                    currentDate = df.parse(actualDateFormat);
                } catch (Exception e) {
                    Logger.log(ERROR, "NV-SGP", "Error2 = " + e, 1);
                }

                // If either parse failed, nothing is stored and no further message is logged.
                if (userDate != null && currentDate != null) {

                    long diff = DateUtils.differenceInMillis(userDate, currentDate);

                    // Block geofence push until the given date plus the additional hours
                    if (diff > 0) {

                        long timeDiff = userDate.getTime() - currentDate.getTime();
                        long minDiff = TimeUnit.MILLISECONDS.toMinutes(timeDiff);

                        // repeatIn is taken as hours and converted to minutes. Example: a target
                        // 90 minutes ahead with repeatIn 2 gives minDiff 90 and additional 120, so
                        // finalStopTime is 210, logged as 3 hour(s) and 30 minute(s).
                        long additionalTimeInMin = repeatIn * 60;

                        Logger.log(INFO, "NV-SGP", "MinDiff = " + minDiff + ", AdditionalTimeInMin = " + additionalTimeInMin, 0);

                        long finalStopTime = additionalTimeInMin + minDiff;
                        new PrefsStore(context).put("nv_GeoTransactionalEventStoredDate", actualDateFormat);
                        // The stored value is in minutes, counted from the date string saved on
                        // the line above.
                        new PrefsStore(context).put("nv_blockGeofencePushForHours", finalStopTime);

                        long timeInHr = finalStopTime / 60;
                        long timeinMin = (finalStopTime % 60);

                        Logger.log(INFO, "NV-SGP", "Geofence Push has been stopped for " + timeInHr + " hour(s) and " + timeinMin + " minute(s) from now.", 1);

                    } else {
                        Logger.log(INFO, "NV-SGP", "Given Date time can not be less than current date time !!", 1);
                    }

                }

            } catch (Exception exception) {
                Logger.log(context, ERROR, "NV-SGP", "Error3 = " + exception, 0);
            }
        } else {
            Logger.log(ERROR, "NV-SGP", "Found Context NULL.", 0);
        }
    }
}
