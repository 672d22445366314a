/*
 * Binds a list of AppList entries to ListView rows, each showing the entry's icon and name, and
 * reuses rows as the list scrolls.
 */
package com.mellavex.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/*
 * Shows each app as a row of its icon and name
 */
public class AppAdapter extends ArrayAdapter<AppList> {

    public AppAdapter(Context context, List<AppList> apps) {
        super(context, R.layout.app_row, apps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing row is inflated, because a recycled one already holds app_row's views.
        // attachToRoot is false because the ListView adds the returned row itself.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_row, parent, false);
        AppList app = getItem(position);
        ((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(app.getIcon());
        ((TextView) convertView.findViewById(R.id.app_name)).setText(app.getName());
        return convertView;
    }
}
