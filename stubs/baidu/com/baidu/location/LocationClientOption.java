/*
 * Stand-in for the Baidu location SDK (not served as a jar): the options the app sets. They are kept as given; the
 * stand-in has one way to locate (the last known location and the city of its address).
 */
package com.baidu.location;

public class LocationClientOption
{
	public enum LocationMode
	{
		Hight_Accuracy
	}

	LocationMode locationMode;
	String coorType;
	boolean isNeedAddress;

	public void setLocationMode(LocationMode locationMode)
	{
		this.locationMode = locationMode;
	}

	public void setCoorType(String coorType)
	{
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean isNeedAddress)
	{
		this.isNeedAddress = isNeedAddress;
	}
}
