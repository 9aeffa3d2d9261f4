/*
 * Downloads each frame URL in a notification's gifImageUrls on a background thread, builds the
 * frames into an AnimationDrawable and plays it as an ImageView background. onPreExecute must run
 * first: it fetches the app context, reads the URL list and creates the empty animation that
 * loadFrames fills, reached through doInBackground. onPostExecute hands the result to
 * showAnimation. That method hides the progress bar, starts playback and stores the animation on
 * the shared details object. It then installs a tap handler that toggles playback and the
 * thumbnail together.
 */
package io.github.elnerix.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.center.NotificationsListDetails;
import io.github.elnerix.internal.BitmapProcessor;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.AppHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class AnimationLoadTask extends AsyncTask<Void, Void, AnimationDrawable> {

    /**
     * Raw list taken from details.gifImageUrls; each entry is turned into a string with toString
     * before it is resolved to a URL.
     */
    private ArrayList imageUrls;
    private int imageCount;
    /**
     * Display time of every frame in milliseconds, as AnimationDrawable.addFrame takes it; with 5
     * frames one cycle lasts 5 × 800 = 4000 ms.
     */
    int frameDuration = 800;
    private AnimationDrawable animation;
    @SuppressLint("StaticFieldLeak")
    private ImageView imageView;
    @SuppressLint("StaticFieldLeak")
    private ProgressBar progressBar;
    private NotificationsListDetails details;
    /**
     * Holds only the connection of the frame being fetched; the finally block disconnects it after
     * each frame, success or failure.
     */
    HttpURLConnection connection = null;

    @SuppressLint("StaticFieldLeak")
    private Context context;

    /**
     * context is read from NotifyVisitorsImpl in onPreExecute, not passed here.
     */
    public AnimationLoadTask(ImageView imageView, int position, ProgressBar progressBar, NotificationsListDetails notificationDetails) {
        this.imageView = imageView;
        this.progressBar=progressBar;
        this.details = notificationDetails;
    }

    protected void onPreExecute(){
        super.onPreExecute();
        context = NotifyVisitorsImpl.getAppContext();
        imageUrls =  details.gifImageUrls;
        // Fixed here, so loadFrames loops over exactly this many entries.
        imageCount = imageUrls.size();
        animation = new AnimationDrawable();

        if(progressBar!=null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the URLs in list order, so frame order follows list order. A URL that throws
     * IOException, or whose bitmap is null after BitmapProcessor, adds no frame, so the animation
     * can hold fewer frames than URLs: 4 URLs with one failing yields 3 frames of 800 ms.
     */
    protected AnimationDrawable loadFrames(Void... arg){

        for(int k = 0; k<imageCount; k++){
            Bitmap bmp = null;
            String imageUrl =  imageUrls.get(k).toString();
            URL url = AppHelper.getInstance(context).toUrl(imageUrl);

            try {

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream input = connection.getInputStream();

                BufferedInputStream bis = new BufferedInputStream(input);
                bmp = BitmapFactory.decodeStream(bis);
                bis.close();
                // Every decoded bitmap goes through BitmapProcessor before becoming a frame; the
                // null check below drops any that end up null.
                bmp = BitmapProcessor.getInstance(context).process(bmp);
                if(bmp!=null){
                    BitmapDrawable frame = new BitmapDrawable(bmp);
                    animation.addFrame(frame, frameDuration);
                }
            }catch (IOException e){
                Logger.log(Logger.LogLevel.ERROR,"NV-DG","Error1 = "+e, 0);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        return animation;
    }

    /**
     * Runs on the UI thread through onPostExecute, so it may touch the views.
     */
    protected void showAnimation(AnimationDrawable result) {
        super.onPostExecute(result);

        if(progressBar!=null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if(result != null) {
            imageView.setBackgroundDrawable(result);
            result.start();
            // thumbnailView is visible only while the animation is stopped, and the tap handler
            // below keeps that rule.
            details.thumbnailView.setVisibility(View.INVISIBLE);
            // Stored on details so the tap handler below, and anything else holding details,
            // reaches the playing animation.
            details.gifAnimation = result;
        } else {
            details.gifView.setVisibility(View.INVISIBLE);
        }
        // The handler reads details.gifAnimation on each tap, so it acts on whatever animation is
        // stored there at that moment.
        imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (details.gifAnimation.isRunning()) {
                    details.gifAnimation.stop();

                    details.thumbnailView.setVisibility(View.VISIBLE);
                } else {
                    details.gifAnimation.start();

                    details.thumbnailView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    protected AnimationDrawable doInBackground(Void... params){

        // Network and decoding run here, off the UI thread.
        return loadFrames(params);
    }

    @Override
    protected void onPostExecute(AnimationDrawable result){
        showAnimation(result);
    }
}
