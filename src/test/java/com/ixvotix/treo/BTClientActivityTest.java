/*
 * Checks the Bluetooth device picker list on Robolectric's shadow adapter, with the connect and
 * scan permissions granted. One bonded device is listed first as its name and address. A device
 * reported by an ACTION_FOUND broadcast then appears once, even though the broadcast is sent
 * twice.
 */
package com.ixvotix.treo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.ixvotix.atomic.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import bluetooth.BluetoothService;

@RunWith(RobolectricTestRunner.class)
public class BTClientActivityTest {
    @Test
    public void listsTheBondedDevicesThenThoseTheSearchFindsOnce() {
        // Clears the BluetoothService singleton through reflection, so no service state from an
        // earlier test in the same run carries over.
        ReflectionHelpers.setStaticField(BluetoothService.class, "instance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(bonded).setName("Bonded unit");
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        // The found device is given no name, so its row is expected to show only its address.
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:02");

        BTClientActivity picker = Robolectric.buildActivity(BTClientActivity.class).setup().get();
        Intent result = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found);
        // Sent a second time on purpose: the count of 2 below proves that a repeated discovery is
        // not listed again.
        picker.sendBroadcast(result);
        picker.sendBroadcast(result);
        // Broadcast receivers run on the main looper, so it is idled before the list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ListView list = picker.findViewById(R.id.lv_devices);
        assertEquals(2, list.getCount());
        assertEquals("Bonded unit\n00:11:22:33:44:01", list.getItemAtPosition(0));
        assertEquals("00:11:22:33:44:02", list.getItemAtPosition(1));
    }
}
