package com.x0.strai.frep;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app filter: the apps the saved items are bound to (the choices of the manager's app filter),
 * each with its icon, label and number of items, read from the database the settings name.
 */
public class ManageAppFilter extends Activity implements Resettable {
    private final HashMap<String, Integer> counts = new HashMap<String, Integer>();
    private AppInfoCache appInfoCache;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("frepsettings", MODE_PRIVATE);
        FingerDatabase db = FingerDatabase.getInstance(this, FingerDatabase.resolveStoragePath(this,
            settings.getString("path_database", StrSettings.defaultDatabasePath)));
        Cursor cursor = (db != null ? db.queryAllFingers() : null);
        if (cursor != null) {
            FunctionInfo finger = new FunctionInfo();
            // the cursor comes on its first row
            for (boolean row = cursor.getCount() > 0; row; row = cursor.moveToNext()) {
                if (!db.readFingerRow(finger, cursor) || finger.packageName == null || finger.packageName.length() == 0)
                    continue;
                String key = AppInfoCache.makeKey(finger.className, finger.packageName); // "activity@package", as AppInfoCache loads it
                counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
            }
            cursor.close();
        }

        // icons and labels are loaded in the background, then reset() shows them
        appInfoCache = AppInfoCache.getInstance(this);
        appInfoCache.addListener(this);
        for (String key : counts.keySet())
            appInfoCache.getLabel(key);
        appInfoCache.loadPending();
        adapter = new ArrayAdapter<String>(this, 0, new ArrayList<String>(counts.keySet())) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null)
                    view = getLayoutInflater().inflate(android.R.layout.activity_list_item, parent, false);
                String key = getItem(position);
                Drawable icon = appInfoCache.getIcon(key);
                CharSequence label = appInfoCache.getLabel(key);
                if (icon != null)
                    ((ImageView)view.findViewById(android.R.id.icon)).setImageDrawable(icon);
                else
                    ((ImageView)view.findViewById(android.R.id.icon)).setImageResource(android.R.drawable.sym_def_app_icon);
                ((TextView)view.findViewById(android.R.id.text1)).setText(getString(R.string.s_appfilter_row,
                    label != null ? label : AppInfoCache.getClassFromKey(key), counts.get(key)));
                return view;
            }
        };
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        setContentView(listView);
    }

    @Override
    public void reset() {
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        appInfoCache.removeListener(this);
        super.onDestroy();
    }
}
