/*
 * Checks that SchemeManager turns a custom map link into a route request that starts from the
 * device's last known position. It also checks that it declines an ordinary web URL. When no app
 * can take the route, it still handles the link and shows a store dialog on the screen passed to
 * getInstance.
 */
package net.fenneren.Scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchemeManagerTest {

    @Test
    public void mapLinkStartsTheRouteFromTheCurrentPosition() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.1);
        here.setLongitude(129.0);
        // The route's start point comes from the network provider's last known fix, which needs
        // the fine location permission granted above.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        SchemeManager manager = SchemeManager.getInstance(app);

        // by=transport becomes by=PUBLICTRANSIT; lat and long become the end point, written with a
        // comma and a space.
        assertTrue(manager.canOpenUri("helpkakao://open/Map/by=transport&lat=37.2&long=127.1"));
        assertEquals("daummaps://route?sp=35.1,129.0&ep=37.2, 127.1&by=PUBLICTRANSIT",
                shadowOf(app).getNextStartedActivity().getDataString());
        // A plain https link is not one of the handled schemes, so canOpenUri returns false and
        // starts nothing.
        assertFalse(manager.canOpenUri("https://www.example.com/map"));

        // Without the map app, the store offer shows on the screen that asked last.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, starting an intent that no activity resolves fails, which
        // stands for the map app being absent.
        shadowOf(app).checkActivities(true);
        // The link still counts as handled: true is returned while the store dialog is shown
        // instead.
        assertTrue(SchemeManager.getInstance(screen).canOpenUri("helpkakao://open/Map/by=car"));
        // A dialog wraps its context in a themed wrapper, so unwrapping once reaches the activity
        // the dialog was built on.
        assertSame(screen, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }
}
