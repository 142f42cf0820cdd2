/*
 * Robolectric tests of SafeClickManager, the Bluetooth LE button manager held by AppComponent. The
 * manager does its state work on its own Looper, read from the private looper field, and runs GATT
 * commands on a separate thread that waits before each operation. run advances the virtual clock
 * and drains both loopers, while await polls and wakes that command thread. Tests build fake GATT
 * services, answer the manager's connection through the shadow BluetoothGatt, then inject button
 * notifications, bond and adapter broadcasts and connection failures. They check the listener
 * events, the written characteristic values, the notifications and the stored preferences.
 * tearDown stops the manager and drains the work left queued.
 */
package safeclick;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.avarnsecurity.personalarm.R;

import alarm.AlarmController;
import alarm.ProgressTopic;
import core.AppComponent;
import safeclick.SafeClickManager.ConnectionFailReason;
import safeclick.SafeClickManager.SafeClickState;
import settings.SettingsActions;

@RunWith(RobolectricTestRunner.class)
public class SafeClickManagerTest {
    private Application app;
    private BluetoothAdapter adapter;
    private SharedPreferences prefs;
    private SafeClickManager m;
    private Looper looper;
    /**
     * Every listener callback is appended here as "name argument(s)", for example "failed false
     * TooFar", so tests can assert on the exact order of events.
     */
    private final List<String> events = new ArrayList<>();
    private final SafeClickManager.SafeClickListener listener = new SafeClickManager.SafeClickListener() {
        public void safeClickCanNotFindAny(boolean add) { events.add("notFound " + add); }
        public void safeClickConnected(boolean add) { events.add("connected " + add); }
        public void safeClickConnectionFailed(boolean add, ConnectionFailReason r) { events.add("failed " + add + " " + r); }
        public void safeClickDismissBeep() { events.add("dismissBeep"); }
        public void safeClickNotConnection(boolean add) { events.add("notConnected " + add); }
        // UI refreshes are ignored, so they never appear in events and do not disturb the list
        // comparisons.
        public void safeClickUpdateUI() { }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Grants the scan, connect and fine-location permissions and enables the adapter, so the
        // manager can scan and connect without prompting.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The safe-click switch is stored as on; b1_appStartReconnects and the not-found case show
        // the manager honouring and clearing this key.
        prefs.edit().putBoolean("key_safe_click", true).commit();
        m = AppComponent.getInstance().getSafeClickManager();
        m.addListener(listener);
        // The manager's private looper is read by reflection so that run can drain the manager's
        // own thread as well as the main thread.
        looper = (Looper) field(m, "looper").get(m);
    }

    @After
    public void tearDown() {
        // Stops the manager and lets the resulting disconnect and cleanup run, so no connection or
        // timer outlives the test.
        m.stop();
        run(0);
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Moves the virtual clock on and lets the state thread and the main thread finish their work. */
    private void run(long ms) {
        // Six rounds alternate between the two loopers so that work handed back and forth can
        // finish. Virtual time moves only in round 2: run(500) advances the main clock once by 500
        // ms, lets the state looper act on anything now due, and then settles the follow-up work.
        // A chain of more hand-offs than this needs another call.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 2 ? ms : 0));
            shadowOf(looper).idle();
        }
    }

    /**
     * Waits for work of the command thread. It pauses 500 ms (Object.wait) before each GATT
     * operation; waking it, as a spurious wakeup would, keeps the test fast.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of at least 2 ms each, so a condition that never holds fails after
        // roughly four seconds or more of real time. Each round notifies the monitor of every
        // thread whose stack shows executeCommand, sleeps, and drains both loopers.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.getAllStackTraces().forEach((t, stack) -> {
                if (Arrays.toString(stack).contains("executeCommand")) {
                    synchronized (t) {
                        t.notifyAll();
                    }
                }
            });
            Thread.sleep(2);
            run(0);
        }
        assertTrue(done.getAsBoolean());
    }

    private static UUID uuid(String id) {
        // A four-digit id expands into the Bluetooth base UUID, for example "2902" becomes
        // 00002902-0000-1000-8000-00805f9b34fb. Any other id, here eight hex digits, gets a fixed
        // suffix: "fffffff0" becomes fffffff0-00f7-4000-b000-000000000000.
        return UUID.fromString(id.length() == 4 ? "0000" + id + "-0000-1000-8000-00805f9b34fb" : id + "-00f7-4000-b000-000000000000");
    }

    private static BluetoothGattService svc(String id, String... chars) {
        BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : chars) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(c), 2 | 8 | 16, 0);
            // Each characteristic gets a 2902 client configuration descriptor, so the manager can
            // enable notifications or indications on it.
            ch.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
            // Every characteristic starts at 80, which is why the first battery read gives level
            // 80 in b5.
            ch.setValue(new byte[] {80});
            s.addCharacteristic(ch);
        }
        return s;
    }

    /**
     * The service set of a ClimaxDeviceProfile button: the button service (fff0, with fff1 and
     * fff2), ffc0 and the battery service 180f with 2a19.
     */
    private static BluetoothGattService[] climax() {
        return new BluetoothGattService[] {svc("fff0", "fff1", "fff2"), svc("ffc0"), svc("180f", "2a19")};
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    /** A button advertising a 16-bit service UUID, heard by the next scan. */
    private BluetoothDevice advertise(String address, String name, int rssi, int service) {
        BluetoothDevice d = device(address, name);
        // One advertising structure: length 3, type 3 (complete list of 16-bit service UUIDs),
        // then the UUID in little-endian order. For example, 0xfff0 is sent as the bytes f0, ff.
        ScanRecord rec = ScanRecord.parseFromBytes(new byte[] {3, 3, (byte) service, (byte) (service >> 8)});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(d, rec, rssi, 0));
        return d;
    }

    private Intent bond(BluetoothDevice d, int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    /** Answers the connection the manager opens, with the given services: CONNECTED. */
    private BluetoothGatt open(BluetoothDevice d, BluetoothGattService... services) throws InterruptedException {
        run(500);
        BluetoothGatt g = lastGatt(d);
        for (BluetoothGattService s : services) {
            shadowOf(g).addDiscoverableService(s);
            s.getCharacteristics().forEach(c -> shadowOf(g).allowCharacteristicNotification(c));
        }
        shadowOf(g).notifyConnection(d.getAddress());
        await(m::isSafeClickConnected);
        return g;
    }

    private static BluetoothGattService[] alert() {
        return new BluetoothGattService[] {svc("fffffff0", "fffffff1", "fffffff2", "fffffff4", "fffffff5"), svc("ffffccc0", "ffffccc2"), svc("1802", "2a06"), svc("180f", "2a19")};
    }

    private static BluetoothGattService[] battery() {
        return new BluetoothGattService[] {svc("1803"), svc("1802", "2a06"), svc("1804"), svc("180f", "2a19", "2a1b")};
    }

    private void remember(String address, String profile) {
        // Writes the same two keys the manager saves after a successful connection (see b1), so
        // the next start treats this address and profile as the known button.
        prefs.edit().putString("key_last_connected_safe_click", address).putString("key_last_connected_safe_click_classname", profile).commit();
    }

    /** Connects the stored button and waits until the connection's commands are written (the battery read comes last). */
    private BluetoothGatt known(String profile, String address, String name, BluetoothGattService... services) throws InterruptedException {
        // The device is already bonded, so no bonding step runs. Waiting for a battery level other
        // than -1 ensures that the connection's setup writes have all gone out.
        remember(address, profile);
        BluetoothDevice d = device(address, name);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        m.initializeSafeClickAndConnect(false);
        BluetoothGatt g = open(d, services);
        await(() -> m.getBatteryLevel() != -1);
        return g;
    }

    private static BluetoothGattCharacteristic ch(BluetoothGatt g, String service, String characteristic) {
        return g.getService(uuid(service)).getCharacteristic(uuid(characteristic));
    }

    private static byte[] value(BluetoothGatt g, String service, String characteristic) {
        return ch(g, service, characteristic).getValue();
    }

    /** The button notifies a new value of a characteristic. */
    private void button(BluetoothGatt g, String service, String characteristic, int value) {
        BluetoothGattCharacteristic c = ch(g, service, characteristic);
        c.setValue(new byte[] {(byte) value});
        // The shadow gatt's callback is invoked directly, as if the button had sent a notification
        // with the new value. run(0) then lets the manager process it.
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c);
        run(0);
    }

    /**
     * One press of the alert button: value 1, held for holdMs of virtual time, then 0. For
     * example, alertButton(g, 300) is a 300 ms press.
     */
    private void alertButton(BluetoothGatt g, long holdMs) {
        button(g, "fffffff0", "fffffff4", 1);
        run(holdMs);
        button(g, "fffffff0", "fffffff4", 0);
    }

    private boolean alarmRaised() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        boolean raised = shadowOf(nm).getNotification(AlarmController.ALARM_NOTIFICATION_ID) != null;
        // The alarm notification is cancelled after the check, so each call reports only alarms
        // raised since the previous call.
        nm.cancel(AlarmController.ALARM_NOTIFICATION_ID);
        return raised;
    }

    private Notification disconnectedNotification() {
        // The manager's disconnection notification, looked up by its id; it is null when none is
        // showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
    }

    private BluetoothGatt lastGatt(BluetoothDevice d) {
        // Each connection attempt adds one BluetoothGatt to the device, so the newest one belongs
        // to the current attempt. The result is null when no attempt has been made.
        List<BluetoothGatt> gatts = shadowOf(d).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Lets each of the four connection attempts fail. */
    private void failConnecting(BluetoothDevice d) {
        // Each round gives the manager 500 ms to make its next attempt, then reports that attempt
        // as disconnected with status 133. After four rounds the device holds four gatts, as b2
        // asserts.
        for (int i = 0; i < 4; i++) {
            run(500);
            BluetoothGatt g = lastGatt(d);
            shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
        }
        run(0);
    }

    private void adapterState(int state) {
        // Broadcasts the adapter state change the way the system would.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        run(0);
    }

    @Test
    public void b1_connectsTheStrongestNewButtonThenTheKnownOne() throws Exception {
        // With the adapter off, an add request only asks the user to enable Bluetooth.
        shadowOf(adapter).setEnabled(false);
        m.initializeSafeClickAndConnect(true);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        // Of two advertising buttons, the stronger one (-60 against -80) is chosen. Because its
        // createBond succeeds, the manager waits in SAFECLICK_BONDING until the bonded broadcast
        // arrives.
        BluetoothDevice weak = advertise("00:00:00:00:00:01", "BRPD-1", -80, 0xfff0);
        BluetoothDevice strong = advertise("00:00:00:00:00:02", "BRPD-2", -60, 0xfff0);
        shadowOf(strong).setCreatedBond(true);
        m.initializeSafeClickAndConnect(true);
        run(0);
        assertEquals(SafeClickState.SAFECLICK_BONDING, m.getSafeClickState());
        app.sendBroadcast(bond(strong, BOND_BONDED));
        BluetoothGatt g = open(strong, climax());
        await(() -> m.getBatteryLevel() != -1);
        // The weaker button is never connected. The chosen one gets 0x80 written to fff1,
        // indications enabled on fff2 and its battery read, and its address and profile class are
        // saved.
        assertTrue(shadowOf(weak).getBluetoothGatts().isEmpty());
        assertArrayEquals(new byte[] {(byte) 0x80}, value(g, "fff0", "fff1"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, g.getService(uuid("fff0")).getCharacteristic(uuid("fff2")).getDescriptor(uuid("2902")).getValue());
        assertArrayEquals(new byte[] {80}, shadowOf(g).getLatestReadBytes());
        assertEquals(strong.getAddress(), prefs.getString("key_last_connected_safe_click", null));
        assertEquals("ClimaxDeviceProfile", prefs.getString("key_last_connected_safe_click_classname", null));

        // After a stop, the saved address is reconnected as a known button even though the device
        // no longer has a name, and the listener reports connected with add false.
        m.stop();
        run(0);
        shadowOf(strong).setName(null);
        m.initializeSafeClickAndConnect(false);
        open(strong, climax());
        assertEquals(Arrays.asList("connected true", "connected false"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void b1_appStartReconnectsTheRememberedButtonWhenSwitchedOn() throws Exception {
        BluetoothDevice d = device("00:00:00:00:00:05", "VK-1011");
        shadowOf(d).setBondState(BOND_BONDED);
        remember(d.getAddress(), "BatteryBleButton");
        // With the switch off, the application's startup neither asks to enable Bluetooth nor uses
        // the manager.
        prefs.edit().putBoolean("key_safe_click", false).commit();
        shadowOf(adapter).setEnabled(false);
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(SafeClickState.SAFECLICK_NOT_USED, AppComponent.getInstance().getSafeClickManager().getSafeClickState());

        prefs.edit().putBoolean("key_safe_click", true).commit();
        shadowOf(adapter).setEnabled(true);
        // The second startup replaces the manager, so the test fetches it and its looper again. It
        // then reconnects the remembered bonded button without starting a scan.
        app.onCreate();
        m = AppComponent.getInstance().getSafeClickManager();
        looper = (Looper) field(m, "looper").get(m);
        open(d, battery());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void b2_unreachableKnownButtonIsReportedTooFarAndRetried() throws Exception {
        // The known button is heard at -97. After four failed attempts the listener gets TooFar.
        BluetoothDevice d = advertise("00:00:00:00:00:03", "V.ALRT-3", -97, 0x1803);
        remember(d.getAddress(), "AlertBleButton");
        m.initializeSafeClickAndConnect(false);
        failConnecting(d);
        assertEquals(4, shadowOf(d).getBluetoothGatts().size());
        assertEquals(Arrays.asList("failed false TooFar"), events);
        // The retry comes 10.5 s after the last failure: no attempt after 10000 ms, a fifth after
        // another 500 ms. This matches the 10 s reconnect delay for a short outage plus the 500 ms
        // before each attempt.
        run(10000);
        assertEquals(4, shadowOf(d).getBluetoothGatts().size());
        run(500);
        assertEquals(5, shadowOf(d).getBluetoothGatts().size());
        run(4500);
        // A few seconds later the lost-connection notification shows the app name, the lost text
        // and the too-far text.
        Bundle texts = disconnectedNotification().extras;
        assertEquals(app.getString(R.string.app_name), texts.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.safeclick_connection_lost), texts.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.safeclick_is_too_far), texts.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void b3_tripleClickRaisesTheAlarm() throws Exception {
        BluetoothGatt g = known("AlertBleButton", "00:00:00:00:00:04", "V.ALRT-4", alert());
        // No pattern is stored, so the default applies: two 300 ms presses raise nothing and the
        // third raises the alarm.
        for (int i = 0; i < 3; i++) {
            assertFalse(alarmRaised());
            alertButton(g, 300);
        }
        assertTrue(alarmRaised());
    }

    @Test
    public void b4_beepAndBuzzWriteTheProfileCommands() throws Exception {
        BluetoothGatt g = known("AlertBleButton", "00:00:00:00:00:04", "V.ALRT-4", alert());
        // Beep on writes 2 to 2a06 and beep off writes 0; turning it off also tells the listener
        // to dismiss the beep.
        m.beepSafeClickOn();
        await(m::isSafeClickBeeping);
        assertArrayEquals(new byte[] {2}, value(g, "1802", "2a06"));
        m.beepSafeClickOff();
        await(() -> !m.isSafeClickBeeping());
        assertArrayEquals(new byte[] {0}, value(g, "1802", "2a06"));
        assertTrue(events.contains("dismissBeep"));

        // During a timed beep the local value is overwritten with 9. After 20 s the manager writes
        // 2 again, showing that the beep is renewed.
        m.beepSafeClickOnTimed(true);
        await(m::isSafeClickBeeping);
        ch(g, "1802", "2a06").setValue(new byte[] {9});
        run(20000);
        await(() -> value(g, "1802", "2a06")[0] == 2);
        m.beepSafeClickOff();
        await(() -> !m.isSafeClickBeeping());
        // After beep off and another 20 s, no renewal is written and a battery read still gets
        // through with 42.
        run(20000);
        ch(g, "180f", "2a19").setValue(new byte[] {42});
        m.requestBatteryLevel();
        await(() -> m.getBatteryLevel() == 42);
        assertFalse(m.isSafeClickBeeping());

        // Buzz writes 1 to fffffff1 and, 1500 ms later, writes 3 and stops counting as beeping.
        m.buzzSafeClick();
        await(m::isSafeClickBeeping);
        assertArrayEquals(new byte[] {1}, value(g, "fffffff0", "fffffff1"));
        run(1500);
        await(() -> value(g, "fffffff0", "fffffff1")[0] == 3);
        assertFalse(m.isSafeClickBeeping());
    }

    @Test
    public void b5_batteryLevelIsTheMeanOfTheLastReadsAndPicksTheIconBand() throws Exception {
        BluetoothGatt g = known("BatteryBleButton", "00:00:00:00:00:05", "VK-1011", battery());
        // The first read of 80 maps to the 50 icon. A single read of 91 against the earlier reads
        // of 80 moves the level only to 81, which maps to the 75 icon.
        assertEquals(80, m.getBatteryLevel());
        assertEquals(R.drawable.safeclick_battery_50, m.getBatteryIconResource());
        ch(g, "180f", "2a19").setValue(new byte[] {91});
        m.requestBatteryLevel();
        await(() -> m.getBatteryLevel() != 80);
        assertEquals(81, m.getBatteryLevel());
        assertEquals(R.drawable.safeclick_battery_75, m.getBatteryIconResource());

        // Band edges with the default limit: 60 maps to 0, 61 to 70 to 25, 81 to 90 to 75, and 100
        // to 100.
        int[][] bands = {{60, R.drawable.safeclick_battery_0}, {61, R.drawable.safeclick_battery_25}, {70, R.drawable.safeclick_battery_25},
                {90, R.drawable.safeclick_battery_75}, {100, R.drawable.safeclick_battery_100}};
        for (int[] band : bands) {
            assertEquals(band[1], iconAt(g, band[0]));
        }
        // With BLEBUTTON_BATTERYLIMIT set to 20 the bands shift: 30 maps to 25, 50 to 50 and 70 to
        // 75.
        prefs.edit().putInt("BLEBUTTON_BATTERYLIMIT", 20).commit();
        assertEquals(R.drawable.safeclick_battery_25, iconAt(g, 30));
        assertEquals(R.drawable.safeclick_battery_50, iconAt(g, 50));
        assertEquals(R.drawable.safeclick_battery_75, iconAt(g, 70));
        m.stop();
        run(0);
        // Once the manager is stopped, no icon is returned (0).
        assertEquals(0, m.getBatteryIconResource());
    }

    /** The button reports level until the mean of the reads is that level; returns the icon then. */
    private int iconAt(BluetoothGatt g, int level) throws InterruptedException {
        ch(g, "180f", "2a19").setValue(new byte[] {(byte) level});
        for (int i = 0; i < 10; i++) {
            m.requestBatteryLevel();
        }
        await(() -> m.getBatteryLevel() == level);
        return m.getBatteryIconResource();
    }

    @Test
    public void b6_changedSettingIsWrittenToTheButton() throws Exception {
        BluetoothGatt g = known("AlertBleButton", "00:00:00:00:00:04", "V.ALRT-4", alert());
        byte[] connection = value(g, "ffffccc0", "ffffccc2");
        // Both settings are changed in the preferences, but only STEALTH is named in the posted
        // change. So STEALTH "5" is written to fffffff1 and the connection characteristic keeps
        // its old value.
        prefs.edit().putString("BLEBUTTON_VALRT_STEALTH", "5").putString("BLEBUTTON_VALRT_CONNECTION", "1;2;3;4;5;6;7;8").commit();
        HashMap<String, String> change = new HashMap<>();
        change.put("BLEBUTTON_VALRT_STEALTH", "5");
        AppComponent.getInstance().getEventBus().post(ProgressTopic.SETTINGS, SettingsActions.ACTION_SETTING_CHANGED, change);
        assertArrayEquals(new byte[] {5}, value(g, "fffffff0", "fffffff1"));
        assertArrayEquals(connection, value(g, "ffffccc0", "ffffccc2"));
    }

    @Test
    public void b7_bondingAdapterOffAndOnAndStop() throws Exception {
        BluetoothDevice d = device("00:00:00:00:00:07", "BRPD-7");
        shadowOf(d).setCreatedBond(true);
        remember(d.getAddress(), "ClimaxDeviceProfile");
        m.initializeSafeClickAndConnect(false);
        run(0);
        // A bond broadcast for another device is ignored, and the manager stays in
        // SAFECLICK_BONDING.
        app.sendBroadcast(bond(device("00:00:00:00:00:08", "BRPD-8"), BOND_BONDED));
        run(0);
        assertEquals(SafeClickState.SAFECLICK_BONDING, m.getSafeClickState());
        // When the bond is lost, the manager bonds again within 1500 ms; the device ends up bonded
        // because its createBond succeeds.
        shadowOf(d).setBondState(BluetoothDevice.BOND_NONE);
        app.sendBroadcast(bond(d, BluetoothDevice.BOND_NONE));
        run(1500);
        assertEquals(BOND_BONDED, d.getBondState());
        app.sendBroadcast(bond(d, BOND_BONDED));
        BluetoothGatt g = open(d, climax());
        // A pairing request for the known device is confirmed automatically.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        run(0);
        assertTrue(shadowOf(d).getPairingConfirmation());

        // Switching the adapter off closes the gatt, shows the lost-connection notification and
        // reports notConnected. Switching it back on gives a second connection attempt after 5000
        // + 500 ms.
        adapterState(BluetoothAdapter.STATE_OFF);
        assertTrue(shadowOf(g).isClosed());
        assertEquals(app.getString(R.string.safeclick_connection_lost), disconnectedNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("notConnected false", events.get(events.size() - 1));
        adapterState(BluetoothAdapter.STATE_ON);
        run(5000);
        run(500);
        assertEquals(2, shadowOf(d).getBluetoothGatts().size());

        // After a stop, the gatt is closed and the notification removed, and a later adapter-on
        // broadcast does not start another attempt.
        m.stop();
        run(0);
        assertTrue(shadowOf(lastGatt(d)).isClosed());
        assertNull(disconnectedNotification());
        adapterState(BluetoothAdapter.STATE_ON);
        run(6000);
        assertEquals(2, shadowOf(d).getBluetoothGatts().size());
    }

    @Test
    public void failuresTellTheReasonAndShowTheirNotification() throws Exception {
        // In add mode with nothing advertising, after 60 s the listener hears notFound and then
        // notConnected, and the switch preference is turned off.
        m.initializeSafeClickAndConnect(true);
        run(60000);
        assertEquals(Arrays.asList("notFound true", "notConnected true"), events);
        assertFalse(prefs.getBoolean("key_safe_click", true));

        BluetoothDevice alert = device("00:00:00:00:00:03", "V.ALRT-3");
        remember(alert.getAddress(), "AlertBleButton");
        // A known button that is never heard and fails four attempts is reported as
        // CanNotFoundToConnect after a further 75 s. Its notification carries the not-found title
        // and an ACTION_NOT_FOUND_TO_CONNECT content intent.
        m.initializeSafeClickAndConnect(false);
        failConnecting(alert);
        run(60000);
        run(15000);
        assertEquals("failed false CanNotFoundToConnect", events.get(events.size() - 1));
        Notification n = disconnectedNotification();
        assertEquals(app.getString(R.string.safeclick_not_found_to_connect), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SafeClickManager.ACTION_NOT_FOUND_TO_CONNECT, shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals(app.getString(R.string.safeclick_not_found_to_connect_instruction), m.getNotFoundInstruction());

        m.stop();
        run(0);
        // A known ClimaxDeviceProfile button heard at -90 that fails four attempts is reported as
        // NeedReset. Its notification uses a custom layout with the cannot-connect title and the
        // click instructions.
        BluetoothDevice climax = advertise("00:00:00:00:00:09", "BRPD-9", -90, 0xfff0);
        shadowOf(climax).setBondState(BOND_BONDED);
        remember(climax.getAddress(), "ClimaxDeviceProfile");
        m.initializeSafeClickAndConnect(false);
        failConnecting(climax);
        run(15000);
        assertEquals("failed false NeedReset", events.get(events.size() - 1));
        n = disconnectedNotification();
        assertEquals(SafeClickManager.ACTION_CONNECTION_FAILED_NEED_RESET, shadowOf(n.contentIntent).getSavedIntent().getAction());
        View shown = n.contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.safeclick_cannot_connect), ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.safeclick_click_instructions), ((TextView) shown.findViewById(R.id.text)).getText().toString());
        assertEquals(app.getString(R.string.safeclick_climax_not_found_to_connect_instruction, app.getString(R.string.ble_button)), m.getNotFoundInstruction());
    }

    @Test
    public void clickPatternSteps() throws Exception {
        BluetoothGatt g = known("AlertBleButton", "00:00:00:00:00:04", "V.ALRT-4", alert());
        // Pattern "200": a 1000 ms hold raises nothing, and a 2000 ms hold then raises the alarm.
        prefs.edit().putString("key_safe_click_pattern", "200").commit();
        alertButton(g, 1000);
        assertFalse(alarmRaised());
        alertButton(g, 2000);
        assertTrue(alarmRaised());

        // Pattern "111": a single press followed by a 3000 ms pause, then two presses, raises
        // nothing. The next press raises the alarm, so the pause restarted the count.
        prefs.edit().putString("key_safe_click_pattern", "111").commit();
        alertButton(g, 100);
        run(3000);
        alertButton(g, 100);
        alertButton(g, 100);
        assertFalse(alarmRaised());
        alertButton(g, 100);
        assertTrue(alarmRaised());

        // Pattern "120": 1500 ms then 2000 ms raises nothing, while 500 ms then 2000 ms raises the
        // alarm.
        prefs.edit().putString("key_safe_click_pattern", "120").commit();
        alertButton(g, 1500);
        alertButton(g, 2000);
        assertFalse(alarmRaised());
        alertButton(g, 500);
        alertButton(g, 2000);
        assertTrue(alarmRaised());

        m.stop();
        run(0);
        BluetoothGatt climax = known("ClimaxDeviceProfile", "00:00:00:00:00:09", "BRPD-9", climax());
        // For a ClimaxDeviceProfile button, a single notification of 1 on fff2 raises the alarm.
        button(climax, "fff0", "fff2", 1);
        assertTrue(alarmRaised());
    }

    @Test
    public void reconnectDelayGrowsWithTheOutageAndAdvertisementsAreParsed() throws Exception {
        Method delay = SafeClickManager.class.getDeclaredMethod("getDelayBeforeReconnect");
        delay.setAccessible(true);
        // Each row pairs outage seconds with the expected delay in seconds: up to 3600 s gives 10,
        // up to 90000 s gives 60, and beyond that gives 300.
        long[][] cases = {{0, 10}, {3600, 10}, {3601, 60}, {90000, 60}, {90001, 300}};
        for (long[] c : cases) {
            field(m, "disconnectedSince").set(m, System.currentTimeMillis() - c[0] * 1000);
            assertEquals(c[1] * 1000, delay.invoke(m));
        }
        // With key_scan_time1 set to 2, a fresh outage gives 2000 ms instead of 10 s.
        prefs.edit().putLong("key_scan_time1", 2).commit();
        field(m, "disconnectedSince").set(m, System.currentTimeMillis());
        assertEquals(2000L, delay.invoke(m));

        assertEquals("[] null", parse(null));
        // The advertisement is parsed as flags (2, 1, 6), then a list of 16-bit UUIDs (5, 3, e0
        // ff, 0f 18), then a complete local name (5, 9, "BRPD"). The UUIDs are read little-endian
        // into full base UUIDs.
        assertEquals("[0000ffe0-0000-1000-8000-00805f9b34fb, 0000180f-0000-1000-8000-00805f9b34fb] BRPD",
                parse(2, 1, 6, 5, 3, 0xe0, 0xff, 0x0f, 0x18, 5, 9, 'B', 'R', 'P', 'D'));
        // Type 7 carries a 128-bit UUID in reversed byte order, which yields
        // fffffff0-00f7-4000-b000-000000000000. The zero-length entry that follows leaves the name
        // null.
        assertEquals("[fffffff0-00f7-4000-b000-000000000000] null",
                parse(17, 7, 0, 0, 0, 0, 0, 0, 0, 0xb0, 0, 0x40, 0xf7, 0, 0xf0, 0xff, 0xff, 0xff, 0, 9, 'X'));
        // The length byte claims four more bytes but only three follow, and the result is no UUIDs
        // and no name.
        assertEquals("[] null", parse(5, 9, 'A', 'B'));
    }

    private static String parse(int... data) throws Exception {
        // null input stays null rather than becoming an empty array, so the parser's own null case
        // is exercised.
        byte[] bytes = null;
        if (data != null) {
            bytes = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                bytes[i] = (byte) data[i];
            }
        }
        // The parser is a private static method of a nested class, so it is reached by reflection.
        // The result is its uuids list and name, joined by a space.
        Method parse = Class.forName("safeclick.SafeClickManager$AdvertisingDataParser").getDeclaredMethod("parse", byte[].class);
        parse.setAccessible(true);
        Object parsed = parse.invoke(null, (Object) bytes);
        return field(parsed, "uuids").get(parsed) + " " + field(parsed, "name").get(parsed);
    }
}
