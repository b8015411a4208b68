/*
 * Checks how WifiLocator reduces a list of fixes: clusterLocations picks the largest group lying
 * within 500 m of the group's first fix, and computeCentroid turns a group into one position and
 * radius.
 */
package com.talnelor.locationapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.LocationFix;
import unnamed.WifiLocator;

@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

    private static LocationFix at(double lat, double lon) {
        LocationFix fix = new LocationFix("");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        return fix;
    }

    @Test
    public void theLargestGroupWithin500mOfItsFirstFixWins() {
        LocationFix far = at(60.02, 25.0), anchor = at(60.0, 25.0), inside = at(60.0044, 25.0), outside = at(60.0046, 25.0);
        // inside is 489 m from the anchor, outside 511 m.
        List<LocationFix> cluster = WifiLocator.clusterLocations(Arrays.asList(far, anchor, inside, outside));
        // The outside fix lies only about 22 m from inside yet is left out, so distance is
        // measured from the anchor, not from any member; the index checks show input order is
        // kept.
        assertEquals(2, cluster.size());
        assertSame(anchor, cluster.get(0));
        assertSame(inside, cluster.get(1));
    }

    @Test
    public void centroidWeightsTheFirstFix16TimesAndReachesTheFarthestFix() {
        LocationFix centroid = WifiLocator.computeCentroid(Arrays.asList(at(60.0, 25.0), at(60.003, 25.0)));
        assertEquals(60.000176, centroid.getLatitude(), 1e-9);
        assertEquals(25.0, centroid.getLongitude(), 1e-9);
        // 60.000176 is about 60.0 + 0.003/17, and 314 m is the 0.002824° of latitude from that
        // centroid to the second fix.
        assertEquals(314.0, centroid.getAccuracy(), 0.5);
    }
}
