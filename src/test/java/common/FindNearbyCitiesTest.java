/*
 * Robolectric test of PrayerTimes.findNearbyCities around central Madrid with 100 and 2 as its
 * last arguments. Three cities are in reach, and only the nearest two must be kept, nearest first,
 * so Toledo at about 67 km drops out.
 */
package common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FindNearbyCitiesTest {

	@Test
	public void keepsTheNearestUpToTheLimit() {
		// Madrid 0 km, Guadalajara ~51 km, Toledo ~67 km
		ArrayList<City> cities = PrayerTimes.findNearbyCities(40.4168, -3.7038, 100, RuntimeEnvironment.getApplication(), 2);
		assertEquals(2, cities.size());
		assertEquals("Madrid", cities.get(0).getName());
		assertEquals("Guadalajara", cities.get(1).getName());
	}
}
