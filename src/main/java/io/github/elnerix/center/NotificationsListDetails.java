/*
 * Holds one notification's parsed fields together with display state: View visibility flags,
 * Bitmap and ImageView fields, gif animation and the current slide positions.
 */
package io.github.elnerix.center;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONArray;

public class NotificationsListDetails {
    public String target;
    public String title, message, url;
    /**
     * Every visibility flag starts as View.GONE; the parser only raises flags to VISIBLE.
     */
    public int summaryVisibility = View.GONE;
    public String summary = "";
    public String richImageUrl;
    public Bitmap richImageBitmap, iconBm;
    public ImageView thumbnailView, gifView;
    public int copyVisibility = View.GONE;
    public int imageVisibility = View.GONE;
    public int buttonsVisibility = View.GONE;
    public int buttonOneVisibility = View.GONE;
    public int buttonTwoVisibility = View.GONE;
    /**
     * type stays null when the entry had no "type" key.
     */
    public String type = null, icon = "", time;
    /**
     * The three slider lists are filled in parallel, one element per slide, and the same holds for
     * the carousel lists.
     */
    public ArrayList<String> sliderImageUrls, sliderTargets, sliderTargetValues;
    public ArrayList<String> carouselImageUrls, carouselTargets, carouselTargetValues;
    public ArrayList<Bitmap> sliderBitmaps, carouselBitmaps;
    // The slider and carousel image each row shows, kept per row.
    public int sliderIndex, carouselIndex;
    public ArrayList<String> gifImageUrls;
    public AnimationDrawable gifAnimation;
    public String copy = "";
    public String btnTitleOne, btnUrlOne, btnTargetOne, btnResourceOne;
    public String btnTitleTwo, btnUrlTwo, btnTargetTwo, btnResourceTwo;
    public JSONArray actionParams;
    public String notificationId;
    public String sendTime;
    public String tag;

}
