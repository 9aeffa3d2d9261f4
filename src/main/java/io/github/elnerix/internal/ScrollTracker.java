package io.github.elnerix.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import io.github.elnerix.inapp.InAppManager;
import io.github.elnerix.inapp.NotificationDetails;

public class ScrollTracker {

    Context context;
    View contentView;
    ScrollView scrollView;
    int totalHeight = 0;

    public ScrollTracker(InAppManager instance) {

        this.context = instance.context;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void attachScrollListener(NotificationDetails notificationDetail) {

        //  Get the containing activity and the root view of it, so we can find its children.
        Activity activity = (Activity) context;
        ViewGroup rootView = activity.findViewById(android.R.id.content);

        // Only the first child of the content root is checked. Nothing is registered if it is not
        // a ScrollView.
        contentView = rootView.getChildAt(0);       // first child of the content root
        // Verify that the containing view is a ScrollView
        if (contentView instanceof ScrollView) {

            // Put the ScrollView into a variable
            scrollView = (ScrollView) contentView;

            // Register a one-shot layout listener that adds up the scrolled content height
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {

                    // Requires the ScrollView to have a child. totalHeight is never reset, so each
                    // attach adds another height.
                    totalHeight = totalHeight + scrollView.getChildAt(0).getHeight();
                    // removeOnGlobalLayoutListener exists from API 16. Earlier versions only have
                    // the older name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // contentView and scrollView are the same view, so this removes the
                        // listener just added and it fires once.
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

    }

}
