/*
 * Declares everything a connection manager asks of a supported button model. This includes device
 * matching, the service UUIDs to look for, and ordered write lists for setup, init, connect, alert
 * and cleanup. It also includes tests that classify incoming characteristic values and writes,
 * battery and notification settings, and timing and retry limits. BaseBleButtonDevice supplies
 * defaults for most of these methods, and each model class overrides only what differs.
 */
package app.device.climax;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;

import android.util.Pair;
import safeclick.BatteryCharacteristicInfo;
import safeclick.BleWriteRequest;
import safeclick.GattNotificationConfig;

import java.util.List;
import java.util.UUID;

public interface BleButtonDevice
{
	GattNotificationConfig getAlertConfig();
	void setScanCallback( ScanCallback scanCallback );
	BluetoothAdapter.LeScanCallback getLeScanCallback();
	boolean matchesDevice( BluetoothDevice device );
	boolean requiresBonding();
	List<BleWriteRequest> getInitCommands();
	boolean isAlertLevelUuid( UUID uuid );
	ScanCallback getScanCallback();
	UUID[] getServiceUuids();
	boolean isLowPower();
	boolean isAlertOffCommand( BleWriteRequest cmd );
	List<BleWriteRequest> getCleanupCommands();
	boolean isAutoReconnect();
	boolean isBatteryReport( BluetoothGattCharacteristic characteristic );
	long getTimeoutMillis();
	int getReadFormat( BluetoothGattCharacteristic characteristic );
	boolean isScannable();
	boolean isStateOff( BluetoothGattCharacteristic characteristic );
	boolean isStateOn( BluetoothGattCharacteristic characteristic );
	/**
	 * Each pair couples a preference key with the write built from that key's current stored
	 * value.
	 */
	List<Pair< String, BleWriteRequest>> getPersistedCommands();
	void setLeScanCallback( BluetoothAdapter.LeScanCallback leScanCallback );
	BatteryCharacteristicInfo getBatteryReadInfo();
	GattNotificationConfig getNotifyConfig();
	boolean supportsBatteryLevel();
	boolean supportsNotify();
	/**
	 * Returns a preference key paired with two integer limits.
	 */
	Pair<String, Pair<Integer, Integer>> getBatteryLimits();
	boolean isBatteryAlert( BluetoothGattCharacteristic characteristic );
	boolean supportsRssi();
	boolean isAlertMaxCommand( BleWriteRequest cmd );
	boolean isPressEvent( BluetoothGattCharacteristic characteristic );
	List<BleWriteRequest> getConnectCommands();
	List<BleWriteRequest> getAlertCommands();
	List<BleWriteRequest> getSetupCommands();
	boolean needsWriteConfirm();
	int getRetryCount();
	/**
	 * Defaults to the value of supportsRssi in BaseBleButtonDevice.
	 */
	boolean isExtendedProfile();
}
