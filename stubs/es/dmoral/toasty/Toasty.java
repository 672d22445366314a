// Stand-in for the Toasty library (not served here): plain toasts in the configured colours.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    private static int successColor = 0xFF388E3C;
    private static int warningColor = 0xFFFFA900;
    private static int textColor = 0xFFFFFFFF;

    /**
     * withIcon is ignored in this stub, so no icon is drawn, unlike Toasty, which adds its success
     * or warning icon to the toast when withIcon is true.
     */
    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, successColor);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, warningColor);
    }

    private static Toast make(Context context, CharSequence message, int duration, int color) {
        Toast toast = Toast.makeText(context, message, duration);
        View view = toast.getView();
        if (view != null) {
            view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            ((TextView) view.findViewById(android.R.id.message)).setTextColor(textColor);
        }
        return toast;
    }

    public static class Config {
        private int success = successColor;
        private int warning = warningColor;
        private int text = textColor;

        public static Config getInstance() {
            return new Config();
        }

        public Config setSuccessColor(int color) {
            success = color;
            return this;
        }

        public Config setWarningColor(int color) {
            warning = color;
            return this;
        }

        public Config setTextColor(int color) {
            text = color;
            return this;
        }

        public void apply() {
            successColor = success;
            warningColor = warning;
            textColor = text;
        }
    }
}
