/*
 * Immutable description of one notification setup. The service, characteristic and descriptor
 * UUIDs pick the descriptor to write. The enabled flag says whether to switch it on or off, and
 * the indication flag chooses indications over notifications.
 */
package safeclick;

import java.util.UUID;

/**
 * The characteristic whose notifications (or indications) are switched on through its
 * descriptor.
 */
public class GattNotificationConfig
{
	private final UUID serviceUuid;
	private final UUID characteristicUuid;
	private final UUID descriptorUuid;
	private final boolean enabled;
	private final boolean indication;

	public GattNotificationConfig( UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, boolean enabled )
	{
		// The four-argument form always asks for notifications, passing false for indication.
		this( serviceUuid, characteristicUuid, descriptorUuid, enabled, false );
	}

	public GattNotificationConfig( UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, boolean enabled, boolean indication )
	{
		this.serviceUuid = serviceUuid;
		this.characteristicUuid = characteristicUuid;
		this.descriptorUuid = descriptorUuid;
		this.enabled = enabled;
		this.indication = indication;
	}

	public UUID getServiceUuid()
	{
		return serviceUuid;
	}

	public UUID getCharacteristicUuid()
	{
		return characteristicUuid;
	}

	public UUID getDescriptorUuid()
	{
		return descriptorUuid;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isIndication()
	{
		return indication;
	}
}
