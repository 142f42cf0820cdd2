/*
 * Describes a Bluetooth LE button that is recognised by a device name starting with "vk-1011", and
 * that reports state through notifications on a battery status characteristic. The hex suffix of
 * each notification separates off, on and press events. Every write it issues goes to the standard
 * alert level characteristic, with a different byte for setup, connect, alert and cleanup. The
 * button is not scannable, runs in low-power mode, reconnects automatically and retries up to 10
 * times. Because supportsRssi is true, the base isExtendedProfile also reports true.
 */
package app.device.climax;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import android.util.Pair;
import safeclick.BleWriteRequest;
import safeclick.GattNotificationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BatteryBleButton extends BaseBleButtonDevice
{
	private static final UUID batteryStatusUuid = UUID.fromString( "00002A1B-0000-1000-8000-00805f9b34fb");

	public BatteryBleButton()
	{
		super();
		// Adds the battery service to the three services that AlertBleButton also lists.
		this.serviceUuids = new UUID[]{ linkLossServiceUuid, immediateAlertServiceUuid, UUID.fromString( "00001804-0000-1000-8000-00805f9b34fb"), batteryServiceUuid };
	}

	@Override
	public boolean matchesDevice( BluetoothDevice device )
	{
		boolean result = super.matchesDevice( device );
		if( !result && device != null )
		{
			// The base implementation returns false, so only the name prefix decides the match.
			if( !TextUtils.isEmpty( device.getName() ) && device.getName().toLowerCase().startsWith( "vk-1011" ) )
			{
				result = true;
			}
		}
		return result;
	}

	@Override
	public List<BleWriteRequest> getInitCommands()
	{
		List<BleWriteRequest> result = new ArrayList<>();
		result.add( new BleWriteRequest( immediateAlertServiceUuid, alertLevelUuid, (byte) 0 ) );
		return result;
	}

	@Override
	public List<BleWriteRequest> getCleanupCommands()
	{
		List<BleWriteRequest> result = new ArrayList<>();
		// Leaves the alert level at 2 on cleanup, the value that isAlertMaxCommand recognises.
		result.add( new BleWriteRequest( immediateAlertServiceUuid, alertLevelUuid, (byte) 2 ) );
		return result;
	}

	@Override
	public boolean isLowPower()
	{
		return true;
	}

	@Override
	public boolean isAutoReconnect()
	{
		return true;
	}

	@Override
	public boolean isScannable()
	{
		return false;
	}

	@Override
	public boolean isStateOff( BluetoothGattCharacteristic characteristic )
	{
		String hex = readHexString( characteristic );
		// The last two bytes decide the state. A value {0x01, 0x00} gives "01 00 ", which trims to
		// "01 00" and counts as off; "04 00" counts as on and "80 00" counts as a press.
		return hex != null && hex.trim().endsWith( "01 00" );
	}

	@Override
	public boolean isStateOn( BluetoothGattCharacteristic characteristic )
	{
		String hex = readHexString( characteristic );
		return hex != null && hex.trim().endsWith( "04 00" );
	}

	@Override
	public GattNotificationConfig getNotifyConfig()
	{
		// Notifications come from the battery status characteristic, not from an alert
		// characteristic.
		return new GattNotificationConfig( batteryServiceUuid, batteryStatusUuid, clientConfigUuid, true );
	}

	@Override
	public Pair<String, Pair<Integer, Integer>> getBatteryLimits()
	{
		return new Pair<>( "BLEBUTTON_BATTERYLIMIT", new Pair<>( 60, 100 ) );
	}
	@Override
	public boolean supportsRssi()
	{
		return true;
	}
	@Override
	public int getRetryCount()
	{
		return 10;
	}

	@Override
	public boolean isPressEvent( BluetoothGattCharacteristic characteristic )
	{
		String hex = readHexString( characteristic );
		// A press shows as a final byte pair of 0x80 0x00, which differs from both state patterns.
		return hex != null && hex.trim().endsWith( "80 00" );
	}

	@Override
	public List<BleWriteRequest> getConnectCommands()
	{
		List<BleWriteRequest> result = new ArrayList<>();
		result.add( new BleWriteRequest( immediateAlertServiceUuid, alertLevelUuid, (byte) 0 ) );
		return result;
	}

	@Override
	public List<BleWriteRequest> getAlertCommands()
	{
		List<BleWriteRequest> result = new ArrayList<>();
		// Uses level 1 here, where AlertBleButton writes 2 to the same characteristic.
		result.add( new BleWriteRequest( immediateAlertServiceUuid, alertLevelUuid, (byte) 1 ) );
		return result;
	}

	@Override
	public List<BleWriteRequest> getSetupCommands()
	{
		List<BleWriteRequest> results = new ArrayList<>();
		// Setup consists of this one write of 32 to the alert level characteristic.
		results.add( new BleWriteRequest( immediateAlertServiceUuid, alertLevelUuid, (byte) 32 ) );
		return results;
	}
}
