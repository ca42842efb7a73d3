/*
 * Stand-in for the Baidu location SDK (not served as a jar; on a device it is a location service): only the members
 * the app calls. Once started, requestLocation() takes the device's last known location from Android's
 * LocationManager, looks its city up with Geocoder (on a worker thread, as a Geocoder may ask a server) and tells the
 * registered listeners on the main thread: a BDLocation with that city, or null when there is no location or no city.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient
{
	private final Context context;
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option;
	private volatile boolean started;

	public LocationClient(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public void setLocOption(LocationClientOption option)
	{
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener)
	{
		listeners.add(listener);
	}

	public void start()
	{
		started = true;
	}

	public void stop()
	{
		started = false;
	}

	public boolean isStarted()
	{
		return started;
	}

	public void requestLocation()
	{
		if (!started)
			return;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread()
		{
			@Override
			public void run()
			{
				final BDLocation location = locate();
				main.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (started)
							for (BDLocationListener listener : listeners)
								listener.onReceiveLocation(location);
					}
				});
			}
		}.start();
	}

	/** the city of the first provider's last known location; null when none is known */
	private BDLocation locate()
	{
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try
		{
			for (String provider : manager.getAllProviders())
			{
				Location last = manager.getLastKnownLocation(provider);
				if (last != null)
				{
					List<Address> addresses = new Geocoder(context)
							.getFromLocation(last.getLatitude(), last.getLongitude(), 1);
					if (addresses == null || addresses.isEmpty() || addresses.get(0).getLocality() == null)
						return null;
					return new BDLocation(addresses.get(0).getLocality());
				}
			}
		}
		catch (SecurityException e)
		{
			// no location permission granted: no location
		}
		catch (IOException e)
		{
			// no geocoder service reached: no city
		}
		return null;
	}
}
