/*
 * Runs GBluetooth through its whole life in one test against Robolectric's Bluetooth shadows. The
 * steps are: enabling the adapter, listing bonded devices as JSON, discovery callbacks, and a
 * connection whose received text and sent bytes pass through the shadow socket. It ends with
 * shutdown, Destroy and a fresh Init. The Engine is made after the activity, so the counts cover
 * only this test's engine lines.
 */
package com.android.gbox3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	private static BluetoothDevice device(String address, String name, int bond) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bond);
		return device;
	}

	@Test
	public void pairedDiscoveredConnectedAndClosed() throws Exception {
		GBox3 activity = Robolectric.buildActivity(GBox3.class).setup().get();
		Engine engine = new Engine();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		assertEquals(1, GBluetooth.Init());
		// With the adapter off, Init must return 1 and start the system enable request. The next
		// Init is expected to return 2.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertEquals(2, GBluetooth.Init());

		BluetoothDevice pad = device("00:11:22:33:44:55", "Pad", BluetoothDevice.BOND_BONDED);
		// The quote in this name checks that the JSON output escapes it.
		BluetoothDevice key = device("00:11:22:33:44:66", "K\"ey", BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(pad, key)));
		String paired = GBluetooth.GetPairedDevices();
		// The test does not fix the order of the bonded set, so both key orders are accepted.
		assertTrue(paired, paired.equals("{\"Pad\":\"00:11:22:33:44:55\",\"K\\\"ey\":\"00:11:22:33:44:66\"}")
				|| paired.equals("{\"K\\\"ey\":\"00:11:22:33:44:66\",\"Pad\":\"00:11:22:33:44:55\"}"));

		assertEquals(1, GBluetooth.startDiscovery("onFound"));
		assertEquals(1, GBluetooth.isDiscovering());
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:77", "Pen", BluetoothDevice.BOND_NONE)));
		// The bonded pad is announced again, but only the unbonded Pen may become a callback.
		// Idling the looper first delivers both broadcasts.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CallBack(onFound, (\"Pen\",\"00:11:22:33:44:77\"))"), engine.calls("CallBack("));
		assertEquals(1, GBluetooth.cancelDiscovery());
		assertEquals(0, GBluetooth.isDiscovering());

		assertEquals(1, GBluetooth.Connect("00:11:22:33:44:55", "onRecv"));
		// The connection completes on another thread, so await polls until the result signal
		// arrives.
		assertEquals("SetSignalString(blcon, ok)", engine.await("SetSignalString(blcon"));
		// Read by reflection so that the test can feed and drain the shadow socket's streams.
		BluetoothSocket socket = ReflectionHelpers.getStaticField(GBluetooth.class, "socket");
		shadowOf(socket).getInputStreamFeeder().write("h\"i\n".getBytes());
		shadowOf(socket).getInputStreamFeeder().flush();
		// The received text keeps its newline and is passed on escaped, inside quotes.
		assertEquals("CallBack(onRecv, \"h\\\"i\\n\")", engine.await("CallBack(onRecv"));
		assertEquals(1, GBluetooth.Send("yo"));
		byte[] sent = new byte[2];
		assertEquals(2, shadowOf(socket).getOutputStreamSink().read(sent));
		assertEquals("yo", new String(sent));

		GBluetooth.shutdownClient();
		assertEquals(0, GBluetooth.Send("yo"));
		GBluetooth.Destroy();
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:88", "Late", BluetoothDevice.BOND_NONE)));
		shadowOf(Looper.getMainLooper()).idle();
		// The count is still two (Pen and the received text): after Destroy, a newly found device
		// is not reported.
		assertEquals(2, engine.calls("CallBack(").size());

		assertEquals(1, GBluetooth.Init());
		assertEquals(1, GBluetooth.startDiscovery("onFound"));
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:99", "Again", BluetoothDevice.BOND_NONE)));
		shadowOf(Looper.getMainLooper()).idle();
		// After a fresh Init, discovery reports devices again.
		assertEquals(3, engine.calls("CallBack(").size());
		GBluetooth.Destroy();
	}
}
