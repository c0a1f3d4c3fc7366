/*
 * Lists Bluetooth devices to connect to. On create it registers for discovery broadcasts, adds the
 * bonded devices and starts a search; each found device joins the list once. devices and the
 * adapter's row strings are kept in step, so a tapped row's position indexes the matching
 * BluetoothDevice. A tap stops discovery, hands the device to BluetoothService.connect and
 * finishes; onDestroy unregisters the receiver and stops any search still running. Permission
 * failures are caught and logged, and the list keeps whatever was added before them.
 */
package com.ixvotix.treo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixvotix.atomic.R;

import java.util.ArrayList;
import java.util.List;

import bluetooth.BluetoothService;
import logging.Logger;

/**
 * Device picker: lists the bonded devices and those a search finds. Picking one connects to it
 * through BluetoothService and closes the picker; the home screen hears the outcome from
 * BluetoothService's listeners.
 */
public class BTClientActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /** Set by the home screen once it has handled "not connected"; see ModeActivity. */
    public static boolean locationShown;

    /**
     * Same order as the rows of listAdapter, because addDevice appends to both together.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private BluetoothAdapter adapter;

    /**
     * Gets each ACTION_FOUND broadcast while discovery runs.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_client);
        // init creates the service only when none exists, so an existing service is kept.
        BluetoothService.init(this);
        adapter = BluetoothService.getInstance().getAdapter();
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.lv_devices);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        // Registered before the no-adapter return, so the unregister in onDestroy always has a
        // matching registration.
        ContextCompat.registerReceiver(this, foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND),
                ContextCompat.RECEIVER_EXPORTED);
        if (adapter == null) {
            Toast.makeText(this, R.string.Bluetooth_is_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addDevice(device);
            }
        } catch (SecurityException e) {
            Logger.warn("bonded devices: " + e);
        }
        startSearch();
    }

    private void startSearch() {
        if (adapter == null) {
            return;
        }
        try {
            adapter.startDiscovery();
        } catch (SecurityException e) {
            Logger.warn("startDiscovery: " + e);
        }
    }

    private void addDevice(BluetoothDevice device) {
        // The same device can arrive as bonded and again as found; contains skips the repeat.
        if (device == null || devices.contains(device)) {
            return;
        }
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            Logger.warn("device name: " + e);
        }
        devices.add(device);
        // Row text is the name over the address, or the address alone when no name is known.
        listAdapter.add(name == null ? device.getAddress() : name + "\n" + device.getAddress());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Discovery is stopped before connecting; BluetoothService.connect also cancels it on
            // its own thread.
            adapter.cancelDiscovery();
        } catch (SecurityException e) {
            Logger.warn("cancelDiscovery: " + e);
        }
        BluetoothService.getInstance().connect(devices.get(position));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(foundReceiver);
        // With no adapter no search was started, so only the receiver needed undoing.
        if (adapter != null) {
            try {
                adapter.cancelDiscovery();
            } catch (SecurityException e) {
                Logger.warn("cancelDiscovery: " + e);
            }
        }
    }
}
