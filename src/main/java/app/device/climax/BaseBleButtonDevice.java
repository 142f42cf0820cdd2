/*
 * Provides the shared defaults for the button device contract, along with the standard GATT UUIDs
 * that subclasses use in their write requests. Every command list defaults to empty, and every
 * capability flag defaults to false except isScannable, supportsBatteryLevel and supportsNotify.
 * The two scan callbacks are stored here only so that callers can set them and read them back.
 * readHexString turns a characteristic value into spaced hex text, which subclasses match against
 * byte patterns to detect device state.
 */
package app.device.climax;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.os.Build;

import android.util.Pair;
import safeclick.BatteryCharacteristicInfo;
import safeclick.BleWriteRequest;
import safeclick.GattNotificationConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class BaseBleButtonDevice implements BleButtonDevice
{
	protected static final UUID linkLossServiceUuid = UUID.fromString( "00001803-0000-1000-8000-00805f9b34fb");
	/**
	 * UUID.fromString ignores letter case, so the mixed-case strings here still compare equal to
	 * values parsed from lower case.
	 */
	protected static final UUID immediateAlertServiceUuid = UUID.fromString( "00001802-0000-1000-8000-00805F9B34FB");
	protected static final UUID alertLevelUuid = UUID.fromString( "00002A06-0000-1000-8000-00805F9B34FB");
	protected static final UUID batteryServiceUuid = UUID.fromString( "0000180F-0000-1000-8000-00805F9B34FB");
	protected static final UUID batteryLevelUuid = UUID.fromString( "00002A19-0000-1000-8000-00805F9B34FB");
	protected static final UUID deviceInfoServiceUuid = UUID.fromString( "0000180A-0000-1000-8000-00805F9B34FB");
	protected static final UUID humanInterfaceDeviceUuid = UUID.fromString( "00001812-0000-1000-8000-00805F9B34FB");
	protected static final UUID scanParametersServiceUuid = UUID.fromString( "00001813-0000-1000-8000-00805F9B34FB");

	protected static final UUID clientConfigUuid = UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Left unset here. Each subclass fills it in its constructor, so getServiceUuids returns null
	 * for a subclass that does not.
	 */
	protected UUID[] serviceUuids;
	protected ScanCallback scanCallback;
	protected BluetoothAdapter.LeScanCallback leScanCallback;

	@Override
	public void setScanCallback( ScanCallback scanCallback )
	{
		this.scanCallback = scanCallback;
	}

	@Override
	public BluetoothAdapter.LeScanCallback getLeScanCallback()
	{
		return leScanCallback;
	}

	@Override
	public boolean needsWriteConfirm()
	{
		return false;
	}

	@Override
	public List<BleWriteRequest> getInitCommands()
	{
		return new ArrayList<>();
	}

	@Override
	public boolean isAlertLevelUuid( UUID uuid )
	{
		// A null UUID returns false instead of throwing.
		return uuid != null && alertLevelUuid.equals( uuid );
	}

	@Override
	public ScanCallback getScanCallback()
	{
		return scanCallback;
	}

	@Override
	public int getRetryCount()
	{
		// Subclasses raise this value where more retries are needed; BatteryBleButton uses 10.
		return 1;
	}

	@Override
	public UUID[] getServiceUuids()
	{
		return serviceUuids;
	}

	@TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR2 )
	protected Integer readIntValue( BluetoothGattCharacteristic characteristic )
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
		{
			// Reads only the first byte, as an unsigned value from 0 to 255.
			return characteristic.getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, 0 );
		}
		else
		{
			// Callers must handle null, which is returned on API levels below 18.
			return null;
		}
	}

	@TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR2 )
	protected String readHexString( BluetoothGattCharacteristic characteristic )
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
		{
			byte[] value = characteristic.getValue();
			if( value != null && value.length > 0 )
			{
				// Each byte yields three characters, such as "80 ", so the given capacity is only
				// a starting size.
				StringBuilder builder = new StringBuilder( value.length );
				for( byte byteValue: value )
				{
					// Formatting a byte with %02X treats it as unsigned, so (byte) -128 appears as
					// "80". The result always ends with a trailing space.
					builder.append( String.format( "%02X ", byteValue ) );
				}
				return builder.toString();
			}
			else
			{
				// Null covers a missing value, an empty value and API levels below 18, and callers
				// treat all three as no match.
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	@Override
	public boolean isAlertOffCommand( BleWriteRequest cmd )
	{
		// The value must be exactly the single byte 0; a two-byte {0, 0} does not count.
		return ( cmd != null && cmd.getServiceUuid().equals( immediateAlertServiceUuid ) && cmd.getCharacteristicUuid().equals( alertLevelUuid ) && Arrays.equals( cmd.getValue(), new byte[]{ 0 } ) );
	}

	@Override
	public List<BleWriteRequest> getCleanupCommands()
	{
		return new ArrayList<>();
	}
	@Override
	public List<Pair<String, BleWriteRequest>> getPersistedCommands()
	{
		return new ArrayList<>();
	}
	@Override
	public void setLeScanCallback( BluetoothAdapter.LeScanCallback leScanCallback )
	{
		this.leScanCallback = leScanCallback;
	}

	@Override
	public BatteryCharacteristicInfo getBatteryReadInfo()
	{
		return new BatteryCharacteristicInfo( batteryServiceUuid, batteryLevelUuid );
	}

	@Override
	public boolean isAlertMaxCommand( BleWriteRequest cmd )
	{
		// Matches only a single-byte value of 2 written to the standard alert level
		// characteristic.
		return ( cmd != null && cmd.getServiceUuid().equals( immediateAlertServiceUuid ) && cmd.getCharacteristicUuid().equals( alertLevelUuid ) && Arrays.equals( cmd.getValue(), new byte[]{ 2 } ) );
	}

	@Override
	public List<BleWriteRequest> getConnectCommands()
	{
		return new ArrayList<>();
	}

	@Override
	public List<BleWriteRequest> getAlertCommands()
	{
		return new ArrayList<>();
	}

	@Override
	public GattNotificationConfig getAlertConfig()
	{
		return null;
	}

	@Override
	public boolean matchesDevice( BluetoothDevice device )
	{
		return false;
	}

	@Override
	public boolean requiresBonding()
	{
		return false;
	}

	@Override
	public boolean isLowPower()
	{
		return false;
	}

	@Override
	public boolean isAutoReconnect()
	{
		return false;
	}

	@Override
	public boolean isBatteryReport( BluetoothGattCharacteristic characteristic )
	{
		return false;
	}

	@Override
	public long getTimeoutMillis()
	{
		// Callers read -1 as no device-specific timeout; AlertBleButton overrides it with 20
		// seconds.
		return -1;
	}

	@Override
	public int getReadFormat( BluetoothGattCharacteristic characteristic )
	{
		return 0;
	}

	@Override
	public boolean isScannable()
	{
		return true;
	}

	@Override
	public boolean isStateOff( BluetoothGattCharacteristic characteristic )
	{
		return false;
	}

	@Override
	public boolean isStateOn( BluetoothGattCharacteristic characteristic )
	{
		return false;
	}

	@Override
	public boolean supportsBatteryLevel()
	{
		return true;
	}

	@Override
	public boolean supportsNotify()
	{
		return true;
	}

	@Override
	public boolean isBatteryAlert( BluetoothGattCharacteristic characteristic )
	{
		return false;
	}
	@Override
	public boolean supportsRssi()
	{
		return false;
	}

	@Override
	public boolean isPressEvent( BluetoothGattCharacteristic characteristic )
	{
		return false;
	}

	@Override
	public boolean isExtendedProfile()
	{
		// A SafeClick profile is one that reports RSSI.
		return supportsRssi();
	}
}
