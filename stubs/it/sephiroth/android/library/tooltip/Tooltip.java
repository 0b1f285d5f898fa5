/*
 * Stand-in for the tooltip library's Tooltip (it.sephiroth.android.library.tooltip.Tooltip),
 * which no Maven registry serves. It shows the given text in a bubble next to the anchor view,
 * on a transparent layer over the activity's window, and closes it as its close policy says or
 * when the show duration runs out.
 */
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Entry point: make(context, builder) gives a tooltip view, show() puts it on screen.
 */
public final class Tooltip {

    private Tooltip() {
    }

    /**
     * The context must be the activity whose window holds the anchor.
     */
    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    /**
     * Where the bubble goes, relative to the anchor.
     */
    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    /**
     * When a touch closes the tooltip and whether that touch is kept from the views below.
     */
    public static final class ClosePolicy {
        /**
         * A touch anywhere closes the tooltip and goes no further.
         */
        public static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy(true, true, true);

        final boolean inside;
        final boolean outside;
        final boolean consume;

        private ClosePolicy(boolean inside, boolean outside, boolean consume) {
            this.inside = inside;
            this.outside = outside;
            this.consume = consume;
        }
    }

    /**
     * What to show and how; build() fixes it.
     */
    public static final class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = ClosePolicy.TOUCH_ANYWHERE_CONSUME;
        long showDuration;
        CharSequence text;
        int maxWidth;
        boolean arrow;
        boolean overlay;
        int styleId;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        /**
         * A show duration of 0 keeps the tooltip until the close policy closes it.
         */
        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.showDuration = milliseconds;
            return this;
        }

        public Builder text(Resources resources, int resId) {
            this.text = resources.getString(resId);
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /**
         * Accepted and kept; the bubble here has no arrow.
         */
        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        /**
         * Accepted and kept; the bubble here draws no overlay on the anchor.
         */
        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        /**
         * Accepted and kept; the bubble here has its own fixed look.
         */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            // Here build() only returns the same builder and locks nothing, whereas the library's
            // build() marks the builder as built, after which its setters throw
            // IllegalStateException.
            return this;
        }
    }

    /**
     * A transparent layer as large as the window, holding the bubble at the anchor.
     */
    public static final class TooltipView extends FrameLayout {
        private final Builder builder;
        private final TextView textView;
        private final int[] anchorLocation = new int[2];
        private final int[] ownLocation = new int[2];
        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };

        TooltipView(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            textView = new TextView(context);
            int padding = dp(8);
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextColor(Color.WHITE);
            textView.setText(builder.text);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xE6333333);
            background.setCornerRadius(dp(4));
            textView.setBackground(background);
            addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        private int dp(float value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    getResources().getDisplayMetrics());
        }

        /**
         * Adds the layer over the activity's content; with a show duration, hides it after that.
         */
        public void show() {
            if (getParent() != null || !(getContext() instanceof Activity)) return;
            ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (builder.showDuration > 0) {
                postDelayed(hideRunnable, builder.showDuration);
            }
        }

        public void hide() {
            removeCallbacks(hideRunnable);
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            View anchor = builder.anchor;
            if (anchor == null) return;
            // Both locations are in window coordinates, so their difference places the bubble.
            anchor.getLocationInWindow(anchorLocation);
            getLocationInWindow(ownLocation);
            int anchorLeft = anchorLocation[0] - ownLocation[0];
            int anchorTop = anchorLocation[1] - ownLocation[1];
            int w = textView.getMeasuredWidth();
            int h = textView.getMeasuredHeight();
            int x = anchorLeft + (anchor.getWidth() - w) / 2;
            int y = anchorTop + (anchor.getHeight() - h) / 2;
            switch (builder.gravity) {
                case TOP: y = anchorTop - h; break;
                case BOTTOM: y = anchorTop + anchor.getHeight(); break;
                case LEFT: x = anchorLeft - w; break;
                case RIGHT: x = anchorLeft + anchor.getWidth(); break;
                default: break;
            }
            // Kept inside the layer.
            x = Math.max(0, Math.min(x, getWidth() - w));
            y = Math.max(0, Math.min(y, getHeight() - h));
            textView.layout(x, y, x + w, y + h);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return builder.closePolicy.consume;
            boolean inside = event.getX() >= textView.getLeft() && event.getX() < textView.getRight()
                    && event.getY() >= textView.getTop() && event.getY() < textView.getBottom();
            if (inside ? builder.closePolicy.inside : builder.closePolicy.outside) {
                hide();
            }
            return builder.closePolicy.consume;
        }
    }
}
