/*
 * A Robolectric test method that starts StubServer, then drives the two launcher activities in
 * turn and prints what they show. The web shell run waits for the first alert dialog, prints it,
 * presses its positive button and waits until a WebView has loaded a URL. The native run logs in
 * as a doctor, reads the SMS code the server recorded in Data, and prints every visible text under
 * the main content once the doctor tabs show. The waitFor, find and print helpers keep the main
 * looper running, search the view tree and dump it.
 */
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

import java.util.List;

import org.json.JSONObject;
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
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the seed data's doctor logs in on the start tab, reading the code the stand-in keeps as the SMS
		String phone = "13800138000";
		activity.findViewById(R.id.login_doctor1).performClick();
		((TextView) activity.findViewById(R.id.login_phone)).setText(phone);
		activity.findViewById(R.id.login_getcode).performClick();
		// Waits until Data holds at least one authCodes record for this phone, meaning the code
		// request has reached the server.
		waitFor(() -> !Data.where("authCodes", "Phone", phone).isEmpty());
		List<JSONObject> sms = Data.where("authCodes", "Phone", phone);
		// The newest record is used, so codes from earlier requests for the same number are
		// ignored.
		String code = sms.get(sms.size() - 1).optString("Code");
		System.out.println("login: " + phone + ", SMS code " + code);
		((TextView) activity.findViewById(R.id.login_code)).setText(code);
		activity.findViewById(R.id.login_commit).performClick();
		TextView name = (TextView) activity.findViewById(R.id.main_doctor_name);
		// Waits for both the doctor tabs and a non-empty doctor name, so the dump below sees the
		// loaded screen.
		waitFor(() -> activity.getDoctorTabs().isShown() && name.getText().length() > 0);
		print(activity.findViewById(R.id.main_content), "");
		System.out.println("doctor-only tabs shown: " + activity.getDoctorTabs().isShown());
	}

	/** prints the text of every visible TextView (buttons included) under the view, and each list's rows */
	static void print(View view, String indent)
	{
		// Views that are INVISIBLE or GONE are skipped together with everything under them.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
		// Each adapter row is printed by building a fresh view with getView, so rows show even
		// when the ListView has not laid them out; the list's own children are not walked.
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
		// The dialog appears asynchronously, so the main looper is run until one exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
				+ " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
				+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		System.out.println("click: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The WebView is looked up again on each check because it may only be added after the
		// click.
		waitFor(() -> find(activity.getWindow().getDecorView(), WebView.class) != null
				&& shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl() != null);
		System.out.println("web view loads: "
				+ shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
	}

	static <T extends View> T find(View view, Class<T> type)
	{
		// Depth-first search that returns the first match in child order, including the root
		// itself.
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
		// Gives up after 20 seconds without telling the caller whether the condition was met.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			// Runs queued main-thread work, such as handler messages and HTTP callbacks, before
			// each check; without this step nothing posted to the main looper would run.
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				// The short sleep gives background threads time to finish their network calls.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait early, the same as a timeout.
				return;
			}
		}
	}
}
