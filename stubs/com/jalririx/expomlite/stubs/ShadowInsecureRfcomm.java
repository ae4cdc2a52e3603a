/*
 * Stand-in for the phone's Bluetooth stack (a Robolectric shadow, not rebuilt): Robolectric shadows
 * only the secure RFCOMM call, which hands out one socket shared with the device stand-in. This
 * shadow gives the insecure call that same socket, so the link BluetoothService opens reaches
 * ExpomDevice.
 */
package com.jalririx.expomlite.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowInsecureRfcomm extends ShadowBluetoothDevice {

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return createRfcommSocketToServiceRecord(uuid);
	}
}
