/*
 * Downloads the carousel images of one notification in an inbox list. It shows them one at a time
 * in an ImageView with next and previous buttons, and a tap on the shown image runs that slide's
 * target action. onPreExecute reads the URLs for the given position, sets context and prepares the
 * bitmap list. downloadImages, through doInBackground, fills that list with one entry per URL.
 * showImages, through onPostExecute, stores the list on the notification and wires the listeners,
 * which share currentIndex. The image listener sends a click statistic before acting on the
 * target.
 */
package io.github.elnerix.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.R;
import io.github.elnerix.center.NotificationsListDetails;
import io.github.elnerix.internal.ActionHandler;
import io.github.elnerix.internal.BitmapProcessor;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.push2.PushStats;
import io.github.elnerix.util.AppHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class CarouselImageTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {


    /**
     * Holds only the most recent connection, because each loop iteration replaces it. Each one is
     * disconnected once its image is read.
     */
    HttpURLConnection connection = null;

    @SuppressLint("StaticFieldLeak")
    private ImageView imageView;
    /**
     * Index into notifications of the item this carousel belongs to; the listeners call
     * notifications.get(position) each time they run, so they see that list's entry at click time.
     */
    private int position;
    /**
     * Raw list from carouselImageUrls; each entry is turned into a string with toString before it
     * is resolved to a URL.
     */
    private ArrayList imageUrls;
    /**
     * Set in showImages from the stored carouselBitmaps size; the button listeners use it as the
     * upper bound for currentIndex.
     */
    private int imageCount;
    @SuppressLint("StaticFieldLeak")
    private ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    private Context context;
    @SuppressLint("StaticFieldLeak")
    private Button nextButton;
    @SuppressLint("StaticFieldLeak")
    private Button prevButton;
    /**
     * Index into the bitmaps, which hold one entry per URL (null where an image failed). The button
     * and image listeners share it.
     */
    private int currentIndex = 0;
    private ArrayList<Bitmap> bitmaps;
    /**
     * URL count set in onPreExecute; downloadImages runs this many iterations, so it also fixes
     * the size of bitmaps.
     */
    private int bitmapCount;
    @SuppressLint("StaticFieldLeak")
    private RelativeLayout layout;
    /**
     * Runs the URL and app-launch targets of the image tap handler; created in onPreExecute once
     * context is set.
     */
    private ActionHandler actionHandler;

    private ArrayList<NotificationsListDetails> notifications;


    /**
     * context is not set here. onPreExecute reads it from NotifyVisitorsImpl, so trackEvent and the
     * listeners rely on onPreExecute having run.
     */
    public CarouselImageTask(ImageView imageView, int position, Button nextButton, Button prevButton, ProgressBar progressBar, RelativeLayout layout,ArrayList<NotificationsListDetails> notificationList) {
        this.imageView = imageView;
        this.position = position;
        this.nextButton = nextButton;
        this.prevButton = prevButton;
        this.progressBar=progressBar;
        this.layout = layout;
        this.notifications = notificationList;
    }

    /**
     * Sends one PushStats record tagged inbox_click for the notification. Any exception is logged
     * here, so a failed send never stops the tap action that follows.
     */
    private void trackEvent(String eventName, String eventValue, String notificationId) {
        try {
            PushStats pushStats = new PushStats(context, notificationId, null, "inbox_click", eventName, eventValue);
            pushStats.send();
        }catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR,"NV-DC","Error12 = "+e, 0);
        }
    }

    /**
     * With zero URLs the carousel views are hidden, but the task still runs: bitmaps is an empty
     * list, downloadImages loops zero times, and showImages takes its logging branch because
     * frequency 0 equals size 0. If notifications.get(position) throws, the catch leaves bitmaps
     * and context null and bitmapCount 0, so downloadImages returns null and showImages again only
     * logs.
     */
    protected void onPreExecute(){
        super.onPreExecute();
        try {
            imageUrls = notifications.get(position).carouselImageUrls;
            bitmapCount = imageUrls.size();
            if(bitmapCount ==0){
                imageView.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
            }
            bitmaps = new ArrayList<>();
            context = NotifyVisitorsImpl.getAppContext();
            // Display starts at index 0, where there is no previous slide.
            prevButton.setVisibility(View.INVISIBLE);
            actionHandler=new ActionHandler(context);
        }catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR,"NV-DC","Error1 = "+e, 0);
        }

        if(progressBar!=null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns bitmaps with one entry per URL in URL order, so bitmaps.get(i) matches
     * carouselTargets.get(i) and carouselTargetValues.get(i) in the tap handler.
     */
    protected ArrayList<Bitmap> downloadImages(Void... arg){
        for(int k=0;k<bitmapCount;k++){
            Bitmap bmp = null;
            String imageUrl =  imageUrls.get(k).toString();
            URL url = AppHelper.getInstance(context).toUrl(imageUrl);

            // Only IOException is caught. A failed image keeps its place as a null slide, so each
            // slide stays at the index of its URL, target and target value.
            try {

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream input = connection.getInputStream();

                BufferedInputStream bis = new BufferedInputStream(input);
                bmp = BitmapFactory.decodeStream(bis);
                bis.close();
                // Every decoded bitmap goes through BitmapProcessor before it is stored.
                bmp = BitmapProcessor.getInstance(context).process(bmp);
            }catch (IOException e){
                Logger.log(Logger.LogLevel.ERROR,"NV-DC","Error2 = "+e, 0);
            } finally {
                if (connection != null) connection.disconnect();
            }
            bitmaps.add(bmp);
        }

        return bitmaps;
    }

    /**
     * Runs on the UI thread through onPostExecute and installs all three listeners, so navigation
     * and taps do nothing until the download finishes.
     */
    protected void showImages(ArrayList<Bitmap> result){
        super.onPostExecute(result);

        if(progressBar!=null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // Proceeds only when at least one slide decoded: results [null, bmp, null] pass, since
        // frequency 2 differs from size 3, while [null, null] and an empty list do not.
        if (result != null && Collections.frequency(result, null) != result.size()) {
            try {
                // The notification keeps the bitmaps, and every listener reads slides from there
                // rather than from result.
                notifications.get(position).carouselBitmaps = result;
                imageCount = notifications.get(position).carouselBitmaps.size();
                // Pulls an index one past the end back to the last slide before it is used to read
                // a bitmap.
                if(currentIndex ==imageCount){
                    currentIndex--;
                }

                if(currentIndex ==0) {
                    prevButton.setVisibility(View.INVISIBLE);
                }
                Bitmap bmp = notifications.get(position).carouselBitmaps.get(currentIndex);
                imageView.setImageBitmap(bmp);
                // The next button is shown whatever the slide count. With 1 slide, a tap moves the
                // index to 1 and the clamp puts it back to 0, which hides next and shows prev.
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // With 3 slides, a tap at index 1 moves to 2, the last slide, so next is
                        // hidden and prev shown. The clamp keeps the index at imageCount - 1 even
                        // if a tap would pass it.
                        if(currentIndex <imageCount) {
                            currentIndex++;
                            if(currentIndex >=imageCount-1){
                                currentIndex =imageCount-1;
                            }

                            if(currentIndex ==imageCount-1){
                                nextButton.setVisibility(View.INVISIBLE);
                            }
                            prevButton.setVisibility(View.VISIBLE);

                            Bitmap bmp = notifications.get(position).carouselBitmaps.get(currentIndex);
                            imageView.setImageBitmap(bmp);
                        }

                    }
                });

                prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With 3 slides, a tap at index 1 moves to 0, hides prev and shows next.
                        // The reset from -1 keeps a tap at index 0 inside the range.
                        if(currentIndex >=0 && currentIndex <imageCount) {
                            nextButton.setVisibility(View.VISIBLE);
                            currentIndex--;

                            if (currentIndex == -1) {
                                currentIndex = 0;
                            }

                            if(currentIndex == 0){
                                prevButton.setVisibility(View.INVISIBLE);
                            }

                            Bitmap bmp = notifications.get(position).carouselBitmaps.get(currentIndex);
                            imageView.setImageBitmap(bmp);
                        }
                    }
                });
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR,"NV-DC","Error3 = "+e, 0);
            }

            try {
                // The tap handler is installed only when this resource integer is 0; any other
                // value leaves the image with no click listener.
                int imageClick = context.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick);

                if (imageClick == 0) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts at -1, so a target string other than "0", "1" or "2" matches
                            // no action case and the tap does nothing beyond the statistic.
                            int actionTypeId = -1;
                            // Only the first three slides have actions: a tap on slide 3 or later
                            // reaches default and only logs a warning. Each case reads the target
                            // and value at the same index as the slide and sends that index as the
                            // statistic value.
                            switch (currentIndex) {
                                case 0:
                                    //Actions for target1
                                    try {
                                        trackEvent("actionType", "0", notifications.get(position).notificationId);
                                    }catch (Exception e){
                                        Logger.log(Logger.LogLevel.ERROR,"NV-DC","Error13 = "+e, 0);
                                    }
                                    // Throws if the target or value lists are shorter than the
                                    // slide index; the outer catch sits around installing the
                                    // listener, not around this call.
                                    String target1 = notifications.get(position).carouselTargets.get(0);
                                    String targetValue1 = notifications.get(position).carouselTargetValues.get(0);

                                    // Map the slide's target type to an action id.
                                    switch (target1)
                                    {
                                        case "0":
                                            actionTypeId = 0;
                                            break;
                                        case "1":
                                            actionTypeId = 1;
                                            break;
                                        case "2":
                                            actionTypeId = 2;
                                            break;
                                    }

                                    // Action 0 starts TempActivity, found by class name, with the
                                    // target value as NextActivity and the notification's fields
                                    // as extras. Action 1 passes the value to
                                    // actionHandler.openUrl, and action 2 passes it to launchApp.
                                    switch (actionTypeId)
                                    {
                                        case 0:
                                            try {
                                                Intent intentTemp = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                                // context comes from getAppContext rather than an
                                                // Activity, and starting an activity from a context
                                                // that is not an Activity needs
                                                // FLAG_ACTIVITY_NEW_TASK.
                                                intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intentTemp.putExtra("NextActivity", targetValue1);
                                                intentTemp.putExtra("actionParamsArray", notifications.get(position).actionParams.toString());
                                                intentTemp.putExtra("type", notifications.get(position).type);
                                                intentTemp.putExtra("actionExtra", notifications.get(position).copy);
                                                intentTemp.putExtra("nid", notifications.get(position).notificationId);
                                                // Both nid and sid carry notificationId.
                                                intentTemp.putExtra("sid", notifications.get(position).notificationId);
                                                intentTemp.putExtra("isFromNC", true);
                                                // actionType and callToAction both carry the slide
                                                // index, as a string and as an int.
                                                intentTemp.putExtra("actionType", "0");
                                                intentTemp.putExtra("callToAction", 0);
                                                context.startActivity(intentTemp);
                                            } catch (Exception e) {
                                                Logger.log(Logger.LogLevel.ERROR,"NV-DC","Error4 = "+e, 0);
                                            }
                                            break;
                                        case 1:
                                            actionHandler.openUrl(targetValue1);
                                            break;
                                        case 2:
                                            actionHandler.launchApp(targetValue1, false);
                                            break;
                                    }
                                    break;
                                // Same steps as slide 0, using index 1 for the statistic, the
                                // target, its value and the actionType and callToAction extras.
                                case 1:
                                    actionTypeId = -1;
                                    //Actions for target2
                                    try {
                                        trackEvent("actionType", "1", notifications.get(position).notificationId);
                                    }catch (Exception e){
                                        Logger.log(Logger.LogLevel.ERROR,"NV-DC","Error14 = "+e, 0);
                                    }
                                    String target2 = notifications.get(position).carouselTargets.get(1);
                                    String targetValue2 = notifications.get(position).carouselTargetValues.get(1);

                                    switch (target2)
                                    {
                                        case "0":
                                            actionTypeId = 0;
                                            break;
                                        case "1":
                                            actionTypeId = 1;
                                            break;
                                        case "2":
                                            actionTypeId = 2;
                                            break;
                                    }

                                    switch (actionTypeId)
                                    {
                                        case 0:
                                            try {
                                                Intent intentTemp = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                                intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intentTemp.putExtra("NextActivity", targetValue2);
                                                intentTemp.putExtra("actionParamsArray", notifications.get(position).actionParams.toString());
                                                intentTemp.putExtra("type", notifications.get(position).type);
                                                intentTemp.putExtra("actionExtra", notifications.get(position).copy);
                                                intentTemp.putExtra("nid", notifications.get(position).notificationId);
                                                intentTemp.putExtra("sid", notifications.get(position).notificationId);
                                                intentTemp.putExtra("isFromNC", true);
                                                intentTemp.putExtra("actionType", "1");
                                                intentTemp.putExtra("callToAction", 1);
                                                context.startActivity(intentTemp);
                                            } catch (Exception e) {
                                                Logger.log(Logger.LogLevel.ERROR,"NV-DC","Error4 = "+e, 0);
                                            }
                                            break;
                                        case 1:
                                            actionHandler.openUrl(targetValue2);
                                            break;
                                        case 2:
                                            actionHandler.launchApp(targetValue2, false);
                                            break;
                                    }
                                    break;
                                // Same steps as slide 0, using index 2 throughout.
                                case 2:
                                    actionTypeId = -1;
                                    //Actions for target3
                                    try {
                                        trackEvent("actionType", "2", notifications.get(position).notificationId);
                                    }catch (Exception e){
                                        Logger.log(Logger.LogLevel.ERROR,"NV-DC","15 = "+e, 0);
                                    }
                                    String target3 = notifications.get(position).carouselTargets.get(2);
                                    String targetValue3 = notifications.get(position).carouselTargetValues.get(2);

                                    switch (target3)
                                    {
                                        case "0":
                                            actionTypeId = 0;
                                            break;
                                        case "1":
                                            actionTypeId = 1;
                                            break;
                                        case "2":
                                            actionTypeId = 2;
                                            break;
                                    }

                                    switch (actionTypeId)
                                    {
                                        case 0:
                                            try {
                                                Intent intentTemp = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                                intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intentTemp.putExtra("NextActivity", targetValue3);
                                                intentTemp.putExtra("actionParamsArray", notifications.get(position).actionParams.toString());
                                                intentTemp.putExtra("type", notifications.get(position).type);
                                                intentTemp.putExtra("actionExtra", notifications.get(position).copy);
                                                intentTemp.putExtra("nid", notifications.get(position).notificationId);
                                                intentTemp.putExtra("sid", notifications.get(position).notificationId);
                                                intentTemp.putExtra("isFromNC", true);
                                                intentTemp.putExtra("actionType", "2");
                                                intentTemp.putExtra("callToAction", 2);
                                                context.startActivity(intentTemp);
                                            } catch (Exception e) {
                                                Logger.log(Logger.LogLevel.ERROR,"NV-DC","Error4 = "+e, 0);
                                            }
                                            break;
                                        case 1:
                                            actionHandler.openUrl(targetValue3);
                                            break;
                                        case 2:
                                            actionHandler.launchApp(targetValue3, false);
                                            break;
                                    }
                                    break;
                                default:
                                    Logger.log(Logger.LogLevel.WARN,"NV-DC","Wrong Index", 0);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Also catches a missing resource or a null context, and in either case no image
                // listener is set.
                Logger.log(Logger.LogLevel.ERROR,"NV-DC","Error7 = "+e, 0);
            }
        } else {
            // Reached when result is null or every slide failed; no listeners are installed and
            // the progress bar is already hidden.
            Logger.log(Logger.LogLevel.ERROR,"NV-DC","Error in Crousel Image Download.", 0);
        }
    }

    @Override
    protected ArrayList<Bitmap> doInBackground(Void... params){

        // Network and decoding run here, off the UI thread; onPreExecute has already set context
        // and bitmaps.
        return downloadImages(params);
    }


    @Override
    protected void onPostExecute(ArrayList<Bitmap> result){
        showImages(result);
    }

}
