// Stand-in for the xpece support-preference library (not served here): a plain PreferenceActivity.
package net.xpece.android.support.preference;

import android.preference.PreferenceActivity;

public class AppCompatPreferenceActivity extends PreferenceActivity {
}
