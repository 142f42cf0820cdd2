/*
 * Immutable pair of UUIDs: the Bluetooth GATT service and, within it, the characteristic holding a
 * button's battery level.
 */
package safeclick;

import java.util.UUID;

/**
 * Where a button's battery level is read.
 */
public class BatteryCharacteristicInfo
{
	private final UUID serviceUuid;
	private final UUID characteristicUuid;

	public BatteryCharacteristicInfo( UUID serviceUuid, UUID characteristicUuid )
	{
		this.serviceUuid = serviceUuid;
		this.characteristicUuid = characteristicUuid;
	}

	public UUID getServiceUuid()
	{
		return serviceUuid;
	}

	public UUID getCharacteristicUuid()
	{
		return characteristicUuid;
	}
}
