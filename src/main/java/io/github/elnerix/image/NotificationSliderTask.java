/*
 * Downloads every slider image URL of one notification-list entry on a worker thread and shows
 * them one at a time in an ImageView with next and previous buttons. onPreExecute reads the
 * entry's URL list and gets the context and ActionHandler, doInBackground fetches and decodes the
 * URLs in order, and onPostExecute stores the bitmaps on the entry and wires the click listeners.
 * Those listeners share currentIndex and bitmapCount. A click on the image reports an inbox click
 * and acts on the target code and value stored at the current index.
 */
package io.github.elnerix.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import io.github.elnerix.R;
import io.github.elnerix.NotifyVisitorsImpl;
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

public class NotificationSliderTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {


    @SuppressLint("StaticFieldLeak")
    private ImageView imageView;
    private ArrayList<Bitmap> bitmaps;
    private ArrayList<NotificationsListDetails> notificationList;
    private int position;
    @SuppressLint("StaticFieldLeak")
    private LinearLayout prevButton, nextButton;
    @SuppressLint("StaticFieldLeak")
    private Context context;
    /**
     * Index of the bitmap on screen; the next, previous and image listeners all read and change
     * it, and all run on the UI thread.
     */
    private int currentIndex = 0;
    @SuppressLint("StaticFieldLeak")
    private ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    private RelativeLayout imageContainer;
    /**
     * Raw list; each element is turned into a string with toString before it becomes a URL.
     */
    private ArrayList urls;
    /**
     * Set in onPostExecute from the stored bitmaps, one per URL, failed ones as null.
     */
    private int bitmapCount;
    /**
     * Stays 0 when reading the URL list in onPreExecute throws, so doInBackground then downloads
     * nothing.
     */
    private int imageCount;
    private ActionHandler actionHandler;

    /**
     * The context is not passed in; onPreExecute takes it from NotifyVisitorsImpl.getAppContext().
     */
    public NotificationSliderTask(ImageView imageView, int position, LinearLayout prevButton, LinearLayout nextButton, ProgressBar progressBar, RelativeLayout imageContainer, ArrayList<NotificationsListDetails> notificationList) {
        this.imageView = imageView;
        this.position = position;
        this.nextButton = nextButton;
        this.prevButton = prevButton;
        this.progressBar = progressBar;
        this.imageContainer = imageContainer;
        this.notificationList = notificationList;
    }

    /**
     * Builds an inbox_click PushStats event with one key and value for notification nid and sends
     * it; exceptions are logged and swallowed, so a failed report does not stop the click action
     * that follows.
     */
    private void sendInboxClickEvent(String key, String val, String nid) {
        try {
            PushStats pushStats = new PushStats(context, nid, null, "inbox_click", key, val);
            pushStats.send();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error12 = " + e, 0);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            urls = notificationList.get(position).sliderImageUrls;
            imageCount = urls.size();
            // With no URLs the image, both buttons and the container are hidden, but the task
            // still runs: doInBackground returns an empty list, which onPostExecute treats like a
            // failed download.
            if (imageCount == 0) {
                imageView.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
            }
            // If a step before this line throws, bitmaps stays null and imageCount stays 0, so
            // doInBackground skips its loop and returns null, and onPostExecute logs a download
            // error.
            bitmaps = new ArrayList<>();
            context = NotifyVisitorsImpl.getAppContext();
            actionHandler = new ActionHandler(context);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error1 = " + e, 0);
        }
        // Outside the try, so the progress bar shows even when setup failed.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected ArrayList<Bitmap> doInBackground(Void... params) {

        for (int i = 0; i < imageCount; i++) {
            String imageUrl = urls.get(i).toString();
            URL url = AppHelper.getInstance(context).toUrl(imageUrl);
            Bitmap bmp = null;
            HttpURLConnection httpURLConnection = null;
            try {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.connect();
                InputStream input = httpURLConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(input);
                // BitmapFactory.decodeStream returns null for data it cannot decode.
                bmp = BitmapFactory.decodeStream(bis);
                bis.close();
                bmp = BitmapProcessor.getInstance(context).process(bmp);
            } catch (IOException e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error2 = " + e, 0);
            } finally {
                // Runs whether or not the read threw, so each URL's connection is closed before
                // the next one is opened.
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }
            // A failed download or decode keeps its place as null, so each image stays at the
            // index of its URL, target and target value. A failed download is logged and the loop
            // goes on to the next URL.
            bitmaps.add(bmp);
        }
        return bitmaps;
    }

    @Override
    protected void onPostExecute(final ArrayList<Bitmap> bitmaps) {
        super.onPostExecute(bitmaps);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        // A null, empty or all-failed result leaves the views as onPreExecute set them, apart from
        // hiding the progress bar.
        if (bitmaps == null || Collections.frequency(bitmaps, null) == bitmaps.size()) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error in Slider Image Download", 0);
        } else {
            try {
                // The list, nulls included, becomes the entry's sliderBitmaps, which all the click
                // listeners below read by index.
                notificationList.get(position).sliderBitmaps = bitmaps;
                bitmapCount = notificationList.get(position).sliderBitmaps.size();
                if (currentIndex == bitmapCount) // keep the index inside the downloaded images
                    currentIndex = currentIndex - 1;
                Bitmap bitmap = notificationList.get(position).sliderBitmaps.get(currentIndex);
                imageView.setImageBitmap(bitmap);
                nextButton.setVisibility(View.VISIBLE);
                // Example with 3 bitmaps: from index 0, clicks move to 1, then 2, and every
                // further click stays at 2 because the step is clamped to bitmapCount - 1.
                nextButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (currentIndex < bitmapCount) {
                            currentIndex = currentIndex + 1;
                            if (currentIndex >= (bitmapCount - 1))
                                currentIndex = bitmapCount - 1;
                            Bitmap bitmap = notificationList.get(position).sliderBitmaps.get(currentIndex);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
                nextButton.setVisibility(View.VISIBLE);
                // Example with 3 bitmaps: from index 2, clicks move to 1, then 0; a click at 0
                // computes -1, which is clamped back to 0, so the first image is shown again.
                prevButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (currentIndex >= 0 && currentIndex < bitmapCount) {
                            currentIndex = currentIndex - 1;
                            if (currentIndex == -1)
                                currentIndex = 0;
                            Bitmap bitmap = notificationList.get(position).sliderBitmaps.get(currentIndex);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error3 = " + e, 0);
            }

            try {
                // This try is separate from the one above, so a failure while wiring the buttons
                // does not stop the image click setup. A resource value of 0 enables image clicks;
                // any other value leaves the ImageView without a click listener.
                int stopImagesClick = context.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick);
                if (stopImagesClick == 0) {
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Only indexes 0, 1 and 2 have a branch; a click at any other index
                            // does nothing.
                            int imageIndex = currentIndex;
                            if(imageIndex == 0){
                                // Each branch first reports the click with actionType equal to the
                                // index, then reads the target code and value at that same index
                                // from sliderTargets and sliderTargetValues, so both lists must
                                // hold an entry there.
                                try {
                                    sendInboxClickEvent("actionType", "0", notificationList.get(position).notificationId);
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error14 = " + e, 0);
                                }
                                String imageTarget = notificationList.get(position).sliderTargets.get(0);
                                final String imageTargetUrl = notificationList.get(position).sliderTargetValues.get(0);
                                // Target code 0 starts TempActivity with the target value as
                                // NextActivity. Code 1 calls openUrl and code 2 calls launchApp.
                                // Any other code does nothing.
                                switch (imageTarget) {
                                    case "0":
                                        try {
                                            // The activity class is looked up by name at run time;
                                            // if it cannot be found, the ClassNotFoundException
                                            // goes to the catch below and is only logged.
                                            Intent intentTemp = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                            // An activity started from a context that is not an
                                            // Activity needs a new task. This context comes from
                                            // NotifyVisitorsImpl.getAppContext().
                                            intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intentTemp.putExtra("NextActivity", imageTargetUrl);
                                            intentTemp.putExtra("actionParamsArray", notificationList.get(position).actionParams.toString());
                                            intentTemp.putExtra("type", notificationList.get(position).type);
                                            intentTemp.putExtra("actionExtra", notificationList.get(position).copy);
                                            intentTemp.putExtra("nid", notificationList.get(position).notificationId);
                                            intentTemp.putExtra("sid", notificationList.get(position).notificationId);
                                            intentTemp.putExtra("isFromNC", true);
                                            // actionType carries the index as a string and
                                            // callToAction the same index as an int, in each
                                            // branch.
                                            intentTemp.putExtra("actionType", "0");
                                            intentTemp.putExtra("callToAction", 0);
                                            context.startActivity(intentTemp);
                                        } catch (Exception e) {
                                            Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error4 = " + e, 0);
                                        }
                                        break;
                                    case "1":
                                        // Codes 1 and 2 pass the target value straight to
                                        // ActionHandler; no intent is built for them.
                                        actionHandler.openUrl(imageTargetUrl);
                                        break;
                                    case "2":
                                        actionHandler.launchApp(imageTargetUrl, false);
                                        break;
                                }
                            }else if(imageIndex == 1){

                                try {
                                    // Same steps as the index-0 branch, with 1 used as the list
                                    // index and as actionType and callToAction.
                                    sendInboxClickEvent("actionType", "1", notificationList.get(position).notificationId);
                                }catch (Exception e){
                                    Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error13 = "+ e, 0);
                                }

                                String imageTarget = notificationList.get(position).sliderTargets.get(1);
                                final String imageTargetUrl = notificationList.get(position).sliderTargetValues.get(1);
                                switch (imageTarget) {
                                    case "0":
                                        try {
                                            Intent intentTemp = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                            intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intentTemp.putExtra("NextActivity", imageTargetUrl);
                                            intentTemp.putExtra("actionParamsArray", notificationList.get(position).actionParams.toString());
                                            intentTemp.putExtra("type", notificationList.get(position).type);
                                            intentTemp.putExtra("actionExtra", notificationList.get(position).copy);
                                            intentTemp.putExtra("nid", notificationList.get(position).notificationId);
                                            intentTemp.putExtra("sid", notificationList.get(position).notificationId);
                                            intentTemp.putExtra("isFromNC", true);
                                            intentTemp.putExtra("actionType", "1");
                                            intentTemp.putExtra("callToAction", 1);
                                            context.startActivity(intentTemp);
                                        } catch (Exception e) {
                                            Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error5 = " + e, 0);
                                        }
                                        break;
                                    case "1":
                                        actionHandler.openUrl(imageTargetUrl);
                                        break;
                                    case "2":
                                        actionHandler.launchApp(imageTargetUrl, false);
                                        break;
                                }
                            }else if(imageIndex == 2){
                                try {
                                    // Same steps as the index-0 branch, with 2 used as the list
                                    // index and as actionType and callToAction.
                                    sendInboxClickEvent("actionType", "2", notificationList.get(position).notificationId);
                                }catch (Exception e){
                                    Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error15 = "+ e, 0);
                                }

                                String imageTarget = notificationList.get(position).sliderTargets.get(2);
                                final String imageTargetUrl = notificationList.get(position).sliderTargetValues.get(2);
                                switch (imageTarget) {
                                    case "0":
                                        try {
                                            Intent intentTemp = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                            intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intentTemp.putExtra("NextActivity", imageTargetUrl);
                                            intentTemp.putExtra("actionParamsArray", notificationList.get(position).actionParams.toString());
                                            intentTemp.putExtra("type", notificationList.get(position).type);
                                            intentTemp.putExtra("actionExtra", notificationList.get(position).copy);
                                            intentTemp.putExtra("nid", notificationList.get(position).notificationId);
                                            intentTemp.putExtra("sid", notificationList.get(position).notificationId);
                                            intentTemp.putExtra("isFromNC", true);
                                            intentTemp.putExtra("actionType", "2");
                                            intentTemp.putExtra("callToAction", 2);
                                            context.startActivity(intentTemp);
                                        } catch (Exception e) {
                                            Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error6 = " + e, 0);
                                        }
                                        break;
                                    case "1":
                                        actionHandler.openUrl(imageTargetUrl);
                                        break;
                                    case "2":
                                        actionHandler.launchApp(imageTargetUrl, false);
                                        break;
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Covers reading the resource and attaching the listener only; onClick runs later,
                // outside this try.
                Logger.log(Logger.LogLevel.ERROR, "NV-DSI", "Error7 = " + e, 0);
            }
        }

    }
}
