/*
 * Describes a Bluetooth LE alert button that is recognised by a device name starting with
 * "v.alrt", in any letter case. It supplies the GATT write sequences a connection manager sends at
 * setup, connect, alert and cleanup. Several of these sequences read values from the shared app
 * preferences, so changing a stored setting changes the bytes written on the next call.
 * getSetupCommands is built from fixed writes followed by the output of getPersistedCommands.
 * State and notification handling read the hex text produced by readHexString in the base class.
 */
package app.device.climax;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import android.util.Pair;
import preferences.AppPreferences;
import safeclick.BleWriteRequest;
import safeclick.GattNotificationConfig;
import core.AppComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AlertBleButton extends BaseBleButtonDevice
{
	/**
	 * Written unchanged to the config characteristic as the first setup command.
	 */
	private static final byte[] setupPayload = new byte[]{ -128, -66, -11, -84, -1 };
	private static final UUID alertServiceUuid = UUID.fromString( "fffffff0-00f7-4000-b000-000000000000");
	private static final UUID alertCharacteristicUuid = UUID.fromString( "fffffff1-00f7-4000-b000-000000000000");
	private static final UUID configCharacteristicUuid = UUID.fromString( "fffffff5-00f7-4000-b000-000000000000");
	private static final UUID connectionServiceUuid = UUID.fromString( "ffffccc0-00f7-4000-b000-000000000000");
	private static final UUID connectionCharacteristicUuid = UUID.fromString( "ffffccc2-00f7-4000-b000-000000000000");
	private static final UUID notifyCharacteristicUuid = UUID.fromString( "fffffff4-00f7-4000-b000-000000000000");
	private static final UUID ackCharacteristicUuid = UUID.fromString( "fffffff2-00f7-4000-b000-000000000000");
	/**
	 * Taken from the AppComponent singleton in the constructor, so that component must exist
	 * before this class is built.
	 */
	private AppPreferences settings;

	public AlertBleButton()
	{
		super();
		this.serviceUuids = new UUID[]{ linkLossServiceUuid, immediateAlertServiceUuid, UUID.fromString( "00001804-0000-1000-8000-00805f9b34fb") };
		this.settings = AppComponent.getInstance().getPreferences();
	}

	/**
	 * Builds the write of the stored stealth code to the alert characteristic. An empty setting
	 * falls back to 3. A non-numeric value, or one outside -128..127 such as "200", makes
	 * Byte.valueOf throw.
	 */
	private BleWriteRequest buildStealthCommand()
	{
		String stealthStr = this.settings.getString( "BLEBUTTON_VALRT_STEALTH", "3" );
		byte stealthCode = ( !TextUtils.isEmpty( stealthStr ) ) ? Byte.valueOf( stealthStr ) : 3;

		return new BleWriteRequest( alertServiceUuid, alertCharacteristicUuid, stealthCode );
	}

	@Override
	public boolean matchesDevice( BluetoothDevice device )
	{
		// The base implementation returns false, so the name prefix check below decides the match.
		boolean result = super.matchesDevice( device );
		if( !result && device != null )
		{
			if( !TextUtils.isEmpty( device.getName() ) && device.getName().toLowerCase().startsWith( "v.alrt" ) )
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
		// Clears the standard alert level to 0 first, then applies the stealth setting.
		result.add( new BleWriteRequest( immediateAlertServiceUuid, alertLevelUuid, (byte) 0 ) );
		result.add( buildStealthCommand() );
		return result;
	}

	@Override
	public List<BleWriteRequest> getCleanupCommands()
	{
		List<BleWriteRequest> result = new ArrayList<>();
		// Writes 0 to the alert characteristic, then 2 to the standard alert level.
		// getAlertCommands writes these same two characteristics with 1 and 2.
		result.add( new BleWriteRequest( alertServiceUuid, alertCharacteristicUuid, (byte) 0 ) );
		result.add( new BleWriteRequest( immediateAlertServiceUuid, alertLevelUuid, (byte) 2 ) );
		return result;
	}

	@Override
	public long getTimeoutMillis()
	{
		// Twenty seconds, which is 20000 ms.
		return TimeUnit.SECONDS.toMillis( 20 );
	}

	@Override
	public boolean isAutoReconnect()
	{
		return true;
	}

	@Override
	public boolean isStateOff( BluetoothGattCharacteristic characteristic )
	{
		String hex = readHexString( characteristic );
		// readHexString ends every byte with a space, so trim is required before endsWith. For
		// example, {0x01, 0x00} gives "01 00 ", which trims to "01 00" and counts as off.
		return hex != null && hex.trim().endsWith( "00" );
	}

	@Override
	public boolean isStateOn( BluetoothGattCharacteristic characteristic )
	{
		String hex = readHexString( characteristic );
		return hex != null && hex.trim().endsWith( "01" );
	}

	@Override
	public List<Pair< String, BleWriteRequest>> getPersistedCommands()
	{
		// Each pair holds a preference key and the write built from that key's current value.
		List<Pair<String, BleWriteRequest>> result = new ArrayList<>();
		// The connection setting holds eight semicolon-separated byte values
		byte buffer[] = new byte[8];
		String devConfig = this.settings.getString( "BLEBUTTON_VALRT_CONNECTION", "16;3;32;3;1;0;88;2" );
		// A stored value without exactly eight tokens, for example "16;3;32", adds no connection
		// write. A non-numeric token makes Integer.valueOf throw.
		String[] tokens = devConfig.split( ";" );
		if( tokens != null )
		{
			if( tokens.length == 8 )
			{
				int offset = 0;
				for( String token : tokens )
				{
					// Only the low eight bits of each token are kept, so "200" becomes (byte) -56
					// and "256" becomes 0.
					buffer[offset++] = (byte) ( Integer.valueOf( token ).intValue() & 0xFF );
				}
				result.add( new Pair<>( "BLEBUTTON_VALRT_CONNECTION", new BleWriteRequest( connectionServiceUuid, connectionCharacteristicUuid, buffer ) ) );
			}
		}
		String stealthStr = this.settings.getString( "BLEBUTTON_VALRT_STEALTH", "3" );
		// Unlike buildStealthCommand, an empty stealth setting leaves this write out instead of
		// falling back to 3.
		if( !TextUtils.isEmpty( stealthStr ) )
		{
			byte stealthCode = Byte.valueOf( stealthStr );
			result.add( new Pair<>( "BLEBUTTON_VALRT_STEALTH", new BleWriteRequest( alertServiceUuid, alertCharacteristicUuid, stealthCode ) ) );
		}
		return result;
	}

	@Override
	public GattNotificationConfig getNotifyConfig()
	{
		// Notifications come from a different characteristic of the same vendor service that the
		// alert and stealth writes use.
		return new GattNotificationConfig( alertServiceUuid, notifyCharacteristicUuid, clientConfigUuid, true );
	}

	@Override
	public Pair< String, Pair< Integer, Integer>> getBatteryLimits()
	{
		return new Pair<>( "BLEBUTTON_BATTERYLIMIT_VALRT", new Pair<>( 2, 50 ) );
	}

	@Override
	public List<BleWriteRequest> getConnectCommands()
	{
		List<BleWriteRequest> result = new ArrayList<>();
		result.add( new BleWriteRequest( immediateAlertServiceUuid, alertLevelUuid, (byte) 0 ) );
		result.add( buildStealthCommand() );
		return result;
	}

	@Override
	public List<BleWriteRequest> getAlertCommands()
	{
		List<BleWriteRequest> result = new ArrayList<>();
		// Sets the vendor alert characteristic to 1 and raises the standard alert level to 2.
		// isAlertMaxCommand recognises the second of these writes.
		result.add( new BleWriteRequest( alertServiceUuid, alertCharacteristicUuid, (byte) 1 ) );
		result.add( new BleWriteRequest( immediateAlertServiceUuid, alertLevelUuid, (byte) 2 ) );
		return result;
	}

	@Override
	public List<BleWriteRequest> getSetupCommands()
	{
		List<BleWriteRequest> results = new ArrayList<>();
		results.add( new BleWriteRequest( alertServiceUuid, configCharacteristicUuid, setupPayload ) );
		results.add( new BleWriteRequest( alertServiceUuid, ackCharacteristicUuid, (byte) 1 ) );
		// The persisted connection and stealth writes follow the config and ack writes, so they
		// are applied only after those two.
		for( Pair<String, BleWriteRequest> pair : getPersistedCommands() )
		{
			results.add( pair.second );
		}
		return results;
	}
}
