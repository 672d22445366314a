// Stand-in for the SimpleTooltip library (not served here): the text in a popup at the anchor view.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    private final PopupWindow popup;
    private final View anchor;
    private final int gravity;

    private SimpleTooltip(Builder builder) {
        TextView textView = new TextView(builder.context);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        textView.setPadding(24, 16, 24, 16);
        textView.setBackgroundColor(0xDD000000);
        // Only the text on a dark box is shown, with no arrow, unlike the library, which draws an
        // arrow toward the anchor by default.
        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        if (builder.animated)
            popup.setAnimationStyle(android.R.style.Animation_Dialog);
        anchor = builder.anchorView;
        gravity = builder.gravity;
    }

    public void show() {
        // Any gravity but TOP places the popup below the anchor here, unlike the library, which
        // can also place it at start, end or center.
        int yOffset = gravity == Gravity.TOP ? -2 * anchor.getHeight() : 0;
        popup.showAsDropDown(anchor, 0, yOffset);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private int textColor = 0xFFFFFFFF;
        private boolean animated;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        // No overlay is drawn behind this popup, dark or transparent.
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public SimpleTooltip build() {
            if (anchorView == null)
                throw new IllegalArgumentException("Anchor view not specified.");
            return new SimpleTooltip(this);
        }
    }
}
