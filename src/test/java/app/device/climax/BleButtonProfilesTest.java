/*
 * Tests three BleButtonDevice profiles side by side: recognition by device name, the write list
 * for each stage, which writes count as alert off or max, commands built from stored settings, and
 * decoding of characteristic values. Results are packed into compact strings, so one assertion
 * covers every profile and case. s turns write lists into text and ch turns int lists into
 * characteristics.
 */
package app.device.climax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.AppComponent;
import safeclick.BleWriteRequest;

@RunWith(RobolectricTestRunner.class)
public class BleButtonProfilesTest {
    private final BleButtonDevice alert = new AlertBleButton();
    private final BleButtonDevice battery = new BatteryBleButton();
    private final BleButtonDevice climax = new ClimaxDeviceProfile();

    /** Commands as "service/characteristic:value", with the 16-bit part of each UUID. */
    private static String s(List<BleWriteRequest> cmds) {
        StringBuilder b = new StringBuilder();
        for (BleWriteRequest c : cmds) {
            // Characters 4 to 8 of a UUID's text are its 16-bit part on the Bluetooth base UUID. A
            // write to 00002a06 under 00001802 with value 0 prints 1802/2a06:00.
            b.append(' ').append(c.getServiceUuid().toString().substring(4, 8)).append('/')
                    .append(c.getCharacteristicUuid().toString().substring(4, 8)).append(':');
            for (byte v : c.getValue()) {
                // A Byte argument is formatted as unsigned within 8 bits, so -1 prints ff and -128
                // prints 80.
                b.append(String.format("%02x", v));
            }
        }
        return b.toString().trim();
    }

    private static BluetoothGattCharacteristic ch(int... bytes) {
        // The characteristic gets a random UUID and zero properties and permissions, and carries
        // only the given value. Each int is cast to a byte, so 0x80 becomes -128.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        c.setValue(value);
        return c;
    }

    @Test
    public void eachKindIsRecognisedByItsName() {
        // Reading a BluetoothDevice name requires BLUETOOTH_CONNECT on Android 12 and later, so
        // the permission is granted before names are set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        String[] names = {"V.ALRT 1", "vk-1011 B", "Key BrPd", "x v.alrt", "vk-101", "", null};
        StringBuilder got = new StringBuilder();
        for (String name : names) {
            shadowOf(device).setName(name);
            got.append(alert.matchesDevice(device) ? 'A' : '-').append(battery.matchesDevice(device) ? 'B' : '-')
                    .append(climax.matchesDevice(device) ? 'C' : '-').append(' ');
        }
        // Each of the first three names is claimed by exactly one profile. The last four match
        // none: a lower-case name with text before it, the shorter vk-101, the empty name and
        // null.
        assertEquals("A-- -B- --C --- --- --- --- ", got.toString());
        assertFalse(alert.matchesDevice(null) || battery.matchesDevice(null) || climax.matchesDevice(null));
        // scans filter on the services a kind offers: link loss, immediate alert, tx power
        StringBuilder services = new StringBuilder();
        for (UUID uuid : alert.getServiceUuids()) {
            services.append(uuid.toString(), 4, 8).append(' ');
        }
        assertEquals("1803 1802 1804 ", services.toString());
    }

    @Test
    public void commandListsPerStage() {
        // init, connect, alert, cleanup, setup
        assertEquals("1802/2a06:00 fff0/fff1:03", s(alert.getInitCommands()));
        // Connect is compared with init rather than with a literal, so the two lists must stay
        // identical.
        assertEquals(s(alert.getInitCommands()), s(alert.getConnectCommands()));
        assertEquals("fff0/fff1:01 1802/2a06:02", s(alert.getAlertCommands()));
        assertEquals("fff0/fff1:00 1802/2a06:02", s(alert.getCleanupCommands()));
        assertEquals("fff0/fff5:80bef5acff fff0/fff2:01 ccc0/ccc2:1003200301005802 fff0/fff1:03",
                s(alert.getSetupCommands()));
        assertEquals("1802/2a06:00", s(battery.getInitCommands()));
        assertEquals("1802/2a06:00", s(battery.getConnectCommands()));
        assertEquals("1802/2a06:01", s(battery.getAlertCommands()));
        assertEquals("1802/2a06:02", s(battery.getCleanupCommands()));
        assertEquals("1802/2a06:20", s(battery.getSetupCommands()));
        assertEquals("fff0/fff1:80", s(climax.getSetupCommands()));

        // only the exact one-byte 0 / 2 on the immediate alert level
        BleWriteRequest off = battery.getInitCommands().get(0);
        BleWriteRequest max = battery.getCleanupCommands().get(0);
        assertTrue(alert.isAlertOffCommand(off) && battery.isAlertOffCommand(off) && !battery.isAlertMaxCommand(off));
        assertTrue(alert.isAlertMaxCommand(max) && climax.isAlertMaxCommand(max) && !battery.isAlertOffCommand(max));
        // A two-byte zero on the right characteristic must not count as off, so the whole value is
        // compared, not just its first byte.
        BleWriteRequest twoZeros = new BleWriteRequest(off.getServiceUuid(), off.getCharacteristicUuid(), new byte[2]);
        assertFalse(battery.isAlertOffCommand(twoZeros) || battery.isAlertOffCommand(null) || battery.isAlertMaxCommand(null));
        // Alert's cleanup starts with a zero on fff1, which is not off: the characteristic must
        // match as well as the value.
        assertFalse(alert.isAlertOffCommand(alert.getCleanupCommands().get(0)));
        assertFalse(alert.isAlertMaxCommand(battery.getAlertCommands().get(0)));
    }

    @Test
    public void persistedCommandsFollowTheStoredSettings() {
        preferences.AppPreferences prefs = AppComponent.getInstance().getPreferences();
        // Each number in the stored connection string becomes one byte of the ccc2 payload: 200
        // gives c8, 256 gives 00, 1 to 5 give 01 to 05, and -1 gives ff. The empty stealth setting
        // yields no command, so there is one pair.
        prefs.putString("BLEBUTTON_VALRT_CONNECTION", "200;256;1;2;3;4;5;-1");
        prefs.putString("BLEBUTTON_VALRT_STEALTH", "");
        List<Pair<String, BleWriteRequest>> pairs = alert.getPersistedCommands();
        assertEquals(1, pairs.size());
        assertEquals("BLEBUTTON_VALRT_CONNECTION", pairs.get(0).first);
        assertEquals("ccc0/ccc2:c8000102030405ff", s(List.of(pairs.get(0).second)));
        assertEquals("1802/2a06:00 fff0/fff1:03", s(alert.getConnectCommands()));

        // With seven numbers the connection setting yields no command. Stealth -5 yields fff1:fb,
        // which replaces 03 in setup and init, and setup loses its ccc2 write.
        prefs.putString("BLEBUTTON_VALRT_CONNECTION", "1;2;3;4;5;6;7");
        prefs.putString("BLEBUTTON_VALRT_STEALTH", "-5");
        pairs = alert.getPersistedCommands();
        assertEquals(1, pairs.size());
        assertEquals("BLEBUTTON_VALRT_STEALTH", pairs.get(0).first);
        assertEquals("fff0/fff1:fb", s(List.of(pairs.get(0).second)));
        assertEquals("fff0/fff5:80bef5acff fff0/fff2:01 fff0/fff1:fb", s(alert.getSetupCommands()));
        assertEquals("1802/2a06:00 fff0/fff1:fb", s(alert.getInitCommands()));
        assertTrue(battery.getPersistedCommands().isEmpty() && climax.getPersistedCommands().isEmpty());
    }

    @Test
    public void stateAndPressDecodingAndBatteryLimits() {
        // per value: O off, N on, P press; then the battery limits
        int[][] values = {{1, 0}, {0, 1}, {4, 0}, {0x80, 0}, {1}, {0x81}, {}};
        List<String> rows = new ArrayList<>();
        for (BleButtonDevice d : new BleButtonDevice[]{alert, battery, climax}) {
            StringBuilder row = new StringBuilder();
            for (int[] v : values) {
                row.append(d.isStateOff(ch(v)) ? "O" : "").append(d.isStateOn(ch(v)) ? "N" : "")
                        .append(d.isPressEvent(ch(v)) ? "P" : "").append(',');
            }
            Pair<String, Pair<Integer, Integer>> l = d.getBatteryLimits();
            // Each row lists, per value, which of off, on and press hold, then the battery limit
            // key and its low-high range.
            rows.add(row + "|" + l.first + " " + l.second.first + "-" + l.second.second);
        }
        // In the expected text, battery treats a first byte of 4 as on and 0x80 as press. The lone
        // byte 1 is on for alert but off for climax, and the empty array and the lone 0x81 match
        // nothing anywhere.
        assertEquals("[O,N,O,O,N,,,|BLEBUTTON_BATTERYLIMIT_VALRT 2-50, O,,N,P,,,,|BLEBUTTON_BATTERYLIMIT 60-100, "
                + "O,,,,O,,,|BLEBUTTON_BATTERYLIMIT_CLIMAX 10-100]", rows.toString());
    }
}
