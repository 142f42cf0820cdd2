package safeclick;

import android.bluetooth.BluetoothGatt;

/**
 * One queued GATT operation; SafeClickManager runs them one at a time.
 */
public abstract class BleCommand
{
	public abstract void execute( BluetoothGatt bluetoothGatt );
}
