/*
 * Robolectric tests that start MainActivity from the manifest's launcher entry with one bonded
 * device, HC-05, and drive it through button clicks, list taps, menu items and broadcasts. The
 * checks cover status text and colour, toasts, the adapter state, texts sent through the shadow
 * SmsManager, and bytes on the shadow Bluetooth socket. Global.messages is static and is shared
 * between the activity, SMSReceiver and each test. Tests that use the send/receive loop must call
 * connect() before loop(true), because the Start button is taken from the dialog shown after
 * connecting.
 */
package com.lantelix.androidsms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Each test instance builds this device at a fixed address, and start() makes it the only
     * bonded device, so the paired list always has it at position 0.
     */
    BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // Global.messages outlives each activity and test, so it is cleared here; otherwise exact
        // log assertions such as "you: hello/world\n" would see earlier lines.
        Global.messages = "";
        shadowOf(device).setName("HC-05");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        activity = launch();
    }

    @After
    public void stop() {
        activity.en = false;
    }

    // as the host starts the app: the launcher entry of the manifest
    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the launcher entry in the manifest resolves to any other class.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and options
        // menu exist before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    TextView status() {
        return activity.findViewById(R.id.text);
    }

    ListView list() {
        return activity.findViewById(R.id.listView);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    void idle() {
        // Runs the tasks queued on the main looper, so posted work and delivered broadcasts finish
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    int homeUp() {
        // A nonzero result means the up arrow is shown; the home screen gives 0, while the
        // messages and help screens give nonzero.
        return activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP;
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    BluetoothSocket connect() throws Exception {
        click(R.id.BTverbinden);
        // Taps row 0 of the paired list filled by BTverbinden, which is HC-05; a null view is
        // accepted because only the position is used.
        list().performItemClick(null, 0, 0);
        // The tests treat this socket as the activity's connection: bytes fed to its input reach
        // the activity, and what the activity writes appears in its output sink.
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    Button startButton() {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
    }

    // presses "Start" and lets the 800 ms loop run once
    void loop(boolean start) throws Exception {
        if (start) startButton().performClick();
        // 900 ms leaves 100 ms of margin past one 800 ms period, and idle() then flushes whatever
        // that pass posted to the main thread.
        Thread.sleep(900);
        idle();
    }

    @Test
    public void startShowsHomeScreen() {
        assertEquals("Disconnected", status().getText().toString());
        assertEquals(Color.RED, status().getCurrentTextColor());
        for (int id : new int[] {R.id.akti, R.id.BTverbinden, R.id.suchen, R.id.disable}) {
            assertTrue(((Button) activity.findViewById(id)).getText().length() > 0);
        }
        assertNotNull(list());
        assertNotNull(activity.findViewById(R.id.adView));
        assertEquals(0, homeUp());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.rate));
    }

    @Test
    public void startWithoutBluetooth() {
        // This is set before relaunching, so the new activity sees no Bluetooth, unlike the one
        // start() already launched.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = launch();
        assertEquals("Sorry, your device has no Bluetooth", status().getText().toString());
        assertEquals("Sorry, your device has no Bluetooth", toast());
        // Every button is pressed, and none may replace the no-Bluetooth status text.
        for (int id : new int[] {R.id.akti, R.id.BTverbinden, R.id.suchen, R.id.disable}) click(id);
        assertEquals("Sorry, your device has no Bluetooth", status().getText().toString());
    }

    @Test
    public void enableTurnsBluetoothOn() {
        // The adapter is switched off first, so the enable click is what turns it on.
        shadowOf(adapter).setEnabled(false);
        click(R.id.akti);
        assertTrue(adapter.isEnabled());
        assertEquals("Bluetooth enabled", toast());
    }

    @Test
    public void pairedDevicesAreListed() {
        click(R.id.BTverbinden);
        assertEquals("HC-05", list().getItemAtPosition(0));
        assertEquals("List of paired devices:", toast());
    }

    @Test
    public void searchListsFoundDevices() {
        click(R.id.suchen);
        click(R.id.suchen);
        assertTrue(ShadowToast.showedToast("Please wait..."));
        assertTrue(adapter.isDiscovering());
        // a device that reports no name is not listed
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("66:77:88:99:AA:CC")));
        idle();
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Sensor");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        // A count of 1 shows that the nameless device was skipped and that Sensor was added only
        // once, even though search was pressed twice.
        assertEquals(1, list().getCount());
        assertEquals("Sensor", list().getItemAtPosition(0));
        assertEquals("found devices:", toast());
        // one receiver however often search is pressed, and none after the activity is gone
        assertEquals(4, ShadowToast.shownToastCount());
        controller.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void tapConnectsToDevice() throws Exception {
        click(R.id.suchen);
        assertTrue(connect().isConnected());
        assertEquals("Connected", status().getText().toString());
        assertEquals(Color.GREEN, status().getCurrentTextColor());
        // Connecting stops discovery and empties the device list.
        assertFalse(adapter.isDiscovering());
        assertEquals(0, list().getCount());
        assertEquals("Start", startButton().getText());
    }

    @Test
    public void bluetoothDataIsSentAsSms() throws Exception {
        BluetoothSocket socket = connect();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        shadowOf(socket).getInputStreamFeeder().write("no slash".getBytes());
        loop(true);
        // Input without a slash sends no SMS.
        assertNull(sms.getLastSentTextMessageParams());
        shadowOf(socket).getInputStreamFeeder().write("5551234/hello/world".getBytes());
        loop(false);
        // The first slash separates the number from the text, and later slashes stay in the
        // message body.
        assertEquals("5551234", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello/world", sms.getLastSentTextMessageParams().getText());
        // Sent texts are logged with a "you: " prefix and without the number.
        assertEquals("you: hello/world\n", Global.messages);
    }

    @Test
    public void receivedSmsIsWrittenToDevice() throws Exception {
        BluetoothSocket socket = connect();
        // The loop is started before the SMS arrives; loop(false) below only waits one more period
        // without pressing Start again.
        loop(true);
        // GSM SMS-DELIVER from 5551234, 7-bit text "hello"
        byte[] pdu = HexFormat.of().parseHex("00040781551532F4000062212101000000" + "05E8329BFD06");
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        loop(false);
        byte[] written = new byte[13];
        // 13 bytes are expected: the 7 digits of 5551234, one newline and the 5 letters of hello.
        assertEquals(13, shadowOf(socket).getOutputStreamSink().available());
        shadowOf(socket).getOutputStreamSink().read(written);
        assertEquals("5551234\nhello", new String(written));
        assertEquals("5551234: hello\n", Global.messages);
    }

    @Test
    public void disableTurnsBluetoothOff() throws Exception {
        connect();
        // The adapter is marked on explicitly, so the disable click is seen switching it off.
        shadowOf(adapter).setEnabled(true);
        click(R.id.disable);
        assertFalse(adapter.isEnabled());
        assertEquals("Bluetooth disabled", toast());
        // Disabling also resets the status to Disconnected in red, even after a connection.
        assertEquals("Disconnected", status().getText().toString());
        assertEquals(Color.RED, status().getCurrentTextColor());
    }

    @Test
    public void messagesScreenShowsLogAndGoesBack() throws Exception {
        connect();
        // The messages screen shows Global.messages as it stands, so the log is set directly.
        Global.messages = "you: hi\n";
        menu(R.id.message);
        TextView mess = activity.findViewById(R.id.mess);
        assertEquals("you: hi\n", mess.getText().toString());
        assertEquals(Color.WHITE, mess.getCurrentTextColor());
        assertNotEquals(0, homeUp());
        menu(android.R.id.home);
        // Going back restores the home screen with its Connected status kept.
        assertEquals("Connected", status().getText().toString());
    }

    @Test
    public void helpScreenAndBack() {
        menu(R.id.help);
        // The help screen replaces the layout, so the list view is no longer found.
        assertNull(list());
        assertNotEquals(0, homeUp());
        menu(android.R.id.home);
        assertNotNull(list());
    }

    @Test
    public void rateOpensStore() {
        menu(R.id.rate);
        assertEquals("market://details?id=com.lantelix.androidsms",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // without a store app the web page opens
        String web = "https://play.google.com/store/apps/details?id=com.lantelix.androidsms";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        // With checkActivities on, starting an activity that nothing resolves throws; only the web
        // intent resolves, so the second press must fall back to the web page.
        shadowOf(app).checkActivities(true);
        menu(R.id.rate);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void firstPressLoadsOneAd() {
        click(R.id.akti);
        assertNotNull(activity.adRequest);
        Object first = activity.adRequest;
        click(R.id.akti);
        // The request is built on the first press and kept, so a later press loads no new one.
        assertSame(first, activity.adRequest);
    }
}
