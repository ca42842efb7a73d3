package com.landenia.jumeiyi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.utils.GlobalApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Data;
import stubserver.StubServer;

/**
 * The README's start command: runs the app's launchers under Robolectric with the stand-in backend running, and
 * prints what each screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		StubServer.start();
		startWebShell();
		startNative();
	}

	private void startNative()
	{
		System.out.println("== MainActivity (launcher, native)");
		// the doctor of the seed data, logged in
		GlobalApplication.Sno = Data.table("doctors").optJSONObject(0).optString("Sno");
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null);
		print(activity.findViewById(R.id.main_content), "");
	}

	/** prints the text of every visible TextView (buttons included) under the view, and each list's rows */
	static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
		if (view instanceof ListView && ((ListView) view).getAdapter() != null)
			for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++)
			{
				System.out.println(indent + "- row " + (i + 1));
				print(((ListView) view).getAdapter().getView(i, null, (ListView) view), indent + "    ");
			}
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}

	private void startWebShell()
	{
		System.out.println("== MainCordovaActivity (launcher, web shell)");
		Activity activity = Robolectric.buildActivity(MainCordovaActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
				+ " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
				+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		System.out.println("click: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> find(activity.getWindow().getDecorView(), WebView.class) != null
				&& shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl() != null);
		System.out.println("web view loads: "
				+ shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
	}

	static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	static void waitFor(java.util.function.BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
