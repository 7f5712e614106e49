package com.x0.strai.frep;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Device info: the status line and the CPU ABI that the launcher hands over (extras "status" and
 * "cpuarch"), and the input devices saved in "frepdevices", one DeviceItemView row each.
 */
public class ManageDevice extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.managedevice);
        ((TextView)findViewById(R.id.text_status)).setText(getIntent().getStringExtra("status"));
        ((TextView)findViewById(R.id.text_cpuarch)).setText(
            getString(R.string.s_device_cpuarch, getIntent().getStringExtra("cpuarch")));

        ArrayList<DeviceDb.DeviceEntry> devices = new ArrayList<DeviceDb.DeviceEntry>();
        DeviceDb.loadDevices(getSharedPreferences("frepdevices", MODE_PRIVATE), devices);
        ((ListView)findViewById(android.R.id.list)).setAdapter(
            new ArrayAdapter<DeviceDb.DeviceEntry>(this, 0, devices) {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    DeviceItemView row = (DeviceItemView)(view != null ? view
                        : getLayoutInflater().inflate(R.layout.deviceitem, parent, false));
                    row.setMemoryDevice(getItem(position));
                    row.updateViews();
                    return row;
                }
            });
    }
}
