/*
 * Stand-in for the phone's geocoder (a network service that no machine here reaches): a
 * Robolectric shadow of Geocoder, registered in robolectric.properties, that answers a reverse
 * lookup with the places that the phone has been told of, those within 0.1 degree of the
 * coordinates, nearest first.
 */
package com.cyriLio.phone;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@Implements(Geocoder.class)
public class Places {

    private static final List<Address> places = new ArrayList<Address>();

    /** Tells the geocoder of a place: its coordinates and its city. */
    public static void add(double latitude, double longitude, String city) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality(city);
        places.add(address);
    }

    @Resetter
    public static void reset() {
        places.clear();
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Comparator<Address> distance = Comparator.comparingDouble(
                a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude));
        return places.stream()
                .filter(a -> Math.abs(a.getLatitude() - latitude) <= 0.1 && Math.abs(a.getLongitude() - longitude) <= 0.1)
                .sorted(distance).limit(maxResults).collect(Collectors.toList());
    }
}
