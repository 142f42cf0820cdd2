/*
 * Describes a bonded, low-power BLE button by extending the base device with its service UUIDs, a
 * name fallback for matching, off-state decoding, notification settings and battery bounds. The
 * service UUIDs are set in init, before any matching runs. Setup commands combine a fixed write
 * with the persisted commands, in that order.
 */
package app.device.climax

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.text.TextUtils
import java.util.Locale
import safeclick.BleWriteRequest
import safeclick.GattNotificationConfig
import android.util.Pair

class ClimaxDeviceProfile : BaseBleButtonDevice() {
    override fun requiresBonding() = true
    override fun needsWriteConfirm() = true
    override fun isLowPower() = true
    override fun supportsRssi() = true
    override fun supportsBatteryLevel() = false

    init {
        this.serviceUuids = arrayOf(ClimaxUuids.getServiceUuid(), ClimaxUuids.getService2Uuid())
    }

    /**
     * Parent matching runs first. The name check only applies when that fails, and it matches
     * case-insensitively anywhere in the name, so "BRPD-01" lowercases to "brpd-01" and matches.
     */
    override fun matchesDevice(device: BluetoothDevice?): Boolean {
        var matches = super.matchesDevice(device)

        // Fall back to matching by the advertised device name
        if (!matches && device != null &&
            !TextUtils.isEmpty(device.name) &&
            device.name.lowercase(Locale.getDefault()).contains("brpd")) {
            matches = true
        }

        return matches
    }

    /**
     * The state is off only when the characteristic reads exactly 1. A null read or any other
     * value counts as not off.
     */
    override fun isStateOff(characteristic: BluetoothGattCharacteristic): Boolean {
        val value = readIntValue(characteristic)
        return value != null && value == 1
    }

    override fun getNotifyConfig() = GattNotificationConfig(
        ClimaxUuids.getServiceUuid(),
        ClimaxUuids.getWriteCharUuid(),
        clientConfigUuid,
        true,
        true
    )

    override fun getBatteryLimits() = Pair("BLEBUTTON_BATTERYLIMIT_CLIMAX", Pair(10, 100))

    override fun getSetupCommands(): MutableList<BleWriteRequest> {
        val commands = ArrayList<BleWriteRequest>()
        // The fixed command is queued first, to the notify characteristic, followed by each
        // persisted pair's second in stored order.
        commands.add(BleWriteRequest(
            ClimaxUuids.getServiceUuid(),
            ClimaxUuids.getNotifyCharUuid(),
            ClimaxUuids.getCommandBytes()
        ))
        for(pair in getPersistedCommands()) {
            commands.add(pair.second)
        }
        return commands
    }
}
