/*
 * Builds Android notification builders and the pieces that feed them: the channel to post to,
 * vibration, sound, small-icon colour and the monochrome icon. createBuilder picks a channel ID
 * with resolveChannelId and resolveDefaultChannelId from a JSON payload. It falls back to the
 * "general_notification" channel whenever the chosen ID has no channel on the device, and
 * createDefaultChannel makes sure that channel exists. createChannel builds a fully configured
 * channel, using toImportance for its importance and getSoundUri for its sound. All lookups of
 * resources and system services fall back to a default value when something is missing.
 */
package io.github.elnerix.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.Logger.LogLevel;
import io.github.elnerix.util.IconLoader;

import org.json.JSONObject;

public class PushNotificationHelper {

  /**
   * Shared instance, created lazily by getInstance.
   */
  private static PushNotificationHelper instance;
  /**
   * The first call creates the helper and every later call returns that same object.
   */
  public static PushNotificationHelper getInstance(){
    if(instance == null){
      instance = new PushNotificationHelper();
    }
    return instance;
  }

  /**
   * On Android O and above, the builder is bound to a channel ID that exists or is about to be
   * created. It returns null if the NotificationManager is missing or any step throws. Below O, it
   * returns a builder with no channel.
   */
  public NotificationCompat.Builder createBuilder(Context context, String channelData, String notificationType) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
          String channelId = "general_notification";
          boolean isPostToDefaultChannel = false;
          // These three types skip the channel payload and always post to the default channel.
          if (notificationType.equals("UpdateNotificationService") || notificationType.equals("UpdateCrouselPN") || notificationType.equals("UpdateRatingPN")) {
            isPostToDefaultChannel = true;
          } else {
            channelId = resolveChannelId(channelData);
            // The payload's ID is used only if the app has already registered a channel with that
            // ID.
            NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
            Logger.log(LogLevel.DEBUG, "NV-PB", "Channel Details => " + channel, 0);
            if (channel != null) {
              Logger.log(LogLevel.INFO, "NV-PB", "Corresponding to ChannelID = " + channelId + " passed in NV-Panel, CHANNEL is found in the App.", 1);
            } else {
              channelId = "general_notification";
              Logger.log(LogLevel.INFO, "NV-PB", "Corresponding to ChannelID = " + channelId + " passed in NV-Panel, NO CHANNEL is found in the App.\nSo, ExampleSDK's Default Channel will be used.", 1);
              isPostToDefaultChannel = true;
            }
          }
          // The default channel must exist before the builder posts to it, so it is created here
          // if needed.
          if (isPostToDefaultChannel) {
            createDefaultChannel(context);
          }
          return new NotificationCompat.Builder(context, channelId);
        } else {
          Logger.log(LogLevel.ERROR, "NV-PB", "Error5 = Notification Manager is found NULL.", 1);
        }
      } catch (Exception e) {
        Logger.log(LogLevel.ERROR, "NV-PB", "Channel Config Error = " + e, 1);
      }
    } else {
      return new NotificationCompat.Builder(context);
    }
    return null;
  }

  /**
   * Prefers client.id, then default.id, and otherwise returns "general_notification". The "client"
   * value is read as text and parsed again as JSON. For example, {"client":"{\"id\":\"promo\"}"}
   * gives "promo". The payload {"client":"{}","default":"{\"id\":\"news\"}"} gives "news".
   */
  private String resolveChannelId(String channelDataStr) {
    String channelId = "general_notification";
    JSONObject channelDataJSON = null;
    boolean checkForDefaultChannel = true;
    try {
      if (channelDataStr != null && !channelDataStr.isEmpty()) {
        channelDataJSON = new JSONObject(channelDataStr);
        if (channelDataJSON.length() > 0) {
          if (channelDataJSON.has("client")) {
            String customChannel = channelDataJSON.getString("client");
            if (!customChannel.isEmpty()) {
              JSONObject customChannelJSON = new JSONObject(customChannel);
              if (customChannelJSON.length() > 0 && customChannelJSON.has("id")) {
                channelId = customChannelJSON.getString("id");
                checkForDefaultChannel = false;
              }
            }
          }
        }
      }
      // The default entry is consulted only when no client ID was taken. If parsing throws partway
      // through, control goes to the catch and this step is skipped.
      if (checkForDefaultChannel && channelDataJSON != null) {
        if (channelDataJSON.has("default")) {
          String defaultChannel = channelDataJSON.getString("default");
          channelId = resolveDefaultChannelId(defaultChannel);
        }
      }
    } catch (Exception e) {
      Logger.log(LogLevel.ERROR, "NV-PB", "Error6 = " + e, 1);
    }
    return channelId;
  }

  /**
   * Parses the default entry's text as JSON and returns its "id". An empty, non-JSON or id-less
   * value leaves "general_notification".
   */
  private String resolveDefaultChannelId(String defaultChannel) {
    String channelId = "general_notification";
    try {
      if (!defaultChannel.isEmpty()) {
        JSONObject defaultChannelJSON = new JSONObject(defaultChannel);
        if (defaultChannelJSON.length() > 0) {
          if (defaultChannelJSON.has("id")) {
            channelId = defaultChannelJSON.getString("id");
          }
        }
      }
    } catch (Exception e) {
      Logger.log(LogLevel.ERROR, "NV-PB", "Default Channel Config Error = " + e, 1);
    }
    return channelId;
  }

  /**
   * Each compat importance constant maps to the platform constant of the same level. Any other
   * value, for example 7, becomes IMPORTANCE_DEFAULT.
   */
  @RequiresApi(api = Build.VERSION_CODES.N)
  private int toImportance(int importance) {
    switch (importance) {
      case NotificationManagerCompat.IMPORTANCE_NONE:
        return NotificationManager.IMPORTANCE_NONE;
      case NotificationManagerCompat.IMPORTANCE_MIN:
        return NotificationManager.IMPORTANCE_MIN;
      case NotificationManagerCompat.IMPORTANCE_LOW:
        return NotificationManager.IMPORTANCE_LOW;
      case NotificationManagerCompat.IMPORTANCE_DEFAULT:
        return NotificationManager.IMPORTANCE_DEFAULT;
      case NotificationManagerCompat.IMPORTANCE_HIGH:
        return NotificationManager.IMPORTANCE_HIGH;
      case NotificationManagerCompat.IMPORTANCE_MAX:
        return NotificationManager.IMPORTANCE_MAX;
    }
    return NotificationManager.IMPORTANCE_DEFAULT;
  }

  /**
   * Acts only when the ringer is in vibrate mode and "setVib" is "1". Without a bundle, setVib
   * stays "0", so the bundle is never read further down. A "p(...)" mode plays its pattern once on
   * the Vibrator directly and leaves the builder unchanged. Other cases attach a fixed five-step
   * pattern to the builder.
   */
  public NotificationCompat.Builder applyVibration(Context context, NotificationCompat.Builder builder, Bundle bundle) {
    boolean setDefaultVibMode = false;

    String isSetVib = "0";
    if (bundle != null) {
      try {
        if (bundle.containsKey("setVib")) {
          isSetVib = bundle.getString("setVib");
        }
      } catch (Exception e) {
        Logger.log(context, LogLevel.ERROR, "NV-PB", "Error2 = " + e, 0);
      }
    }

    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (audio != null) {
      int ringerMode = audio.getRingerMode();
      // Silent and normal ringer modes leave the builder untouched.
      if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
          if (isSetVib != null && isSetVib.equals("1")) {
            try {
              if (bundle.containsKey("vibMode")) {
                String vibMode = bundle.getString("vibMode");
                if (vibMode != null && !vibMode.isEmpty()) {
                  if (vibMode.startsWith("p(")) {
                    // The text between the first "(" and the last ")" is split on commas. For
                    // example, "p(0,500,200,500)" becomes {0,500,200,500}. A space or a non-number
                    // makes parseLong throw, and the catch then leaves the builder without any
                    // vibration.
                    String patternValue = vibMode.substring(vibMode.indexOf("(") + 1, vibMode.lastIndexOf(")"));
                    String[] patternValues = patternValue.split(",");
                    long[] patternLong = new long[patternValues.length];

                    for (int i = 0; i < patternValues.length; i++) {
                      patternLong[i] = Long.parseLong(patternValues[i]);
                    }

                    // On Android N and above the pattern is played now with repeat index -1, so it
                    // runs once. Older versions fall back to the builder's default pattern.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                      if (vibrator != null) {
                        if (vibrator.hasVibrator()) {
                          vibrator.vibrate(patternLong, -1);
                        }
                      }
                    } else {
                      setDefaultVibMode = true;
                    }
                  } else {
                    setDefaultVibMode = true;
                  }
                } else {
                  setDefaultVibMode = true;
                }
              } else {
                setDefaultVibMode = true;
              }
            } catch (Exception e) {
              Logger.log(context, LogLevel.ERROR, "NV-PB", "Error3 = " + e, 0);
            }
            if (setDefaultVibMode) {
              // Five 1000 ms steps: alternating off and on periods of one second each.
              builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            }
          }
        }
      }
    }
    return builder;
  }

  public Uri getSoundUri(Context context, String toneResource) {
    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    if (toneResource != null && !toneResource.isEmpty()) {
      int toneResId = IconLoader.getInstance(context).getResourceId(toneResource);
      if (toneResId != 0) {
        alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + toneResId);
      }
    }
    return alarmSound;
  }

  /**
   * Uses the app's "push_small_icon_background" colour resource when it exists, and otherwise the
   * fixed fallback colour.
   */
  public int getSmallIconColor(Context context) {
    int smallIconColor = Color.parseColor("#a03844");
    try {
      int colorResId = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());
      if (colorResId != 0) {
        smallIconColor = context.getResources().getColor(colorResId);
      }
    } catch (Exception e) {
      Logger.log(context, LogLevel.ERROR, "NV-PB", "Error4 = " + e, 0);
    }
    return smallIconColor;
  }

  /*Creates a notification channel from the given settings*/
  void createChannel(Context context, String channelID, String channelName, String channelDesc, String soundName, int importance, int lightColor, boolean showBadge,
                     boolean byPassDnd, boolean isVibrate, long[] vibratePattern, boolean isEnableLights, String groupID) {
    // Channels exist only on Android O and above, so earlier versions do nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The importance passes through toImportance, so an unknown value creates a
      // default-importance channel.
      NotificationChannel mChannel = new NotificationChannel(channelID, channelName, toImportance(importance));
      if (channelDesc != null && !channelDesc.isEmpty()) {
        mChannel.setDescription(channelDesc);
      }
      mChannel.enableLights(isEnableLights);
      // The light colour and vibration pattern are applied only when their feature flags are on.
      if (isEnableLights) {
        mChannel.setLightColor(lightColor);
      }
      mChannel.enableVibration(isVibrate);
      if (isVibrate) {
        mChannel.setVibrationPattern(vibratePattern);
      }
      mChannel.setShowBadge(showBadge);
      if (groupID != null && !groupID.isEmpty()) {
        mChannel.setGroup(groupID);
      }
      // The sound is always set. A null, empty or unknown soundName gives the system default
      // notification tone.
      mChannel.setSound(getSoundUri(context, soundName), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      mChannel.setBypassDnd(byPassDnd);
      NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (mNotificationManager != null) {
        // Android keeps the user-visible behaviour of an existing channel ID. Calling this again
        // with new settings does not change importance, sound or vibration.
        mNotificationManager.createNotificationChannel(mChannel);
      }
    }
  }

  /*
  Creates the default channel if it does not exist yet
   */
  void createDefaultChannel(Context context) {
    // Creates the channel once. If a channel with this ID already exists, it is left exactly as it
    // is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelId = "general_notification";
      NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (mNotificationManager != null) {
        NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelId);
        if (mChannel == null) {
          mChannel = new NotificationChannel(channelId, "General Notification", NotificationManager.IMPORTANCE_DEFAULT);
          mChannel.setDescription("General Notification(s)");
          mChannel.enableLights(true);
          mChannel.setLightColor(Color.RED);
          mChannel.enableVibration(false);
          mChannel.setShowBadge(false);
          // The default channel is silent and does not vibrate, but it lights up red and is shown
          // publicly on the lock screen.
          mChannel.setSound(null, null);
          mChannel.setBypassDnd(false);
          mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
          mNotificationManager.createNotificationChannel(mChannel);
        } else {
          Logger.log(LogLevel.INFO, "NV-PB", "Default Channel is already created. So, no need to create it again.!!", 2);
        }
      }
    }
  }

  /**
   * Reads the drawable name from the "nv_monoImageName" string resource. If that string or its
   * drawable is missing, it falls back to "sm_push_logo" on Lollipop and above, or "sm_push"
   * below. The result is 0 when none of these resolve or a lookup throws.
   */
  public int getMonoIconId(Context context) {
    int monoIconID = 0;
    try {
      Boolean default_monoIconImg = false;
      int monoIconImgNameID = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
      if (monoIconImgNameID != 0) {
        String monoIconImgName = context.getString(monoIconImgNameID);
        monoIconID = context.getResources().getIdentifier(monoIconImgName, "drawable", context.getPackageName());
        if (monoIconID == 0) {
          default_monoIconImg = true;
        }
      } else {
        default_monoIconImg = true;
      }

      if (default_monoIconImg == true) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          monoIconID = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
        } else {
          monoIconID = context.getResources().getIdentifier("sm_push", "drawable", context.getPackageName());
        }
      }
    } catch (Exception e) {
      Logger.log(LogLevel.ERROR, "NV-PB", "Error7 = " + e, 0);
    }

    return monoIconID;
  }
}
