/*
 * Stand-in for the Baidu location SDK (not served as a jar): told the result of LocationClient.requestLocation() on
 * the main thread; null when the device knows no location or no city for it.
 */
package com.baidu.location;

public interface BDLocationListener
{
	void onReceiveLocation(BDLocation location);
}
