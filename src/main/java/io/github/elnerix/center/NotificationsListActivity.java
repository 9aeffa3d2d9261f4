/*
 * Builds the whole notification-center screen in code. It shows an action bar with a close button,
 * an optional header, and then either a swipe-to-delete notification list or an empty state;
 * colours, sizes, texts and images come from optional app resources looked up by name, with fixed
 * defaults. onCreate copies the SDK's notification list, builds the bar and header, shows a
 * progress dialog and calls setupNotifications. setupNotifications shows the cached list and/or
 * starts a NotificationApi request. The request's callback posts the new list to the main thread
 * and swaps it in. Before a list is drawn, createNotificationListView reconciles it with the
 * removed-notification records kept in the "NotifyVisitors" preferences.
 */
package io.github.elnerix.center;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.R;
import io.github.elnerix.image.BitmapDownloadTask;
import io.github.elnerix.inapp.PopupInfo;
import io.github.elnerix.interfaces.BitmapCallback;
import io.github.elnerix.interfaces.NotificationCenterInterface;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ObjectSerializer;
import io.github.elnerix.internal.SwipeUnderlayHelper;
import io.github.elnerix.push2.NotificationApi;
import io.github.elnerix.util.DateUtils;
import io.github.elnerix.util.IconLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * NotificationsList Activity Class
 */
public class NotificationsListActivity extends Activity
{
	/**
	 * Obtained in onCreate and set back to null in onStop; none of the shown methods read it.
	 */
	NotifyVisitorsImpl sdkInstance;
	/**
	 * Resolved once in onCreate from the nv_fontAsset string resource, or Typeface.DEFAULT. It is
	 * applied to the action bar title and the header text, but not to the empty-state text.
	 */
	Typeface typeface;
	/**
	 * Vertical container set as the content view; children are stacked in insertion order: action
	 * bar, optional header, then one list or empty view.
	 */
	LinearLayout rootLayout;
	// The cached list shown while a fetch runs; the fetch result replaces it.
	View cachedListView;
	/**
	 * These three are static, so they outlive the activity instance and are shared by every
	 * instance. createNotificationListView replaces recyclerView and adapter each time it builds a
	 * non-empty list.
	 */
	private static RecyclerView recyclerView;
	private static RecyclerView.Adapter adapter;
	/**
	 * Working copy of the notifications shown here. The list is filtered in place by
	 * createNotificationListView and replaced wholesale by the fetch callback. If the SDK list is
	 * null in onCreate, the value left by an earlier instance stays.
	 */
	private static ArrayList<NotificationsListDetails> notificationsList;
	/**
	 * Holds the callback most recently passed to requestNotifications.
	 */
	public static NotificationCenterInterface notificationCenterInterface;
	private IconLoader iconLoader;

	/**
	 * Static so that notifyEmptyStateListener can reach the list layout without a reference to the
	 * activity; each non-empty list build replaces it.
	 */
	static EmptyStateListener emptyStateListener;


	/**
	 * Site and device identifiers read from preferences in setupNotifications and handed to
	 * NotificationApi. They must be loaded before requestNotifications runs, or the request is
	 * built with their default values.
	 */
	int bid;
	String bidEncoded;
	String gcmRegistrationId;
	String androidId;
	String userId;


	/**
	 * Preferences file "NotifyVisitors"; it also holds the hitNotificationsApi flag and the
	 * nv_removed_notifications records.
	 */
	SharedPreferences visitorPrefs;

	/**
	 * The progress dialog is created in onCreate. It is dismissed when either the list view or the
	 * empty view is built, and again in onDestroy if it is still showing.
	 */
	AlertDialog.Builder progressDialogBuilder;
	AlertDialog progressDialog = null;

	/**
	 * Shared Preferences Editor to write Installation Details
	 */
	SharedPreferences.Editor prefsEditor;

	//Arraylist of type PopupInfo
	ArrayList<PopupInfo> inAppMessages = new ArrayList<PopupInfo>();

	/**
	 * Copied from the "dismiss" intent extra in onCreate; it stays 0 when the extra is absent.
	 */
	public int dismissCode = 0;


	/**
	 * progress dialog setup
	 */
	private void showProgressDialog(){
		// Large indeterminate spinner used as the dialog body. The dialog is not cancelable, so it
		// stays up until one of the view builders or onDestroy dismisses it.
		ProgressBar pbar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		pbar.setIndeterminate(true);
		progressDialogBuilder = new AlertDialog.Builder(this);
		progressDialogBuilder.setMessage("Please Wait......").setView(pbar).setCancelable(false);
		progressDialog = progressDialogBuilder.create();
		progressDialog.show();
	}
	/**
	 * Show Notifications
	 */
	private void setupNotifications()
	{
		//Shared Preferences for NotifyVisitors Keys :--
		// Initializing the Shared Preference to the Filename "NotifyVisitors"
		visitorPrefs = this.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);

		// Editor kept in a field; used below to clear hitNotificationsApi after a fetch has been
		// started.
		prefsEditor = visitorPrefs.edit();

		// Collecting Details of the Site Using Keys from Shared Preferences
		bid = visitorPrefs.getInt("bid", 0);
		// bid_e defaults to null, while the other identifiers default to "" (bid to 0).
		bidEncoded = visitorPrefs.getString("bid_e", null);
		gcmRegistrationId = visitorPrefs.getString("GCM_Registration_ID", "");
		androidId = visitorPrefs.getString("ANDROID_ID", "");
		userId = visitorPrefs.getString("userID", "");

		// The flag defaults to true, so the first opening always fetches. It is written back as
		// false once a fetch starts, so later openings draw the cached list until something sets
		// it true again.
		boolean hitNotificationsApi = visitorPrefs.getBoolean("hitNotificationsApi", true);
		// When a fetch is about to start and a non-empty cached list exists, that list is shown at
		// once. The reference is kept in cachedListView so the fetch callback can remove it and
		// add the new view.
		if(hitNotificationsApi && notificationsList != null && !notificationsList.isEmpty() && notificationsList.size() != 0){
			rootLayout.addView(cachedListView = createNotificationListView());
		}
		// The fetch result replaces it with its own view later, on the main thread.
		if(hitNotificationsApi){
			// Asynchronous: this returns before any result, and the callback adds the list or
			// empty view later.
			fetchNotifications();
			prefsEditor.putBoolean("hitNotificationsApi", false);
			prefsEditor.apply();
		}else{
			// No fetch this time, so the cached list alone decides between the list view and the
			// empty view; a null list also gets the empty view.
			if(notificationsList != null && !notificationsList.isEmpty()){
				rootLayout.addView(createNotificationListView());
			}else {
				rootLayout.addView(createEmptyView());
			}
		}
		// The status bar colour is only applied on Lollipop and later; older devices keep the
		// system colour.
		Window window = this.getWindow();
		//Getting ID of statusBarColor
		int statusbarColorKey = this.getResources().getIdentifier("nv_statusBarColor", "color", this.getPackageName());
		if(statusbarColorKey != 0)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.setStatusBarColor(this.getResources().getColor(statusbarColorKey));
			}
		}else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// finally change the color
				window.setStatusBarColor(Color.parseColor("#303F9F"));
			}
		}
	}




	/**
	 * Filters notificationsList against the stored removal records, then returns either a
	 * RecyclerView-based list layout or, if nothing is left, the empty view. In both cases the
	 * progress dialog is dismissed.
	 */
	@SuppressLint("SimpleDateFormat")
	private View createNotificationListView(){
		SharedPreferences storedPrefs;
		storedPrefs = getVisitorPrefs(NotificationsListActivity.this);
		// The JSON array of records, each with nv_stored_nid and nv_stored_time, is read from the
		// "NotifyVisitors" preferences.
		String removedNotificationsText = storedPrefs.getString("nv_removed_notifications", null);
		if (removedNotificationsText != null && !removedNotificationsText.isEmpty())
		{
			try {
				JSONArray removedNotifications = new JSONArray(removedNotificationsText);
				int removedCount = removedNotifications.length();
				if(removedCount == 0){
					Logger.log(Logger.LogLevel.VERBOSE, "NV-NLA", "No removed_notification list found.", 0);
				} else {
					// Every stored record is compared against every list entry by id. A match
					// triggers the time comparison below, which either drops the list entry or
					// drops the stored record.
					for(int i = 0; i < removedNotifications.length(); i++){
						for(int j = 0; j < notificationsList.size(); j++){
							// JSONObject.get returns the stored value as its own type, and equals
							// only matches when that value and notificationId have the same type
							// and value.
							if(removedNotifications.getJSONObject(i).get("nv_stored_nid").equals(notificationsList.get(j).notificationId)){
								Logger.log(Logger.LogLevel.INFO, "NV-NLA", "list_nid = " + notificationsList.get(j).notificationId + " = nv_stored_nid = " + removedNotifications.getJSONObject(i).get("nv_stored_nid"), 0);
								Logger.log(Logger.LogLevel.INFO, "NV-NLA", "list_send_time = " + notificationsList.get(j).sendTime + " nv_stored_time = " + removedNotifications.getJSONObject(i).get("nv_stored_time"), 0);
								// Both timestamps must use the pattern yyyy-MM-dd HH:mm:ss. If
								// either fails to parse, the error is logged and the null dates
								// still go on to DateUtils.
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date d0 = null, d1 = null;
								try {
									d0 = dateFormat.parse(removedNotifications.getJSONObject(i).get("nv_stored_time").toString());
									d1 = dateFormat.parse(notificationsList.get(j).sendTime);
								} catch (ParseException e1) {
									Logger.log(Logger.LogLevel.ERROR, "NV-NLA", "Error5 = " + e1, 1);
								}
								// Removing the if record is old and same...
								if(DateUtils.differenceInMillis(d0, d1) > 0){
									// The post-decrement keeps the scan on the element that shifts
									// into j. For example, with list [A, B, C] and B removed at j
									// = 1, j becomes 0 and the loop step moves it back to 1, which
									// is now C.
									notificationsList.remove(j--);
									// Only an adapter bound from an earlier build is refreshed
									// here; a new adapter is created below anyway.
									if(adapter != null)
										adapter.notifyDataSetChanged();
								}
								// Removing from stored safeguard json array
								if(DateUtils.differenceInMillis(d0, d1) <= 0){
									// JSONArray.remove exists only from KitKat on. On older
									// devices the stored record is kept and matched again on the
									// next build.
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
										// The shortened array is written back at once, so a record
										// removed here will not be compared again on later
										// openings.
										removedNotifications.remove(i);
										SharedPreferences updatedPrefs;
										updatedPrefs = getVisitorPrefs(NotificationsListActivity.this);
										SharedPreferences.Editor updatedPrefsEditor;
										updatedPrefsEditor = updatedPrefs.edit();
										updatedPrefsEditor.putString("nv_removed_notifications", removedNotifications.toString());
										updatedPrefsEditor.apply();
										// The next entry moved into index i: check it next.
										i--;
										// Leaves the inner loop once the record is gone, since
										// index i now holds a different record.
										break;
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				Logger.log(Logger.LogLevel.ERROR, "NV-NLA", "Error6 = " + e, 1);
			}
		}

		// This check also covers the case where every entry was filtered out above.
		if(notificationsList.size() == 0) {
			return createEmptyView();
		} else {
			LinearLayout listLayout = new LinearLayout(NotificationsListActivity.this);
			final LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			listLayout.setLayoutParams(listLayoutParams);
			listLayout.setOrientation(LinearLayout.VERTICAL);
			recyclerView = new RecyclerView(this);
			RecyclerView.LayoutParams notificationRV_params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);

			recyclerView.setLayoutParams(notificationRV_params);

			recyclerView.setId(R.id.nv_recycler_view);
			recyclerView.setHasFixedSize(true);
			// Keeps up to 20 off-screen row views ready before they go back to the shared recycled
			// pool.
			recyclerView.setItemViewCacheSize(20);
			recyclerView.setDrawingCacheEnabled(true);
			recyclerView.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);
			listLayout.addView(recyclerView);
			//Declared LayoutManager
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(mLayoutManager);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			// The adapter is given the same list object, so the in-place removals above and later
			// ones made through it affect the data shown here.
			adapter = new NotificationAdapter(this, notificationsList, recyclerView);
			recyclerView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// Built-in delete icon, used unless the string resource nv_center_removeIconName names
			// a drawable that exists.
			int nv_removeIconID = R.drawable.nv_delbtn;
			int nv_removeIconNameID = this.getResources().getIdentifier("nv_center_removeIconName", "string", this.getPackageName());
			if(nv_removeIconNameID != 0){
				String nv_icon_name = this.getResources().getString(nv_removeIconNameID);
				if(nv_icon_name != null && !nv_icon_name.isEmpty()){
					int imageID = this.getResources().getIdentifier(nv_icon_name, "drawable", this.getPackageName());
					if(imageID != 0){
						nv_removeIconID = imageID;
					}
				}
			}
			// Defaults to 0, which as an ARGB colour is fully transparent, when no
			// nv_center_removeIconBg colour resource is defined.
			int nv_removeIconBgColor = 0;
			int nv_removeIconBgColorID = this.getResources().getIdentifier("nv_center_removeIconBg", "color", this.getPackageName());
			if(nv_removeIconBgColorID != 0){
				nv_removeIconBgColor = this.getResources().getColor(nv_removeIconBgColorID);
			}
			// Copied into final locals so the anonymous swipe helper below can capture them.
			final int finalNv_removeIconID = nv_removeIconID;
			final int finalNv_removeIconBgColor = nv_removeIconBgColor;
			// Each swiped row gets one Delete button with the resolved icon and background. Its
			// click passes the row position to NotificationAdapter.dispatchRemove.
			new SwipeUnderlayHelper(this, recyclerView) {
				@Override
				public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<SwipeUnderlayHelper.UnderlayButton> underlayButtons) {
					underlayButtons.add(new SwipeUnderlayHelper.UnderlayButton(
							"Delete",
							finalNv_removeIconID,
							finalNv_removeIconBgColor,
							new SwipeUnderlayHelper.UnderlayButtonClickListener() {
								@Override
								public void onClick(int pos) {
									NotificationAdapter.dispatchRemove(pos);
								}
							}, NotificationsListActivity.this.getResources()
					));
				}
			};

			//This block add the listener to listener, which is to notify the empty state of RecycleView and set the corresponding view.
			setEmptyStateListener(new EmptyStateListener() {
				@Override
				public void onEmpty() {
					listLayout.removeAllViews();
					listLayout.addView(createEmptyView());
				}
			});
			//This will be the default scenario on this Activity.
			recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), 0);
			if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			return listLayout;
		}
	}

	/**
	 * Sets the activity background from the string resource nv_NC_ActivityBg. The value is tried,
	 * in order, as an image path ending in .jpg, .jpeg or .png (loaded asynchronously), a drawable
	 * name, an rgba(...) value, or a #RRGGBB code. Anything else, or a missing or empty value,
	 * gives white.
	 */
	private void applyBackground(final LinearLayout layout){
		int nv_backgroundID = this.getResources().getIdentifier("nv_NC_ActivityBg", "string", this.getPackageName());
		if(nv_backgroundID != 0){
			String nv_bg = this.getResources().getString(nv_backgroundID);
			// The drawable lookup happens before the format checks, but it is only used when the
			// value is neither an image path nor handled earlier.
			int nv_bg_drawableID = this.getResources().getIdentifier(nv_bg ,"drawable",this.getPackageName() );
			if (nv_bg.equals(null) || nv_bg.equals("null") || nv_bg.isEmpty()){
				layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
			} else {

				if (nv_bg.endsWith(".jpg") || nv_bg.endsWith(".jpeg") || nv_bg.endsWith(".png")){
					// Until the download calls back, the layout keeps whatever background it
					// already had. A null bitmap falls back to white.
					BitmapDownloadTask backgroundTask = new BitmapDownloadTask( new BitmapCallback(){
						@Override
						public void onBitmapLoaded(Bitmap output) {
							if (output != null){
								layout.setBackgroundDrawable(new BitmapDrawable(output));
							} else {
								layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
							}

						}
					});
					backgroundTask.execute(nv_bg);
				} else {
					if (nv_bg_drawableID != 0) {
						Drawable drawable_Img = this.getResources().getDrawable(nv_bg_drawableID);
						layout.setBackgroundDrawable(drawable_Img);
					} else if (nv_bg.startsWith("rgba(")) {
						// Color.argb takes alpha first, so parseRgba's array must be ordered
						// alpha, red, green, blue. Below Jelly Bean this branch sets no background
						// at all.
						int color_bg_argb[] = SwipeUnderlayHelper.parseRgba(nv_bg);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							layout.setBackground(new ColorDrawable(Color.argb(color_bg_argb[0], color_bg_argb[1], color_bg_argb[2], color_bg_argb[3])));
						}
					} else if (nv_bg.startsWith("#")) {
						int color_bg;
						// Only the seven-character #RRGGBB form is accepted. For example,
						// #FF0389C8 has nine characters, so it logs the warning and gives white.
						if (nv_bg.length() == 7) {
							color_bg = Color.parseColor(nv_bg);
							layout.setBackgroundDrawable(new ColorDrawable(color_bg));
						} else {
							Logger.log(Logger.LogLevel.WARN, "NV-NLA", "Color Code Warning : Hex color code format is not correct. Correct format is: #RRGGBB", 1);
							layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
						}
					} else {
						layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
					}
				}
			}
		} else {
			layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}
	}

	/**
	 * Builds the rounded, bordered banner shown under the action bar. Each style value is read
	 * from an optional resource, with a fixed fallback when the resource is missing.
	 */
	@SuppressLint("SetTextI18n")
	private View createHeaderView(){
		LinearLayout headerLL = new LinearLayout(this);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins are given in dp and converted to pixels with dpToPx.
		headerParams.topMargin = SwipeUnderlayHelper.dpToPx(26);
		headerParams.leftMargin = SwipeUnderlayHelper.dpToPx(24);
		headerParams.rightMargin = SwipeUnderlayHelper.dpToPx(24);
		headerParams.bottomMargin = SwipeUnderlayHelper.dpToPx(15);
		headerLL.setLayoutParams(headerParams);
		headerLL.setGravity(Gravity.CENTER);
		headerLL.setOrientation(LinearLayout.HORIZONTAL);
		GradientDrawable shape = new GradientDrawable();
		int nv_headerRadius = 13;
		int headerBgColorKey = this.getResources().getIdentifier("nv_headerBgColor", "color", this.getPackageName());
		if(headerBgColorKey != 0){
			shape.setColor(this.getResources().getColor(headerBgColorKey));
		} else {
			shape.setColor(Color.parseColor("#0389c8"));
		}

		int nv_headerBorderColor;
		int headerBorderColorID = this.getResources().getIdentifier("nv_headerBorderColor", "color", this.getPackageName());
		if(headerBorderColorID != 0){
			nv_headerBorderColor = this.getResources().getColor(headerBorderColorID);
		} else {
			nv_headerBorderColor = Color.parseColor("#0389c8");
		}
		int nv_headerBorderHeight;
		// The border width is passed to setStroke as pixels, without dp conversion, and defaults
		// to 1.
		int headerBorderHeightID = this.getResources().getIdentifier("nv_headerBorderHeight", "integer", this.getPackageName());
		if(headerBorderHeightID != 0){
			nv_headerBorderHeight = this.getResources().getInteger(headerBorderHeightID);
		} else {
			nv_headerBorderHeight = 1;
		}
		shape.setStroke(nv_headerBorderHeight, nv_headerBorderColor);
		int nvHeaderRadiusID = this.getResources().getIdentifier("nv_headerBorderRadius","integer",this.getPackageName());
		if(nvHeaderRadiusID != 0) {
			int radius = this.getResources().getInteger(nvHeaderRadiusID);
			// A negative radius from resources is ignored and the 13 dp default stays; 0 gives
			// square corners.
			if (radius >= 0) {
				nv_headerRadius = radius;
			}
		}
		shape.setCornerRadius(SwipeUnderlayHelper.dpToPx(nv_headerRadius));
		// setBackground only exists from Jelly Bean on, so older devices use the older setter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			headerLL.setBackgroundDrawable(shape);
		} else {
			headerLL.setBackground(shape);
		}

		TextView headerTV = new TextView(this);
		LinearLayout.LayoutParams headerTVParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerTV.setLayoutParams(headerTVParams);
		headerLL.addView(headerTV);
		int headerTextColorKey = this.getResources().getIdentifier("nv_headerTextColor", "color", this.getPackageName());
		if (headerTextColorKey != 0) {
			headerTV.setTextColor(this.getResources().getColor(headerTextColorKey));
		} else {
			headerTV.setTextColor(Color.parseColor("#ffffff"));
		}
		int nv_headerTextFontSize;
		int headerTextFontSizeID = this.getResources().getIdentifier("nv_headerTextFontSize", "integer", this.getPackageName());
		if(headerTextFontSizeID != 0) {
			nv_headerTextFontSize = this.getResources().getInteger(headerTextFontSizeID);
			// TextView.setTextSize(float) takes sp. A zero or negative configured size falls back
			// to 20 sp.
			if (nv_headerTextFontSize > 0){
				headerTV.setTextSize(nv_headerTextFontSize);
			} else {
				headerTV.setTextSize(20);
			}
		} else {
			headerTV.setTextSize(20);
		}

		headerTV.setPadding(SwipeUnderlayHelper.dpToPx(8), SwipeUnderlayHelper.dpToPx(12), SwipeUnderlayHelper.dpToPx(8), SwipeUnderlayHelper.dpToPx(12));
		int notificationOffersID = this.getResources().getIdentifier("notifications_offers","string",this.getPackageName() );
		if(notificationOffersID != 0){
			String offersText = this.getResources().getString(notificationOffersID);
			// A blank value, or the literal text "null", in notifications_offers falls back to the
			// default wording.
			if (offersText.isEmpty() || offersText.equals(null) || offersText.equals("null")){
				headerTV.setText("Your latest updates and offers");
			} else {
				headerTV.setText(getResources().getString(notificationOffersID));
			}
		} else {
			headerTV.setText("Your latest updates and offers");
		}
		headerTV.setGravity(Gravity.CENTER);
		// The style comes from the resource nv_headerTextStyle with 0 as its default, and is
		// applied on top of the resolved typeface.
		headerTV.setTypeface(typeface, SwipeUnderlayHelper.getTextStyle("nv_headerTextStyle", 0));
		return headerLL;
	}

	/**
	 * Opens the same "NotifyVisitors" preferences file that setupNotifications reads.
	 */
	private SharedPreferences getVisitorPrefs(Context context) {
		return context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops the SDK reference obtained in onCreate when the activity is no longer visible.
		sdkInstance = null;
	}


	/**
	 * Create Method for Notifications
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		// The root is built and set as the content view before the style lookups, so the
		// background and child views are added to a layout that is already attached.
		rootLayout = new LinearLayout(this);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(rootLayout);

		//Getting SDK Instance
		sdkInstance = NotifyVisitorsImpl.getInstance(this);
		iconLoader = IconLoader.getInstance(this);
		// Copied into a new list so that filtering and removals here do not change the SDK's own
		// list object.
		if(NotifyVisitorsImpl.notificationsList != null){
			notificationsList = new ArrayList<>(NotifyVisitorsImpl.notificationsList);
		}
		int fontTypefaceID = this.getResources().getIdentifier("nv_fontAsset", "string", this.getPackageName());
		if(fontTypefaceID != 0)
		{
			String fontTypefaceName = this.getString(fontTypefaceID);
			// The literal text "null" or an empty string in nv_fontAsset means the default font. A
			// name that cannot be loaded from assets is logged and also falls back to the default.
			if(fontTypefaceName.equals("null") || fontTypefaceName.isEmpty() || fontTypefaceName.equals(null))
			{
				typeface = Typeface.DEFAULT;
			}
			else
			{
				try {
					typeface = Typeface.createFromAsset(this.getAssets(), fontTypefaceName);
				}
				catch (Exception e)
				{
					typeface = Typeface.DEFAULT;
					Logger.log(Logger.LogLevel.ERROR, "NV-NLA", "Error1 = " + e, 1);
				}
			}
		}
		else
		{
			typeface = Typeface.DEFAULT;
		}
		super.onCreate(savedInstanceState);
		try {
			// hide the default action bar if one is set
			if (this.getActionBar() != null) {
				this.getActionBar().hide();
			}
		} catch (Exception e) {

			Logger.log(Logger.LogLevel.ERROR, "NV-NLA", "Error2 = " + e, 0);
		}
		try {
		this.dismissCode = getIntent().getIntExtra("dismiss", 0);
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.ERROR, "NV-NLA", "Error3 = " + e, 0);
		}
		// Order matters: the background goes on the root first, then the action bar and header are
		// added, and setupNotifications appends the list or empty view last, below them.
		applyBackground(rootLayout);
		rootLayout.addView(createActionBar());


		int showHeader = 1;
		int showHeaderKey = this.getResources().getIdentifier("nv_show_NC_header", "integer" ,this.getPackageName());
		// Any non-zero value in nv_show_NC_header is treated as 1; only an explicit 0 hides the
		// header.
		if (showHeaderKey != 0) {
			showHeader = this.getResources().getInteger(showHeaderKey);
			if(showHeader != 0){
				showHeader = 1;
			}
		}
		if(showHeader == 1){
			rootLayout.addView(createHeaderView());
		}
		// The dialog is shown before setupNotifications, so whichever view builder runs next, now
		// or after the fetch, can dismiss it.
		showProgressDialog();
		setupNotifications();
		// Called after the list is set up, so every opening of the screen resets the stored
		// read-push list.
		saveReadPushList(inAppMessages);


	}

	/**
	 * Saving Notifications Details Into Shared Preferences
	 */
	@SuppressLint("SimpleDateFormat")
	public void saveReadPushList(ArrayList<PopupInfo> detailsArrayList)
	{
		// The list serialized below is always this fresh empty list, saved together with the
		// current time as nv_ReadPushResetTime.
		detailsArrayList = new ArrayList<PopupInfo>();
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The reset time is formatted in the device's default time zone, in the same yyyy-MM-dd
		// HH:mm:ss pattern used for the removal records.
		String formattedDate = df.format(cal.getTime());
		SharedPreferences prefs = this.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		try
		{
			// A serialization failure is logged, but apply still runs with whatever values were
			// put before the failure.
			editor.putString("PushNotificationLists", ObjectSerializer.serialize(detailsArrayList));
			editor.putString("nv_ReadPushResetTime", formattedDate);
		}
		catch (Exception e)
		{
			Logger.log(Logger.LogLevel.ERROR, "NV-NLA", "Error4 = " + e, 1);
		}
		editor.apply();
	}

	/* ******************** Generating Notification List ************************** */
	public void fetchNotifications(){

		// The callback may run off the main thread, so each view change is posted to the main
		// looper. There it replaces notificationsList, removes cachedListView and adds the new
		// list or empty view.
		this.requestNotifications(new NotificationCenterInterface() {
			@Override
			public void showNotifications(final ArrayList<NotificationsListDetails> detailsArrayList) {

					// A null or empty result shows the empty view; notificationsList then holds
					// that null or empty list.
					if(detailsArrayList == null || detailsArrayList.isEmpty()){
						//show empty layout
						Handler mainHandler = new Handler(getMainLooper());
						Runnable myRunnable = new Runnable() {
							@Override
							public void run() {
								notificationsList = detailsArrayList;
								rootLayout.removeView(cachedListView);
								rootLayout.addView(createEmptyView());

							}
						};
						mainHandler.post(myRunnable);
					}else {
						Handler mainHandler = new Handler(getMainLooper());
						Runnable myRunnable = new Runnable() {
							@Override
							public void run() {
								notificationsList = detailsArrayList;
								rootLayout.removeView(cachedListView);
								rootLayout.addView(createNotificationListView());
							}
						};
						mainHandler.post(myRunnable);
					}

				// Refreshes whatever adapter and recycler view are bound at this point. The list
				// view built by the posted runnable creates its own adapter.
				if(recyclerView != null && adapter != null) {
					adapter.notifyDataSetChanged();
					recyclerView.invalidate();
				}
			}
		});
	}


	/**
	 * Interface Method for Background Thread
	 */
	public void requestNotifications(NotificationCenterInterface notificationCenterInterface)
	{
		// The callback is kept in the static field before the request is activated. The request is
		// built with the identifiers loaded in setupNotifications and the SDK's application
		// context.
		this.notificationCenterInterface = notificationCenterInterface;

		NotificationApi getNotificationsTask = new NotificationApi(NotifyVisitorsImpl.getAppContext(), bid, bidEncoded, gcmRegistrationId, androidId, userId);
		getNotificationsTask.activate();
	}


	/**
	 * Destroy Method for Notifications
	 */
	@Override
	protected void onDestroy() {
		// Dismisses a dialog still showing when the activity closes before either view builder
		// ran.
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
}

	/**
	 * create view for notification center header section. Header consists of close button and title.
	 */
	@SuppressLint("SetTextI18n")
	public View createActionBar(){
		final LinearLayout nv_actionBarLL = new LinearLayout(this);
		LinearLayout.LayoutParams nv_actionBarLL_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SwipeUnderlayHelper.dpToPx(50));
		nv_actionBarLL.setLayoutParams(nv_actionBarLL_params);
		nv_actionBarLL.setOrientation(LinearLayout.HORIZONTAL);
		nv_actionBarLL.setPadding(SwipeUnderlayHelper.dpToPx(10), SwipeUnderlayHelper.dpToPx(12), SwipeUnderlayHelper.dpToPx(5), SwipeUnderlayHelper.dpToPx(9));
		nv_actionBarLL.setGravity(Gravity.CENTER);
		int nv_actionbarBgKey = this.getResources().getIdentifier("nv_actionbarBackground" ,"string",this.getPackageName() );
		if (nv_actionbarBgKey != 0) {
			String nv_actionbarBg = this.getResources().getString(nv_actionbarBgKey);

			// A missing, empty or literal "null" value gives a white bar.
			if (nv_actionbarBg == null || nv_actionbarBg.isEmpty() || nv_actionbarBg.equals("")|| nv_actionbarBg.equals("null")){
				nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
			} else {
				int nv_abBg_drawableID = this.getResources().getIdentifier(nv_actionbarBg,"drawable", this.getPackageName());
				if (nv_actionbarBg.endsWith(".jpg") || nv_actionbarBg.endsWith(".jpeg") || nv_actionbarBg.endsWith(".png")){
					BitmapDownloadTask backgroundTask = new BitmapDownloadTask( new BitmapCallback(){
						@Override
						public void onBitmapLoaded(Bitmap output) {
							if (output != null){
								nv_actionBarLL.setBackgroundDrawable(new BitmapDrawable(output));
							} else {
								nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
							}

						}
					});
					backgroundTask.execute(nv_actionbarBg);
				} else {
					if (nv_abBg_drawableID != 0) {
						Drawable drawable_Img = this.getResources().getDrawable(nv_abBg_drawableID);
						nv_actionBarLL.setBackgroundDrawable(drawable_Img);
					} else if (nv_actionbarBg.startsWith("rgba(")) {
						int color_bg_argb[] = SwipeUnderlayHelper.parseRgba(nv_actionbarBg);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							// As with the activity background, parseRgba's array is passed to
							// Color.argb as alpha, red, green, blue, and below Jelly Bean no
							// background is set.
							nv_actionBarLL.setBackground(new ColorDrawable(Color.argb(color_bg_argb[0], color_bg_argb[1], color_bg_argb[2], color_bg_argb[3])));}
					}else if (nv_actionbarBg.startsWith("#")) {
						int color_bg;
						if (nv_actionbarBg.length() == 7) {
							color_bg = Color.parseColor(nv_actionbarBg);
							nv_actionBarLL.setBackgroundDrawable(new ColorDrawable(color_bg));
						} else {
							Logger.log(Logger.LogLevel.WARN, "NV-NLA", "Color Code Warning : Hex color code format is not correct. Correct format is: #RRGGBB", 1);
							nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
						}
					} else {
						nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
					}
				}

			}
		} else {
			nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}


		//Adding TextView
		TextView nv_abTitleTV = new TextView(this);
		// A width of 0 with weight 1 lets the title take all the space left after the close
		// button.
		LinearLayout.LayoutParams nv_abTitleTV_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		nv_abTitleTV.setLayoutParams(nv_abTitleTV_params);
		nv_abTitleTV.setGravity(Gravity.CENTER);
		// Margins are set after setLayoutParams, but the same params object is attached to the
		// view, so the margin still applies at layout time.
		nv_abTitleTV_params.setMargins(SwipeUnderlayHelper.dpToPx(22), 0, 0, 0);
		nv_abTitleTV.setMaxLines(2);
		nv_actionBarLL.addView(nv_abTitleTV);
		//Set Title For ActionBar
		int nv_actionbarTitleID = this.getResources().getIdentifier("nv_actionbarTitle", "string", this.getPackageName());
		if(nv_actionbarTitleID != 0)
		{
			String nv_actionbarTitle = this.getString(nv_actionbarTitleID);

			if(nv_actionbarTitle == null || nv_actionbarTitle.isEmpty() || nv_actionbarTitle.equals("null"))
			{
				nv_abTitleTV.setText("Notifications");
			}
			else
			{
				nv_abTitleTV.setText(nv_actionbarTitle);
			}
		}
		else
		{
			nv_abTitleTV.setText("Notifications");
		}
		int nv_actionbarTitleColorID = this.getResources().getIdentifier("nv_actionbarTitleTextColor", "color", this.getPackageName());
		if(nv_actionbarTitleColorID != 0)
		{
			nv_abTitleTV.setTextColor(this.getResources().getColor(nv_actionbarTitleColorID));
		}
		else
		{
			nv_abTitleTV.setTextColor(Color.parseColor("#ffffff"));
		}

		int nv_actionbarTitleFontSize;
		int nv_abTitleFontSizeID = this.getResources().getIdentifier("nv_actionbarTitleFontSize", "integer", this.getPackageName());
		if(nv_abTitleFontSizeID != 0)
		{
			nv_actionbarTitleFontSize = this.getResources().getInteger(nv_abTitleFontSizeID);
			// Zero or negative sizes fall back to 22 sp.
			if (nv_actionbarTitleFontSize > 0)
			{
				nv_abTitleTV.setTextSize(nv_actionbarTitleFontSize);
			}
			else
			{
				nv_abTitleTV.setTextSize(22);
			}
		}
		else
		{
			nv_abTitleTV.setTextSize(22);
		}
		// The style comes from nv_actionbarTitleStyle and defaults to 1, unlike the header, which
		// defaults to 0.
		nv_abTitleTV.setTypeface(typeface, SwipeUnderlayHelper.getTextStyle("nv_actionbarTitleStyle", 1));

		int nv_actionbarButtonSize = 18;
		int actionbarButtonSizeID = this.getResources().getIdentifier("nv_actionbarButtonSize", "integer", this.getPackageName());
		//adding close image into it
		if(actionbarButtonSizeID != 0){
			nv_actionbarButtonSize = this.getResources().getInteger(actionbarButtonSizeID);
			// Zero or negative button sizes fall back to 18 dp, which is used for both sides of
			// the scaled icon.
			if(nv_actionbarButtonSize <= 0){
				nv_actionbarButtonSize = 18;
			}
		}
		Display display = this.getWindowManager().getDefaultDisplay();
		// The close button is 10% of the display width in pixels. For example, a 1080 px wide
		// display gives 1080 * 10 / 100 = 108 px.
		int width = display.getWidth() * 10 / 100;


		ImageButton nv_abCloseIB = new ImageButton(this);
		LinearLayout.LayoutParams nv_abCloseIB_params = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
		nv_abCloseIB.setLayoutParams(nv_abCloseIB_params);
		// A transparent background leaves only the tinted icon visible.
		nv_abCloseIB.setBackgroundColor(0x00000000);
		nv_actionBarLL.addView(nv_abCloseIB);
		nv_abCloseIB.setClickable(true);
		int nv_abButtonColorKey = this.getResources().getIdentifier("nv_actionbarButtonColor", "color", this.getPackageName());
		if(nv_abButtonColorKey != 0)
		{
			// The tint is applied through a colour filter, so the icon image's own colours are
			// replaced by the configured or white colour.
			nv_abCloseIB.setColorFilter(this.getResources().getColor(nv_abButtonColorKey));
		} else {
			nv_abCloseIB.setColorFilter(Color.parseColor("#ffffff"));
		}
		nv_abCloseIB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Bitmap bMap;
		// nv_actionbarCloseBtnImage names a drawable. An empty value, the literal "null", or an
		// unknown name uses the built-in cross image.
		int nv_abBtnImageID = this.getResources().getIdentifier("nv_actionbarCloseBtnImage", "string", this.getPackageName());
		if(nv_abBtnImageID != 0){
			String nv_abBtnImage = this.getString(nv_abBtnImageID);
			if(nv_abBtnImage == null || nv_abBtnImage.isEmpty() || nv_abBtnImage.equals("null")){
				bMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cross_nv_new);
			} else {
				int nv_imgDrawbleID = this.getResources().getIdentifier(nv_abBtnImage,"drawable",this.getPackageName() );
				if(nv_imgDrawbleID != 0){
					bMap = BitmapFactory.decodeResource(this.getResources(),  nv_imgDrawbleID);
				} else {
					bMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cross_nv_new);
				}
			}
		} else {
			bMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cross_nv_new);
		}

		// The bitmap is scaled to a square of the button size converted from dp. For example, 18
		// dp on a 3x-density screen gives 54 x 54 px, assuming dpToPx multiplies by density.
		Bitmap bMapScaled = Bitmap.createScaledBitmap(bMap, SwipeUnderlayHelper.dpToPx( nv_actionbarButtonSize), SwipeUnderlayHelper.dpToPx(nv_actionbarButtonSize), true);
		nv_abCloseIB.setImageBitmap(bMapScaled);
		return nv_actionBarLL;
	}

	/**
	 * If No Notifications Found from API => Show View of This Method => No New Notifications
	 */
	public View createEmptyView(){
		LinearLayout mainRL = new LinearLayout(this);
		mainRL.setOrientation(LinearLayout.VERTICAL);
		mainRL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout contentLL = new LinearLayout(this);
		contentLL.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentLL.setGravity(Gravity.CENTER);
		contentLL.setLayoutParams(contentParams);
		contentLL.setWeightSum(1.0f);

		View spaceOneView = new View(this);
		spaceOneView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.5f));
		contentLL.addView(spaceOneView);

		int showEmptyImageKey = this.getResources().getIdentifier("nv_show_NC_emptyImage", "integer" ,this.getPackageName());
		int showEmptyImage = 1;
		if(showEmptyImageKey != 0){
			showEmptyImage = this.getResources().getInteger(showEmptyImageKey);
			// Any non-zero value in nv_show_NC_emptyImage shows the image; only 0 hides it.
			if(showEmptyImage != 0){
				showEmptyImage =1;
			}
		}
		if(showEmptyImage ==1){
			ImageView emptyIV = new ImageView(this);
			int imageWidthKey = this.getResources().getIdentifier("nv_emptyImageWidth", "integer", this.getPackageName());
			int imageHeightKey = this.getResources().getIdentifier("nv_emptyImageHeight", "integer", this.getPackageName());
			int imageWidth = 200;
			int imageHeight = 300;
			// Width and height are raw pixel values, and 0 falls back to 200 x 300. Negative
			// values pass through to LayoutParams, where -1 and -2 mean MATCH_PARENT and
			// WRAP_CONTENT.
			if(imageWidthKey != 0){
				imageWidth = this.getResources().getInteger(imageWidthKey);
				if(imageWidth == 0){
					imageWidth = 200;
				}
			}
			if(imageHeightKey != 0){
				imageHeight = this.getResources().getInteger(imageHeightKey);
				if(imageHeight == 0){
					imageHeight = 300;
				}
			}
			LinearLayout.LayoutParams emptyIVParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			emptyIVParams.gravity = Gravity.CENTER;
			emptyIV.setLayoutParams(emptyIVParams);

			int  emptyImageID;
			int emptyImageKey = this.getResources().getIdentifier("nv_emptyImage","string",this.getPackageName() );
			// An image is set only when the string resource nv_emptyImage exists. Its value is
			// looked up as a drawable name, and the built-in empty image is used if that name does
			// not exist.
			if(emptyImageKey != 0){

				emptyImageID = this.getResources().getIdentifier(this.getString(emptyImageKey),"drawable",this.getPackageName() );
				if(emptyImageID == 0) {
					emptyImageID = R.drawable.empty;
					emptyIV.setImageResource(emptyImageID);
				} else {
					emptyIV.setImageResource(emptyImageID);
				}

			} else {
				emptyIV.setColorFilter(Color.parseColor("#9C9C9C"));
			}
			// Applied in every case, overriding the grey filter set above: the
			// nv_emptyImageTintColor colour if defined, otherwise grey.
			int nv_emptyImageTintColorKey = this.getResources().getIdentifier("nv_emptyImageTintColor","color",this.getPackageName() );
			if(nv_emptyImageTintColorKey == 0){
				emptyIV.setColorFilter(Color.parseColor("#9C9C9C"));
			}else {
				emptyIV.setColorFilter(this.getResources().getColor(nv_emptyImageTintColorKey));
			}
			contentLL.addView(emptyIV);
		}
		TextView emptyTV = new TextView(this);

		LinearLayout.LayoutParams emptyTVParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		emptyTVParams.gravity = Gravity.CENTER;
		emptyTV.setLayoutParams(emptyTVParams);
		// The resource no_notifications replaces the default message text whenever it exists.
		int noNotifTextKey = this.getResources().getIdentifier("no_notifications","string",this.getPackageName() );
		if(noNotifTextKey != 0){
			emptyTV.setText(this.getString(noNotifTextKey));
		}else {
			emptyTV.setText("No New Notifications!");
		}
		int nv_noNotificationFontSize = 20;

		int noNotifFontSizeID = this.getResources().getIdentifier("nv_noNotificationMsgFontSize", "integer", this.getPackageName());
		if(noNotifFontSizeID != 0)
		{
			nv_noNotificationFontSize = this.getResources().getInteger(noNotifFontSizeID);
			// Zero or negative sizes fall back to 20 sp.
			if (nv_noNotificationFontSize  <= 0)
			{
				nv_noNotificationFontSize = 20;
			}
		}

		emptyTV.setTextSize(nv_noNotificationFontSize);
		int noNotifMsgColorKey = this.getResources().getIdentifier("nv_noNotificatioMsgColor" ,"color",this.getPackageName() );
		if(noNotifMsgColorKey != 0){
			emptyTV.setTextColor(this.getResources().getColor(noNotifMsgColorKey));
		}else {
			emptyTV.setTextColor(Color.parseColor("#9C9C9C"));
		}
		// Padding is given in raw pixels here, not converted from dp.
		emptyTV.setPadding(10, 10, 10, 10);
		// A null typeface keeps the default font family, so nv_fontAsset does not apply to this
		// message; only the style from nv_noNotificationTextStyle does.
		emptyTV.setTypeface(null, SwipeUnderlayHelper.getTextStyle("nv_noNotificationTextStyle", 0));
		contentLL.addView(emptyTV);

		View spaceTwoView = new View(this);
		spaceTwoView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.5f));
		contentLL.addView(spaceTwoView);
		mainRL.addView(contentLL);
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		return mainRL;

	}

	/**
	 * Callback used to swap the list layout for the empty view once the list has no rows left.
	 */
	public interface EmptyStateListener{
		void onEmpty();
	}

	/**
	 * Replaces any earlier listener; only the most recently built list layout gets notified.
	 */
	public void setEmptyStateListener(EmptyStateListener listener) {
		emptyStateListener = listener;
	}

	/**
	 * Static, so code without a reference to the activity can trigger the switch. It does nothing
	 * before any non-empty list has been built.
	 */
	public static void notifyEmptyStateListener() {
		if (emptyStateListener != null){
			emptyStateListener.onEmpty();
		}
	}
}
