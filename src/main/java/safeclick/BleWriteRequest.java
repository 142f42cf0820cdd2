/*
 * Immutable description of one characteristic write: the two UUIDs pick the target and the byte
 * array is the payload, which is kept as the same array that was passed in.
 */
package safeclick;

import java.util.UUID;

/**
 * A value to write to one characteristic of one service.
 */
public class BleWriteRequest
{
	private final UUID serviceUuid;
	private final UUID characteristicUuid;
	private final byte[] value;

	public BleWriteRequest( UUID serviceUuid, UUID characteristicUuid, byte[] value )
	{
		this.serviceUuid = serviceUuid;
		this.characteristicUuid = characteristicUuid;
		this.value = value;
	}

	public BleWriteRequest( UUID serviceUuid, UUID characteristicUuid, byte value )
	{
		// The single-byte form wraps the byte in a one-element array, so both constructors give
		// the same shape.
		this( serviceUuid, characteristicUuid, new byte[]{ value } );
	}

	public UUID getServiceUuid()
	{
		return serviceUuid;
	}

	public UUID getCharacteristicUuid()
	{
		return characteristicUuid;
	}

	public byte[] getValue()
	{
		return value;
	}
}
