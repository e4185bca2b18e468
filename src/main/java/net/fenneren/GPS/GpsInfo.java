package net.fenneren.GPS;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Current position of the device from the last fix the location providers know.
 */
public class GpsInfo {

    private final Context mContext;

    public GpsInfo(Context context) {
        mContext = context;
    }

    /**
     * The newest last-known fix of the GPS and network providers. Never null: without a fix, or
     * without the location permission, it is a location at 0,0.
     */
    public Location getLocation() {
        Location best = null;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return best != null ? best : new Location(LocationManager.PASSIVE_PROVIDER);
    }
}
