package io.github.elnerix.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.util.IconLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Swiping a row to the left uncovers the buttons that instantiateUnderlayButton adds for it, and
 * the row stays open until another row is swiped or a touch lands outside it. A tap on a button
 * hands the row's adapter position to that button's listener. The helper attaches itself to the
 * RecyclerView it is given.
 */
public abstract class SwipeUnderlayHelper extends ItemTouchHelper.SimpleCallback {

    private static final int BUTTON_WIDTH_DP = 80;

    private RecyclerView recyclerView;
    private List<UnderlayButton> buttons = new ArrayList<>();
    private GestureDetector gestureDetector;
    private int swipedPos = -1;
    private Map<Integer, List<UnderlayButton>> buttonsBuffer = new HashMap<>();
    private Queue<Integer> recoverQueue;
    private int buttonWidth;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (UnderlayButton button : buttons) {
                if (button.onClick(e.getX(), e.getY())) {
                    // The clicked row is handled by the listener, so nothing is left open.
                    buttons = new ArrayList<>();
                    swipedPos = -1;
                    break;
                }
            }
            return true;
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            if (swipedPos < 0) return false;
            RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
            if (swipedViewHolder == null) return false;
            Rect rect = new Rect();
            swipedViewHolder.itemView.getGlobalVisibleRect(rect);
            int y = (int) e.getRawY();
            if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_MOVE) {
                if (rect.top < y && rect.bottom > y) {
                    gestureDetector.onTouchEvent(e);
                } else {
                    // A touch outside the open row closes it.
                    recoverQueue.add(swipedPos);
                    swipedPos = -1;
                    recoverSwipedItem();
                }
            }
            return false;
        }
    };

    public SwipeUnderlayHelper(Context context, RecyclerView recyclerView) {
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        this.buttonWidth = dpToPx(BUTTON_WIDTH_DP);
        this.gestureDetector = new GestureDetector(context, gestureListener);
        this.recyclerView.setOnTouchListener(onTouchListener);
        recoverQueue = new LinkedList<Integer>() {
            @Override
            public boolean add(Integer o) {
                return !contains(o) && super.add(o);
            }
        };
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        if (swipedPos != pos) {
            recoverQueue.add(swipedPos);
        }
        swipedPos = pos;
        if (buttonsBuffer.containsKey(swipedPos)) {
            buttons = buttonsBuffer.get(swipedPos);
        } else {
            buttons = new ArrayList<>();
        }
        buttonsBuffer.clear();
        recoverSwipedItem();
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return 0.5f;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        return 5.0f * defaultValue;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;
        if (pos < 0) {
            swipedPos = pos;
            return;
        }
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buffer;
            if (!buttonsBuffer.containsKey(pos)) {
                buffer = new ArrayList<>();
                instantiateUnderlayButton(viewHolder, buffer);
                buttonsBuffer.put(pos, buffer);
            } else {
                buffer = buttonsBuffer.get(pos);
            }
            // The row slides only as far as its buttons are wide.
            translationX = dX * buffer.size() * buttonWidth / itemView.getWidth();
            drawButtons(c, itemView, buffer, pos, translationX);
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private synchronized void recoverSwipedItem() {
        while (!recoverQueue.isEmpty()) {
            int pos = recoverQueue.poll();
            if (pos > -1 && recyclerView.getAdapter() != null && pos < recyclerView.getAdapter().getItemCount()) {
                recyclerView.getAdapter().notifyItemChanged(pos);
            }
        }
    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float dX) {
        float right = itemView.getRight();
        float dButtonWidth = (-1) * dX / buffer.size();
        for (UnderlayButton button : buffer) {
            float left = right - dButtonWidth;
            button.onDraw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos);
            right = left;
        }
    }

    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    /**
     * dp to pixels with the display density.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The Typeface style from the app's integer resource of that name, or defaultStyle; see
     * IconLoader.getTextStyle.
     */
    public static int getTextStyle(String resName, int defaultStyle) {
        return IconLoader.getInstance(NotifyVisitorsImpl.getAppContext()).getTextStyle(resName, defaultStyle);
    }

    /**
     * "rgba(r, g, b, a)" with a from 0 to 1, as {alpha, red, green, blue} for Color.argb. Without
     * an alpha part the colour is opaque.
     */
    public static int[] parseRgba(String rgba) {
        String inner = rgba.substring(rgba.indexOf('(') + 1, rgba.lastIndexOf(')'));
        String[] parts = inner.split(",");
        int red = Integer.parseInt(parts[0].trim());
        int green = Integer.parseInt(parts[1].trim());
        int blue = Integer.parseInt(parts[2].trim());
        int alpha = 255;
        if (parts.length > 3) {
            alpha = Math.round(Float.parseFloat(parts[3].trim()) * 255);
        }
        return new int[]{alpha, red, green, blue};
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    public static class UnderlayButton {
        private String text;
        private int imageResId;
        private int color;
        private int pos;
        private RectF clickRegion;
        private UnderlayButtonClickListener clickListener;
        private Resources resources;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener, Resources resources) {
            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.clickListener = clickListener;
            this.resources = resources;
        }

        public boolean onClick(float x, float y) {
            if (clickRegion != null && clickRegion.contains(x, y)) {
                clickListener.onClick(pos);
                return true;
            }
            return false;
        }

        /**
         * Fills the button's area with its colour, draws its image in the upper part and its text
         * below it: white on a visible colour, dark grey on a transparent one.
         */
        public void onDraw(Canvas c, RectF rect, int pos) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            c.drawRect(rect, p);

            p.setTextSize(dpToPx(14));
            Paint.FontMetrics fm = p.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            int iconSize = (int) Math.min(rect.width() / 2, rect.height() / 2);
            float contentTop = rect.centerY() - (iconSize + textHeight) / 2;

            if (imageResId != 0) {
                Drawable icon = resources.getDrawable(imageResId);
                if (icon != null) {
                    int left = (int) (rect.centerX() - iconSize / 2f);
                    icon.setBounds(left, (int) contentTop, left + iconSize, (int) contentTop + iconSize);
                    icon.draw(c);
                }
            }

            if (text != null) {
                p.setColor(Color.alpha(color) == 0 ? Color.DKGRAY : Color.WHITE);
                p.setTextAlign(Paint.Align.CENTER);
                c.drawText(text, rect.centerX(), contentTop + iconSize - fm.ascent, p);
            }

            clickRegion = rect;
            this.pos = pos;
        }
    }
}
