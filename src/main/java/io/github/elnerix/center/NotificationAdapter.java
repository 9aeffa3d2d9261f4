/*
 * Builds and fills the rows of a RecyclerView list of stored notifications. onCreateViewHolder
 * assembles each row's whole view tree in code, giving children fixed resource ids and styling
 * them from optional app resources looked up by name, each with a fixed fallback;
 * NotificationViewHolder then finds the views again by those ids. bindNotification copies one
 * NotificationsListDetails entry into a row, wires row, coupon, button and image clicks to
 * ActionHandler or an explicit intent, reports clicks through PushStats, and picks an image mode
 * from the entry's type string. Downloaded icons and images are cached back into the entry, so a
 * later bind reuses them instead of downloading again. The static removeListener, replaced on
 * every bind, is how dispatchRemove deletes a row and records the deletion in shared preferences.
 */
package io.github.elnerix.center;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import io.github.elnerix.R;
import io.github.elnerix.push2.PushStats;
import io.github.elnerix.interfaces.BitmapCallback;
import io.github.elnerix.interfaces.RemoveNotificationOnClickInterface;
import io.github.elnerix.internal.ActionHandler;
import io.github.elnerix.internal.BitmapProcessor;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.IconLoader;
import io.github.elnerix.image.AnimationLoadTask;
import io.github.elnerix.image.CarouselImageTask;
import io.github.elnerix.image.NotificationSliderTask;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Notification List Adapter Class
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> implements View.OnClickListener {
    /**
     * Static, so it is shared by every adapter instance. setRemoveListener overwrites it on each
     * bind, so it always holds the listener from the most recent bind, and that listener closes
     * over the notification list, context and RecyclerView of the adapter that bound last.
     * dispatchRemove is the only reader.
     */
    private static RemoveNotificationOnClickInterface removeListener;
    /**
     * Holds the same list object the caller passed in, so removals made by the remove listener
     * change the caller's list too, and getItemCount follows it directly.
     */
    private ArrayList<NotificationsListDetails> notifications;
    // Context Class Variables
    Context context;
    /**
     * The same object as context, cast once. Clicks read its dismissCode to decide whether to
     * finish it after launching an action, so the constructor throws ClassCastException when the
     * context is any other kind of Context.
     */
    private NotificationsListActivity activity;
    /**
     * IconLoader instance for this context; every pixel size, text style, drawable id and fallback
     * app icon in the adapter comes from it.
     */
    private IconLoader dimens;
    /**
     * Kept only so the remove listener can reach the adapter attached to it and send the change
     * notifications after a row is removed.
     */
    private RecyclerView recyclerView;
    // Font Typeface Variables
    Typeface typeface;
    /**
     * Set once in the constructor from the same dp value, so the icon is square; they size the
     * icon ImageView and are the exact output size of every circular bitmap built for it.
     */
    private int iconWidth, iconHeight;
    // Action Launcher Class Variables
    private ActionHandler actionLauncher;
    // Bitmap images Class Variables
    Bitmap defaultIcon;

    // Custom Constructor Of Adapter Class
    NotificationAdapter(Context context, ArrayList<NotificationsListDetails> notificationList, RecyclerView recyclerView) {
        // Only references are stored here; no views are created until onCreateViewHolder runs.
        notifications = notificationList;
        this.context = context;
        this.recyclerView = recyclerView;
        // Throws ClassCastException unless the adapter is created from a
        // NotificationsListActivity.
        activity = (NotificationsListActivity) context;
        dimens = IconLoader.getInstance(context);
        // Width and height both come from dpToPx(46), so the icon area and every circular bitmap
        // drawn into it are square on any screen density.
        iconWidth = dimens.dpToPx(46);
        iconHeight = dimens.dpToPx(46);
        // One ActionHandler serves every row, button and image click of this adapter.
        actionLauncher = new ActionHandler(this.context);
    }

    // Make Round Bitmap
    private Bitmap createCircularBitmap(Bitmap sourceBitmap, int iconWidth, int iconHeight) {
        // Draws the source into a new ARGB_8888 bitmap of exactly iconWidth by iconHeight, clipped
        // to a circle centred at ((w-1)/2, (h-1)/2) with radius min(w,h)/2. For a 138 px square
        // that is centre 68.5 and radius 69. The whole source is scaled into the whole target
        // rectangle, so a non-square source is stretched before the circle is cut.
        Bitmap targetBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();
        path.addCircle(((float) iconWidth - 1) / 2, ((float) iconHeight - 1) / 2,
                (Math.min(((float) iconWidth), ((float) iconHeight)) / 2), Path.Direction.CCW);

        // The clip must be set before drawing; without it the corners of the source would be drawn
        // as well and the icon would be square.
        canvas.clipPath(path);
        paint.setAntiAlias(true);
        // A null source is skipped rather than drawn, so the caller still gets a transparent
        // bitmap of the right size instead of an exception.
        if (sourceBitmap != null) {
            canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
                    new Rect(0, 0, iconWidth, iconHeight), paint);
        }
        return targetBitmap;
    }

    // Notification Delete from the List
    public static void dispatchRemove(int position) {
        // The field is read once into a local so the null check and the call use the same listener
        // even if a bind replaces the field in between. Before any row is bound the field is null
        // and the call does nothing; otherwise position indexes the list of the adapter that bound
        // last.
        RemoveNotificationOnClickInterface listener = removeListener;
        if (listener != null) {
            listener.removeNotification(position);
        }
    }

    private SharedPreferences getNotifyPrefs(Context context) {
        // Removal records are read and written in this private preference file under the key
        // nv_removed_notifications.
        return context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
    }

    /**
     * Every failure while building or sending the PushStats call is caught and logged here, so a
     * failing statistic never stops the click action that follows it.
     */
    private void sendInboxClick(String eventType, String eventValue, String nid) {
        try {
            // Sent as an "inbox_click" event with the given event type and value for the
            // notification id; callers pass "0" for the row body, "1" and "2" for the two buttons.
            new PushStats(context, nid, null, "inbox_click", eventType, eventValue).send();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error20 = " + e, 0);
        }
    }

    @Override
    public int getItemCount() {
        // Must equal the list size at every notify call, which is why the remove listener deletes
        // from the list before notifying.
        return notifications.size();
    }

    public void onClick(View view) {
        // Works only for views whose tag is a NotificationViewHolder; bindNotification sets that
        // tag and this listener on each row's main layout and on nothing else.
        NotificationViewHolder holder = (NotificationViewHolder) view.getTag();
        String clickType = "0";
        try {
            // The statistic is sent before the action so it is recorded even when the launched
            // action leaves this screen.
            sendInboxClick("clickType", clickType, holder.details.notificationId);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error21 = " + e, 0);
        }
        // target "0" opens TempActivity with the row's data as extras. "1" to "4" go to
        // ActionHandler. Any other value leaves the stat as the only effect.
        switch (holder.details.target) {
            case "0":
                try {
                    // TempActivity is looked up by class name at run time. It receives the row URL
                    // as NextActivity, the action parameters as JSON text, the coupon text as
                    // actionExtra, the notification id under both nid and sid, and clickType "0"
                    // with callToAction 0 to mark a row-body click.
                    Intent intent_temp = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                    // FLAG_ACTIVITY_NEW_TASK makes the start work whatever kind of Context this is
                    // at run time.
                    intent_temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_temp.putExtra("NextActivity", holder.details.url);
                    intent_temp.putExtra("actionParamsArray", holder.details.actionParams.toString());
                    intent_temp.putExtra("type", holder.details.type);
                    intent_temp.putExtra("actionExtra", holder.details.copy);
                    intent_temp.putExtra("nid", holder.details.notificationId);
                    intent_temp.putExtra("sid", holder.details.notificationId);
                    intent_temp.putExtra("isFromNC", true);
                    intent_temp.putExtra("clickType", "0");
                    intent_temp.putExtra("callToAction", 0);
                    context.startActivity(intent_temp);
                    // The list screen is closed only when its dismissCode equals
                    // RESULT_FIRST_USER; any other code leaves it open behind TempActivity. A
                    // missing class or failed start skips this and is only logged.
                    if (activity.dismissCode == Activity.RESULT_FIRST_USER) {
                        activity.finish();
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error1 = " + e, 1);
                }
                break;
            // Targets "1" to "4" hand the row URL to ActionHandler and, unlike target "0" here and
            // every target of the two buttons, never close the list screen.
            case "1":
                actionLauncher.openUrl(holder.details.url);
                break;
            case "2":
                actionLauncher.launchApp(holder.details.url, false);
                break;
            case "3":
                actionLauncher.shareText(holder.details.url, false);
                break;
            case "4":
                actionLauncher.dialNumber(holder.details.url, false);
                break;
        }
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching; the layout's row_mainLayout becomes the root for every view
        // built below, and it is the view that later receives clicks.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_row_layout, parent, false);
        // Starting size for the two button icons, replaced by the resource lookup further down.
        int nv_center_cta_BtnIconSize = 50;

        float scale = 0;
        // Screen density, used only for the hand-computed size of the previous and next buttons.
        scale = context.getResources().getDisplayMetrics().density;

        // getIdentifier returns 0 when the host app defines no such resource. The same step runs
        // for nearly every style below: look up an optional resource by name in the app's own
        // package and fall back to a fixed value when the id is 0.
        final int fontTypefaceID = context.getResources().getIdentifier("nv_fontAsset", "string", context.getPackageName());
        if (fontTypefaceID != 0) {
            String fontTypefaceName = context.getString(fontTypefaceID);
            if (!fontTypefaceName.equals("null") && !fontTypefaceName.isEmpty() && !fontTypefaceName.equals(null)) {
                try {
                    // The font name is an asset path; createFromAsset throws when the asset cannot
                    // be loaded, and that case falls back to the default typeface. The result is
                    // stored in the shared field that every text view built below uses.
                    typeface = Typeface.createFromAsset(context.getAssets(), fontTypefaceName);
                } catch (Exception e) {
                    typeface = Typeface.DEFAULT;
                    Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error2 = " + e, 0);
                }
            } else {
                typeface = Typeface.DEFAULT;
            }
        } else {
            typeface = Typeface.DEFAULT;
        }

        // Start Main Linear Layout
        LinearLayout nv_row_ml;
        // Horizontal: the icon column sits on the left and the content column fills the rest of
        // the row.
        nv_row_ml = itemView.findViewById(R.id.row_mainLayout);
        nv_row_ml.setOrientation(LinearLayout.HORIZONTAL);
        nv_row_ml.setBackgroundColor(Color.TRANSPARENT);
        int marginEdt = dimens.dpToPx(10);
        // Same 10 dp padding on both sides, 1 dp on top and none at the bottom.
        nv_row_ml.setPadding(marginEdt, dimens.dpToPx(1), marginEdt, 0);
        // EndRegion

        // Start Region of RelativeLayout
        RelativeLayout.LayoutParams nv_iconRL_params;
        RelativeLayout nv_iconRL;
        // A RelativeLayout is used so the loading spinner can sit centred on top of the icon
        // image.
        nv_iconRL = new RelativeLayout(context);
        nv_iconRL_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_iconRL.setLayoutParams(nv_iconRL_params);
        nv_iconRL.setId(R.id.nv_row_iconRL);
        nv_row_ml.addView(nv_iconRL);
        // EndRegion

        RelativeLayout.LayoutParams nv_iconPB_params;
        // Start Region of ProgressBar
        ProgressBar nv_iconPB;
        // Small spinner, hidden until UrlImageTask shows it while an icon downloads. The maximum
        // of 100 matches the progress steps of 20 that task publishes.
        nv_iconPB = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        nv_iconPB_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_iconPB_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        nv_iconPB.setIndeterminate(true);
        nv_iconPB.setLayoutParams(nv_iconPB_params);
        nv_iconPB.setId(R.id.nv_progressBar);
        nv_iconPB.setVisibility(View.INVISIBLE);
        nv_iconPB.setMax(100);
        // EndRegion

        // Start Region of imageView for icon Image
        ImageView nv_iconIV;
        LinearLayout.LayoutParams nv_iconIV_params;
        nv_iconIV = new ImageView(context);
        // Fixed iconWidth by iconHeight size with FIT_XY, so whatever circular bitmap is set later
        // fills the whole area.
        nv_iconIV_params = new LinearLayout.LayoutParams(iconWidth, iconHeight);
        nv_iconIV.setLayoutParams(nv_iconIV_params);
        nv_iconIV.setScaleType(ImageView.ScaleType.FIT_XY);
        nv_iconIV.setId(R.id.nv_row_iconIV);
        GradientDrawable gd = new GradientDrawable();
        // Rounded background behind the icon, visible while no bitmap is set or where the circular
        // bitmap is transparent. The stroke color 0 makes the 1 dp stroke fully transparent.
        gd.setCornerRadius(dimens.dpToPx(25));
        gd.setStroke(dimens.dpToPx(1), 0);
        int nv_iconGradientColorID = context.getResources().getIdentifier("nv_center_iconBgColor" , "color" , context.getPackageName());
        if(nv_iconGradientColorID != 0){
            int nv_gradientColor = context.getResources().getColor(nv_iconGradientColorID);
            // A color resource whose value is 0 is treated like a missing one and replaced by the
            // fallback color.
            if(nv_gradientColor != 0){
                gd.setColor(nv_gradientColor);
            }else{
                gd.setColor(Color.parseColor("#EBEBEB"));
            }
        }else{
            gd.setColor(Color.parseColor("#EBEBEB"));
        }
        // setBackground exists only from API 16, so on older devices the icon gets no background
        // drawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            nv_iconIV.setBackground(gd);
        }
        nv_iconRL.addView(nv_iconIV);
        nv_iconRL.addView(nv_iconPB);
        // EndRegion

        // Start Sub LinearLayout
        LinearLayout nv_row_ml2;
        // Vertical column holding the bordered card and, below it, the time row; its 10 dp left
        // margin separates it from the icon.
        nv_row_ml2 = new LinearLayout(context);
        LinearLayout.LayoutParams nv_row_ml2_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_row_ml2_params.leftMargin = dimens.dpToPx(10);
        nv_row_ml2.setLayoutParams(nv_row_ml2_params);
        nv_row_ml2.setOrientation(LinearLayout.VERTICAL);
        nv_row_ml2.setId(R.id.nv_row_subMainLL);
        nv_row_ml.addView(nv_row_ml2);
        // EndRegion

        // Start LinearLayout for border
        LinearLayout.LayoutParams nv_descriptionLL_params;
        LinearLayout nv_descriptionLL;
        nv_descriptionLL = new LinearLayout(context);
        nv_descriptionLL_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_descriptionLL.setLayoutParams(nv_descriptionLL_params);
        nv_descriptionLL.setId(R.id.nv_row_descriptionLL);
        int nv_cardview_borderStroke = context.getResources().getIdentifier("nv_center_cardview_borderWidth" , "integer" , context.getPackageName());
        // Border width in dp, default 3. A negative resource value falls back to 3, while 0 is
        // accepted and gives no border.
        int border_stroke = 3;
        if(nv_cardview_borderStroke != 0){
            int borderWidth = context.getResources().getInteger(nv_cardview_borderStroke);
            if(borderWidth >= 0){
                border_stroke = borderWidth;
            }else{
                border_stroke = 3;
            }
        }else{
            border_stroke = 3;
        }

        // The border width is used both as this padding and as the stroke width, so the stroke
        // drawn along the edge lies inside the padding and the card within does not cover it. With
        // 3 both values come from dpToPx(3).
        int padding_descriptionLL = dimens.dpToPx(border_stroke);
        nv_descriptionLL.setPadding(padding_descriptionLL,padding_descriptionLL,padding_descriptionLL,padding_descriptionLL);
        nv_descriptionLL.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardviewBorder = new GradientDrawable();
        cardviewBorder.setColor(Color.TRANSPARENT);
        int nv_cardview_borderID = context.getResources().getIdentifier("nv_center_cardview_borderColor" , "color" , context.getPackageName());
        // Unlike the icon color above, a border color resource is used even when its value is 0.
        int borderColor = 0;
        if(nv_cardview_borderID != 0){
            borderColor = context.getResources().getColor(nv_cardview_borderID);
        }else{
            borderColor = Color.parseColor("#94989F");
        }

        cardviewBorder.setStroke(dimens.dpToPx(border_stroke), borderColor);
        int nv_cardview_BR_ID = context.getResources().getIdentifier("nv_center_cardview_borderRadius" , "integer" , context.getPackageName());
        // Corner radius in pixels for the border, default dpToPx(10) when the resource is missing
        // or negative. The same value also rounds the card's content background further down.
        int radius = 0;
        if(nv_cardview_BR_ID != 0){
            int r = context.getResources().getInteger(nv_cardview_BR_ID);
            if(r >= 0){
                radius = dimens.dpToPx(r);
            }else{
                radius = dimens.dpToPx(10);
            }

        }else{
            radius = dimens.dpToPx(10);
        }

        // Eight values are the x and y radius of each of the four corners, so all corners get the
        // same radius.
        cardviewBorder.setCornerRadii(new float[]{radius,radius,radius,radius,radius,radius,radius,radius});
        // Applied with setBackgroundDrawable, which, unlike the setBackground calls elsewhere,
        // runs without an API level check.
        nv_descriptionLL.setBackgroundDrawable(cardviewBorder);
        nv_row_ml2.addView(nv_descriptionLL);
        // EndRegion

        // Start CardView
        CardView cardView;
        LinearLayout.LayoutParams cardViewParams;
        cardView = new CardView(context);
        cardViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardView.setLayoutParams(cardViewParams);
        // Sets the card's own padding; the content layout added inside it supplies the visible
        // background.
        int cardPadding = dimens.dpToPx(25);
        cardView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        cardView.setId(R.id.nv_row_cardView);
        cardView.setBackgroundColor(Color.TRANSPARENT);
        int nv_cardview_radius;
        // Kept as a raw integer rather than pixels because it is reused below to round the bottom
        // corners of both button backgrounds. Missing or negative values give 9; bindNotification
        // reads the same resource again with the same fallback.
        int nv_cardview_radiusID = context.getResources().getIdentifier("nv_center_cardview_radius" , "integer" , context.getPackageName());
        if(nv_cardview_radiusID != 0){
            int r = context.getResources().getInteger(nv_cardview_radiusID);
            if(r >= 0){
                nv_cardview_radius = r;
            }else{
                nv_cardview_radius = 9;
            }
        }else{
            nv_cardview_radius = 9;
        }

        cardView.setRadius(dimens.dpToPx(nv_cardview_radius));
        nv_descriptionLL.addView(cardView);
        // EndRegion

        // Start SubLinearLayout
        LinearLayout subCardviewLL;
        LinearLayout.LayoutParams subCardviewLL_params;
        // Vertical content column inside the card; children appear in the order added: rich-image
        // area, title, message, summary, coupon, divider line and button row.
        subCardviewLL = new LinearLayout(context);
        subCardviewLL_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        subCardviewLL.setOrientation(LinearLayout.VERTICAL);
        subCardviewLL.setId(R.id.nv_row_cardViewLL);
        subCardviewLL.setLayoutParams(subCardviewLL_params);
        cardView.addView(subCardviewLL);
        GradientDrawable nvCardviewLayoutBg = new GradientDrawable();
        // Same radius as the outer border, so the content background follows the border's curve.
        nvCardviewLayoutBg.setCornerRadii(new float[]{radius,radius,radius,radius,radius,radius,radius,radius});
        int nvCardviewBgColor = context.getResources().getIdentifier("nv_center_contentBgColor" , "color" , context.getPackageName());
        if(nvCardviewBgColor != 0){
            nvCardviewLayoutBg.setColor(context.getResources().getColor(nvCardviewBgColor));
        }else{
            nvCardviewLayoutBg.setColor(Color.WHITE);
        }
        subCardviewLL.setBackgroundDrawable(nvCardviewLayoutBg);
        // EndRegion

        //Region of LinearLayout
        // Start Region of RichImage
        LinearLayout richLL;
        LinearLayout.LayoutParams line_params;
        ImageView nv_richIV;
        LinearLayout.LayoutParams nv_richIV_params;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // For Setting Height of the richImage
        int height = displayMetrics.widthPixels / 2;
        richLL = new LinearLayout(context);
        line_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        richLL.setLayoutParams(line_params);
        richLL.setBackgroundColor(Color.WHITE);

        // Start Region of RelativeLayout
        RelativeLayout nv_richRL;
        // Holds the rich image, its spinner, the previous and next buttons and the GIF frame.
        // Children added later are drawn on top, so the buttons and the GIF frame cover the image.
        nv_richRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams nv_richRL_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_richRL.setLayoutParams(nv_richRL_params);
        nv_richRL.setId(R.id.nv_row_richRL);
        subCardviewLL.addView(nv_richRL);
        // EndRegion

        // Start Region of ProgressBar
        ProgressBar nv_richPB;
        RelativeLayout.LayoutParams nv_richPB_params;
        // Small spinner centred on the rich area, hidden until a rich-image, GIF, slider or
        // carousel load shows it.
        nv_richPB = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        nv_richPB_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_richPB_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        nv_richPB.setLayoutParams(nv_richPB_params);
        nv_richPB.setId(R.id.nv_richImagePB);
        nv_richPB.setVisibility(View.INVISIBLE);
        nv_richPB.setMax(100);
        // EndRegion

        // Start Region of ImageView
        nv_richIV = new ImageView(context);
        // Full width and half the screen width tall; FIT_XY stretches every slider or carousel
        // bitmap to this box.
        nv_richIV_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        nv_richIV.setLayoutParams(nv_richIV_params);
        nv_richIV.setScaleType(ImageView.ScaleType.FIT_XY);
        nv_richIV.setId(R.id.nv_row_richIV);
        nv_richRL.addView(nv_richIV);
        nv_richRL.addView(nv_richPB);
        // EndRegion

        //For Previous and Next Button
        int dpToPixel_Btn = (int) (40 * scale + 0.5f);
        Button previousBtn = new Button(context);
        previousBtn.setId(R.id.nv_prevBtn);
        RelativeLayout.LayoutParams previousBtnParams = new RelativeLayout.LayoutParams(dpToPixel_Btn,dpToPixel_Btn);
        previousBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        previousBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        previousBtn.setLayoutParams(previousBtnParams);
        previousBtn.setBackgroundResource(R.drawable.nv_previous_btn);
        // Both navigation buttons start GONE; only the carousel type "6" shows them during bind.
        previousBtn.setVisibility(View.GONE);

        Button nextBtn = new Button(context);
        nextBtn.setId(R.id.nv_nextBtn);
        RelativeLayout.LayoutParams nextBtnParams = new RelativeLayout.LayoutParams(dpToPixel_Btn,dpToPixel_Btn);
        nextBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        nextBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextBtn.setLayoutParams(nextBtnParams);
        nextBtn.setBackgroundResource(R.drawable.nv_next_btn);
        nextBtn.setVisibility(View.GONE);

        nv_richRL.addView(previousBtn);
        nv_richRL.addView(nextBtn);

        //For Gif Image
        ImageView gifIV;
        FrameLayout gifLL;
        ImageView thumbnail;

        gifIV = new ImageView(context);
        gifIV.setId(R.id.nv_gifIv);
        gifIV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        gifIV.setVisibility(View.GONE);

        // The GIF frame stacks the animation view and a play icon, both centred, and starts GONE
        // until type "5" is bound.
        gifLL = new FrameLayout(context);
        gifLL.setId(R.id.nv_gifLL);

        FrameLayout.LayoutParams gifLLParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        gifLLParams.gravity = Gravity.CENTER;

        gifLL.setLayoutParams(gifLLParams);
        gifLL.setVisibility(View.GONE);


        thumbnail = new ImageView(context);
        thumbnail.setId(R.id.nv_thumbnail);

        // 150 by 150 raw pixels, not converted from dp, so the play icon's size changes with
        // screen density.
        FrameLayout.LayoutParams thumbNailParams = new FrameLayout.LayoutParams(150, 150);
        thumbNailParams.gravity = Gravity.CENTER;

        thumbnail.setLayoutParams(thumbNailParams);
        thumbnail.setBackgroundResource(R.drawable.playgificon);
        // Invisible, not GONE, so it keeps its place in the frame; the GIF click handler toggles
        // it when the animation stops or starts.
        thumbnail.setVisibility(View.INVISIBLE);

        gifLL.addView(gifIV);
        gifLL.addView(thumbnail);

        nv_richRL.addView(gifLL);
        // EndRegion

        // Start Region of textView to show Title
        TextView titleText;
        LinearLayout.LayoutParams titleTextParams;
        titleText = new TextView(context);
        titleTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleTextParams.topMargin = dimens.dpToPx(5);
        titleText.setLayoutParams(titleTextParams);
        titleText.setId(R.id.nv_row_titleTV);
        titleText.setPadding(dimens.dpToPx(15), 0, dimens.dpToPx(15), dimens.dpToPx(5));
        int nvPushTitleColorID = context.getResources().getIdentifier("nv_center_push_titleColor" , "color" , context.getPackageName());
        if(nvPushTitleColorID != 0){
            titleText.setTextColor(context.getResources().getColor(nvPushTitleColorID));

        }else{
            titleText.setTextColor(Color.parseColor("#696E79"));
        }
        // getTextStyle reads the named style resource and falls back to BOLD for the title; the
        // other text views pass NORMAL.
        titleText.setTypeface(typeface, dimens.getTextStyle("nv_center_TitleTextStyle", Typeface.BOLD));
        int nvTitleFontSizeID = context.getResources().getIdentifier("nvCenterTitleFontSize" , "integer" , context.getPackageName());
        if(nvTitleFontSizeID != 0){
            // The integer resource is passed to setTextSize(float), so it is read as sp; the
            // fallback is 18.
            titleText.setTextSize(context.getResources().getInteger(nvTitleFontSizeID));
        }else{
            titleText.setTextSize(18f);
        }
        subCardviewLL.addView(titleText);
        // EndRegion

        // Start Region of textView to show Message
        TextView messageText;
        LinearLayout.LayoutParams messageTextParams;

        messageText = new TextView(context);
        messageTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageText.setLayoutParams(messageTextParams);
        messageText.setId(R.id.nv_row_msgTV);
        // All text starts empty; bindNotification fills it from the notification entry.
        messageText.setText("");
        messageText.setPadding(dimens.dpToPx(15), 0, dimens.dpToPx(15), dimens.dpToPx(5));
        int nv_push_msgColor = context.getResources().getIdentifier("nv_center_push_messageColor" , "color" , context.getPackageName());
        if(nv_push_msgColor != 0){
            messageText.setTextColor(context.getResources().getColor(nv_push_msgColor));
        }else{
            messageText.setTextColor(Color.parseColor("#B4B4B4"));
        }

        int push_Msg_fontSize = context.getResources().getIdentifier("nvCenter_push_Message_fontSize", "integer", context.getPackageName());
        if(push_Msg_fontSize != 0){
            messageText.setTextSize(context.getResources().getInteger(push_Msg_fontSize));
        }else{
            messageText.setTextSize(18f);
        }
        messageText.setTypeface(typeface,dimens.getTextStyle("nv_center_push_MsgStyle",Typeface.NORMAL));
        subCardviewLL.addView(messageText);
        // EndRegion

        // Start Region of textView to show Summary
        TextView summaryText;
        LinearLayout.LayoutParams summaryTextParams;
        summaryText = new TextView(context);
        summaryTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        summaryText.setLayoutParams(summaryTextParams);
        summaryText.setId(R.id.nv_row_summaryTV);
        summaryText.setText("");
        summaryText.setPadding(dimens.dpToPx(15), 0, dimens.dpToPx(15), dimens.dpToPx(5));
        summaryText.setTypeface(typeface, dimens.getTextStyle("nv_center_push_SummaryStyle", Typeface.NORMAL));
        int nvSummaryColor = context.getResources().getIdentifier("nv_center_pushSummaryColor" , "color" , context.getPackageName());
        if(nvSummaryColor != 0){
            summaryText.setTextColor(context.getResources().getColor(nvSummaryColor));
        }else{
            summaryText.setTextColor(Color.parseColor("#B4B4B4"));
        }
        int nvSummaryFontSize = context.getResources().getIdentifier("nvCenterSummaryFontSize" , "integer" , context.getPackageName());
        if(nvSummaryFontSize != 0){
            summaryText.setTextSize(context.getResources().getInteger(nvSummaryFontSize));
        }else{
            summaryText.setTextSize(14f);
        }
        subCardviewLL.addView(summaryText);
        // EndRegion

        // Start Region of TextView to show Coupon
        TextView couponText;
        LinearLayout.LayoutParams couponTextParams;
        couponText = new TextView(context);
        couponTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        couponText.setLayoutParams(couponTextParams);
        couponText.setId(R.id.nv_row_couponTV);
        couponText.setText("");
        couponText.setPadding(dimens.dpToPx(15), 0, dimens.dpToPx(15), dimens.dpToPx(5));
        int nv_couponCodeTV_ID = context.getResources().getIdentifier("nv_center_coupon_codeColor" , "color" , context.getPackageName());
        if(nv_couponCodeTV_ID != 0){
            couponText.setTextColor(context.getResources().getColor(nv_couponCodeTV_ID));
        }else{
            couponText.setTextColor(Color.parseColor("#000000"));
        }

        // A null typeface with BOLD, so the coupon line ignores the custom font applied to the
        // other text views.
        couponText.setTypeface(null,Typeface.BOLD);
        int nvCouponTextSizeID = context.getResources().getIdentifier("nvCenterCouponCodeFontSize" , "integer" , context.getPackageName());
        if(nvCouponTextSizeID != 0){
            int nvCouponTextSize = context.getResources().getInteger(nvCouponTextSizeID);
            // Zero and negative sizes fall back to 16, unlike the title, message, summary and time
            // sizes, which use any resource value as it is.
            if(nvCouponTextSize > 0){
                couponText.setTextSize(nvCouponTextSize);
            }else{
                couponText.setTextSize(16f);
            }

        }else{
            couponText.setTextSize(16f);
        }

        subCardviewLL.addView(couponText);
        // EndRegion

        // Start Region of View(Line)
        View view;
        view = new View(context);
        // A 1 dp line above the button row; bindNotification hides it together with the row when
        // no buttons are shown.
        line_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimens.dpToPx(1));
        view.setLayoutParams(line_params);
        view.setId(R.id.nv_row_line);
        int nv_lineColorID = context.getResources().getIdentifier("nv_center_lineAboveCTAColor" , "color" , context.getPackageName());
        if(nv_lineColorID != 0){
            view.setBackgroundColor(context.getResources().getColor(nv_lineColorID));
        }else{
            view.setBackgroundColor(Color.GRAY);
        }

        subCardviewLL.addView(view);
        // EndRegion

        // Start Region of Action Button LinearLayout
        LinearLayout nv_ActionLL;
        LinearLayout.LayoutParams nv_ActionLL_params;
        LinearLayout nv_actionBtnLL_1, nv_actionBtnLL_2;
        LinearLayout.LayoutParams nv_actionBtn1_params, nv_actionBtn2_params;
        LinearLayout.LayoutParams nv_actionBtnIV_1_params, nv_actionBtnTV_1_params, nv_actionBtnIV_2_params, nv_actionBtnTV_2_params;
        ImageView nv_actionBtnIV_1, nv_actionBtnIV_2;
        TextView nv_actionBtnTV_1, nv_actionBtnTV_2;
        LinearLayout midView;

        nv_ActionLL = new LinearLayout(context);
        nv_ActionLL_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_ActionLL.setLayoutParams(nv_ActionLL_params);
        nv_ActionLL.setId(R.id.nv_row_actionBtnMainLL);
        nv_ActionLL.setGravity(Gravity.CENTER);
        // Two buttons of weight 0.9975 plus a divider of 0.005 add up to exactly 2, so the three
        // children share the full width.
        nv_ActionLL.setWeightSum(2);
        subCardviewLL.addView(nv_ActionLL);

        // Start Region of First Button
        // Start Region of Button Background Drawable
        nv_actionBtnLL_1 = new LinearLayout(context);
        // Width 0 with a weight, so LinearLayout sizes the button from its share of the weight
        // sum, not from its content.
        nv_actionBtn1_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9975f);
        nv_actionBtnLL_1.setLayoutParams(nv_actionBtn1_params);
        nv_actionBtnLL_1.setId(R.id.nv_row_btnLL1);
        nv_actionBtnLL_1.setOrientation(LinearLayout.HORIZONTAL);
        nv_actionBtnLL_1.setGravity(Gravity.CENTER);
        int buttonPadding = dimens.dpToPx(8);
        nv_actionBtnLL_1.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

        GradientDrawable nv_gd_cta_1 = new GradientDrawable();
        // Corner radii run top-left, top-right, bottom-right, bottom-left; the zeros keep the top
        // corners square, so only the bottom corners follow the card's radius.
        nv_gd_cta_1.setCornerRadii(new float[]{0f, 0f, 0f, 0f, dimens.dpToPx(nv_cardview_radius), dimens.dpToPx(nv_cardview_radius), dimens.dpToPx(nv_cardview_radius), dimens.dpToPx(nv_cardview_radius)});
        int nvFirstBtnBgColorID = context.getResources().getIdentifier("nv_center_cta_firstBgColor" , "color" , context.getPackageName());
        if(nvFirstBtnBgColorID != 0){
            nv_gd_cta_1.setColor(context.getResources().getColor(nvFirstBtnBgColorID));
        }else{
            nv_gd_cta_1.setColor(Color.parseColor("#ffffff"));
        }
        // Without API 16 the button keeps no background drawable.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            nv_actionBtnLL_1.setBackground(nv_gd_cta_1);
        }

        nv_ActionLL.addView(nv_actionBtnLL_1);
        // EndRegion

        // Start Region of ImageView for Button Icon
        int nv_center_cta_BtnIconSizeKey = context.getResources().getIdentifier("nv_center_cta_BtnIconSize", "integer", context.getPackageName());

        if(nv_center_cta_BtnIconSizeKey != 0){
            nv_center_cta_BtnIconSize = context.getResources().getInteger(nv_center_cta_BtnIconSizeKey);
            // Sizes below 45, including 0 and negatives, become 50. The value goes straight into
            // the layout parameters, so it is raw pixels for both button icons.
            if(nv_center_cta_BtnIconSize == 0 || nv_center_cta_BtnIconSize < 45){
                nv_center_cta_BtnIconSize = 50;
            }
        }else{
            nv_center_cta_BtnIconSize = 50;
        }

        nv_actionBtnIV_1 = new ImageView(context);
        nv_actionBtnIV_1_params = new LinearLayout.LayoutParams(nv_center_cta_BtnIconSize, nv_center_cta_BtnIconSize);
        nv_actionBtnIV_1.setLayoutParams(nv_actionBtnIV_1_params);
        nv_actionBtnIV_1.setId(R.id.nv_row_btnIV1);
        nv_actionBtnIV_1.setPadding(10, 2, 10, 5);
        // Hidden until bindNotification finds a drawable for the button's icon name.
        nv_actionBtnIV_1.setVisibility(View.GONE);

        int nv_cta_firstTintColor = context.getResources().getIdentifier("nv_center_cta_first_IconTintColor" , "color" , context.getPackageName());
        // The icon keeps its own colors when no tint resource is defined.
        if(nv_cta_firstTintColor != 0){
            nv_actionBtnIV_1.setColorFilter(context.getResources().getColor(nv_cta_firstTintColor));
        }
        nv_actionBtnLL_1.addView(nv_actionBtnIV_1);
        // EndRegion

        // Start Region of TextView for Button
        nv_actionBtnTV_1 = new TextView(context);
        nv_actionBtnTV_1_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_actionBtnTV_1.setLayoutParams(nv_actionBtnTV_1_params);
        nv_actionBtnTV_1.setText("");
        nv_actionBtnTV_1.setId(R.id.nv_row_abTV1);
        nv_actionBtnTV_1.setTypeface(typeface, dimens.getTextStyle("nv_center_push_ctaStyle", Typeface.NORMAL));
        int nvBtnTextFontSize;
        int nvBtnTextFontSizeID = context.getResources().getIdentifier("nv_center_cta_TextFontSize" , "integer" , context.getPackageName());
        if(nvBtnTextFontSizeID != 0){
            nvBtnTextFontSize = context.getResources().getInteger(nvBtnTextFontSizeID);
            // Only 0 falls back to 12; a negative resource value passes through. Both button
            // labels share the resulting size.
            if(nvBtnTextFontSize == 0){
                nvBtnTextFontSize = 12;
            }
        }else{
            nvBtnTextFontSize = 12;
        }
        nv_actionBtnTV_1.setTextSize(nvBtnTextFontSize);
        int firstBtnTVColor = context.getResources().getIdentifier("nv_center_cta_first" , "color" , context.getPackageName());
        if (firstBtnTVColor != 0) {
            nv_actionBtnTV_1.setTextColor(context.getResources().getColor(firstBtnTVColor));
        } else {
            nv_actionBtnTV_1.setTextColor(Color.parseColor("#696E79"));
        }
        nv_actionBtnTV_1.setPadding(0, 2, 10, 5);
        nv_actionBtnLL_1.addView(nv_actionBtnTV_1);
        // EndRegion
        // EndRegion

        // Start Region of View(Dull Line in between Buttons)
        midView = new LinearLayout(context);
        // Thin divider spanning the row's height; its weight fixes its width at 0.005 of the row.
        midView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.005f));
        midView.setId(R.id.nv_row_actionBtnDivider);
        int nv_ctaBtnDividerColorKey = context.getResources().getIdentifier("nv_center_cta_BtnDividerColor" , "color" , context.getPackageName());
        if (nv_ctaBtnDividerColorKey != 0) {
            midView.setBackgroundColor(context.getResources().getColor(nv_ctaBtnDividerColorKey));
        } else {
            midView.setBackgroundColor(Color.parseColor("#696E79"));
        }
        nv_ActionLL.addView(midView);
        // EndRegion

        // Start Region of Second Button
        // Start Region of Button Background Drawable
        nv_actionBtnLL_2 = new LinearLayout(context);
        nv_actionBtn2_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9975f);
        nv_actionBtnLL_2.setLayoutParams(nv_actionBtn2_params);
        nv_actionBtnLL_2.setId(R.id.nv_row_btnLL2);
        nv_actionBtnLL_2.setOrientation(LinearLayout.HORIZONTAL);
        nv_actionBtnLL_2.setGravity(Gravity.CENTER);
        nv_actionBtnLL_2.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        // Added to the row before its background is built; the order does not matter because the
        // background is set on the same view right after.
        nv_ActionLL.addView(nv_actionBtnLL_2);

        GradientDrawable nv_gd_cta_2 = new GradientDrawable();
        nv_gd_cta_2.setCornerRadii(new float[]{0f, 0f, 0f, 0f, dimens.dpToPx(nv_cardview_radius), dimens.dpToPx(nv_cardview_radius), dimens.dpToPx(nv_cardview_radius), dimens.dpToPx(nv_cardview_radius)});
        int nvSecBtnBgColorID = context.getResources().getIdentifier("nv_center_cta_secondBgColor" , "color" , context.getPackageName());
        if(nvSecBtnBgColorID != 0){
            nv_gd_cta_2.setColor(context.getResources().getColor(nvSecBtnBgColorID));
        }else{
            nv_gd_cta_2.setColor(Color.parseColor("#ffffff"));
        }
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            nv_actionBtnLL_2.setBackground(nv_gd_cta_2);
        }
        // EndRegion

        // Start Region of ImageView for Button Icon
        nv_actionBtnIV_2 = new ImageView(context);
        nv_actionBtnIV_2_params = new LinearLayout.LayoutParams(nv_center_cta_BtnIconSize, nv_center_cta_BtnIconSize);
        nv_actionBtnIV_2.setLayoutParams(nv_actionBtnIV_2_params);
        nv_actionBtnIV_2.setId(R.id.nv_row_btnIV2);
        nv_actionBtnIV_2.setPadding(10, 2, 10, 5);
        nv_actionBtnIV_2.setVisibility(View.GONE);
        int nv_cta_secondTintColor = context.getResources().getIdentifier("nv_center_cta_second_IconTintColor" ,"color" , context.getPackageName());
        if(nv_cta_secondTintColor != 0){
            nv_actionBtnIV_2.setColorFilter(context.getResources().getColor(nv_cta_secondTintColor));
        }
        nv_actionBtnLL_2.addView(nv_actionBtnIV_2);
        // EndRegion
        // Start Region of TextView for Button
        nv_actionBtnTV_2 = new TextView(context);
        nv_actionBtnTV_2_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_actionBtnTV_2.setLayoutParams(nv_actionBtnTV_2_params);
        nv_actionBtnTV_2.setText("");
        nv_actionBtnTV_2.setTypeface(typeface, dimens.getTextStyle("nv_center_push_ctaStyle", Typeface.NORMAL));
        int nvSecBtnTextColorID = context.getResources().getIdentifier("nv_center_cta_second" , "color" , context.getPackageName());
        if(nvSecBtnTextColorID != 0){
            nv_actionBtnTV_2.setTextColor(context.getResources().getColor(nvSecBtnTextColorID));
        }else{
            nv_actionBtnTV_2.setTextColor(Color.parseColor("#696E79"));
        }
        nv_actionBtnTV_2.setId(R.id.nv_row_abTV2);
        nv_actionBtnTV_2.setTextSize(nvBtnTextFontSize);
        // Allows the second label to wrap onto several lines.
        nv_actionBtnTV_2.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        nv_actionBtnTV_2.setPadding(0, 2, 10, 5);
        nv_actionBtnLL_2.addView(nv_actionBtnTV_2);
        // EndRegion
        // EndRegion

        // Start Region of TimeTV
        RelativeLayout nv_timeRL;
        RelativeLayout.LayoutParams nv_timeRL_params;
        TextView nv_timeTV;
        RelativeLayout.LayoutParams nv_timeTV_params;

        // Separate row below the card; RIGHT gravity pushes the time text to the right edge.
        nv_timeRL = new RelativeLayout(context);
        nv_timeRL_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_timeRL_params.topMargin = dimens.dpToPx(5);
        nv_timeRL.setLayoutParams(nv_timeRL_params);
        nv_timeRL.setGravity(Gravity.RIGHT);
        nv_timeRL.setId(R.id.nv_row_timeRL);
        nv_row_ml2.addView(nv_timeRL);


        nv_timeTV = new TextView(context);
        nv_timeTV_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nv_timeTV.setLayoutParams(nv_timeTV_params);
        nv_timeTV.setText("");
        int nvTimeTextColorID = context.getResources().getIdentifier("nvCenterTimeColor" , "color" , context.getPackageName());
        if(nvTimeTextColorID != 0){
            nv_timeTV.setTextColor(context.getResources().getColor(nvTimeTextColorID));
        }else{
            nv_timeTV.setTextColor(Color.parseColor("#94989F"));
        }
        int nvTimeFontSizeID = context.getResources().getIdentifier("nvCenterTimeFontSize" , "integer" , context.getPackageName());
        if(nvTimeFontSizeID != 0){
            nv_timeTV.setTextSize(context.getResources().getInteger(nvTimeFontSizeID));
        }else{
            nv_timeTV.setTextSize(14f);
        }
        nv_timeTV.setTypeface(typeface, dimens.getTextStyle("nv_center_push_DateStyle", Typeface.NORMAL));
        nv_timeTV.setId(R.id.nv_row_timeTV);
        int timePadding = dimens.dpToPx(15);
        // Extra bottom padding of dpToPx(9) spaces one row from the next.
        nv_timeTV.setPadding(timePadding, 0, timePadding, dimens.dpToPx(9));
        nv_timeRL.addView(nv_timeTV);
        // EndRegion

        return new NotificationViewHolder(itemView);
    }

    public void bindNotification(@NonNull final NotificationViewHolder holder, int position) {
        // Entries are read by position. Because getItemViewType returns the position, each
        // position gets its own view type, so a holder is only rebound to the same position's
        // entry.
        holder.details = notifications.get(position);
        // The entry keeps references to this holder's GIF view and play icon, so AnimationLoadTask
        // and the GIF click handler can reach them through the entry.
        holder.details.thumbnailView = holder.thumbnailImage;
        holder.details.gifView = holder.gifImage;
        String couponLabel;
        String couponCode;
        // A new listener is created on every bind and replaces the static one, closing over this
        // adapter's list, context and RecyclerView.
        setRemoveListener(new RemoveNotificationOnClickInterface() {
            @Override
            public void removeNotification(int position) {
                JSONArray nv_removeListArray = new JSONArray();
                JSONObject nv_removeItemObject = new JSONObject();

                // The removal time is formatted in the device's local time zone as yyyy-MM-dd
                // HH:mm:ss.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = df.format(c.getTime());

                // An out-of-range position throws here, before anything is stored or removed.
                String nid = notifications.get(position).notificationId;

                try {
                    nv_removeItemObject.put("nv_stored_nid", nid);
                    nv_removeItemObject.put("nv_stored_time", formattedDate);
                    // The new record goes in first and the stored records are appended after it,
                    // so the newest removal is at index 0. With [A] stored, removing B writes [B,
                    // A].
                    nv_removeListArray.put(nv_removeItemObject);
                } catch (JSONException e) {
                    Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error3 = " + e,0);
                }

                SharedPreferences notifyPrefs = getNotifyPrefs(context);
                String storedData = notifyPrefs.getString("nv_removed_notifications",null);

                JSONArray storedArray;
                // With no stored string, or an empty one, only the new record is written.
                if(storedData == null || storedData.isEmpty()){

                }else{
                    try {
                        // When the stored text fails to parse, the error is logged and the saved
                        // array holds the new record followed by only the records read before the
                        // failure.
                        storedArray = new JSONArray(storedData);
                        for(int i = 0; i < storedArray.length(); i++){
                            nv_removeListArray.put(storedArray.getJSONObject(i));
                        }
                    }catch (JSONException e){
                        Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error4 = " + e,0);
                    }
                }

                SharedPreferences.Editor prefsEditor = getNotifyPrefs(context).edit();
                prefsEditor.putString("nv_removed_notifications",nv_removeListArray.toString());
                // apply saves the change in the background and returns at once, so the list update
                // below is not held up by disk I/O.
                prefsEditor.apply();

                // The entry leaves the list before the notify calls so getItemCount already
                // reports the new size. notifyDataSetChanged runs last and makes every visible row
                // bind again, which also refreshes positions captured by earlier binds.
                notifications.remove(position);
                recyclerView.getAdapter().notifyItemRemoved(position);
                recyclerView.getAdapter().notifyItemChanged(position);
                recyclerView.getAdapter().notifyDataSetChanged();
                Logger.log(Logger.LogLevel.INFO,"NV-NRCA","NC-Adapter List Size = " + notifications.size(), 2);
                // Only an empty list triggers the activity's static empty-state notification.
                if (notifications.size() == 0)
                    NotificationsListActivity.notifyEmptyStateListener();
            }
        });
        // The holder is stored as the tag because the adapter-wide onClick reads it back from the
        // clicked view.
        holder.rowLayout.setTag(holder);
        holder.rowLayout.setOnClickListener(this);

        int couponLabelID = context.getResources().getIdentifier("coupon_code","string",context.getPackageName());
        if(couponLabelID!= 0){
            couponLabel = context.getResources().getString(couponLabelID);
            // An empty string resource is replaced by the fixed label, the same as a missing one.
            if (couponLabel.isEmpty() || couponLabel.equals(null)) {
                couponLabel = "Coupon Code :     ";
            }

        }else{
            couponLabel = "Coupon Code :     ";
        }

        // The coupon text is put into the markup as it is and rendered in a fixed color through
        // Html.fromHtml, after the plain label.
        couponCode = "<font color='#FFA500'>  " + holder.details.copy + "</font>";
        holder.couponText.setText(Html.fromHtml(couponLabel + couponCode));
        // copyVisibility from the entry decides whether the coupon line shows at all.
        holder.couponText.setVisibility(holder.details.copyVisibility);
        holder.couponText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Copies only while the coupon line is visible; the clip holds the raw coupon
                // text, not the HTML shown.
                if(holder.couponText.getVisibility() == View.VISIBLE){
                    ClipboardManager clipboard = (ClipboardManager)  context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label",holder.details.copy);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context,R.string.coupon_code_copied,Toast.LENGTH_LONG).show();
                }
            }
        });
        holder.messageText.setText(holder.details.message);
        holder.titleText.setText(holder.details.title);
        holder.timeText.setText(holder.details.time);
        holder.summaryText.setText(holder.details.summary);
        holder.summaryText.setVisibility(holder.details.summaryVisibility);
        holder.richImage.setVisibility(holder.details.imageVisibility);
        holder.richLayout.setVisibility(holder.details.imageVisibility);

        // An empty message or the literal text "null" hides the message view and gives it
        // zero-size layout parameters, so it takes no space in the column.
        if(holder.details.message.equals(null) || holder.details.message.equals("null") || holder.details.message.isEmpty()){
            holder.messageText.setVisibility(View.GONE);
            LinearLayout.LayoutParams temparams = new LinearLayout.LayoutParams(0,0);
            holder.messageText.setLayoutParams(temparams);
        }

        // Set Button Icon 1
        try {
            // getDrawableId turns the entry's icon name into a drawable id; 0 means none was found
            // and the icon stays GONE. Failures are logged and leave the label without an icon.
            int actionResourceOne = dimens.getDrawableId(notifications.get(position).btnResourceOne);
            if (actionResourceOne != 0) {
                holder.actionIcon1.setImageResource(actionResourceOne);
                holder.actionIcon1.setVisibility(View.VISIBLE);
            }
        } catch (Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error5 = " + e, 0);
        }

        // Set Button Icon  2
        try {
            int actionResourceTwo = dimens.getDrawableId(notifications.get(position).btnResourceTwo);
            if (actionResourceTwo != 0) {
                holder.actionIcon2.setImageResource(actionResourceTwo);
                holder.actionIcon2.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, "NV-NRCA", "Error6 = " + e, 0);
        }
        // Target "5" hides a button by writing GONE into the entry itself, so the change stays for
        // every later bind of this entry.
        if (holder.details.btnTargetOne.equals("5")){
            holder.details.buttonOneVisibility = View.GONE;
        }
        if(holder.details.btnTargetTwo.equals("5")){
            holder.details.buttonTwoVisibility = View.GONE;
        }

        // buttonsVisibility from the entry sets the whole button row and the line above it before
        // the per-button cases below adjust them.
        holder.actionLayout.setVisibility(holder.details.buttonsVisibility);
        holder.lineView.setVisibility(holder.details.buttonsVisibility);
        // Each of these two checks handles one order: one button's target is "5" and the other is
        // already GONE. Either way the row and the line are hidden and the row is shrunk to zero
        // size.
        if (holder.details.btnTargetTwo.equals("5") && holder.details.buttonOneVisibility == View.GONE)
        {
            holder.details.buttonTwoVisibility = View.GONE;
            holder.lineView.setVisibility(View.GONE);
            holder.actionLayout.setVisibility(View.GONE);
            holder.actionLayout.setLayoutParams(new LinearLayout.LayoutParams(0,0));

        }
        if(holder.details.btnTargetOne.equals("5") && holder.details.buttonTwoVisibility == View.GONE){
            holder.details.buttonOneVisibility = View.GONE;
            holder.lineView.setVisibility(View.GONE);
            holder.actionLayout.setVisibility(View.GONE);
            holder.actionLayout.setLayoutParams(new LinearLayout.LayoutParams(0,0));
        }
        // A weight of 2 equals the row's weight sum, so a single visible button takes the full
        // width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2);

        final float nv_btn_radius;
        // Same resource and fallback of 9 as the button radius in onCreateViewHolder, converted
        // here with dpToPxFloat.
        int nv_btn_radiusID = context.getResources().getIdentifier("nv_center_cardview_radius" , "integer" , context.getPackageName());
        if(nv_btn_radiusID != 0){
            int r = context.getResources().getInteger(nv_btn_radiusID);
            if(r >= 0){
                nv_btn_radius = r;
            }else{
                nv_btn_radius = 9;
            }
        }else{
            nv_btn_radius = 9;
        }
        // Only the first button shows: it takes the full-width weight, the second collapses to
        // zero size, and the first gets a fresh background with rounded bottom corners.
        if(holder.details.buttonOneVisibility == View.VISIBLE && holder.details.buttonTwoVisibility == View.GONE){
            holder.actionContainer1.setLayoutParams(params);
            holder.actionContainer1.setVisibility(View.VISIBLE);
            holder.actionContainer2.setVisibility(View.GONE);
            holder.actionContainer2.setLayoutParams(new LinearLayout.LayoutParams(0,0));

            GradientDrawable nv_gd_cta_1 = new GradientDrawable();
            nv_gd_cta_1.setCornerRadii(new float[]{0f, 0f, 0f, 0f, dimens.dpToPxFloat(nv_btn_radius), dimens.dpToPxFloat(nv_btn_radius), dimens.dpToPxFloat(nv_btn_radius), dimens.dpToPxFloat(nv_btn_radius)});
            int nvFirstBtnBgColorID = context.getResources().getIdentifier("nv_center_cta_firstBgColor" , "color" , context.getPackageName());
            if(nvFirstBtnBgColorID != 0){
                nv_gd_cta_1.setColor(context.getResources().getColor(nvFirstBtnBgColorID));
            }else{
                nv_gd_cta_1.setColor(Color.parseColor("#ffffff"));
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                holder.actionContainer1.setBackground(nv_gd_cta_1);
            }
        }
        // Only the second button shows: the divider is hidden too, and the second gets the full
        // width and its own rounded background.
        if(holder.details.buttonTwoVisibility == View.VISIBLE && holder.details.buttonOneVisibility == View.GONE){
            holder.dividerView.setVisibility(View.GONE);
            holder.actionContainer2.setLayoutParams(params);
            holder.actionContainer2.setVisibility(View.VISIBLE);
            holder.actionContainer1.setVisibility(View.GONE);
            holder.actionContainer1.setLayoutParams(new LinearLayout.LayoutParams(0,0));

            GradientDrawable nv_gd_cta_2 = new GradientDrawable();
            nv_gd_cta_2.setCornerRadii(new float[]{0f, 0f, 0f, 0f, dimens.dpToPxFloat(nv_btn_radius), dimens.dpToPxFloat(nv_btn_radius), dimens.dpToPxFloat(nv_btn_radius), dimens.dpToPxFloat(nv_btn_radius)});
            int nvSecBtnBgColorID = context.getResources().getIdentifier("nv_center_cta_secondBgColor" , "color" , context.getPackageName());
            if(nvSecBtnBgColorID != 0){
                nv_gd_cta_2.setColor(context.getResources().getColor(nvSecBtnBgColorID));
            }else{
                nv_gd_cta_2.setColor(Color.parseColor("#ffffff"));
            }
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                holder.actionContainer2.setBackground(nv_gd_cta_2);
            }
        }
        // Both visible: the divider and both containers are shown, keeping the weights set in
        // onCreateViewHolder.
        if(holder.details.buttonTwoVisibility == View.VISIBLE && holder.details.buttonOneVisibility == View.VISIBLE){
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.actionContainer2.setVisibility(View.VISIBLE);
            holder.actionContainer1.setVisibility(View.VISIBLE);
        }
        // Type "3" falls back to Previous and Next because the slider uses the two buttons for
        // navigation. Other types keep whatever label the view already had when no title is given.
        if (holder.details.type.equals("3")) {
            if(holder.details.btnTitleOne!=null && !holder.details.btnTitleOne.isEmpty()){
                holder.actionText1.setText(holder.details.btnTitleOne);
            }else{
                holder.actionText1.setText("Previous");
            }
        }
        else{
            if(holder.details.btnTitleOne!=null && !holder.details.btnTitleOne.isEmpty()){
                holder.actionText1.setText(holder.details.btnTitleOne);
            }
        }
        // First button: the statistic with value "1", then its target. After any target, including
        // unknown ones, the list screen closes when dismissCode equals RESULT_FIRST_USER. For type
        // "3" this listener is replaced by the slider's previous handler once the slider bitmaps
        // are cached.
        holder.actionContainer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    sendInboxClick("clickType", "1", holder.details.notificationId);
                } catch (Exception e){
                    Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error22 = " + e,0);
                }
                try {
                    switch (holder.details.btnTargetOne) {
                        case "1":
                            actionLauncher.openUrl(holder.details.btnUrlOne);
                            break;
                        case "2":
                            actionLauncher.launchApp(holder.details.btnUrlOne, false);
                            break;
                        case "3":
                            actionLauncher.shareText(holder.details.btnUrlOne, false);
                            break;
                        case "4":
                            actionLauncher.dialNumber(holder.details.btnUrlOne, false);
                            break;
                        case "0":
                            try {
                                // Same extras as the row click, but with the first button's URL,
                                // clickType "1" and callToAction 1; a failure here is swallowed
                                // without logging.
                                Intent intent = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("NextActivity", holder.details.btnUrlOne);
                                intent.putExtra("actionParamsArray", holder.details.actionParams.toString());
                                intent.putExtra("type", holder.details.type);
                                intent.putExtra("actionExtra", holder.details.copy);
                                intent.putExtra("nid", holder.details.notificationId);
                                intent.putExtra("sid", holder.details.notificationId);
                                intent.putExtra("isFromNC", true);
                                intent.putExtra("clickType", "1");
                                intent.putExtra("callToAction", 1);
                                context.startActivity(intent);
                            } catch (Exception e) {
                            }
                            break;
                    }
                    if (activity.dismissCode == Activity.RESULT_FIRST_USER) {
                        activity.finish();
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error7 = " + e,0);
                }
            }

        });
        if(holder.details.type.equals("3")){
            if(holder.details.btnTitleTwo!=null && !holder.details.btnTitleTwo.isEmpty()){
                holder.actionText2.setText(holder.details.btnTitleTwo);
            }else{
                holder.actionText2.setText("Next");
            }
        }
        else{
            if(holder.details.btnTitleTwo!=null && !holder.details.btnTitleTwo.isEmpty()){
                holder.actionText2.setText(holder.details.btnTitleTwo);
            }
        }
        // Second button mirrors the first with its own URL and target, statistic value "2" and
        // callToAction 2. For type "3" the slider's next handler replaces it once the bitmaps are
        // cached.
        holder.actionContainer2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    sendInboxClick("clickType", "2", holder.details.notificationId);
                } catch (Exception e){
                    Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error23 = " + e,0);
                }
                try {
                    switch (holder.details.btnTargetTwo) {
                        case "1":
                            actionLauncher.openUrl(holder.details.btnUrlTwo);
                            break;
                        case "2":
                            actionLauncher.launchApp(holder.details.btnUrlTwo, false);
                            break;
                        case "4":
                            actionLauncher.dialNumber(holder.details.btnUrlTwo, false);
                            break;
                        case "3":
                            actionLauncher.shareText(holder.details.btnUrlTwo, false);
                            break;
                        case "0":
                            try {
                                Intent intent = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("NextActivity", holder.details.btnUrlTwo);
                                intent.putExtra("actionParamsArray", holder.details.actionParams.toString());
                                intent.putExtra("type", holder.details.type);
                                intent.putExtra("actionExtra", holder.details.copy);
                                intent.putExtra("nid", holder.details.notificationId);
                                intent.putExtra("sid", holder.details.notificationId);
                                intent.putExtra("isFromNC", true);
                                intent.putExtra("clickType", "2");
                                intent.putExtra("callToAction", 2);
                                context.startActivity(intent);
                            } catch (Exception e) {
                            }
                            break;
                    }
                    if (activity.dismissCode == Activity.RESULT_FIRST_USER) {
                        activity.finish();
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error8 = " + e,0);
                }
            }
        });

        // A cached icon bitmap from an earlier bind or download is reused; otherwise the icon
        // string decides between downloading and the app icon.
        if (holder.details.iconBm == null) {

            if (holder.details.icon == null || holder.details.icon.equals("null") || holder.details.icon.isEmpty())
            {
                // With no URL, an empty one or the literal text "null", the spinner is shrunk to
                // 0x0 because no download will show it. The bitmap from getAppIcon for this
                // package is used instead.
                holder.iconProgress.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams temParams = new RelativeLayout.LayoutParams(0,0);
                holder.iconProgress.setLayoutParams(temParams);
                defaultIcon = dimens.getAppIcon(context.getPackageManager(),context.getPackageName());
                holder.iconImage.setImageBitmap(createCircularBitmap(defaultIcon, iconWidth, iconHeight));
                holder.details.iconBm = defaultIcon;
            }
            else if (holder.details.icon.endsWith(".jpg") || holder.details.icon.endsWith(".jpeg") || holder.details.icon.endsWith(".png"))
            {
                // Only strings ending exactly in .jpg, .jpeg or .png are downloaded, in lowercase;
                // the task runs on the shared thread pool and writes the result back into the
                // entry.
                UrlImageTask task = new UrlImageTask(holder.iconImage, position,holder.details.icon, holder.details, holder.iconProgress);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.details.icon);
            }
            else
            {
                // Any other icon string falls back to the app's own icon, cached in the entry so
                // later binds skip this check.
                defaultIcon = dimens.getAppIcon(context.getPackageManager(), context.getPackageName());
                holder.iconImage.setImageBitmap(createCircularBitmap(defaultIcon, iconWidth, iconHeight));
                holder.details.iconBm = defaultIcon;
            }

            if (holder.details.icon != null && (holder.details.icon.endsWith(".jpg") || holder.details.icon.endsWith(".jpeg") || holder.details.icon.endsWith(".png"))) {
                UrlImageTask task = new UrlImageTask(holder.iconImage, position,holder.details.icon, holder.details, holder.iconProgress);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.details.icon);
            }
            else
            {
                defaultIcon = dimens.getAppIcon(context.getPackageManager(), context.getPackageName());
                holder.iconImage.setImageBitmap(createCircularBitmap(defaultIcon, iconWidth, iconHeight));
                holder.details.iconBm = defaultIcon;
            }
        }
        else
        {
            // The cached bitmap is the unclipped original, so the circle is cut again on each
            // bind.
            holder.iconImage.setImageBitmap(createCircularBitmap(holder.details.iconBm, iconWidth, iconHeight));
        }

        // Rich image
        if(holder.details != null && !holder.details.type.isEmpty() && holder.details.type.equals("2")){
            holder.nextButton.setVisibility(View.GONE);
            holder.prevButton.setVisibility(View.GONE);
            holder.gifImage.setVisibility(View.GONE);
            holder.gifLayout.setVisibility(View.GONE);
            holder.thumbnailImage.setVisibility(View.GONE);
            // The entry caches the unprocessed download; BitmapProcessor runs again on each
            // display.
            if (holder.details.richImageBitmap == null) {
                ImageDownloadTask task = new ImageDownloadTask(new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            holder.richImage.setImageBitmap(BitmapProcessor.getInstance(context).process(bitmap));
                            holder.details.richImageBitmap = bitmap;
                        } else {
                            // A failed download hides the rich area and leaves the entry's bitmap
                            // null, so the next bind of this row tries again.
                            holder.richImage.setVisibility(View.GONE);
                            holder.richLayout.setVisibility(View.GONE);
                        }
                    }
                }, holder.richProgress);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.details.richImageUrl);
            } else {
                holder.richImage.setImageBitmap(BitmapProcessor.getInstance(context).process(holder.details.richImageBitmap));
            }

        }
        // GIF animation
        else if(holder.details != null && !holder.details.type.isEmpty() && holder.details.type.equals("5")){
            holder.richImage.setVisibility(View.GONE);
            holder.nextButton.setVisibility(View.GONE);
            holder.prevButton.setVisibility(View.GONE);
            holder.richLayout.setVisibility(View.VISIBLE);
            holder.gifLayout.setVisibility(View.VISIBLE);
            holder.gifImage.setVisibility(View.VISIBLE);

            // With no cached animation, AnimationLoadTask loads it for this entry, using the
            // rich-area spinner.
            if (holder.details.gifAnimation == null) {
                AnimationLoadTask loadTask = new AnimationLoadTask(holder.gifImage, position, holder.richProgress, holder.details);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // A cached animation is set as the view's background and restarted, with the play
                // icon hidden while it runs.
                holder.gifImage.setBackgroundDrawable(notifications.get(position).gifAnimation);
                notifications.get(position).gifAnimation.start();
                notifications.get(position).thumbnailView.setVisibility(View.INVISIBLE);
                holder.gifImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping toggles playback; when stopped, the play icon reached through
                        // the entry's thumbnailView is shown again.
                        if (notifications.get(position).gifAnimation.isRunning()) {
                            notifications.get(position).gifAnimation.stop();
                            notifications.get(position).thumbnailView.setVisibility(View.VISIBLE);
                        } else {
                            notifications.get(position).gifAnimation.start();
                            notifications.get(position).thumbnailView.setVisibility(View.INVISIBLE);
                        }

                    }
                });
            }
        }
        // Image slider driven by the action buttons
        else if(holder.details != null && !holder.details.type.isEmpty() && holder.details.type.equals("3")){
            holder.nextButton.setVisibility(View.GONE);
            holder.prevButton.setVisibility(View.GONE);
            holder.gifLayout.setVisibility(View.GONE);
            holder.gifImage.setVisibility(View.GONE);
            holder.thumbnailImage.setVisibility(View.GONE);
            holder.actionContainer1.setVisibility(View.VISIBLE);
            holder.actionContainer2.setVisibility(View.VISIBLE);
            holder.richImage.setVisibility(View.VISIBLE);
            holder.richLayout.setVisibility(View.VISIBLE);

            if (holder.details.sliderBitmaps==null) {

                // With nothing cached, NotificationSliderTask gets the image, both button
                // containers, the spinner, the rich layout and the whole list to load this
                // position's slider images.
                NotificationSliderTask sliderTask = new NotificationSliderTask(holder.richImage, position,holder.actionContainer1,holder.actionContainer2,holder.richProgress,holder.richLayout,notifications);
                sliderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                try {
                    final int richImageCount = notifications.get(position).sliderBitmaps.size();
                    // An index equal to the count is pulled back to the last image: with 3 images,
                    // index 3 becomes 2.
                    if (holder.details.sliderIndex == richImageCount) {
                        holder.details.sliderIndex = holder.details.sliderIndex - 1;
                    }
                    final Bitmap bitmap = notifications.get(position).sliderBitmaps.get(holder.details.sliderIndex);
                    holder.richImage.setImageBitmap(bitmap);
                    // Next moves one step and clamps at the last image: with 3 images it goes 0,
                    // 1, 2 and then stays at 2.
                    holder.actionContainer2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (holder.details.sliderIndex < richImageCount) {
                                holder.details.sliderIndex = holder.details.sliderIndex + 1;
                                if (holder.details.sliderIndex >= richImageCount - 1) {
                                    holder.details.sliderIndex = richImageCount - 1;
                                }
                                Bitmap bitmap1 = notifications.get(position).sliderBitmaps.get(holder.details.sliderIndex);
                                holder.richImage.setImageBitmap(bitmap1);
                            }
                        }
                    });

                    // Previous moves one step back and clamps at 0: 2, 1, 0 and then stays at 0.
                    holder.actionContainer1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (holder.details.sliderIndex >= 0 && holder.details.sliderIndex < richImageCount) {
                                holder.details.sliderIndex = holder.details.sliderIndex - 1;
                                if (holder.details.sliderIndex == -1) {
                                    holder.details.sliderIndex = 0;
                                }
                                Bitmap bitmap1 = notifications.get(position).sliderBitmaps.get(holder.details.sliderIndex);
                                holder.richImage.setImageBitmap(bitmap1);
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error13 = " + e,0);
                    // An error while preparing the slider ends the bind here, so the image click
                    // handler below is not set.
                    return;
                }

                try {
                    // Read directly from R, so the resource must exist at build time; only the
                    // value 0 makes the slider images clickable.
                    int enableClickEvent = context.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick);

                    if(enableClickEvent ==0){
                        holder.richImage.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {

                                // Each of the first three indexes uses its own target and value.
                                // Target "0" treats the value as a class name and starts it
                                // through ActionHandler.startActionIntent with the entry's action
                                // parameters; "1" opens it as a URL; "2" launches it as an app;
                                // other targets do nothing. Any higher index is only logged.
                                if(holder.details.sliderIndex == 0){

                                    String imageTarget = notifications.get(position).sliderTargets.get(0);
                                    String imageTargetUrl = notifications.get(position).sliderTargetValues.get(0);

                                    if (imageTarget.equals("0")) {
                                        try {

                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionLauncher.startActionIntent(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error9 = " + e,0);
                                        }

                                    } else if (imageTarget.equals("1")) {
                                        actionLauncher.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionLauncher.launchApp(imageTargetUrl, false);
                                    }

                                }else if(holder.details.sliderIndex == 1){

                                    String imageTarget = notifications.get(position).sliderTargets.get(1);
                                    String imageTargetUrl = notifications.get(position).sliderTargetValues.get(1);

                                    if (imageTarget.equals("0")) {
                                        try {

                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionLauncher.startActionIntent(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error10 = " + e,0);
                                        }

                                    } else if (imageTarget.equals("1")) {
                                        actionLauncher.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionLauncher.launchApp(imageTargetUrl, false);
                                    }


                                }else if(holder.details.sliderIndex == 2){
                                    String imageTarget = notifications.get(position).sliderTargets.get(2);
                                    String imageTargetUrl = notifications.get(position).sliderTargetValues.get(2);

                                    if (imageTarget.equals("0")) {
                                        try {

                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionLauncher.startActionIntent(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error11 = " + e,0);
                                        }

                                    } else if (imageTarget.equals("1")) {
                                        actionLauncher.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionLauncher.launchApp(imageTargetUrl, false);
                                    }

                                }else{
                                    Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Found Wrong Index", 2);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error12 = " + e,0);
                }
            }
        }
        // Image carousel with next and previous buttons
        else if(holder.details != null && !holder.details.type.isEmpty() && holder.details.type.equals("6")){
            holder.richImage.setVisibility(View.VISIBLE);
            holder.richLayout.setVisibility(View.VISIBLE);
            holder.prevButton.setVisibility(View.VISIBLE);
            holder.nextButton.setVisibility(View.VISIBLE);
            holder.gifImage.setVisibility(View.GONE);
            holder.gifLayout.setVisibility(View.GONE);
            holder.thumbnailImage.setVisibility(View.GONE);
            if (holder.details.carouselBitmaps==null) {

                // With nothing cached, CarouselImageTask gets the image, both navigation buttons,
                // the spinner, the rich layout and the whole list.
                CarouselImageTask imageTask = new CarouselImageTask(holder.richImage, position, holder.nextButton, holder.prevButton, holder.richProgress, holder.richLayout, notifications);
                imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                try {
                    // Previous starts hidden and the index sets the buttons. With 2 images, index
                    // 1 shows previous only. With 3 images, index 1 shows both and index 2 shows
                    // previous only.
                    holder.prevButton.setVisibility(View.INVISIBLE);
                    final int carouselCount = notifications.get(position).carouselBitmaps.size();
                    if (holder.details.carouselIndex == carouselCount) {
                        holder.details.carouselIndex = holder.details.carouselIndex - 1;
                    }
                    if (carouselCount == 2) {
                        if (holder.details.carouselIndex == 1) {
                            holder.prevButton.setVisibility(View.VISIBLE);
                            holder.nextButton.setVisibility(View.INVISIBLE);
                        } else {
                            holder.prevButton.setVisibility(View.INVISIBLE);
                            holder.nextButton.setVisibility(View.VISIBLE);
                        }
                    }
                    if (carouselCount == 3) {
                        if (holder.details.carouselIndex == 1) {
                            holder.prevButton.setVisibility(View.VISIBLE);
                        }
                        if (holder.details.carouselIndex == 2) {
                            holder.prevButton.setVisibility(View.VISIBLE);
                            holder.nextButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    final Bitmap bitmap = notifications.get(position).carouselBitmaps.get(holder.details.carouselIndex);
                    holder.richImage.setImageBitmap(bitmap);
                    holder.nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Next moves forward, clamps at the last image and hides itself there;
                            // previous always becomes visible after a step forward.
                            if (holder.details.carouselIndex < carouselCount) {
                                holder.details.carouselIndex = holder.details.carouselIndex + 1;
                                if (holder.details.carouselIndex >= carouselCount - 1) {
                                    holder.details.carouselIndex = carouselCount - 1;
                                }
                                if (holder.details.carouselIndex == carouselCount - 1) {
                                    holder.nextButton.setVisibility(View.INVISIBLE);
                                }
                                holder.prevButton.setVisibility(View.VISIBLE);
                                Bitmap bitmap1 = notifications.get(position).carouselBitmaps.get(holder.details.carouselIndex);
                                holder.richImage.setImageBitmap(bitmap1);

                            }
                        }
                    });

                    holder.prevButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Previous shows next again, steps back, clamps at 0 and hides itself
                            // at the first image.
                            if (holder.details.carouselIndex >= 0 && holder.details.carouselIndex < carouselCount) {
                                holder.nextButton.setVisibility(View.VISIBLE);
                                holder.details.carouselIndex = holder.details.carouselIndex - 1;
                                if (holder.details.carouselIndex == -1) {
                                    holder.details.carouselIndex = 0;
                                }
                                if (holder.details.carouselIndex == 0) {
                                    holder.prevButton.setVisibility(View.INVISIBLE);
                                }
                                Bitmap bitmap1 = notifications.get(position).carouselBitmaps.get(holder.details.carouselIndex);
                                holder.richImage.setImageBitmap(bitmap1);

                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error18 = " + e,0);
                    return;
                }

                try {
                    int enableClickEvent = context.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick);

                    if(enableClickEvent == 0){
                        holder.richImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Same per-index dispatch as the slider, using the carousel's
                                // targets and values; an index above 2 does nothing and is not
                                // logged.
                                if(holder.details.carouselIndex == 0){

                                    String imageTarget = notifications.get(position).carouselTargets.get(0);
                                    String imageTargetUrl = notifications.get(position).carouselTargetValues.get(0);

                                    if (imageTarget.equals("0")) {
                                        try {

                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionLauncher.startActionIntent(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error14 = " + e,0);
                                        }

                                    } else if (imageTarget.equals("1")) {
                                        actionLauncher.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionLauncher.launchApp(imageTargetUrl, false);
                                    }

                                }else if(holder.details.carouselIndex == 1){

                                    String imageTarget = notifications.get(position).carouselTargets.get(1);
                                    String imageTargetUrl = notifications.get(position).carouselTargetValues.get(1);
                                    if (imageTarget.equals("0")) {
                                        try {

                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionLauncher.startActionIntent(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error15 = " + e,0);
                                        }

                                    } else if (imageTarget.equals("1")) {
                                        actionLauncher.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionLauncher.launchApp(imageTargetUrl, false);
                                    }


                                }else if(holder.details.carouselIndex == 2){
                                    String imageTarget = notifications.get(position).carouselTargets.get(2);
                                    String imageTargetUrl = notifications.get(position).carouselTargetValues.get(2);

                                    if (imageTarget.equals("0")) {
                                        try {

                                            Intent intent = new Intent(context, Class.forName(imageTargetUrl));
                                            JSONArray actionParams = notifications.get(position).actionParams;
                                            actionLauncher.startActionIntent(intent, actionParams, 0);
                                        } catch (ClassNotFoundException e) {
                                            Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error16 = " + e,0);
                                        }

                                    } else if (imageTarget.equals("1")) {
                                        actionLauncher.openUrl(imageTargetUrl);
                                    } else if (imageTarget.equals("2")) {
                                        actionLauncher.launchApp(imageTargetUrl, false);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error17 = " + e,0);
                }
            }
        }
        else{
            // Any other type, including an empty one, hides every rich-media view, leaving a
            // text-only row.
            holder.nextButton.setVisibility(View.GONE);
            holder.prevButton.setVisibility(View.GONE);
            holder.richImage.setVisibility(View.GONE);
            holder.gifImage.setVisibility(View.GONE);
            holder.gifLayout.setVisibility(View.GONE);
            holder.thumbnailImage.setVisibility(View.GONE);
            holder.richLayout.setVisibility(View.GONE);
        }
    }

    public void setRemoveListener(RemoveNotificationOnClickInterface removeNotificationInterface) {
        // Assigns the static field, so the listener applies to all adapter instances, not just
        // this one.
        removeListener = removeNotificationInterface;
    }

    /**
     * Returning the position makes every position its own view type, so RecyclerView builds a
     * separate view for each row and never rebinds one row's view to another.
     */
    public int getItemViewType(int position) { return position; }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        // All binding logic lives in bindNotification.
        bindNotification(holder, position);
    }

    /**
     * Holds the views that onCreateViewHolder created, found again by the ids assigned there;
     * bindNotification fills them and stores the row's entry in details.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleText;
        TextView messageText;
        TextView timeText;
        ImageView iconImage;
        ImageView richImage;
        LinearLayout rowLayout;
        LinearLayout actionLayout;
        LinearLayout actionContainer1;
        LinearLayout actionContainer2;
        ImageView actionIcon1;
        ImageView actionIcon2;
        TextView actionText1;
        TextView actionText2;
        TextView summaryText;
        TextView couponText;

        ProgressBar iconProgress;
        ProgressBar richProgress;
        RelativeLayout richLayout;
        NotificationsListDetails details;
        FrameLayout gifLayout;
        ImageView gifImage;
        ImageView thumbnailImage;
        Button nextButton;
        Button prevButton;
        View dividerView;
        View lineView;



        public NotificationViewHolder(View view)
        {
            super(view);
            // rowLayout is the inflated root layout and the view that receives the row-body click.
            rowLayout = view.findViewById(R.id.row_mainLayout);
            LinearLayout nv_row_ml2 = view.findViewById(R.id.nv_row_subMainLL);
            LinearLayout nv_row_descriptionLL = view.findViewById(R.id.nv_row_descriptionLL);
            LinearLayout nv_cardView = view.findViewById(R.id.nv_row_cardViewLL);
            actionLayout = view.findViewById(R.id.nv_row_actionBtnMainLL);
            actionContainer1 = view.findViewById(R.id.nv_row_btnLL1);
            actionContainer2 = view.findViewById(R.id.nv_row_btnLL2);
            RelativeLayout nv_timeRL = view.findViewById(R.id.nv_row_timeRL);
            richLayout = view.findViewById(R.id.nv_row_richRL);
            iconImage = view.findViewById(R.id.nv_row_iconIV);
            richImage = view.findViewById(R.id.nv_row_richIV);
            actionIcon1 = view.findViewById(R.id.nv_row_btnIV1);
            actionIcon2 = view.findViewById(R.id.nv_row_btnIV2);
            dividerView = view.findViewById(R.id.nv_row_actionBtnDivider);
            lineView = view.findViewById(R.id.nv_row_line);
            timeText = view.findViewById(R.id.nv_row_timeTV);
            titleText = view.findViewById(R.id.nv_row_titleTV);
            messageText = view.findViewById(R.id.nv_row_msgTV);
            summaryText = view.findViewById(R.id.nv_row_summaryTV);
            couponText = view.findViewById(R.id.nv_row_couponTV);
            actionText1 = view.findViewById(R.id.nv_row_abTV1);
            actionText2 = view.findViewById(R.id.nv_row_abTV2);
            iconProgress = view.findViewById(R.id.nv_progressBar);
            richProgress = view.findViewById(R.id.nv_richImagePB);
            gifImage = view.findViewById(R.id.nv_gifIv);
            thumbnailImage = view.findViewById(R.id.nv_thumbnail);
            gifLayout = view.findViewById(R.id.nv_gifLL);
            nextButton = view.findViewById(R.id.nv_nextBtn);
            prevButton = view.findViewById(R.id.nv_prevBtn);
        }
    }

    // Defining the Inner Class for showing the icon
    public class UrlImageTask extends AsyncTask<String, Integer, Bitmap>
    {
        /**
         * Downloads one icon for a row and caches the result, or the app-icon fallback, in the
         * given entry.
         */
        ImageView imageView;
        NotificationsListDetails details;
        ProgressBar progressBar;
        InputStream stream = null;
        Bitmap bitmap = null;
        int progress = 0;
        public UrlImageTask(ImageView imageView, int position, String url, NotificationsListDetails details, ProgressBar progressBar)
        {
            // Only the image view, entry and spinner are kept; the position and URL arguments are
            // not stored, and the URL reaches doInBackground through execute.
            this.imageView = imageView;
            this.details = details;
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the download, showing the icon spinner.
            if (this.progressBar != null)
            {
                this.progressBar.setVisibility(View.VISIBLE);
            }
        }

        protected Bitmap loadBitmap(String... url)
        {
            try
            {
                // Runs on a background thread. Any failure, including a bad URL or an undecodable
                // stream, leaves the bitmap null.
                stream = new URL(url[0]).openStream();
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception e)
            {
                bitmap = null;
            }

            // Step the progress bar in fixed delays after the download
            while (progress < 5)
            {
                // Always five steps of 500 ms, 2.5 seconds in total, even after a failed download.
                // Progress is published only for a decoded bitmap: 20, 40, 60, 80, 100.
                SystemClock.sleep(500);
                progress++;
                if (bitmap != null) {
                    publishProgress(progress * 20);
                }
            }
            return bitmap;
        }

        protected void updateProgress(Integer... values)
        {
            if (this.progressBar != null)
            {
                // Runs on the UI thread through onProgressUpdate.
                this.progressBar.setProgress(values[0]);
            }
        }

        protected void showBitmap(Bitmap imgBitmap)
        {
            // Runs on the UI thread from onPostExecute; the spinner is hidden first, so the check
            // below always passes.
            super.onPostExecute(imgBitmap);
            this.progressBar.setVisibility(View.INVISIBLE);
            if(this.progressBar.getVisibility() == View.INVISIBLE)
            {
                if (imgBitmap != null)
                {
                    // The circular copy is shown and the original is cached in the entry, so
                    // rebinding the row uses it without a new download.
                    this.imageView.setImageBitmap(createCircularBitmap(imgBitmap, iconWidth, iconHeight));
                    details.iconBm = imgBitmap;
                }
                if (imgBitmap == null)
                {
                    // After a failed download the app icon is shown and cached instead, so later
                    // binds do not retry the download.
                    imgBitmap = dimens.getAppIcon(context.getPackageManager(), context.getPackageName());
                    this.imageView.setImageBitmap(createCircularBitmap(imgBitmap, iconWidth, iconHeight));
                    details.iconBm = imgBitmap;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Delegates to updateProgress.
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Bitmap imgBitmap)
        {
            // Delegates to showBitmap.
            showBitmap(imgBitmap);
        }

        @Override
        protected Bitmap doInBackground(String... url)
        {
            // Delegates to loadBitmap on the background thread.
            return loadBitmap(url);
        }
    }
    /**
     * Downloads one image and passes the result, or null on failure, to a callback on the UI
     * thread instead of touching views itself.
     */
    public class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {
        Bitmap downloadedBitmap;
        ProgressBar progressBar;
        public BitmapCallback callback;
        int progress = 0;
        public ImageDownloadTask(BitmapCallback bitmapCallback, ProgressBar progressBar) {
            this.callback = bitmapCallback;
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (this.progressBar != null)
            {
                this.progressBar.setVisibility(View.VISIBLE);
            }
        }

        protected Bitmap loadBitmap(String... urls) {
            String urldisplay = urls[0];
            try {
                // Any failure is logged and leaves downloadedBitmap null, which the callback
                // receives.
                InputStream in = new URL(urldisplay).openStream();
                downloadedBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR,"NV-NRCA","Error19 = " + e,1);
            }

            // Step the progress bar in fixed delays after the download
            while (progress < 10)
            {
                // Always ten steps of 500 ms, 5 seconds in total; progress 10, 20 up to 100 is
                // published only for a decoded bitmap.
                SystemClock.sleep(500);
                progress++;
                if (downloadedBitmap != null)
                {
                    publishProgress(progress * 10);
                }
            }
            return downloadedBitmap;
        }

        protected void updateProgress(Integer... values)
        {
            if (this.progressBar != null)
            {
                this.progressBar.setProgress(values[0]);
            }
        }

        protected void showBitmap(Bitmap bitmap) {
            // The spinner is hidden before the callback runs, so the callback sees the finished
            // state whether the bitmap is null or not.
            progressBar.setVisibility(View.INVISIBLE);
            callback.onBitmapLoaded(bitmap);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Runs on the UI thread, so the callback may update views directly.
            showBitmap(bitmap);
        }

        @Override
        protected Bitmap doInBackground(String... urls)
        {
            // Only the first URL passed to execute is used.
            return loadBitmap(urls);
        }
    }

}
