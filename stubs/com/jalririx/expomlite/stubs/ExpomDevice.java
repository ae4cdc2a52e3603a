/*
 * Stand-in for the Expom-RF measuring device at the far end of the Bluetooth link; the device
 * itself is not rebuilt. Under Robolectric it pairs a device named "Expom-RF <id>" with the
 * phone's adapter and speaks the link of the README from the far end of the socket that
 * BluetoothService opens: an Expom 3 (id 30 and up) sends its calibration packet when the link
 * comes up, each measurement goes out as a data frame and is kept as a history record, and the
 * request byte 0x23 is answered with all records as one history packet.
 */
package com.jalririx.expomlite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ExpomDevice {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// packet kinds, as the app's handler codes
	public static final int DATA = 2, CALIBRATION = 6, HISTORY = 7;
	public static final int HISTORY_REQUEST = 0x23;

	private final int id;
	/** counts of each band's 16 calibration points, falling as the point's index rises */
	private final int[][] calibration;
	public int batteryLevel;
	/** GPS fix type, then latitude, longitude, altitude, hdop, satellites and speed */
	public String[] gps = { "0", "", "", "", "", "", "" };

	private final List<int[]> records = new ArrayList<int[]>();
	private BluetoothDevice device;
	private BluetoothSocket socket;

	public ExpomDevice(int id, int[][] calibration, int batteryLevel) {
		this.id = id;
		this.calibration = calibration;
		this.batteryLevel = batteryLevel;
	}

	/** Pairs the device with the phone's (enabled) adapter and waits for the link. */
	public BluetoothDevice pair() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(String.format("00:0E:EA:00:00:%02X", id));
		shadowOf(device).setName("Expom-RF " + id);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		socket = device.createRfcommSocketToServiceRecord(SPP_UUID);

		Thread link = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "Expom-RF " + id);
		link.setDaemon(true);
		link.start();
		return device;
	}

	private void serve() {
		try {
			while (!socket.isConnected())
				Thread.sleep(10);
			if (id >= 30)
				send(CALIBRATION, calibrationPayload());
			InputStream fromApp = shadowOf(socket).getOutputStreamSink();
			int request;
			while ((request = fromApp.read()) >= 0) {
				if (request == HISTORY_REQUEST)
					send(HISTORY, historyPayload());
			}
		} catch (Exception e) {
			// the link is gone
		}
	}

	private synchronized void send(int kind, byte[] payload) throws IOException {
		OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
		toApp.write(kind);
		toApp.write(payload.length & 0xFF);
		toApp.write(payload.length >> 8);
		toApp.write(payload);
		toApp.flush();
	}

	/** One measurement: sent as a data frame of the current time and kept as a history record. */
	public void measure(int... counts) throws IOException {
		synchronized (records) {
			records.add(counts.clone());
		}
		send(DATA, frame(counts, Calendar.getInstance()));
	}

	/** The data frame of the device's version: Expom 3 82 bytes, Expom 2 35 bytes. */
	public byte[] frame(int[] counts, Calendar time) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (id < 30) {
			// three mid rssi values, then the counts
			out.write(0);
			out.write(0);
			out.write(0);
			writeShorts(out, counts);
			return out.toByteArray();
		}
		writeShorts(out, counts);
		out.write(0); // no overdrive
		int[] date = { time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.MONTH) + 1, time.get(Calendar.YEAR) % 100,
				time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND) };
		for (int value : date)
			out.write((value / 10) << 4 | value % 10);
		out.write(Integer.parseInt(gps[0]));
		int[] widths = { 10, 11, 5, 5, 2, 5 };
		for (int i = 0; i < widths.length; i++) {
			String field = String.format("%-" + widths[i] + "s", gps[i + 1]).substring(0, widths[i]);
			out.write(field.getBytes(), 0, widths[i]);
		}
		writeShorts(out, 3300 + 9 * batteryLevel, batteryLevel); // millivolts, percent
		return out.toByteArray();
	}

	private byte[] calibrationPayload() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int[] band : calibration)
			writeShorts(out, band);
		return out.toByteArray();
	}

	private byte[] historyPayload() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		synchronized (records) {
			for (int[] counts : records) {
				out.write(new byte[4], 0, 4); // leading bytes of a record
				writeShorts(out, counts);
			}
		}
		return out.toByteArray();
	}

	// low byte first
	private static void writeShorts(ByteArrayOutputStream out, int... values) {
		for (int value : values) {
			out.write(value & 0xFF);
			out.write(value >> 8 & 0xFF);
		}
	}
}
