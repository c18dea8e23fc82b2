/*
 * Device stand-in for the platform's geocoding service (no geocoder backend runs under Robolectric):
 * a Robolectric shadow of Geocoder that answers getFromLocation from the places added to it, the
 * nearest first, within 50 km of the asked position. Register it with
 * @Config(shadows = GeocoderService.class) (or robolectric.properties `shadows=devices.GeocoderService`).
 */
package devices;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@Implements(Geocoder.class)
public class GeocoderService {
    private static final float RANGE_METERS = 50_000f;
    private static final List<Address> PLACES = new ArrayList<>();

    /** Adds a known place; its latitude and longitude must be set. */
    public static void addPlace(Address place) {
        PLACES.add(place);
    }

    @Resetter
    public static void reset() {
        PLACES.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : PLACES) {
            if (distance(place, latitude, longitude) <= RANGE_METERS) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        return new ArrayList<>(found.subList(0, Math.min(maxResults, found.size())));
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), result);
        return result[0];
    }
}
