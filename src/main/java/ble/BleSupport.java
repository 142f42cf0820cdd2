/*
 * Reports whether the device has Bluetooth Low Energy, treating a null context as not supported.
 */
package ble;

import android.content.Context;
import android.content.pm.PackageManager;

public final class BleSupport
{
	private BleSupport()
	{
	}

	public static boolean isBleSupported( Context context )
	{
		return context != null && context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE );
	}
}
