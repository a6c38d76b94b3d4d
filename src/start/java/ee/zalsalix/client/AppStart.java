package ee.zalsalix.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import standin.Backend;

/**
 * Starts the app as the device would: the launcher intent from the real manifest, with only the
 * device's part given (a last known location and what the device geocoder knows of it), and the
 * backend stand-in running. Prints what the main screen shows. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The backend runs before launch so the app's first requests can reach it.
        Backend.start();
        Context context = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(33.5731);
        location.setLongitude(-7.5898);
        location.setTime(System.currentTimeMillis());
        // The fix is given before the activity starts, so its first location lookup already finds
        // it.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Boulevard Mohammed V 12");
        address.setAddressLine(1, "Casablanca");
        // Every Geocoder the app creates answers with these two lines.
        DeviceGeocoder.answer(address);

        // The launcher activity is read from the manifest rather than named, so the start follows
        // whatever the manifest declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        TextView addressBar = main.findViewById(R.id.address);
        // Up to 100 rounds 50 ms apart, about five seconds; the main looper idles so that a
        // geocoding result from another thread is posted. The output is printed even if the bar is
        // still empty.
        for (int i = 0; i < 100 && addressBar.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Started " + launcher.getSimpleName());
        System.out.println("Address bar: " + addressBar.getText());
        System.out.println("Confirm enabled: " + main.findViewById(R.id.btnConfirmAddress).isEnabled());
    }
}
