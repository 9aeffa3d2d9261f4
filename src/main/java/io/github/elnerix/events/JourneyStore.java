package io.github.elnerix.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JourneyStore class stores journey IDs together with their expiry times and manages them.
 */
public class JourneyStore {
    /**
     * Journeys live in the "NotifyVisitors" preferences under "nv_journeyInfo" as a JSON array of
     * {"jid": id, "jet": expiry}. The expiry text must match the yyyy-MM-dd HH:mm:ss pattern the
     * readers parse.
     */
    private Context context;

    /**
     * Constructs a new JourneyStore with the given context.
     *
     * @param context The context in which the JourneyStore is utilized.
     */
    public JourneyStore(Context context) {
        this.context = context;
    }

    /**
     * Appends a new journey entry to the journey store.
     *
     * @param nv_journeyID          The unique identifier of the journey.
     * @param nv_journeyExpiryTime  The expiration time of the journey.
     * @param nv_journeyMainArray   The JSON array representing the journey store.
     * @return Modified JSON array representing the journey store with the appended entry.
     */
    private JSONArray appendJourneyEntry(Integer nv_journeyID, String nv_journeyExpiryTime, JSONArray nv_journeyMainArray) {
        try {
            // If computing the expiry from the raw "time" value throws, the array is returned
            // without the new entry.
            String nv_finalExpiredDate = DateUtils.formatNowPlusHours(nv_journeyExpiryTime);

            JSONObject nv_journeyJson = new JSONObject();
            nv_journeyJson.put("jid", nv_journeyID);
            nv_journeyJson.put("jet", nv_finalExpiredDate);
            nv_journeyMainArray.put(nv_journeyJson);
        } catch (Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-JPW", "Error3 = " + ex, 1);
        }
        return nv_journeyMainArray;
    }

    /**
     * Saves the journey information to the journey store.
     *
     * @param nv_journeyInfo The JSON string representing the journey information.
     */
    @SuppressLint("SimpleDateFormat")
    public void saveJourneyInfo(String nv_journeyInfo) {
        if (nv_journeyInfo != null) {
            try {
                if (nv_journeyInfo.isEmpty()) return;
                JSONArray nv_journeyMainArray = new JSONArray();
                JSONObject nv_journeyIntentJson = null;

                SharedPreferences nv_journeyPref = context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = nv_journeyPref.edit();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    nv_journeyIntentJson = new JSONObject(nv_journeyInfo);
                    // "journeyID" must hold a decimal integer; anything else throws and is logged
                    // below with nothing saved. IDs of 0 or less and an empty "time" are ignored.
                    Integer nv_journeyID = Integer.parseInt(nv_journeyIntentJson.getString("journeyID"));
                    String nv_journeyExpiryTime = nv_journeyIntentJson.getString("time");

                    if (nv_journeyID <= 0 || nv_journeyExpiryTime == null) return;
                    if (nv_journeyExpiryTime.isEmpty()) return;

                    // Check if nv_journeyInfo key doesn't exist
                    if (!nv_journeyPref.contains("nv_journeyInfo")) {
                        nv_journeyMainArray = appendJourneyEntry(nv_journeyID, nv_journeyExpiryTime, nv_journeyMainArray);
                    } else {
                        try {
                            String prefJourneyData = nv_journeyPref.getString("nv_journeyInfo", "");
                            // A key present with an empty value ends the call without storing the
                            // new journey.
                            if (prefJourneyData.isEmpty()) {
                                return;
                            }

                            JSONArray prefArray = new JSONArray(prefJourneyData);

                            // Keep the stored unexpired journeys other than the one being saved.
                            for (int i = 0; i < prefArray.length(); i++) {
                                JSONObject existingJourney = prefArray.getJSONObject(i);
                                int existingJourneyID = existingJourney.getInt("jid");
                                String existingJourneyExpiryTime = existingJourney.getString("jet");

                                // An existing entry with the same ID is dropped here and re-added
                                // at the end with a fresh expiry, so saving a known ID renews it
                                // instead of duplicating it.
                                if (nv_journeyID.equals(existingJourneyID)) {
                                    continue;
                                }

                                String nv_cDate = DateUtils.formatNowPlusHours(null);
                                // A stored expiry that fails to parse throws out of this loop to
                                // the Error4 handler, and nothing is saved, including the new
                                // journey.
                                Date currentDate = df.parse(nv_cDate);
                                Date expiryDate = df.parse(existingJourneyExpiryTime);

                                try {
                                    // An entry is kept while differenceInMillis(expiryDate,
                                    // currentDate) is non-negative and dropped otherwise. A
                                    // failure in this comparison drops the entry silently.
                                    if (DateUtils.differenceInMillis(expiryDate, currentDate) >= 0) {
                                        JSONObject journeyJson = new JSONObject();
                                        journeyJson.put("jid", existingJourneyID);
                                        journeyJson.put("jet", existingJourneyExpiryTime);
                                        nv_journeyMainArray.put(journeyJson);
                                    } else {
                                        Logger.log(Logger.LogLevel.INFO, "NV-JPW", "Found current date greater than the expiry date. So " + existingJourneyID + " is removed from the stored list..", 2);
                                    }
                                } catch (Exception ex) {
                                }

                            }

                            // Append the new journey entry after the retained entries
                            nv_journeyMainArray = appendJourneyEntry(nv_journeyID, nv_journeyExpiryTime, nv_journeyMainArray);
                        } catch (Exception ex) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-JPW", "Error4 = " + ex, 1);
                        }
                    }

                    // Check if there is any valid data to save in local
                    if (nv_journeyMainArray.length() != 0) {
                        // Save the modified array to SharedPreferences
                        editor.putString("nv_journeyInfo", nv_journeyMainArray.toString());
                        // apply writes asynchronously. An empty array leaves the stored value
                        // untouched.
                        editor.apply();
                    }
                } catch (Exception ex) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-JPW", "Error2 = " + ex, 1);
                }
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-JPW", "Error1 = " + ex, 1);
            }
        }
    }

    /**
     * Retrieves the journey IDs that have not expired.
     *
     * @return A StringBuilder containing the non-expired journey IDs separated by commas.
     */
    @SuppressLint("SimpleDateFormat")
    public StringBuilder getJourneyIds() {
        // Stays null, not empty, when nothing is stored or every entry is expired, so callers must
        // check for null. Otherwise it reads like "12,15".
        StringBuilder journeyIDs = null;
        try {
            SharedPreferences nv_journeyPref = context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            if (!nv_journeyPref.contains("nv_journeyInfo")) return journeyIDs;
            String storedJourneyData = nv_journeyPref.getString("nv_journeyInfo", "");
            if (storedJourneyData.isEmpty()) return journeyIDs;

            JSONArray journeyArray = new JSONArray(storedJourneyData);

            if (journeyArray.length() <= 0) return journeyIDs;

            // Expired entries are only skipped here; storage is not rewritten.
            for (int i = 0; i < journeyArray.length(); i++) {
                JSONObject journeyObject = journeyArray.getJSONObject(i);
                int journeyID = journeyObject.getInt("jid");
                String journeyExpireAt = journeyObject.getString("jet");

                String nv_cDate = DateUtils.formatNowPlusHours(null);
                Date currentDate = df.parse(nv_cDate);
                // A stored expiry that fails to parse ends the loop; the outer handler then
                // returns the IDs gathered so far.
                Date expiryDate = df.parse(journeyExpireAt);
                try {
                    if (DateUtils.differenceInMillis(expiryDate, currentDate) >= 0) {
                        if (journeyIDs == null) {
                            journeyIDs = new StringBuilder("" + journeyID);
                        } else {
                            journeyIDs.append(",").append(journeyID);
                        }
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-JPW", "Found current date greater than the expiry date. So " + journeyID + " is removed from the stored list..", 2);
                    }
                } catch (Exception ex) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-JPW", "Error5 = " + ex, 1);
                }
            }

            return journeyIDs;
        } catch (Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-JPW", "Error6 = " + ex, 1);
        }
        return journeyIDs;
    }

}
