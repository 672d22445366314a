/*
 * Lists installed apps that are not system apps and lets the user pick one. The chosen package
 * name is saved as "launch_app_package" in default shared preferences, and the activity then
 * closes. onCreate builds the entries once through getInstalledApps and passes them to AppAdapter.
 * The click handler looks up the same installedApps list by row position, so the adapter must show
 * the entries in list order.
 */
package com.mellavex.bluetooth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class AppsInstalledActivity extends Activity {
    List<AppList> installedApps;
    SharedPreferences prefsy;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installed_apps);
        
        prefsy = PreferenceManager.getDefaultSharedPreferences(this);
        ListView installedAppsList = findViewById(R.id.installed_app_list);
        installedApps = getInstalledApps();
        installedAppsList.setAdapter(new AppAdapter(AppsInstalledActivity.this, installedApps));
        
        installedAppsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        	// Save the chosen app's package as the one to launch
        		String app_package = installedApps.get(position).getPackage();
        		
        		SharedPreferences.Editor editor = prefsy.edit();
        		editor.putString("launch_app_package", app_package);
        		// commit() writes synchronously before finish(), so the new package is already
        		// stored when this activity closes.
        		editor.commit();
        		finish();
        	}
        });
    }
    
    private List<AppList> getInstalledApps() {
    	List<AppList> apps = new ArrayList<AppList>();
	   	// Flags of 0 request no extra PackageInfo data, because only applicationInfo is read
	   	// below.
	   	List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
	   	for (int i = 0; i < packs.size(); i++) {
	   		PackageInfo p = packs.get(i);
	   		if (!isSystemPackage(p)) {
	   			String app_name = p.applicationInfo.loadLabel(getPackageManager()).toString();
	   			String app_package = p.applicationInfo.packageName;
	   			Drawable icon = p.applicationInfo.loadIcon(getPackageManager());
	   			AppList app_info = new AppList(app_name, icon, app_package);
	   			apps.add(app_info);
	   		}
	   	}
	   	
	   	return apps;
    }
      
    /**
     * An app counts as a system app when FLAG_SYSTEM is set, except com.google.android.music,
     * which is always kept. For example, another package with FLAG_SYSTEM set returns true and is
     * left out of the list.
     */
    private boolean isSystemPackage(PackageInfo pkgInfo) {
    	
    	if (pkgInfo.applicationInfo.packageName.equals("com.google.android.music"))
    		return false;
	   	return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
}
