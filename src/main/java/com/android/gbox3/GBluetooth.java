/*
 * Wraps the default Bluetooth adapter for a script layer reached through GBox3Lib.CallBack and
 * GBox3Lib.SetSignalString. Init must run first: every other entry point returns 0 or does nothing
 * while the adapter is null. Discovery reports each unbonded device to the callback named in
 * startDiscovery. Connect opens an RFCOMM socket on the standard Serial Port Profile UUID on a
 * background thread, signals "blcon" as ok or err, then a reader thread forwards received text to
 * the receive callback, while Send writes to the same socket. All state is static, and Destroy
 * resets it.
 */
package com.android.gbox3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

public class GBluetooth {

	private final static String TAG = "GBluetooth";
	/**
	 * Callback name stored by startDiscovery, read by sReceiver for every found device.
	 */
	private static String s_DiscoveringCallback = "";
	/**
	 * Callback name stored by Connect, read by readThread for every received chunk.
	 */
	private static String s_RecvCallback = "";
	/**
	 * 本地蓝牙适配器句柄
	 */
	private static BluetoothAdapter mBtAdapter;

	/**
	 * Each unbonded device is reported as a two-argument tuple of escaped strings. A device named
	 * Pad "2" becomes ("Pad \"2\"","…") so the quotes inside cannot end the literal.
	 */
	private final static BroadcastReceiver sReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "onReceive :" + action);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// report only devices that are not bonded yet
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					Log.i(TAG, "par:" + device.getName() + "\n" + device.getAddress());
					GBox3Lib.CallBack(s_DiscoveringCallback,"(\""+quote(device.getName())+ "\",\"" + quote(device.getAddress())+"\")");
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.i(TAG, "ACTION_DISCOVERY_FINISHED");
			}
		}
	};

	// 1 while sReceiver is registered
	private static int isreg = 0;

	/**
	 * Escapes only backslash, double quote, newline and carriage return; for example a"b\ becomes
	 * a\"b\\. Tabs and other characters pass unchanged. Null yields the four letters null.
	 */
	private static String quote(String s) {
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns 2 when already initialised, without registering again. Returns 0 with no adapter or
	 * on an exception, and 1 once the receiver is registered. The enable request (request code 3)
	 * is not awaited, so registration goes ahead while Bluetooth may still be off.
	 */
	public static int Init() {
		Log.i(TAG, "Init");
		try {
			if (mBtAdapter != null)
				return 2;
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBtAdapter == null) {
				// Device does not support Bluetooth
				Log
						.i(TAG, "init mBtAdapter==null");
				return 0;
			}
			if(!mBtAdapter.isEnabled())
			{
				  Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				  GBox3.pGBox3.startActivityForResult( i, 3 );
			}
		} catch (Exception e) {
			Log.e(TAG, "gbox3Bluetooth START err:" + e.toString());
			return 0;
		}
		Log.i(TAG, "Reg discoveryFilter");

		try {
			IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			GBox3.pGBox3.registerReceiver(sReceiver, discoveryFilter);
			isreg = 1;
			return 1;
		} catch (Exception e) {
			isreg = 0;
			Log.e(TAG, "gbox3Bluetooth START err:" + e.toString());
			return 0;
		}
	}

	/**
	 * Builds object-like text such as {"A":"addr1","B":"addr2"}, with commas only between entries.
	 * It yields "" without an adapter and {} with no bonded devices.
	 */
	public static String GetPairedDevices() {
		if (mBtAdapter == null)
			return "";

		int idx = 0;
		String ret = "{";
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		for (BluetoothDevice bd : pairedDevices) {
			if (idx > 0)
				ret = ret + ",";
			ret = ret + "\"" + quote(bd.getName()) + "\":\"" + quote(bd.getAddress()) + "\"";
			idx++;
		}
		ret = ret + "}";
		Log.i(TAG, "GetPairedDevices:" + ret);
		return ret;
	}



	/**
	 * -- 蓝牙操作 --
	 */

	public static int isDiscovering() {
		// Returns 0 both when uninitialised and when idle.
		if (mBtAdapter == null) {
			Log.i("gbox3Bluetooth", "mBtAdapter==null");
			return 0;
		}
		if (mBtAdapter.isDiscovering()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * 开始搜索蓝牙设备信息
	 */
	public static int startDiscovery(String callback) {
		if (mBtAdapter == null){
			Log.i("gbox3Bluetooth", "mBtAdapter==null");
			return 0;
		}
		// Stored before discovery starts, so the first ACTION_FOUND already sees it. The result of
		// startDiscovery is not checked, and 1 is returned anyway.
		s_DiscoveringCallback = callback;
		Log.i(TAG, "startDiscovery " + callback);
		mBtAdapter.startDiscovery();
		return 1;
	}

	public static int cancelDiscovery() {
		if (mBtAdapter == null){
			Log.i("gbox3Bluetooth", "mBtAdapter==null");
			return 0;
		}

		Log.i(TAG, "Discovering");
		mBtAdapter.cancelDiscovery();
		return 1;
	}

	// ---- Client

	private static BluetoothSocket socket = null;
	/**
	 * Target chosen by Connect, read by clientThread when it creates the socket.
	 */
	private static BluetoothDevice device = null;
	private static readThread mreadThread = null;
	private static clientThread clientConnectThread = null;

	/**
	 * 客户端 接收线程
	 */
	private static class readThread extends Thread {
		/**
		 * Each read returns up to 1024 bytes, decoded with the default charset, so one message may
		 * arrive split or several may arrive merged. Only an IOException ends the loop, for
		 * example when shutdownClient closes the socket. An interrupt does not unblock a read.
		 */
		public void run() {
			byte[] buffer = new byte[1024];
			InputStream is = null;
			int bytes;

			Log.i(TAG, "启动接受数据。");
			try {
				is = socket.getInputStream();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			while (true) {
				try {
					bytes = is.read(buffer);
					if (bytes > 0) {
						Log.i(TAG, "rec:[" + bytes + "]");
						final String rec = new String(buffer, 0, bytes);
						GBox3Lib.CallBack(s_RecvCallback,"\""+quote(rec)+"\"");
					}
				} catch (IOException e) {
					Log.i(TAG,"read err close");
					break;
				}
			}
		}
	}

	/**
	 * 客户端 创建socket 连接
	 */
	private static class clientThread extends Thread {
		/**
		 * connect blocks this thread, not the caller. The reader starts before "ok" is signalled,
		 * so data is forwarded as soon as the script learns of the connection.
		 */
		public void run() {
			try {
				final String CONNECT_UUID = "00001101-0000-1000-8000-00805F9B34FB";
				socket = device.createRfcommSocketToServiceRecord(UUID.fromString(CONNECT_UUID));
				Log.i(TAG, "请稍候，正在连接服务器");
				socket.connect();

				Log.i(TAG, "已经连接上服务端！可以发送信息。");
				mreadThread = new readThread();
				mreadThread.start();
				GBox3Lib.SetSignalString("blcon", "ok");
			} catch (Exception e) {
				Log.e(TAG, "connect err:" + e);
				GBox3Lib.SetSignalString("blcon", "err");
			}
		}
	}

	/**
	 * 连接指定的设备。 1,创建一个线程去连接 2,连接成功或者失败的结果接受 3,接受回来的数据 字节流格式 需要转化成string
	 * 
	 * @param boundaddr
	 * @param recvCallback
	 * @return 1 when the connect thread was started, 0 without an adapter
	 */
	public static int Connect(String boundaddr, String recvCallback) {
		if (mBtAdapter == null){
			Log.i("gbox3Bluetooth", "mBtAdapter==null");
			return 0;
		}
		// Any earlier socket and its threads are torn down, so only one connection exists at a
		// time.
		if (socket != null) {
			shutdownClient();
		}
		s_RecvCallback = recvCallback;
		Log.i(TAG, "connect " + boundaddr);
		device = mBtAdapter.getRemoteDevice(boundaddr);
		clientConnectThread = new clientThread();
		clientConnectThread.start();
		return 1;
	}

	/**
	 * 发送数据
	 * 
	 * @param text
	 * @return 1 on success, 0 otherwise
	 */
	public static int Send(String text) {
		// Returns 0 with no socket or on an IOException. The text goes out as default-charset
		// bytes. socket is assigned before connect returns, so a Send during connecting can fail
		// and return 0.
		if (socket == null)
			return 0;
		try {
			socket.getOutputStream().write(text.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	public static void shutdownClient() {
		Log.i("gbox3Bluetooth", "shutdownClient");
		// Threads are interrupted first, but it is closing the socket that unblocks a pending
		// connect or read.
		if (clientConnectThread != null) {
			clientConnectThread.interrupt();
			clientConnectThread = null;
		}
		if (mreadThread != null) {
			mreadThread.interrupt();
			mreadThread = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	/**
	 * Does the same as shutdownClient, then stops discovery, forgets the adapter so that a later
	 * Init starts afresh, and unregisters the receiver. One outer try means an exception skips the
	 * remaining steps.
	 */
	public static void Destroy() {
		try{
			if (clientConnectThread != null) {
				clientConnectThread.interrupt();
				clientConnectThread = null;
			}
			if (mreadThread != null) {
				mreadThread.interrupt();
				mreadThread = null;
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
			if (mBtAdapter != null) {
				mBtAdapter.cancelDiscovery();
				mBtAdapter = null;
			}
			// Unregistering a receiver that was never registered would throw, which isreg
			// prevents.
			if(isreg ==1)
			{
				GBox3.pGBox3.unregisterReceiver(sReceiver);
				isreg = 0;
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
