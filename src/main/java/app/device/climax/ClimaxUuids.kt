/*
 * Holds the fixed UUIDs and setup command bytes that the Climax profile uses, and exposes each
 * through a getter. The UUIDs follow the Bluetooth base UUID form and differ only in their leading
 * 16-bit value.
 */
package app.device.climax

import java.util.UUID

object ClimaxUuids {
    private val serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    private val service2Uuid = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb")

    private val notifyCharUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    private val writeCharUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")

    private val commandBytes = byteArrayOf(0x80.toByte())

    fun getNotifyCharUuid(): UUID = notifyCharUuid
    fun getWriteCharUuid(): UUID = writeCharUuid
    fun getCommandBytes(): ByteArray = commandBytes
    fun getServiceUuid() = serviceUuid
    fun getService2Uuid() = service2Uuid
}
