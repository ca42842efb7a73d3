package com.landenia.jumeiyi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Runs the main looper while worker threads talk to the stand-in, until the screen shows what a test waits for. */
public final class Await
{
	public static void server() throws Exception
	{
		StubServer.start();
	}

	public static void until(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/** a field of an app object (a reply it keeps without showing it) */
	static Object field(Object owner, String name)
	{
		try
		{
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** the text of a TextView in a list row or screen */
	public static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** a list row as the adapter draws it */
	public static View row(ListView list, int position)
	{
		return list.getAdapter().getView(position, null, list);
	}

	/** waits until the list shows that many rows */
	public static ListView list(Activity activity, int id, int rows)
	{
		ListView list = (ListView) activity.findViewById(id);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	/** none of the calls came over plain http since StubServer.cleartext was last cleared */
	static void overHttps(String... calls)
	{
		for (String call : calls)
			if (StubServer.cleartext.contains(call))
				fail(call + " came over plain http");
	}
}
