/*
 * Stand-in for ksoap2-android (not served by any registry reached here): a method call with its named parameters,
 * in the order they were added.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject
{
	public final String namespace;
	public final String name;
	public final List<String> propertyNames = new ArrayList<String>();
	public final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}
}
