package location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

/**
 * Tells whether the phone's location is switched on.
 */
public class LocationChecker
{
	private final LocationManager locationManager;

	public LocationChecker( Context context )
	{
		this.locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
	}

	/**
	 * The system-wide location switch (Android 9 and later); false before that.
	 */
	public boolean isLocationEnabled()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && locationManager.isLocationEnabled();
	}

	public boolean isLocationProviderEnabled()
	{
		return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )
				|| locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	}
}
