package io.github.elnerix.inapp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One in-app notification as InAppManager.parseNotifications reads it from the stored banner data.
 */
public class NotificationDetails {
    // required
    public String description;
    public String notificationId;
    public String template;
    public int timeDelayPage;
    public int maxViewsPerUser;
    public String actionTarget;
    public String actionText;
    public String actionUrl;
    public String pageUrlCond;
    public String bgColor;
    public String ctaBgColor;
    public String ctaColor;
    public String fontColor;
    public int scrollMode;
    public int position;
    public int customRuleMatchMode;
    public JSONArray customRule;
    public JSONArray actionParams;
    public int appLaunchInterval;
    public int hideTokens;

    // optional
    public String animation = "0";
    public int ctaTemplate;
    public JSONArray appVersionRanges;
    public JSONArray osVersionRanges;
    public int maxTimesPerAppLaunch;
    public int width;
    public int height;
    public JSONObject actionExtra;
    public JSONObject actionExtraTwo;
    public String actionTargetTwo = "";
    public String actionTextTwo = "";
    public String actionUrlTwo = "";
    public JSONArray actionParamsTwo;
    public String closeButton;
    public String repeatClick = "0";
    public String repeatClose = "0";
    public JSONObject dynamicTokens;

    // not parsed: stored as the starting view count per user
    public int priority = 0;
}
