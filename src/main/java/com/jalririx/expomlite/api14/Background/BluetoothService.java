/*
 * Runs the link on two worker threads in turn: connect cancels any earlier threads and starts a
 * ConnectThread, whose connected socket is passed to connected, which starts the ConnectedThread
 * that reads packets until its socket fails or is cancelled. The two thread fields are the shared
 * state; they are changed only while this object's lock is held. Each callback from a thread first
 * checks that the thread is still the current one, so results from a thread that stop or a newer
 * connect replaced are dropped. write always goes to whichever ConnectedThread is current.
 */
package com.jalririx.expomlite.api14.Background;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Keeps the RFCOMM link to the measuring device. connect opens it off the main thread; once it is
 * up, the device's packets ([kind][length low byte][length high byte][length bytes]) are read and
 * each payload is handed to the handler as an int[] of unsigned byte values, under the message
 * code that equals its kind. States go to the handler as MESSAGE_STATE_CHANGE with arg1 2
 * (connecting), 3 (connected) or 0 (none).
 */
public class BluetoothService {

	// serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	/**
	 * These values travel as arg1 of MESSAGE_STATE_CHANGE; no state 1 is sent from this class.
	 */
	public static final int STATE_CONNECTED = 3;

	// bytes of one history record
	private static final int HISTORY_RECORD_LENGTH = 36;

	/**
	 * Cast to BackgroundService when history progress is posted, so history packets need the
	 * service as the context.
	 */
	private Context mContext;
	private final Handler mHandler;
	private final BluetoothAdapter mAdapter;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	private void setState(int state) {
		mHandler.obtainMessage(BackgroundService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	private void sendText(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Opens the link to the device; secure or insecure RFCOMM as asked.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelThreads();
		mConnectThread = new ConnectThread(device, secure);
		// Queued before the thread starts, so the handler sees connecting ahead of connected or
		// failed.
		setState(STATE_CONNECTING);
		mConnectThread.start();
	}

	public void write(byte[] out) {
		ConnectedThread link;
		synchronized (this) {
			link = mConnectedThread;
		}
		if (link != null)
			link.write(out);
	}

	/**
	 * Closes the link and reports state 0.
	 */
	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * Called only from synchronized methods; nulling the fields turns later callbacks from the
	 * cancelled threads into no-ops.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connected(ConnectThread thread, BluetoothSocket socket, BluetoothDevice device) throws IOException {
		if (mConnectThread != thread) {
			// stopped while connecting
			socket.close();
			return;
		}
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);

		setState(STATE_CONNECTED);
		// the device's name goes out before any of its packets
		sendText(BackgroundService.MESSAGE_DEVICE_NAME, BackgroundService.DEVICE_NAME, device.getName());

		mConnectedThread.start();
	}

	private synchronized void connectionFailed(ConnectThread thread) {
		if (mConnectThread != thread)
			return;
		mConnectThread = null;
		sendText(BackgroundService.MESSAGE_TOAST, BackgroundService.TOAST, "Unable to connect device");
		setState(STATE_NONE);
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		if (mConnectedThread != thread)
			return;
		mConnectedThread = null;
		sendText(BackgroundService.MESSAGE_TOAST, BackgroundService.TOAST, "Device connection was lost");
		setState(STATE_NONE);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private final boolean mmSecure;
		/**
		 * Volatile because cancel reads it from another thread while run may still be creating the
		 * socket.
		 */
		private volatile BluetoothSocket mmSocket;

		public ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			mmSecure = secure;
		}

		public void run() {
			// discovery slows a connection down
			mAdapter.cancelDiscovery();
			try {
				if (mmSecure)
					mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				else
					mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
				// If connected finds this thread replaced and its socket close throws, the catch
				// below runs, and connectionFailed returns at once because this thread is no
				// longer current.
				connected(this, mmSocket, mmDevice);
			} catch (IOException e) {
				Log.v("bluetoothservice", "connect failed: " + e.getMessage());
				// Closes the socket that failed to connect; a cancel from stop also ends up here,
				// and connectionFailed then returns without a toast.
				cancel();
				connectionFailed(this);
			}
		}

		public void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
				Log.v("bluetoothservice", "close failed: " + e.getMessage());
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private volatile boolean mmCancelled = false;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(mmSocket.getInputStream());
				while (!mmCancelled) {
					int kind = in.readUnsignedByte();
					// Little-endian 16-bit length: bytes 0x48 0x00 give 72, which is two history
					// records; the largest length is 65535.
					int length = in.readUnsignedByte() + in.readUnsignedByte() * 256;
					byte[] bytes = new byte[length];
					if (kind == BackgroundService.MESSAGE_READ_HISTORY) {
						// progress is reported after each whole record
						for (int pos = 0; pos < length; pos += HISTORY_RECORD_LENGTH) {
							// A length of 72 reads two 36-byte records and reports progress 1 of
							// 2, then 2 of 2.
							in.readFully(bytes, pos, Math.min(HISTORY_RECORD_LENGTH, length - pos));
							historyProgress(pos / HISTORY_RECORD_LENGTH + 1, length / HISTORY_RECORD_LENGTH);
						}
					} else {
						in.readFully(bytes);
					}
					int[] payload = new int[length];
					for (int i = 0; i < length; i++) {
						// Masks each signed byte to 0..255, so 0xFF becomes 255 rather than -1.
						payload[i] = bytes[i] & 0xFF;
					}
					// A packet whose reading finished after cancel is not delivered.
					if (!mmCancelled)
						mHandler.obtainMessage(kind, length, -1, payload).sendToTarget();
				}
			} catch (IOException e) {
				Log.v("bluetoothservice", "link lost: " + e.getMessage());
				// Also reached after cancel closes the socket; connectionLost then returns
				// silently because this thread was already replaced or cleared.
				connectionLost(this);
			}
		}

		private void historyProgress(final int records, final int all) {
			// Posted through the handler so historyBroadcast runs on the handler's thread rather
			// than on this reader thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					((BackgroundService) mContext).historyBroadcast(records, all);
				}
			});
		}

		public void write(byte[] buffer) {
			try {
				mmSocket.getOutputStream().write(buffer);
				mHandler.obtainMessage(BackgroundService.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.v("bluetoothservice", "write failed: " + e.getMessage());
			}
		}

		public void cancel() {
			// Set before the close so that the loop, ended by the closing socket, neither delivers
			// a packet nor reads on.
			mmCancelled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.v("bluetoothservice", "close failed: " + e.getMessage());
			}
		}
	}
}
