/*
 * Builds a horizontal bar 50 dp tall in code, holding an icon, a bold title and a close button
 * that finishes the activity. forActivity stores the activity in a static field that
 * createActionBar and the close listener read later, so it must be called first. Each colour, size
 * and image is chosen in order from the explicit argument, then an optional app resource looked up
 * by name, then a built-in default. Images given as URLs load on the thread pool and appear when
 * their download callback runs, after the bar has already been returned.
 */
package io.github.elnerix.bot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.elnerix.R;
import io.github.elnerix.image.BitmapDownloadTask;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.IconLoader;

public class ActionBarFactory {
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    private IconLoader iconLoader;

    /**
     * Sets the static activity before creating the factory, because createActionBar has no
     * activity parameter of its own.
     */
    public static ActionBarFactory forActivity(Activity context){
        activity=context;
        return new ActionBarFactory();
    }

    LinearLayout createActionBar(String nv_headerBgColor, String nv_botName, String nv_headerTextColor, String nv_icon) {
        iconLoader=IconLoader.getInstance(activity);
        final LinearLayout nv_actionBarLL=new LinearLayout(activity);
        LinearLayout.LayoutParams nv_actionBarLL_params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,iconLoader.dpToPx(50));
        nv_actionBarLL.setLayoutParams(nv_actionBarLL_params);
        nv_actionBarLL.setOrientation(LinearLayout.HORIZONTAL);
        nv_actionBarLL.setPadding(iconLoader.dpToPx(10),iconLoader.dpToPx(9),iconLoader.dpToPx(5), iconLoader.dpToPx(9));
        // getIdentifier returns 0 when the app defines no colour of that name, which selects the
        // white fallback below. Color.parseColor throws IllegalArgumentException on a string it
        // cannot read, such as "blue1".
        int nvAbBgKey=activity.getResources().getIdentifier("nvCBHeaderBg","color",activity.getPackageName());
        if(nv_headerBgColor!=null&&!nv_headerBgColor.isEmpty()){
            nv_actionBarLL.setBackgroundColor(Color.parseColor(nv_headerBgColor));
        }else if(nvAbBgKey!=0){
            int nvAbBgColor=activity.getResources().getColor(nvAbBgKey);
            nv_actionBarLL.setBackgroundColor(nvAbBgColor);
        }else {
            nv_actionBarLL.setBackgroundColor(Color.WHITE);
        }
        final ImageView nv_iconIV=new ImageView(activity);
        LinearLayout.LayoutParams nv_iconIV_params=new LinearLayout.LayoutParams(iconLoader.dpToPx(45),ViewGroup.LayoutParams.MATCH_PARENT);
        nv_iconIV.setLayoutParams(nv_iconIV_params);
        nv_actionBarLL.addView(nv_iconIV);
        if(nv_icon!=null&&!nv_icon.isEmpty()){
            // The ImageView stays empty until the download callback delivers a bitmap; the bar is
            // returned before that happens.
            BitmapDownloadTask nv_bmDownTask = new BitmapDownloadTask(output -> nv_iconIV.setImageBitmap(output));
            nv_bmDownTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,nv_icon);
        }else {
            Logger.log(Logger.LogLevel.INFO,"NV-CBA","No Specific icon-url found for chat-bot view. So, displaying app-icon.",0);
            Bitmap bitmap = iconLoader.getAppIcon(activity.getPackageManager(), activity.getPackageName());
            // The bundled default icon is used only when the app icon cannot be read as a bitmap.
            if (bitmap == null) {
                nv_iconIV.setImageDrawable(activity.getResources().getDrawable(R.drawable.nvdefaulticon));
            }else {
                nv_iconIV.setImageBitmap(bitmap);
            }
        }
        final TextView nv_abTitleTV=new TextView(activity);
        // Zero width with weight 1 makes the title take all the space left between the icon and
        // the close button.
        LinearLayout.LayoutParams nv_abTitleTV_params=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);
        nv_abTitleTV.setLayoutParams(nv_abTitleTV_params);
        nv_abTitleTV.setGravity(Gravity.CENTER_VERTICAL);
        // Changes the params object already attached to the view, so the margins still take
        // effect.
        nv_abTitleTV_params.setMargins(iconLoader.dpToPx(5),0,iconLoader.dpToPx(5),0);
        nv_abTitleTV.setMaxLines(2);
        nv_actionBarLL.addView(nv_abTitleTV);
        nv_abTitleTV.setTypeface(null, Typeface.BOLD);
        if(nv_botName!=null&&!nv_botName.isEmpty()){
            nv_abTitleTV.setText(nv_botName);
        }else {
            nv_abTitleTV.setText(AppHelper.getInstance(activity).getAppName());
        }
        int nvAbTextColorID=activity.getResources().getIdentifier("nvCBHeaderDefTitleTextColor","color",activity.getPackageName());
        if(nv_headerTextColor!=null&&!nv_headerTextColor.isEmpty()){
            nv_abTitleTV.setTextColor(Color.parseColor(nv_headerTextColor));
        }else if(nvAbTextColorID!=0){
            int nvTextColor=activity.getResources().getColor(nvAbTextColorID);
            // A resource colour that resolves to 0, which is fully transparent, is replaced with
            // white so the title stays visible.
            if(nvTextColor!=0){
                nv_abTitleTV.setTextColor(nvTextColor);
            }else {
                nv_abTitleTV.setTextColor(Color.WHITE);
            }
        }else {
            nv_abTitleTV.setTextColor(Color.WHITE);
        }
        int nv_abBtnSizeID=activity.getResources().getIdentifier("nvCBHeaderCloseBtnSize","integer",activity.getPackageName());
        int nv_abBtnSize;
        if(nv_abBtnSizeID!=0){
            nv_abBtnSize=activity.getResources().getInteger(nv_abBtnSizeID);
            // A missing resource or a value of zero or less both give 18 dp.
            if(nv_abBtnSize<=0){
                nv_abBtnSize=18;
            }
        }else {
            nv_abBtnSize=18;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        // The close button is a tenth of the display width in pixels; on a 1080 px wide screen
        // that is 108 px.
        int width = (display.getWidth() * 10) / 100;
        final int finalNv_abBtnSize = iconLoader.dpToPx(nv_abBtnSize);
        final ImageButton nv_abCloseIB=new ImageButton(activity);
        LinearLayout.LayoutParams nv_abCloseIB_params=new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        nv_abCloseIB.setLayoutParams(nv_abCloseIB_params);
        nv_abCloseIB.setBackgroundColor(Color.TRANSPARENT);
        nv_actionBarLL.addView(nv_abCloseIB);
        int nv_abCloseBtnID=activity.getResources().getIdentifier("nvCBHeaderCloseBtn","string",activity.getPackageName());
        // A one-element array so the download callback below can assign the bitmap; a lambda
        // cannot assign a local variable.
        final Bitmap bMap[] = {null};
        if(nv_abCloseBtnID!=0){
            String nv_abBtnImage = activity.getString(nv_abCloseBtnID);
            // The literal text "null" is treated like an empty value and gives the bundled cross
            // icon.
            if (nv_abBtnImage.isEmpty() || (nv_abBtnImage.equals("null"))) {
                bMap[0]= BitmapFactory.decodeResource(activity.getResources(), R.drawable.cross_nv_new);
            }else {
                int nv_imgDrawableID=activity.getResources().getIdentifier(nv_abBtnImage,"drawable",activity.getPackageName());
                // A value ending in .png, .jpg or .jpeg is handed to BitmapDownloadTask; any other
                // value is looked up as a drawable name in the app's resources.
                if(nv_abBtnImage.endsWith(".png")||nv_abBtnImage.endsWith(".jpg")||nv_abBtnImage.endsWith(".jpeg")){
                    BitmapDownloadTask closeIconTask = new BitmapDownloadTask(output -> {
                        if (output != null) {
                            iconLoader.setButtonImage(nv_abCloseIB, output, finalNv_abBtnSize);
                        } else {
                            // If the download yields no bitmap, the callback falls back to the
                            // bundled cross and applies it itself, because the check below has
                            // already run.
                            bMap[0] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cross_nv_new);
                            iconLoader.setButtonImage(nv_abCloseIB, bMap[0], finalNv_abBtnSize);
                        }
                    });
                    closeIconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nv_abBtnImage);
                }else {
                    if(nv_imgDrawableID!=0){
                        bMap[0] = BitmapFactory.decodeResource(activity.getResources(), nv_imgDrawableID);
                    }else {
                        bMap[0] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cross_nv_new);
                    }
                }
            }
        }else {
            bMap[0] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cross_nv_new);
        }
        // On the download path bMap[0] is still null here, so the image is applied only by the
        // callback.
        if (bMap[0] != null) {
            iconLoader.setButtonImage(nv_abCloseIB, bMap[0],finalNv_abBtnSize);
        }
        int nv_abCloseBtnColorFilterID=activity.getResources().getIdentifier("nv_CBHeaderCloseBtnColor","color",activity.getPackageName());
        if(nv_abCloseBtnColorFilterID!=0){
            // SRC_ATOP tints every opaque pixel of the close icon with the colour, white by
            // default.
            nv_abCloseIB.setColorFilter(activity.getResources().getColor(nv_abCloseBtnColorFilterID), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }else {
            nv_abCloseIB.setColorFilter(Color.parseColor("#ffffff"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        nv_abCloseIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static field is read at click time, so this finishes whichever activity was
                // most recently passed to forActivity.
                activity.finish();
            }
        });
        return nv_actionBarLL;
    }

}
