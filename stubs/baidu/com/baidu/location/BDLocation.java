/*
 * Stand-in for the Baidu location SDK (not served as a jar): a located place, as LocationClient hands it to its
 * listeners. Only the member the app calls.
 */
package com.baidu.location;

public class BDLocation
{
	private final String city;

	BDLocation(String city)
	{
		this.city = city;
	}

	/** the city's name, e.g. "深圳市" */
	public String getCity()
	{
		return city;
	}
}
