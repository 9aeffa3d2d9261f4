package io.github.elnerix.inapp;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.elnerix.internal.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Lays out the action buttons of a popup: one button per non-empty action text, side by side across
 * the given width, in the notification's CTA colours.
 */
public class PopupTemplate {

    public void setupButtons(NotificationDetails details, LinearLayout btnLL, LinearLayout spaceView,
                             TextView showBtn, TextView showBtnTwo, int width) {
        boolean hasOne = details.actionText != null && !details.actionText.isEmpty();
        boolean hasTwo = details.actionTextTwo != null && !details.actionTextTwo.isEmpty();
        int space = (hasOne && hasTwo) ? 2 : 0;
        int btnWidth = (hasOne && hasTwo) ? (width - space) / 2 : width;

        btnLL.setOrientation(LinearLayout.HORIZONTAL);
        btnLL.setGravity(Gravity.CENTER);

        if (hasOne) {
            styleButton(details, showBtn, details.actionText, btnWidth);
            btnLL.addView(showBtn);
        }
        if (hasOne && hasTwo) {
            spaceView.setLayoutParams(new LinearLayout.LayoutParams(space, ViewGroup.LayoutParams.MATCH_PARENT));
            btnLL.addView(spaceView);
        }
        if (hasTwo) {
            styleButton(details, showBtnTwo, details.actionTextTwo, btnWidth);
            btnLL.addView(showBtnTwo);
        }
    }

    private void styleButton(NotificationDetails details, TextView button, String text, int btnWidth) {
        button.setLayoutParams(new LinearLayout.LayoutParams(btnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setGravity(Gravity.CENTER);
        button.setText(text);
        applyColor(details.ctaBgColor, button, false, true);
        applyColor(details.ctaColor, button, true, true);
    }

    /**
     * Reads "#..." or "rgba(r,g,b,a)" colours as the popups do; a button's alpha 0 is raised to 1.
     */
    private void applyColor(String colors, View view, boolean forFont, boolean forButton) {
        try {
            if (colors == null || colors.length() == 0) {
                return;
            }
            int color;
            if (colors.substring(0, 1).equals("#")) {
                color = Color.parseColor(colors);
            } else if (colors.substring(0, 1).equals("r")) {
                List<String> colorNumbers = Arrays.asList(colors.substring(5, colors.length() - 1).split(","));
                float alpha = Float.parseFloat(colorNumbers.get(3));
                if (forButton && alpha == 0) alpha = 1;
                color = Color.argb((int) (alpha * 255), Integer.parseInt(colorNumbers.get(0)),
                        Integer.parseInt(colorNumbers.get(1)), Integer.parseInt(colorNumbers.get(2)));
            } else {
                return;
            }
            if (forFont) {
                ((TextView) view).setTextColor(color);
            } else {
                view.setBackgroundColor(color);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PT", "Error1 = " + e, 0);
        }
    }
}
