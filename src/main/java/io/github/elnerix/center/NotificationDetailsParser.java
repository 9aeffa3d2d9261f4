/*
 * Converts a JSON array of notification entries into NotificationsListDetails objects, appending
 * them to the caller's list and returning that same list. Each entry is read key by key. After the
 * plain fields, it derives the View visibility flags and, for types "5", "3" and "6", fills the
 * gif, slider or carousel lists from the entry's "crousel" array. Failures are logged and
 * contained at several levels, so one bad entry or sub-block does not stop the rest, and an entry
 * is appended even when only part of it was read.
 */
package io.github.elnerix.center;

import android.content.Context;
import android.view.View;

import io.github.elnerix.internal.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationDetailsParser {
    /**
     * Only checked for null and passed to one log call; parsing does not otherwise use it.
     */
    private Context context;

    public NotificationDetailsParser(Context context) {
        this.context = context;
    }


    /**
     * With a null context nothing is parsed and resultArray comes back untouched. A null
     * notificationArray throws at length(), is logged, and also returns resultArray as passed. New
     * entries go after anything already in resultArray.
     */
    public ArrayList<NotificationsListDetails> parseNotifications(JSONArray notificationArray, ArrayList<NotificationsListDetails> resultArray) {
        if (context != null) {
            try {
                for (int i = 0; i < notificationArray.length(); i++) {
                    NotificationsListDetails details = new NotificationsListDetails();
                    // A failure here keeps the fields parsed so far and moves on to the next entry
                    try {
                        JSONObject detailsObj = notificationArray.getJSONObject(i);
                        // An absent key leaves the field at its NotificationsListDetails default:
                        // null for most strings, and empty text for icon, summary and copy.
                        if (detailsObj.has("nid"))
                            details.notificationId = detailsObj.getString("nid");
                        if (detailsObj.has("title"))
                            details.title = detailsObj.getString("title");
                        if (detailsObj.has("message"))
                            details.message = detailsObj.getString("message");
                        if (detailsObj.has("icon"))
                            details.icon = detailsObj.getString("icon");
                        if (detailsObj.has("target"))
                            details.target = detailsObj.getString("target");
                        if (detailsObj.has("time"))
                            details.time = detailsObj.getString("time");
                        if (detailsObj.has("url"))
                            details.url = detailsObj.getString("url");
                        if (detailsObj.has("bigUrl")) {
                            details.richImageUrl = detailsObj.getString("bigUrl");
                        }
                        // Without "bigUrl", richImageUrl stays null and the image stays hidden.
                        if (details.richImageUrl != null && !details.richImageUrl.isEmpty()) {
                            details.imageVisibility = View.VISIBLE;
                        }
                        if (detailsObj.has("btnTitleOne")) {
                            details.btnTitleOne = detailsObj.getString("btnTitleOne");
                        }
                        if (detailsObj.has("btnUrlOne")) {
                            details.btnUrlOne = detailsObj.getString("btnUrlOne");
                        }
                        if (detailsObj.has("btnTitleTwo")) {
                            details.btnTitleTwo = detailsObj.getString("btnTitleTwo");
                        }
                        if (detailsObj.has("btnUrlTwo")) {
                            details.btnUrlTwo = detailsObj.getString("btnUrlTwo");
                        }
                        if (detailsObj.has("btnTargetOne")) {
                            details.btnTargetOne = detailsObj.getString("btnTargetOne");
                        }
                        if (detailsObj.has("btnTargetTwo")) {
                            details.btnTargetTwo = detailsObj.getString("btnTargetTwo");
                        }
                        if (detailsObj.has("btnResourceOne")) {
                            details.btnResourceOne = detailsObj.getString("btnResourceOne");
                        }
                        if (detailsObj.has("btnResourceTwo")) {
                            details.btnResourceTwo = detailsObj.getString("btnResourceTwo");
                        }
                        // A present "actionParams" that is not an array becomes an empty array; an
                        // absent key leaves the field null.
                        try {
                            if (detailsObj.has("actionParams")) {
                                details.actionParams = detailsObj.getJSONArray("actionParams");
                            }
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PCD", "Error10 = " + e, 0);
                            details.actionParams = new JSONArray();
                        }
                        if (detailsObj.has("send_time"))
                            details.sendTime = detailsObj.getString("send_time");
                        if (detailsObj.has("summary")) {
                            details.summary = detailsObj.getString("summary");
                            // getString returns a JSON null as the text "null", so that text is
                            // treated like an empty summary and keeps the summary hidden.
                            if (details.summary != null && !details.summary.isEmpty() && !details.summary.equals("null"))
                                details.summaryVisibility = View.VISIBLE;
                        }

                        try {
                            // If "actionExtra" is not an object, getJSONObject throws, the catch
                            // logs it, and copy stays empty and hidden.
                            if (detailsObj.has("actionExtra")) {
                                JSONObject couponObject = detailsObj.getJSONObject("actionExtra");
                                if (couponObject != null) {
                                    if (couponObject.has("copy")) {
                                        details.copy = couponObject.getString("copy");
                                        if (details.copy != null && !details.copy.isEmpty() && !details.copy.equals("null"))
                                            details.copyVisibility = View.VISIBLE;

                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PCD", "Error1 = " + e, 0);
                        }
                        // The entry must have a type. For types other than "3", each button title
                        // must be present, and so must its url when the title is non-empty.
                        // Otherwise the checks below throw on null, and the outer catch adds the
                        // entry without gif, slider or carousel lists.
                        if (detailsObj.has("type"))
                            details.type = detailsObj.getString("type");
                        // Type "3" shows both buttons whatever their text. Other types show a
                        // button only when its title and url are both non-empty. buttonsVisibility
                        // becomes VISIBLE once either button is shown.
                        if (details.type.equals("3")) {
                            details.buttonOneVisibility = View.VISIBLE;
                            details.buttonsVisibility = View.VISIBLE;
                        } else if (!details.btnTitleOne.isEmpty() && !details.btnUrlOne.isEmpty()) {
                            details.buttonOneVisibility = View.VISIBLE;
                            details.buttonsVisibility = View.VISIBLE;
                        }
                        if (details.type.equals("3")) {
                            details.buttonTwoVisibility = View.VISIBLE;
                            details.buttonsVisibility = View.VISIBLE;
                        } else if (!details.btnTitleTwo.isEmpty() && !details.btnUrlTwo.isEmpty()) {
                            details.buttonTwoVisibility = View.VISIBLE;
                            details.buttonsVisibility = View.VISIBLE;
                        }

                        try {
                            if (details.type.equals("5")) {
                                try {
                                    if (detailsObj.has("crousel")) {
                                        JSONArray jsonArray = detailsObj.getJSONArray("crousel");
                                        // For type "5" only each item's "d" is kept; an item
                                        // without it ends the loop, and the URLs added before it
                                        // remain.
                                        details.gifImageUrls = new ArrayList<String>();
                                        for (int val = 0; val < jsonArray.length(); val++) {
                                            JSONObject item = jsonArray.getJSONObject(val);
                                            String imageUrl = item.getString("d");
                                            details.gifImageUrls.add(imageUrl);
                                        }
                                    } else {
                                        Logger.log(Logger.LogLevel.ERROR, "NV-PCD", "GIf Crousal not found.", 0);
                                    }
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PCD", "Error2 = " + e, 0);
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PCD", "Error3 = " + e, 0);
                        }

                        try {
                            if (details.type.equals("3")) {
                                try {
                                    // Without a "crousel" key the slider lists stay null and,
                                    // unlike the gif case, nothing is logged.
                                    if (detailsObj.has("crousel")) {
                                        JSONArray jsonArray = detailsObj.getJSONArray("crousel");
                                        details.sliderImageUrls = new ArrayList<String>();
                                        details.sliderTargets = new ArrayList<String>();
                                        details.sliderTargetValues = new ArrayList<String>();
                                        // Each item's "d", "k" and "v" are all read before any
                                        // add, so a missing key throws before the three lists
                                        // diverge. They stay the same length, which
                                        // buildNotificationPayload relies on when it reads targets
                                        // by image index.
                                        for (int val = 0; val < jsonArray.length(); val++) {
                                            JSONObject item = jsonArray.getJSONObject(val);
                                            String imageUrl = item.getString("d");
                                            String k = item.getString("k");
                                            String v = item.getString("v");
                                            details.sliderImageUrls.add(imageUrl);
                                            details.sliderTargets.add(k);
                                            details.sliderTargetValues.add(v);
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PCD", "Error4 = " + e, 0);
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PCD", "Error5 = " + e, 0);
                        }
                        try {
                            // Mirrors the slider parse into the carousel lists, with the same
                            // equal-length guarantee.
                            if (details.type.equals("6")) {
                                try {
                                    if (detailsObj.has("crousel")) {
                                        JSONArray jsonArray = detailsObj.getJSONArray("crousel");
                                        details.carouselImageUrls = new ArrayList<String>();
                                        details.carouselTargets = new ArrayList<String>();
                                        details.carouselTargetValues = new ArrayList<String>();
                                        for (int val = 0; val < jsonArray.length(); val++) {
                                            JSONObject item = jsonArray.getJSONObject(val);
                                            String crousalUrl = item.getString("d");
                                            String cTarget = item.getString("k");
                                            String cTargetUrl = item.getString("v");
                                            details.carouselImageUrls.add(crousalUrl);
                                            details.carouselTargets.add(cTarget);
                                            details.carouselTargetValues.add(cTargetUrl);
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PCD", "Error6 = " + e, 1);
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PCD", "Error7 = " + e, 0);
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-PCD", "Error8 = " + e, 0);
                    }
                    // Sits outside the per-entry try, so each array element adds exactly one
                    // result, complete or partial.
                    resultArray.add(details);
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PCD", "Error9 = " + e, 0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-PCD", "Found Context NULL.", 0);
        }
        // The same list object that was passed in, with the new entries appended.
        return resultArray;
    }

}
