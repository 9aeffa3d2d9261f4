/*
 * Keeps five campaign cookies (session, uid, utm, hit, hit_uid) in PrefsStore, each as a JSON
 * object with "id" and "expiry_time", builds a Cookie header from them, and drops entries whose
 * expiry has passed. applyCampaignCookies parses a server response with "expires" and "cookies"
 * objects, stores a cookie only when both its id and its expiry are non-empty, merges the two
 * event cookies with their stored ids, then applies "uuid" and "newSess". getCookieHeader reads
 * the entries back in a fixed order. expireStaleCookies compares the minutes elapsed since a
 * stored background timestamp with each entry's expiry, using defaults when needed, and then
 * clears the timestamps.
 */
package io.github.elnerix.internal;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import io.github.elnerix.util.AppHelper;

public class CampaignSessionManager {

    /**
     * All three are created in the constructor; every stored value is read and written through
     * prefs.
     */
    PrefsStore prefs;
    AppHelper appHelper;
    IdCodec idCodec;

    public CampaignSessionManager(Context context) {
        prefs = new PrefsStore(context);
        appHelper = AppHelper.getInstance(context);
        idCodec = new IdCodec();
    }

    /**
     * Writes the only format the cookie and expiry readers below parse, and overwrites any
     * previous entry under prefsKey. Synchronization is per instance, so it orders writes from
     * this manager only.
     */
    private synchronized void storeCookie(String id, String expiryTime, String prefsKey) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("expiry_time", expiryTime);
            prefs.put(prefsKey, jsonObject.toString());
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error4 = " + e, 0);
        }
    }

    /**
     * Merges a new event id with those already stored under prefsKey instead of overwriting them.
     * If a merge step throws, nothing is written and the previous entry stays.
     */
    private void storeEventCookie(String id, String expiryTime, String prefsKey) {
        boolean isStoringFirstTime = true;
        ArrayList<String> eventList = null;
        try {
            if (prefs.getPrefs().contains(prefsKey)) {
                String hitData = prefs.getPrefs().getString(prefsKey, null);
                if (hitData != null && !hitData.isEmpty()) {
                    JSONObject hitJSON = new JSONObject(hitData);
                    if (hitJSON.length() > 0 && hitJSON.has("id")) {
                        String id_str = hitJSON.getString("id");
                        if (!id_str.isEmpty()) {
                            isStoringFirstTime = false;
                            eventList = new ArrayList<>();

                            // The part of the incoming id after its last "." goes through idCodec
                            // and becomes the first element of the list.
                            String decryptedCurrentID = idCodec.extractFirstValue(AppHelper.lastSegment(id, "\\."));
                            eventList.add(decryptedCurrentID);
                            // The stored ids are compared with this quote-trimmed form, while the
                            // list keeps the untrimmed value.
                            String trimDecryptedCurrentID = AppHelper.lastSegment(decryptedCurrentID, "\"");
                            JSONArray storedEventsData = idCodec.parseIdArray(id_str);
                            // Stored ids equal to the new one are skipped, so the new id appears
                            // once, at the front. Duplicates among the stored ids are not removed,
                            // and each kept one is wrapped in quotes.
                            for (int i1 = 0; i1 < storedEventsData.length(); i1++) {
                                String storedDecryptedEventID = storedEventsData.getString(i1);
                                if (!storedDecryptedEventID.equals(trimDecryptedCurrentID)) {
                                    eventList.add("\"" + storedDecryptedEventID + "\"");
                                }
                            }
                        }
                    }
                }
            }

            // isStoringFirstTime stays true when the key is missing, its value is empty, or it has
            // no id or an empty id; in those cases the incoming id is stored unchanged.
            if (isStoringFirstTime) {
                storeCookie(id, expiryTime, prefsKey);
            } else {
                // ArrayList.toString joins elements as "[a, b]". A list holding "e1" and "e2",
                // each with its quotes, becomes uevent=["e1", "e2"] before Base64 encoding.
                String hitEncodeVal = idCodec.encodeBase64("uevent=" + eventList);
                StringBuffer prefix = appHelper.getPackagePrefix(id);
                // The stored value is the prefix from the incoming id, a ".", and the encoded
                // list.
                String finalEncodeVal = prefix + "." + hitEncodeVal;
                storeCookie(finalEncodeVal, expiryTime, prefsKey);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error5 = " + e, 0);
        }
    }

    /**
     * Returns "_nv_sess=" plus the stored id. It returns null when the key is absent, the JSON has
     * no id or an empty one, or parsing throws (logged). The four readers below follow the same
     * pattern, each with its own key and cookie name.
     */
    private String getSessionCookie() {
        String id = null;
        try {
            if (prefs.getPrefs().contains("nv_session_data")) {
                String sessionData = prefs.getPrefs().getString("nv_session_data", null);
                if (sessionData != null) {
                    JSONObject sessionJSON = new JSONObject(sessionData);
                    if (sessionJSON.length() > 0 && sessionJSON.has("id")) {
                        String id_str = sessionJSON.getString("id");
                        if (!id_str.isEmpty()) {
                            id = "_nv_sess=" + id_str;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error6 = " + e, 0);
        }
        return id;
    }

    /**
     * expireStaleCookies can remove nv_uid_data; this then returns null and the header leaves out
     * _nv_uid.
     */
    private String getUidCookie() {
        String id = null;
        try {
            if (prefs.getPrefs().contains("nv_uid_data")) {
                String uidData = prefs.getPrefs().getString("nv_uid_data", null);
                if (uidData != null) {
                    JSONObject uidJSON = new JSONObject(uidData);
                    if (uidJSON.length() > 0 && uidJSON.has("id")) {
                        String id_str = uidJSON.getString("id");
                        if (!id_str.isEmpty()) {
                            id = "_nv_uid=" + id_str;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error7 = " + e, 0);
        }
        return id;
    }

    /**
     * Returns the utm cookie until expireStaleCookies removes nv_utm_data.
     */
    private String getUtmCookie() {
        String id = null;
        try {
            if (prefs.getPrefs().contains("nv_utm_data")) {
                String utmData = prefs.getPrefs().getString("nv_utm_data", null);
                if (utmData != null) {
                    JSONObject utmJSON = new JSONObject(utmData);
                    if (utmJSON.length() > 0 && utmJSON.has("id")) {
                        String id_str = utmJSON.getString("id");
                        if (!id_str.isEmpty()) {
                            id = "_nv_utm=" + id_str;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error8 = " + e, 0);
        }
        return id;
    }

    /**
     * The id here is the merged, prefixed value that storeEventCookie wrote, and it is sent
     * unchanged.
     */
    private String getHitCookie() {
        String id = null;
        try {
            if (prefs.getPrefs().contains("nv_hit_data")) {
                String hitData = prefs.getPrefs().getString("nv_hit_data", null);
                if (hitData != null) {
                    JSONObject hitJSON = new JSONObject(hitData);
                    if (hitJSON.length() > 0 && hitJSON.has("id")) {
                        String id_str = hitJSON.getString("id");
                        if (!id_str.isEmpty()) {
                            id = "_nv_hit=" + id_str;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error9 = " + e, 0);
        }
        return id;
    }

    /**
     * Unlike nv_hit_data, this entry is not removed when newSess is true, so it keeps its merged
     * ids until it expires.
     */
    private String getHitUidCookie() {
        String id = null;
        try {
            if (prefs.getPrefs().contains("nv_hit_uid_data")) {
                String hitUidData = prefs.getPrefs().getString("nv_hit_uid_data", null);
                if (hitUidData != null) {
                    JSONObject hitUidJSON = new JSONObject(hitUidData);
                    if (hitUidJSON.length() > 0 && hitUidJSON.has("id")) {
                        String id_str = hitUidJSON.getString("id");
                        if (!id_str.isEmpty()) {
                            id = "_nv_hit_uid=" + id_str;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error10 = " + e, 0);
        }
        return id;
    }

    /**
     * Input that is null or not valid JSON throws and is logged by the outer catch. For example,
     * {"expires":{"_nv_sess":"30"},"cookies":{"_nv_sess":"abc"},"uuid":"u1","newSess":true} stores
     * nv_session_data as {"id":"abc","expiry_time":"30"}, sets nvUid to "u1", removes nv_hit_data
     * and sets hitNotificationsApi.
     */
    public void applyCampaignCookies(String campaignCookies) {
        try {
            JSONObject campCookiesJSON = new JSONObject(campaignCookies);
            if (campCookiesJSON.length() > 0) {
                String nv_sessionID = null, nv_sessionExpiryTime = null,
                        nv_uID = null, nv_uidExpiryTime = null,
                        nv_utm = null, nv_utmExpiryTime = null,
                        nv_hit = null, nv_hitExpiryTime = null,
                        nv_hitUid = null, nv_hitUidExpiryTime = null;

                // Expiry values are read as strings; the get*ExpiryMinutes methods parse them as
                // minutes later.
                if (campCookiesJSON.has("expires")) {
                    JSONObject expiresJSON = campCookiesJSON.getJSONObject("expires");
                    if (expiresJSON.length() > 0) {
                        if (expiresJSON.has("_nv_sess"))
                            nv_sessionExpiryTime = expiresJSON.getString("_nv_sess");
                        if (expiresJSON.has("_nv_uid"))
                            nv_uidExpiryTime = expiresJSON.getString("_nv_uid");
                        if (expiresJSON.has("_nv_utm"))
                            nv_utmExpiryTime = expiresJSON.getString("_nv_utm");
                        if (expiresJSON.has("_nv_hit"))
                            nv_hitExpiryTime = expiresJSON.getString("_nv_hit");
                        if (expiresJSON.has("_nv_hit_uid"))
                            nv_hitUidExpiryTime = expiresJSON.getString("_nv_hit_uid");
                    } else {
                        Logger.log(Logger.LogLevel.WARN, "NV-CM2", "No Expiry data available in Settings.", 0);
                    }
                }

                if (campCookiesJSON.has("cookies")) {
                    JSONObject cookiesJSON = campCookiesJSON.getJSONObject("cookies");
                    if (cookiesJSON.length() > 0) {
                        if (cookiesJSON.has("_nv_sess"))
                            nv_sessionID = cookiesJSON.getString("_nv_sess");
                        if (cookiesJSON.has("_nv_uid"))
                            nv_uID = cookiesJSON.getString("_nv_uid");
                        if (cookiesJSON.has("_nv_utm"))
                            nv_utm = cookiesJSON.getString("_nv_utm");
                        if (cookiesJSON.has("_nv_hit"))
                            nv_hit = cookiesJSON.getString("_nv_hit");
                        if (cookiesJSON.has("_nv_hit_uid"))
                            nv_hitUid = cookiesJSON.getString("_nv_hit_uid");
                    } else {
                        Logger.log(Logger.LogLevel.WARN, "NV-CM2", "No Expiry data available in Settings.", 0);
                    }
                }

                // When a cookie lacks either its id or its expiry, its stored entry is left as it
                // was, not cleared.
                if (nv_sessionID != null && !nv_sessionID.isEmpty() && nv_sessionExpiryTime != null && !nv_sessionExpiryTime.isEmpty()) {
                    storeCookie(nv_sessionID, nv_sessionExpiryTime, "nv_session_data");
                }
                if (nv_uID != null && !nv_uID.isEmpty() && nv_uidExpiryTime != null && !nv_uidExpiryTime.isEmpty()) {
                    storeCookie(nv_uID, nv_uidExpiryTime, "nv_uid_data");
                }
                if (nv_utm != null && !nv_utm.isEmpty() && nv_utmExpiryTime != null && !nv_utmExpiryTime.isEmpty()) {
                    storeCookie(nv_utm, nv_utmExpiryTime, "nv_utm_data");
                }
                // Both event cookies go through storeEventCookie, so their ids are merged into the
                // stored list.
                if (nv_hit != null && !nv_hit.isEmpty() && nv_hitExpiryTime != null && !nv_hitExpiryTime.isEmpty()) {
                    storeEventCookie(nv_hit, nv_hitExpiryTime, "nv_hit_data");
                }
                if (nv_hitUid != null && !nv_hitUid.isEmpty() && nv_hitUidExpiryTime != null && !nv_hitUidExpiryTime.isEmpty()) {
                    storeEventCookie(nv_hitUid, nv_hitUidExpiryTime, "nv_hit_uid_data");
                }

                // uuid handling has its own try, so a failure here does not stop the newSess step.
                if (!campCookiesJSON.has("uuid"))
                    Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Response doesn't have uuid key.", 2);
                else try {
                    AppIdentity.saveUuid(campCookiesJSON.getString("uuid"));
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error1 = " + e, 0);
                }

                if (!campCookiesJSON.has("newSess"))
                    Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Response doesn't have newSess key.", 2);
                else try {
                    // This runs after the stores above, so nv_hit_data is absent after any
                    // response with newSess true, even one that carried _nv_hit.
                    boolean isNewSession = campCookiesJSON.getBoolean("newSess");
                    if (isNewSession) {
                        prefs.remove("nv_hit_data");
                        prefs.put("hitNotificationsApi", true);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error2 = " + e, 0);
                }
            } else {
                Logger.log(Logger.LogLevel.WARN, "NV-CM2", "No data found for Sessions & UTMs & UID.", 0);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error3 = " + e, 0);
        }
    }

    /**
     * The order is always session, uid, utm, hit, hit_uid, joined by ";" with no space. With only
     * a session id "abc" and a uid "x" stored, the result is "_nv_sess=abc;_nv_uid=x". The method
     * returns null, not an empty string, when nothing is stored.
     */
    public String getCookieHeader() {
        ArrayList<String> cookiesList = new ArrayList<>();
        String sessID = getSessionCookie();
        if (sessID != null && !sessID.isEmpty()) cookiesList.add(sessID);
        String uid = getUidCookie();
        if (uid != null && !uid.isEmpty()) cookiesList.add(uid);
        String utm = getUtmCookie();
        if (utm != null && !utm.isEmpty()) cookiesList.add(utm);
        String hit = getHitCookie();
        if (hit != null && !hit.isEmpty()) cookiesList.add(hit);
        String hitUid = getHitUidCookie();
        if (hitUid != null && !hitUid.isEmpty()) cookiesList.add(hitUid);
        return cookiesList.size() > 0 ? TextUtils.join(";", cookiesList) : null;
    }

    /**
     * Defaults to 20 minutes when there is no entry, no expiry_time, an empty value, or the
     * literal string "null". A non-integer value such as "30.5" makes parseLong throw; the error
     * is logged and 20 is returned.
     */
    public long getSessionExpiryMinutes() {
        long time = 20;
        try {
            String sessionData = prefs.getPrefs().getString("nv_session_data", null);
            if (sessionData != null && !sessionData.isEmpty()) {
                JSONObject sessionJSON = new JSONObject(sessionData);
                if (sessionJSON.length() > 0 && sessionJSON.has("expiry_time")) {
                    String t = sessionJSON.getString("expiry_time");
                    if (!t.isEmpty() && !t.equals("null")) {
                        time = Long.parseLong(t);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error11 = " + e, 0);
        }
        return time;
    }

    /**
     * Uses the same fallback rules as the session reader, with a default of 262800 minutes and a
     * long parse.
     */
    public long getUtmExpiryMinutes() {
        long expiryTime = 262800;
        try {
            String utmData = prefs.getPrefs().getString("nv_utm_data", null);
            if (utmData != null && !utmData.isEmpty()) {
                JSONObject utmJSON = new JSONObject(utmData);
                if (utmJSON.length() > 0 && utmJSON.has("expiry_time")) {
                    String t = utmJSON.getString("expiry_time");
                    if (!t.isEmpty() && !t.equals("null")) {
                        expiryTime = Long.parseLong(t);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error12 = " + e, 0);
        }
        return expiryTime;
    }

    /**
     * Parsed as a double, so a fractional value such as "1.5" is accepted. The default 1.0512E+6
     * is used under the same fallback rules.
     */
    public double getUidExpiryMinutes() {
        double expiryTime = 1.0512E+6;
        try {
            String uidData = prefs.getPrefs().getString("nv_uid_data", null);
            if (uidData != null && !uidData.isEmpty()) {
                JSONObject uidJSON = new JSONObject(uidData);
                if (uidJSON.length() > 0 && uidJSON.has("expiry_time")) {
                    String t = uidJSON.getString("expiry_time");
                    if (!t.isEmpty() && !t.equals("null")) {
                        expiryTime = Double.parseDouble(t);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error13 = " + e, 0);
        }
        return expiryTime;
    }

    /**
     * Same rules as the uid reader, with a default of 262800 minutes.
     */
    public double getHitExpiryMinutes() {
        double expiryTime = 262800;
        try {
            String hitData = prefs.getPrefs().getString("nv_hit_data", null);
            if (hitData != null && !hitData.isEmpty()) {
                JSONObject hitJSON = new JSONObject(hitData);
                if (hitJSON.length() > 0 && hitJSON.has("expiry_time")) {
                    String t = hitJSON.getString("expiry_time");
                    if (!t.isEmpty() && !t.equals("null")) {
                        expiryTime = Double.parseDouble(t);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error14 = " + e, 0);
        }
        return expiryTime;
    }

    /**
     * Same rules as the uid reader, with a default of 1.0512E+6 minutes.
     */
    public double getHitUidExpiryMinutes() {
        double expiryTime = 1.0512E+6;
        try {
            String hitUidData = prefs.getPrefs().getString("nv_hit_uid_data", null);
            if (hitUidData != null && !hitUidData.isEmpty()) {
                JSONObject hitUidJSON = new JSONObject(hitUidData);
                if (hitUidJSON.length() > 0 && hitUidJSON.has("expiry_time")) {
                    String t = hitUidJSON.getString("expiry_time");
                    if (!t.isEmpty() && !t.equals("null")) {
                        expiryTime = Double.parseDouble(t);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error15 = " + e, 0);
        }
        return expiryTime;
    }

    /**
     * The background timestamp comes from "nv_app_bg_time", falling back to
     * "nv_app_bg_time_alternate" when the first is 0 or missing. If both are 0, diff stays 0 and
     * nothing expires unless an expiry is negative. A timestamp in the future gives a negative
     * diff, which also expires nothing.
     */
    public void expireStaleCookies() {
        try {
            long dataPointForBackground = prefs.getPrefs().getLong("nv_app_bg_time", 0);
            if (dataPointForBackground == 0) {
                dataPointForBackground = prefs.getPrefs().getLong("nv_app_bg_time_alternate", 0);
            }
            long diff = 0;
            if (dataPointForBackground > 0) {
                diff = System.currentTimeMillis() - dataPointForBackground;
            }
            // This logs the session expiry by calling getSessionExpiryMinutes, which reads and
            // parses the stored entry again.
            Logger.log(Logger.LogLevel.INFO, "NV-CM2", "App Started After " + TimeUnit.MILLISECONDS.toMinutes(diff) + " Minute(s). Session Expiry set by developer is " + getSessionExpiryMinutes() + " Minutes.", 2);

            // toMinutes truncates. With the session default of 20, an absence of 20 min 59 s gives
            // 20, which is not greater than 20, so the session is kept. An absence of 45 minutes
            // removes the session but keeps the utm entry (45 < 262800). Each check has its own
            // try, so one failure does not block the others or the clearing at the end.
            try {
                if (TimeUnit.MILLISECONDS.toMinutes(diff) > getUtmExpiryMinutes()) {
                    Logger.log(Logger.LogLevel.INFO, "NV-CM2", "NV UTMs Expired!", 0);
                    prefs.remove("nv_utm_data");
                } else Logger.log(Logger.LogLevel.INFO, "NV-CM2", "NV UTMs not expired!", 0);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error16 = " + e, 0);
            }

            try {
                // The long minute count is widened to double for comparison with the double
                // expiries.
                if (TimeUnit.MILLISECONDS.toMinutes(diff) > getUidExpiryMinutes()) {
                    Logger.log(Logger.LogLevel.INFO, "NV-CM2", "NV UIDs Expired!", 0);
                    prefs.remove("nv_uid_data");
                } else Logger.log(Logger.LogLevel.INFO, "NV-CM2", "NV UIDs not expired!", 0);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error17 = " + e, 0);
            }

            try {
                if (TimeUnit.MILLISECONDS.toMinutes(diff) > getSessionExpiryMinutes()) {
                    Logger.log(Logger.LogLevel.INFO, "NV-CM2", "NV Session Expired!", 1);
                    prefs.remove("nv_session_data");
                } else Logger.log(Logger.LogLevel.INFO, "NV-CM2", "NV Session Resumed!", 1);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error18 = " + e, 0);
            }

            try {
                if (TimeUnit.MILLISECONDS.toMinutes(diff) > getHitExpiryMinutes()) {
                    Logger.log(Logger.LogLevel.INFO, "NV-CM2", "NV Session Events Expired!", 1);
                    prefs.remove("nv_hit_data");
                } else Logger.log(Logger.LogLevel.INFO, "NV-CM2", "NV Session Events Resumed!", 0);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error19 = " + e, 0);
            }

            try {
                if (TimeUnit.MILLISECONDS.toMinutes(diff) > getHitUidExpiryMinutes()) {
                    Logger.log(Logger.LogLevel.INFO, "NV-CM2", "NV LifeTime Events Expired!", 1);
                    prefs.remove("nv_hit_uid_data");
                } else Logger.log(Logger.LogLevel.INFO, "NV-CM2", "NV LifeTime Events Resumed!", 0);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error20 = " + e, 0);
            }

            // Both timestamps are removed after the checks, whatever their outcome, so a later
            // call without a new timestamp measures 0 minutes.
            prefs.remove("nv_app_bg_time");
            prefs.remove("nv_app_bg_time_alternate");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CM2", "Error21 = " + e, 0);
        }
    }
}
