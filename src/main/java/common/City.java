/*
 * An immutable record of one row of the cities data: id, name, region, country, latitude and
 * longitude in degrees, and a time zone id. PrayerTimes finds the chosen city by id, computes
 * prayer times from its coordinates and turns the zone id into a TimeZone.
 */
package common;

/**
 * A city of the cities data, with the coordinates and zone that its prayer times use.
 */
public class City {
	private final int id;
	private final String name;
	private final String region;
	private final String country;
	private final double latitude;
	private final double longitude;
	private final String timeZone;

	public City(int id, String name, String region, String country, double latitude, double longitude, String timeZone) {
		this.id = id;
		this.name = name;
		this.region = region;
		this.country = country;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeZone = timeZone;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getRegion() {
		return region;
	}

	public String getCountry() {
		return country;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getTimeZone() {
		return timeZone;
	}

	/** The city spinner shows this. */
	@Override
	public String toString() {
		return name;
	}
}
