/*
 * Redraws one frame of a carousel push notification each time this service is started, then stops
 * itself. onStartCommand copies the notification's text, button, target and tracking values out of
 * the starting Intent. It reads the carousel's item array from a per-notification file through
 * AppHelper and loads the current frame's image and click action. showCarousel fills a custom
 * RemoteViews layout and builds the body and frame click intents. It also builds previous and next
 * intents that restart this same service with a neighbouring index and all carried values packed
 * again, so each tap repeats the cycle; the result is posted under the incoming id and tag,
 * replacing the earlier frame.
 */
package io.github.elnerix.push.crousel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import io.github.elnerix.R;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.OpenUrlService;
import io.github.elnerix.push.PushNotificationHelper;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.IconLoader;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All state lives in instance fields that onStartCommand fills and showCarousel reads, so within
 * one start the two must run in that order.
 */
public class UpdateCrouselPN extends Service{

    private String title;
    private String message;
    private String icon;
    private String summary;
    private String btnTitleOne;
    private String btnUrlOne;
    private String btnTitleTwo;
    private String btnUrlTwo;
    private String actionType;
    private String actionValue;
    private String actionParams;
    /**
     * Passed through unchanged to every click intent and to the previous/next intents, so it
     * survives across frames.
     */
    String journeyInfo;
	/**
	 * Zero-based position of the frame to draw, read from the "nextId" extra and used to index
	 * carouselItems.
	 */
	private int currentIndex;
	/**
	 * Read from the "type" extra; "3" and "6" are the only values showCarousel branches on, and it
	 * calls equals on this field, so the extra is expected on every start.
	 */
	private String carouselType;
    /**
     * Numeric id from the "notiID" extra, forwarded to neighbour and some button intents; the
     * notification itself is posted under notifId instead.
     */
    private int notificationId;
    /**
     * String id from the "nid" extra; it also names the carousel file and is parsed as an int when
     * posting, so it must hold a decimal integer.
     */
    private String notifId;
    /**
     * Optional tag; when non-empty the notification is posted under tag plus id, so the same pair
     * must be reused for a frame to replace the previous one.
     */
    private String notifTag;
    private String btnTargetOne;
    private String btnTargetTwo;
    private String actionExtra;
    /**
     * "0" sends a body tap to an activity, "1" to "4" send it through OpenUrlService; it is
     * normalised to "" when absent, which builds no launch intent.
     */
    String defaultTarget;
    Bitmap frameImage;
    Bitmap smallIcon;
	Context context;
	/**
	 * Items read from the per-notification file; each object supplies "imageName", "k" (action
	 * type) and "v" (action value) for one frame.
	 */
	JSONArray carouselItems;
	/**
	 * Only the first element's "icon" value is used, naming the large icon image.
	 */
	JSONArray savedIcons;
	AppHelper store;
	/**
	 * 9999 is the sentinel for no neighbour in that direction; showCarousel replaces it only when
	 * a frame exists on that side.
	 */
	private int prevIndex = 9999;
    private int nextIndex = 9999;
	PendingIntent prevPendingIntent;
	PendingIntent nextPendingIntent;
	PendingIntent clickPendingIntent;
    RemoteViews views;
    NotificationManager notificationManager;
    NotificationCompat.Builder builder;
    Notification notification;
	/**
	 * Only started, never bound; returning null refuses binding.
	 */
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * Each value is read in its own try so a failed read only logs and leaves that field
	 * unchanged; showCarousel then builds and posts the frame.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context = this;
		Logger.log(context,Logger.LogLevel.INFO,"NV-UCS", "Update Crousal!!", 0);
		// Read only when present; otherwise carouselType keeps whatever value the field already
		// held.
		if (intent.hasExtra("type")) {
			carouselType = intent.getStringExtra("type");
		}

        try {
            notifId = intent.getStringExtra("nid");
        }catch (Exception e){
            Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error6 = " + e, 0);
        }

		// The store, a fresh layout and the manager are fetched on every start, so each frame is
		// drawn into a new RemoteViews.
		store = AppHelper.getInstance(this);
        views = new RemoteViews(this.getPackageName(), R.layout.nv_carousel_push_layout);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String channelDataStr = "";
        try {
            // getExtras() can be null, and the catch then leaves the channel string empty for
            // createBuilder.
            channelDataStr = intent.getExtras().getString("channel");
        } catch (Exception e) {
            e.printStackTrace();
        }

        builder = PushNotificationHelper.getInstance().createBuilder(this, channelDataStr, "UpdateCrouselPN");

        try {
            journeyInfo = intent.getExtras().getString("journeyInfo");
        }catch (Exception e){
            Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error1 = " + e, 0);
        }

        try {
            // A missing or malformed extra only logs and leaves savedIcons as it was (null on a
            // new instance), which later selects the default large icon.
            savedIcons = new JSONArray(intent.getStringExtra("crouselSavedIconArray"));
        }catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error2 = " + e, 0);
        }

        try {
            savedIcons = new JSONArray(intent.getStringExtra("crouselSavedIconArray"));
        }catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error3 = " + e, 0);
        }

        try {
            // Defaults to 0, the first frame, when the extra is missing.
            currentIndex = intent.getIntExtra("nextId", 0);
        }catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error4 = " + e, 0);
        }

        try {
            notificationId = intent.getIntExtra("notiID", 0);
        }catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error5 = " + e, 0);
        }

        try {
            defaultUrl = intent.getStringExtra("defaultUrl");
            // Normalised to "" so later extras always carry a string.
            if (defaultUrl == null) {
                defaultUrl = "";
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error7 = " + e, 0);
        }

        try {
            if (intent.getExtras().containsKey("stats_url")) {
                String s_url = intent.getExtras().getString("stats_url");
                // Kept only when non-empty; otherwise statsUrl keeps its earlier value.
                if (!(s_url == null || s_url.isEmpty())) {
                    statsUrl = s_url;
                }
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error62 = " + e, 0);
        }


        try {

            defaultTarget = intent.getStringExtra("defaultTarget");
            // Normalised to "" so the equals checks in showCarousel do not run on null.
            if (defaultTarget == null) {
                defaultTarget = "";
            }

        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error8 = " + e, 0);
        }

        // One file per notification, for example nid "42" gives "crousel_file_custom_42.txt"; the
        // same name must be used wherever the file is written.
        String nv_crouselFileName = "crousel_file_custom_" + notifId + ".txt";
        carouselItems = store.readJsonArrayFile(context, nv_crouselFileName, 1);

        String nv_imagesFolderName = "CrouselFolder";
        try {
            // Frame image comes from "CrouselFolder" by the item's imageName; an index past the
            // end of the array throws, and frameImage keeps its prior value.
            frameImage = store.loadImage(carouselItems.getJSONObject(currentIndex).getString("imageName"), nv_imagesFolderName);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error9 = " + e, 0);
        }

        try {
            // "k" selects how a tap on the frame image is handled in showCarousel: "0" an
            // activity, "1" or "2" OpenUrlService.
            actionType = carouselItems.getJSONObject(currentIndex).getString("k");
        } catch (JSONException e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error10 = " + e, 0);
        }

        try {
            // "v" is the destination handed to that handler, as NextActivity or as url.
            actionValue = carouselItems.getJSONObject(currentIndex).getString("v");
        } catch (JSONException e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error11 = " + e, 0);
        }


        try {
            actionParams = intent.getStringExtra("actionParamsArray");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error12 = " + e, 0);

        }


        try {
            notifTag = intent.getStringExtra("tag");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error13 = " + e, 0);

        }

        try {
            title = intent.getStringExtra("title");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error14 = " + e, 0);

        }

        try {
            message = intent.getStringExtra("message");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error15 = " + e, 0);

        }

        try {
            summary = intent.getStringExtra("summary");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error16 = " + e, 0);

        }

        try {
            icon = intent.getExtras().getString("icon");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error17 = " + e, 0);

        }

        try {
            // The app's own icon bitmap; it fills the small icon slot in the layout and is the
            // fallback large icon.
            smallIcon = IconLoader.getInstance(this).getAppIcon(getPackageManager(), getPackageName());
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error18 = " + e, 0);

        }

        try {
            btnTitleOne = intent.getExtras().getString("btnTitleOne");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error19 = " + e, 0);

        }

        try {
            btnUrlOne = intent.getExtras().getString("btnUrlOne");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error20 = " + e, 0);

        }

        try {
            btnTitleTwo = intent.getExtras().getString("btnTitleTwo");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error21 = " + e, 0);

        }

        try {
            btnUrlTwo = intent.getExtras().getString("btnUrlTwo");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error22 = " + e, 0);

        }

        try {
            btnTargetOne = intent.getExtras().getString("btnTargetOne");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error23 = " + e, 0);

        }

        try {
            btnTargetTwo = intent.getExtras().getString("btnTargetTwo");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error24 = " + e, 0);

        }

        try {
            actionExtra = intent.getExtras().getString("actionExtra");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error25 = " + e, 0);

        }

        // Logged before showCarousel runs, so on a new instance both neighbours still show the
        // 9999 sentinel here.
        Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS","prevID1 = " + prevIndex + "           currID1 = " + currentIndex + "         nextID1 = " + nextIndex, 2);
        // Must come after every read above, since showCarousel only reads the fields.
        showCarousel(intent);

        return super.onStartCommand(intent, flags, startId);
	}
    private String statsUrl;
	String defaultUrl;
	/**
	 * Built by showCarousel from defaultTarget; it stays null when that value is neither "0" nor
	 * "1" to "4".
	 */
	Intent launchIntent = null;
    /**
     * Builds and posts the notification for currentIndex from the fields set by onStartCommand;
     * the starting Intent is passed so its channel and monoIcon extras can be forwarded and, for
     * button target "5", sent again.
     */
    private void showCarousel(Intent intent) {

        // views is attached now but filled below; the builder keeps the same object, so the later
        // set calls still reach the posted notification.
        builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
				.setVibrate(new long[]{}) // Empty pattern: no vibration.
                .setCustomBigContentView(views)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Type "3" never shows arrows; the arrows are hidden again after neighbour visibility is
        // computed, which would otherwise show them.
        if (carouselType.equals("3")) {
			views.setViewVisibility(R.id.nv_carouselNext, View.GONE);
			views.setViewVisibility(R.id.nv_carouselPrevious, View.GONE);
		}


      	views.setImageViewBitmap(R.id.nv_carouselFrameImages, frameImage);
		if ((summary != null) && (!summary.isEmpty())) {
			builder.setSubText(summary);
			// The summary appears twice: as the system sub text and in the layout with a bullet
			// prefix.
			views.setTextViewText(R.id.nv_carouselSummary, "\u2022 " + summary);
		}


		// The app name comes from the application's label resource, then from a string resource
		// "app_name" in the package, else it is left blank.
		ApplicationInfo applicationInfo = getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        if (stringId != 0) {
            String app_title = getResources().getString(stringId);
            views.setTextViewText(R.id.nv_carouselAppName, app_title);
        } else {
            int appTitleID = getResources().getIdentifier("app_name", "string", getPackageName());
            if (appTitleID != 0) {
                String appTitle = getResources().getString(appTitleID);
                if (appTitle.isEmpty() || appTitle.equals(null)) {
                    views.setTextViewText(R.id.nv_carouselAppName, "");
                } else {
                    views.setTextViewText(R.id.nv_carouselAppName, appTitle);
                }
            } else {
                views.setTextViewText(R.id.nv_carouselAppName, "");
            }
        }

        Calendar c;
        String timeText;
        int hour24;
        int hour12;
        String timeType;
        int minute;
        c = Calendar.getInstance();
        // 12-hour display with zero-padded minutes. For example, 13:07 gives "1:07 PM", 12:30
        // gives "12:30 PM", 0:15 gives "12:15 AM" and 9:05 gives "9:05 AM".
        hour24 = c.get(Calendar.HOUR_OF_DAY);
        hour12 = hour24;
        timeType = "AM";
        if (hour24 >= 12) {
            hour12 = hour24 - 12;
            timeType = "PM";
            if (hour12 == 0) hour12 = 12;
        } else if (hour12 == 0) {
            hour12 = 12;
        }
        minute = c.get(Calendar.MINUTE);
        if (minute < 10) {
            timeText = hour12 + ":0" + minute + " " + timeType;
        } else {
            timeText = hour12 + ":" + minute + " " + timeType;
        }
        // The time is taken when each frame is drawn, so it changes as the user navigates.
        views.setTextViewText(R.id.nv_carouselTime, timeText);

		// The small icon is chosen from the "monoIcon" extra if present, else from a drawable
		// named by the string resource "nv_monoImageName"; any name that does not resolve sets the
		// fallback flag.
		Boolean default_monoIconImg = false;
		if (intent.hasExtra("monoIcon")) {
			String monoIconImgName = intent.getExtras().getString("monoIcon");
			if (!monoIconImgName.isEmpty() && !monoIconImgName.equals(null) && !monoIconImgName.equals("")) {
				// A name that resolves to no drawable falls back to the default icon below.
				int monoIconID = getResources().getIdentifier(monoIconImgName, "drawable", getPackageName());
				if (monoIconID != 0) {
					builder.setSmallIcon(monoIconID);
				} else {
					default_monoIconImg = true;
				}
			} else {
				default_monoIconImg = true;
			}
		} else {
			int monoIconImgNameID = getResources().getIdentifier("nv_monoImageName", "string", getPackageName());
			if (monoIconImgNameID != 0) {
				String monoIconImgName = getString(monoIconImgNameID);
				int monoIconID = getResources().getIdentifier(monoIconImgName, "drawable", getPackageName());
				if (monoIconID != 0) {
					builder.setSmallIcon(monoIconID);
				} else {
					default_monoIconImg = true;
				}
			} else {
				default_monoIconImg = true;
			}
		}


		// The fallback is drawable "sm_push_logo" on Lollipop and newer and "sm_push" before; if
		// the chosen one does not exist, no small icon is set here.
		if (default_monoIconImg == true) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				int smallIconID = getResources().getIdentifier("sm_push_logo", "drawable", getPackageName());
				if (smallIconID != 0) builder.setSmallIcon(smallIconID);

			} else {
				int smallIconID = getResources().getIdentifier("sm_push", "drawable", getPackageName());
				if (smallIconID != 0) builder.setSmallIcon(smallIconID);
			}
		}

        // From API 20 the accent colour comes from the app's "push_small_icon_background" colour
        // resource, with a fixed colour used when it is missing or fails to load.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            int icon_bg_colorID = getResources().getIdentifier("push_small_icon_background", "color", getPackageName());
            if (icon_bg_colorID != 0) {
                try {

                    int bgColor = getResources().getColor(icon_bg_colorID);
                    builder.setColor(bgColor);

                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", " Push MonoIcon Color is not defined!!", 0);
                    builder.setColor(Color.parseColor("#a03844"));
                }
            } else {
                builder.setColor(Color.parseColor("#a03844"));
            }
        }

        views.setImageViewBitmap(R.id.nv_carouseSmallIcon, smallIcon);


		// Body tap target: "0" opens TempActivity (found by name) with defaultUrl as NextActivity;
		// "1" to "4" pass defaultTarget and defaultUrl to OpenUrlService.
		if (defaultTarget.equals("0")) {
			try {
				launchIntent = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
				launchIntent.putExtra("NextActivity", defaultUrl);
				launchIntent.putExtra("actionParamsArray", actionParams);
				// clickType "0" marks a body tap; the layout buttons use "1" and "2", and
				// callToAction follows the same numbering.
				launchIntent.putExtra("clickType", "0");
				launchIntent.putExtra("type", carouselType);
				try {
					launchIntent.putExtra("callToAction",0);
				} catch (Exception e) {
					Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error27 = " + e, 0);
				}
				try {
					launchIntent.putExtra("actionExtra", actionExtra);
				} catch (Exception e) {
					Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error28 = " + e, 0);
				}
                try {
                    launchIntent.putExtra("stats_url", statsUrl);
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error54 = " + e, 0);
                }


                try {
                    if (notifId != null) {
                        launchIntent.putExtra("nid",notifId);
                    }
                } catch (Exception e) {
                    Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error29 = " + e, 0);
                }
                try {
                    launchIntent.putExtra("journeyInfo", journeyInfo);
                } catch (Exception e) {
                    Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error30 = " + e, 0);
                }
                try {
                    if (notifTag != null) {
                        launchIntent.putExtra("tag", notifTag);
                    }

                } catch (Exception e) {
                    Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error31 = " + e, 0);
                }
			} catch (Exception e) {
				Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error26 = " + e, 0);
			}
        } else if (defaultTarget.equals("1") || defaultTarget.equals("2") || defaultTarget.equals("3") || defaultTarget.equals("4") ) {
            launchIntent = new Intent(context, OpenUrlService.class);
            try {
                launchIntent.putExtra("target",defaultTarget);
				try {
					launchIntent.putExtra("url",defaultUrl);
                }catch (Exception e){
                    Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error33 = " + e, 0);
                }
				try {
					launchIntent.putExtra("clickType","0");
				}catch (Exception e) {
					Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error34 = " + e, 0);
				}
                try {
                    if (notifId != null) {
						launchIntent.putExtra("nid",notifId);
					}
                }catch (Exception e){
                    Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error35 = " + e, 0);
				}

                try {
                    launchIntent.putExtra("stats_url", statsUrl);
                }catch (Exception e){
                    Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error55 = " + e, 0);
                }

                try {
                    if (notifTag != null) {
						launchIntent.putExtra("tag",notifTag);
                    }
                }catch (Exception e){
                    Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error36 = " + e, 0);
                }

                try {
                    launchIntent.putExtra("journeyInfo", journeyInfo);
                }catch (Exception e){
                    Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error37 = " + e, 0);
                }
            } catch (Exception e) {
                Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error32 = " + e, 0);
            }

        }
        // The request code is the current time in milliseconds cast to int, so it differs from
        // earlier frames; an activity PendingIntent is used only for target "0". A failure here
        // only logs, leaving no content intent.
        try {
            PendingIntent contentPendingIntent;
            if (defaultTarget.equals("0")) {
                 contentPendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(),launchIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentPendingIntent = PendingIntent.getService(this, (int)System.currentTimeMillis(),launchIntent, PendingIntent.FLAG_IMMUTABLE);
            }
            builder.setContentIntent(contentPendingIntent);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error38 = " + e, 0);
        }
		Intent resultIntent = null;
		Intent nextIntent = null;
		Intent prevIntent = null;
		// Frame image tap: "k" = "0" opens TempActivity with "v" as NextActivity, "1" or "2" hand
		// "v" as url to OpenUrlService with "k" as target.
		try {
			if (actionType.equals("0")) {
				resultIntent = new Intent(this, Class.forName("io.github.elnerix.internal.TempActivity"));
				resultIntent.putExtra("NextActivity", actionValue);
				resultIntent.putExtra("actionParamsArray", actionParams);
				resultIntent.putExtra("type", carouselType);
				// "actionType" carries the frame index, not "k"; tapping frame 2 sends "2".
				resultIntent.putExtra("actionType", String.valueOf(currentIndex));
				if (notifId != null) {
					resultIntent.putExtra("nid",notifId);
				}
				if (notifTag != null) {
					resultIntent.putExtra("tag",notifTag);
				}

				try {
					resultIntent.putExtra("journeyInfo", journeyInfo);
				} catch (Exception e) {
					Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error39 = " + e, 0);
				}

				try {
					resultIntent.putExtra("stats_url", statsUrl);
				} catch (Exception e) {
					Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error56 = " + e, 0);
				}
			} else if (actionType.equals("1") ||actionType.equals("2")) {
				try {
					resultIntent = new Intent(this, OpenUrlService.class);
					resultIntent.putExtra("target", actionType);
					resultIntent.putExtra("url", actionValue);

					resultIntent.putExtra("actionType", String.valueOf(currentIndex));

					if (notifId != null) {
						resultIntent.putExtra("nid",notifId);
					}
					if (notifTag != null) {
						resultIntent.putExtra("tag",notifTag);
					}

					try {
						resultIntent.putExtra("journeyInfo", journeyInfo);
					} catch (Exception e) {
						Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error40 = " + e, 0);
					}

	                try {
	                    resultIntent.putExtra("stats_url", statsUrl);
	                } catch (Exception e1) {
	                    Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error57 = " + e1, 0);
	                }
				} catch (Exception e) {
					// Failures here are silently ignored.
				}
			}
		} catch (ClassNotFoundException e) {
			Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error41 = " + e, 0);
		}

		try {

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

			stackBuilder.addNextIntent(resultIntent);

			// The +2 offset keeps this request code apart from the body intent created in the same
			// millisecond.
			if (actionType.equals("0")) {
				clickPendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis() + 2, resultIntent, PendingIntent.FLAG_IMMUTABLE);
			}
			else {
				clickPendingIntent = PendingIntent.getService(this, (int)System.currentTimeMillis() + 2, resultIntent, PendingIntent.FLAG_IMMUTABLE);
			}

			// Only the frame image area opens the frame's action; the arrows and buttons are wired
			// separately below.
			views.setOnClickPendingIntent(R.id.nv_carouselFrameImages, clickPendingIntent);
		} catch (Exception e) {
			Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error42 = " + e, 0);
		}


		// Work out the neighbouring frames and show or hide the arrows accordingly
		try {
			// A previous frame exists from index 1 on, a next one up to length - 2. With 3 items,
			// index 0 gives prev 9999 and next 1, and index 2 gives prev 1 and next 9999.
			if ((currentIndex - 1) >= 0) {
				prevIndex = (currentIndex - 1);
			}

			if (currentIndex < carouselItems.length() - 1) {
				nextIndex = (currentIndex + 1);
			}

			if (prevIndex == 9999) {
				views.setViewVisibility(R.id.nv_carouselPrevious, View.GONE);
			} else {
				views.setViewVisibility(R.id.nv_carouselPrevious, View.VISIBLE);
			}

			if (nextIndex == 9999) {
				views.setViewVisibility(R.id.nv_carouselNext, View.GONE);
			} else {
				views.setViewVisibility(R.id.nv_carouselNext, View.VISIBLE);
			}



		} catch (Exception e) {
			Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error43 = " + e, 0);
		}
		Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS","prevID2 = " + prevIndex + "           currID2 = " + currentIndex + "         nextID2 = " + nextIndex, 2);

        try {

            // Restarts this service for prevIndex, carrying every value onStartCommand reads so
            // the new start can rebuild the same notification; on the first frame nextId is the
            // 9999 sentinel.
            prevIntent = new Intent(this, Class.forName("io.github.elnerix.push.crousel.UpdateCrouselPN"));
            prevIntent.putExtra("nextId", prevIndex);
            prevIntent.putExtra("notiID", notificationId);
            prevIntent.putExtra("nid", notifId);
            prevIntent.putExtra("tag", notifTag);
            // Channel and monoIcon are copied from the starting Intent rather than from fields, so
            // they pass through unchanged.
            prevIntent.putExtra("channel", intent.getStringExtra("channel"));
            if (intent.hasExtra("monoIcon")) {
                prevIntent.putExtra("monoIcon", intent.getStringExtra("monoIcon"));
            }
            prevIntent.putExtra("title", title);
            prevIntent.putExtra("message", message);
            prevIntent.putExtra("summary", summary);
            prevIntent.putExtra("type", carouselType);
            prevIntent.putExtra("icon", icon);
            // Serialised back to a string because onStartCommand parses this extra from a JSON
            // string.
            if (savedIcons != null) {
                prevIntent.putExtra("crouselSavedIconArray", savedIcons.toString());
            }
            prevIntent.putExtra("btnTitleOne", btnTitleOne);
            prevIntent.putExtra("btnUrlOne", btnUrlOne);
            prevIntent.putExtra("btnTitleTwo", btnTitleTwo);
            prevIntent.putExtra("btnUrlTwo", btnUrlTwo);
            prevIntent.putExtra("actionExtra", actionExtra);
            prevIntent.putExtra("btnTargetOne", btnTargetOne);
            prevIntent.putExtra("btnTargetTwo", btnTargetTwo);
            prevIntent.putExtra("defaultTarget", defaultTarget);
            prevIntent.putExtra("defaultUrl", defaultUrl);
            prevIntent.putExtra("stats_url", statsUrl);

            if (actionParams != null) {
                prevIntent.putExtra("actionParamsArray", actionParams);
            }
            if (journeyInfo != null) {
                prevIntent.putExtra("journeyInfo", journeyInfo);
            }

            // Mirrors prevIntent with nextIndex as the target frame.
            nextIntent = new Intent(this, Class.forName("io.github.elnerix.push.crousel.UpdateCrouselPN"));
            nextIntent.putExtra("nextId", nextIndex);
            nextIntent.putExtra("notiID", notificationId);
            nextIntent.putExtra("nid", notifId);
            nextIntent.putExtra("tag", notifTag);
            nextIntent.putExtra("channel", intent.getStringExtra("channel"));
            if (intent.hasExtra("monoIcon")) {
                nextIntent.putExtra("monoIcon", intent.getStringExtra("monoIcon"));
            }
            nextIntent.putExtra("title", title);
            nextIntent.putExtra("message", message);
            nextIntent.putExtra("summary", summary);
            nextIntent.putExtra("type", carouselType);
            nextIntent.putExtra("icon", icon);
            nextIntent.putExtra("defaultTarget", defaultTarget);
            nextIntent.putExtra("defaultUrl", defaultUrl);
            if (savedIcons != null) {
                nextIntent.putExtra("crouselSavedIconArray", savedIcons.toString());
            }

            nextIntent.putExtra("btnTitleOne", btnTitleOne);
            nextIntent.putExtra("btnUrlOne", btnUrlOne);
            nextIntent.putExtra("btnTitleTwo", btnTitleTwo);
            nextIntent.putExtra("btnUrlTwo", btnUrlTwo);
            nextIntent.putExtra("actionExtra", actionExtra);
            nextIntent.putExtra("btnTargetOne", btnTargetOne);
            nextIntent.putExtra("btnTargetTwo", btnTargetTwo);
            nextIntent.putExtra("stats_url", statsUrl);

            if (actionParams != null) {
                nextIntent.putExtra("actionParamsArray", actionParams);
            }
            if (journeyInfo != null) {
                nextIntent.putExtra("journeyInfo", journeyInfo);
            }


        } catch (ClassNotFoundException e) {
            Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "ClassNotFoundException = " + e, 0);
        }
		// Both intents target the same service with no action, and PendingIntent matching ignores
		// extras. The request codes therefore have to differ; otherwise with FLAG_IMMUTABLE alone the second
		// call would return the first PendingIntent and both controls would go to the same frame.
		prevPendingIntent = PendingIntent.getService(this, ((int)System.currentTimeMillis() - 1), prevIntent, PendingIntent.FLAG_IMMUTABLE);
		// Notification actions use btnTitleOne and btnTitleTwo as labels but always navigate to
		// the previous and next frames.
		builder.addAction(R.drawable.small, btnTitleOne, prevPendingIntent);
		nextPendingIntent = PendingIntent.getService(this, ((int)System.currentTimeMillis() + 1), nextIntent, PendingIntent.FLAG_IMMUTABLE);
		builder.addAction(R.drawable.small, btnTitleTwo, nextPendingIntent);

		// Type "6" wires the arrows to navigation; type "3" hides them and puts navigation on the
		// two layout buttons, but only in a direction that has a neighbour.
		if (carouselType.equals("6")) {

			views.setOnClickPendingIntent(R.id.nv_carouselPrevious, prevPendingIntent);
			views.setOnClickPendingIntent(R.id.nv_carouselNext, nextPendingIntent);

		} else if (carouselType.equals("3")) {
			views.setViewVisibility(R.id.nv_carouselPrevious, View.GONE);
			views.setViewVisibility(R.id.nv_carouselNext, View.GONE);
			if (prevIndex != 9999) {
				views.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, prevPendingIntent);
			}
			if (nextIndex != 9999) {
				views.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, nextPendingIntent);
			}
		}

		// Layout button labels fall back to "Previous" and "Next" when the given titles are null
		// or empty.
		String titleOne = "Previous";
		String titleTwo = "Next";

		if ((btnTitleOne != null) && (!btnTitleOne.isEmpty())) {
			titleOne = btnTitleOne;
		}
		if ((btnTitleTwo != null) && (!btnTitleTwo.isEmpty())) {
			titleTwo = btnTitleTwo;
		}

		views.setTextViewText(R.id.nv_carouselActionBtn1, titleOne);
		views.setTextViewText(R.id.nv_carouselActionBtn2, titleTwo);

		// In type "6" the layout buttons open their own targets instead; each is wired only when
		// both its title and url are non-empty, and is hidden otherwise.
		if (carouselType.equals("6")) {

			Intent buttonIntent;
			TaskStackBuilder btnOneStack = TaskStackBuilder.create(this);
			TaskStackBuilder btnTwoStack = TaskStackBuilder.create(this);

			if ((btnTitleOne != null) && (btnUrlOne != null) && (!btnTitleOne.isEmpty()) && (!btnUrlOne.isEmpty())) {

				PendingIntent btnOneIntent = null;
				// Target "0" opens TempActivity through a TaskStackBuilder, "5" sends the starting
				// Intent again, and any other value goes through OpenUrlService.
				if (btnTargetOne.equals("0")) {
					try {
						buttonIntent = new Intent(this, Class.forName("io.github.elnerix.internal.TempActivity"));
						buttonIntent.putExtra("NextActivity", btnUrlOne);
						buttonIntent.putExtra("actionParamsArray", actionParams);
						buttonIntent.putExtra("clickType", "1");
						buttonIntent.putExtra("type", carouselType);

						try {
							buttonIntent.putExtra("callToAction",1);
						} catch (Exception e) {
							Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error44 = " + e, 0);
						}
						try {
							buttonIntent.putExtra("actionExtra", actionExtra);
						} catch (Exception e) {
							Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error45 = " + e, 0);
						}
                        if (notifTag != null) {
							buttonIntent.putExtra("tag",notifTag);
                        }
                        if (notifId != null) {
							buttonIntent.putExtra("nid",notifId);
                        }


                        try {
                            buttonIntent.putExtra("journeyInfo", journeyInfo);
                        }catch (Exception e) {
                            Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error46 = " + e, 0);
                        }

                        try {
                            buttonIntent.putExtra("stats_url", statsUrl);
                        } catch (Exception e) {
                            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error58 = " + e, 0);
                        }

						btnOneStack.addNextIntent(buttonIntent);
						// The +3 offset separates this request code from the body (+0), frame (+2)
						// and second button (+4) intents.
						btnOneIntent = btnOneStack.getPendingIntent(
								(int) System.currentTimeMillis() + 3, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					} catch (Exception e) {
						Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error47 = " + e, 0);
					}
				}


				else if (btnTargetOne.equals("5")) {

						// This adds extras to the very Intent that started the service and sends
						// it again, restarting this service with the same extras plus TIME.
						// btnUrlOne must hold a decimal number here, since its parse is not
						// wrapped in a try.
						buttonIntent = intent;
						buttonIntent.putExtra("TIME",Long.parseLong(btnUrlOne));
						buttonIntent.putExtra("notiID", notificationId);

						btnOneStack.addNextIntent(buttonIntent);
						btnOneIntent = PendingIntent.getService(this, (int) System.currentTimeMillis() + 3, buttonIntent, PendingIntent.FLAG_IMMUTABLE);

				}

				else {

					try {
						buttonIntent = new Intent(this, OpenUrlService.class);
						buttonIntent.putExtra("target", btnTargetOne);
						buttonIntent.putExtra("url", btnUrlOne);
						buttonIntent.putExtra("notiID", notificationId);
						buttonIntent.putExtra("clickType","1");
						if (notifTag != null) {
							buttonIntent.putExtra("tag",notifTag);
						}

						if (notifId != null) {
							buttonIntent.putExtra("nid",notifId);
						}
						try {
							buttonIntent.putExtra("journeyInfo", journeyInfo);
						} catch (Exception e) {
							Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error48 = " + e, 0);
						}

                        try {
                            buttonIntent.putExtra("stats_url", statsUrl);
                        } catch (Exception e) {
                            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error59 = " + e, 0);
                        }

						btnOneIntent = PendingIntent.getService(this, (int)System.currentTimeMillis() + 3, buttonIntent, PendingIntent.FLAG_IMMUTABLE);
					} catch (Exception e) {
						// btnOneIntent stays null
					}
				}


				// Adds another notification action labelled btnTitleOne that navigates to the
				// previous frame, while the layout button gets btnOneIntent.
				builder.addAction(0, btnTitleOne, prevPendingIntent);
				views.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, btnOneIntent);

			} else {
				views.setViewVisibility(R.id.nv_carouselActionBtn1, View.GONE);
			}

			if ((btnTitleTwo != null) && (btnUrlTwo != null) && (!btnTitleTwo.isEmpty()) && (!btnUrlTwo.isEmpty())) {

				PendingIntent btnTwoIntent = null;
				// Same three-way choice as the first button, with clickType and callToAction 2 and
				// request code offset +4.
				if (btnTargetTwo.equals("0")) {
					try {
						buttonIntent = new Intent(this, Class.forName("io.github.elnerix.internal.TempActivity"));
						buttonIntent.putExtra("NextActivity", btnUrlTwo);
						buttonIntent.putExtra("actionParamsArray", actionParams);
						buttonIntent.putExtra("clickType", "2");
						buttonIntent.putExtra("type", carouselType);
                        try {
                            buttonIntent.putExtra("callToAction",2);
                        } catch (Exception e) {
                            Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error50 = " + e, 0);
                        }
                        try {
                            buttonIntent.putExtra("actionExtra", actionExtra);
                        } catch (Exception e) {
                            Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error51 = " + e, 0);
                        }

                        if (notifTag != null) {
							buttonIntent.putExtra("tag",notifTag);
                        }
                        if (notifId != null) {
							buttonIntent.putExtra("nid",notifId);
                        }

						try {
                            buttonIntent.putExtra("journeyInfo", journeyInfo);
                        } catch (Exception e) {
                            Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error52 = " + e, 0);
                        }

                        try {
                            buttonIntent.putExtra("stats_url", statsUrl);
                        } catch (Exception e) {
                            Logger.log(context, Logger.LogLevel.ERROR, "NV-UCS", "Error60 = " + e, 0);
                        }

						btnTwoStack.addNextIntent(buttonIntent);
						btnTwoIntent = btnTwoStack.getPendingIntent(
								(int) System.currentTimeMillis() + 4, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					} catch (Exception e) {
						Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error49 = " + e, 0);
					}
				}

                else if (btnTargetTwo.equals("5")) {

                        // As for the first button: it sends the starting Intent again with TIME
                        // parsed from btnUrlTwo, which must be a decimal number.
                        buttonIntent = intent;
                        buttonIntent.putExtra("TIME", Long.parseLong(btnUrlTwo));
                        buttonIntent.putExtra("notiID", notificationId);

                        btnOneStack.addNextIntent(buttonIntent);
                        btnTwoIntent = PendingIntent.getService(this, (int) System.currentTimeMillis() + 4, buttonIntent, PendingIntent.FLAG_IMMUTABLE);

                }

				else {

					try {
						buttonIntent = new Intent(this, OpenUrlService.class);
						buttonIntent.putExtra("target", btnTargetTwo);
						buttonIntent.putExtra("url", btnUrlTwo);
						buttonIntent.putExtra("clickType","2");

						try {
                            buttonIntent.putExtra("journeyInfo", journeyInfo);
                        }catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR,"NV-UCS", "Error53 = " + e, 0);
                        }
                        if (notifTag != null) {
							buttonIntent.putExtra("tag",notifTag);
                        }
                        if (notifId != null) {
                            buttonIntent.putExtra("nid",notifId);
                        }
						try {
                            buttonIntent.putExtra("stats_url", statsUrl);
                        }catch (Exception e) {
                            Logger.log(context,Logger.LogLevel.ERROR,"NV-UCS", "Error61 = " + e, 0);
                        }

						btnTwoIntent = PendingIntent.getService(this, (int)System.currentTimeMillis() + 4, buttonIntent, PendingIntent.FLAG_IMMUTABLE);
					} catch (Exception e) {
						// btnTwoIntent stays null
					}
				}

				// Adds a notification action labelled btnTitleTwo that navigates to the next
				// frame; the layout button gets btnTwoIntent.
				builder.addAction(0, btnTitleTwo, nextPendingIntent);
				views.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, btnTwoIntent);

			} else {
				views.setViewVisibility(R.id.nv_carouselActionBtn2, View.GONE);
			}
		}

		// The large icon comes from the first saved icon in "CrouselIconFolder"; a null array, a
		// missing or empty name, an image that fails to load, or any exception falls back to
		// smallIcon.
		Bitmap iconLargeImage = null;
		boolean setDefaultIcon = false;

        try {
            if (savedIcons == null) {
                setDefaultIcon = true;
            } else {
                String icon = savedIcons.getJSONObject(0).getString("icon");
                if (icon == null) {
                    setDefaultIcon = true;

                } else if (icon.isEmpty()) {
                    setDefaultIcon = true;
                } else {
                    iconLargeImage = store.loadImage(icon, "CrouselIconFolder");

                    if (iconLargeImage != null) {
                        builder.setLargeIcon(iconLargeImage);

                    } else {
                        setDefaultIcon = true;
                    }
                }
            } } catch (Exception e) {
                setDefaultIcon = true;

        }


		if (setDefaultIcon == true) {

			builder.setLargeIcon(smallIcon);
		}

		// Built only after every layout and builder change above, since the result is posted as it
		// stands.
		notification = builder.build();

		// Posting under the same tag and id replaces the frame shown before; the id is the parsed
		// nid, so "42" posts as 42.
		if ((notifTag != null) && (!notifTag.equals("")) && (!notifTag.isEmpty())) {
			notificationManager.notify(notifTag, Integer.parseInt(notifId), notification);
		} else {
            notificationManager.notify(Integer.parseInt(notifId), notification);
		}

		// Stopped right after posting; the next arrow or button tap starts the service again with
		// the new index.
		this.stopSelf();

	}



}
