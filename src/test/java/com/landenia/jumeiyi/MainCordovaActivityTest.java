/*
 * Robolectric tests of MainCordovaActivity's start-up update check against StubServer. Each test
 * sets the server's version reply, and sometimes a stored 'version' preference or a path in
 * StubServer.down, then starts the activity, answers any dialog and polls until the WebView last
 * loaded PAGE, which every outcome must reach. Paths added to StubServer.down are removed in
 * finally blocks, so a failing test does not leave them set for the next one.
 */
package com.landenia.jumeiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainCordovaActivityTest
{
	private static final String PAGE = "file:///mnt/sdcard/jumi_cache/www/index.html";

	@Before
	public void setUp() throws Exception
	{
		Await.server();
		StubServer.version = "1.80";
		// Reset here because some tests change these static fields; without it a forced update or
		// version 1.70 would carry into later tests.
		StubServer.isforceupdate = "false";
	}

	private MainCordovaActivity start()
	{
		return Robolectric.buildActivity(MainCordovaActivity.class).setup().get();
	}

	private AlertDialog awaitDialog()
	{
		// The update dialog only appears after the version reply, so this polls. A ProgressDialog
		// also satisfies the wait, because it is an AlertDialog subclass.
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static WebView webView(View view)
	{
		// Depth-first, pre-order: the first WebView met in child order is returned, and null when
		// the tree holds none.
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static String loadedUrl(MainCordovaActivity activity)
	{
		WebView webView = webView(activity.getWindow().getDecorView());
		// This is null before any WebView is attached, so the polled PAGE.equals(...) checks are
		// just false instead of throwing.
		return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
	}

	private static String storedVersion()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("version", Context.MODE_PRIVATE)
				.getString("version", null);
	}

	private static void storeVersion(String version)
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("version", Context.MODE_PRIVATE).edit()
				.putString("version", version).commit();
	}

	@Test
	public void freshStartOffersUpdateThenDownloadsStoresVersionAndLoadsPage() throws Exception
	{
		StubServer.cleartext.clear();
		MainCordovaActivity activity = start();
		// No version is stored on this fresh start and the server offers 1.80, so the update
		// dialog is expected.
		AlertDialog dialog = awaitDialog();
		assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
		assertEquals("修复问题，优化体验", shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until(() -> PAGE.equals(loadedUrl(activity)));

		File page = new File(Environment.getExternalStorageDirectory(), "jumi_cache/www/index.html");
		assertTrue(page.isFile());
		// The downloaded page must match stubs/www/index.html, read relative to the working
		// directory and compared as UTF-8 text.
		assertEquals(new String(Files.readAllBytes(new File("stubs/www/index.html").toPath()), "UTF-8"),
				new String(Files.readAllBytes(page.toPath()), "UTF-8"));
		assertEquals("1.80", storedVersion());
		assertEquals("更新成功！", ShadowToast.getTextOfLatestToast());
		Await.overHttps("/appfile/AppAndroid/version_android.json", "/appfile/AppAndroid/www/index.html");
	}

	@Test
	public void failedDownloadLoadsTheInstalledPageAndKeepsItsVersion()
	{
		// The installed version is 1.70 and the server offers 1.80, so the update is offered. The
		// page download is made to fail while the version request still succeeds.
		storeVersion("1.70");
		StubServer.down.add("/appfile/AppAndroid/www/index.html");
		try
		{
			MainCordovaActivity activity = start();
			awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Await.until(() -> PAGE.equals(loadedUrl(activity)));
			assertEquals("1.70", storedVersion());
		}
		finally
		{
			StubServer.down.remove("/appfile/AppAndroid/www/index.html");
		}
	}

	@Test
	public void failedVersionRequestLoadsTheInstalledPage()
	{
		storeVersion("1.70");
		StubServer.down.add("/appfile/AppAndroid/version_android.json");
		try
		{
			MainCordovaActivity activity = start();
			Await.until(() -> PAGE.equals(loadedUrl(activity)));
		}
		finally
		{
			StubServer.down.remove("/appfile/AppAndroid/version_android.json");
		}
	}

	@Test
	public void forcedUpdateShowsItsOwnDialogAndDownloads()
	{
		StubServer.isforceupdate = "true";
		MainCordovaActivity activity = start();
		AlertDialog dialog = awaitDialog();
		// The forced dialog's title is compared exactly, leading spaces included, and its negative
		// button still lets the user put the update off.
		assertEquals("     您有新的版本需要更新", shadowOf(dialog).getTitle().toString());
		assertEquals("下次再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until(() -> PAGE.equals(loadedUrl(activity)));
		assertEquals("1.80", storedVersion());
	}

	@Test
	public void cancellingTheUpdateLoadsTheInstalledPage()
	{
		storeVersion("1.70");
		MainCordovaActivity activity = start();
		awaitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Await.until(() -> PAGE.equals(loadedUrl(activity)));
		// Refusing the update must not close the app: the activity is not finishing and the
		// installed version is kept.
		assertFalse(activity.isFinishing());
		assertEquals("1.70", storedVersion());
	}

	@Test
	public void storedVersionAtServerVersionLoadsPageWithoutDialog()
	{
		storeVersion("1.80");
		MainCordovaActivity activity = start();
		Await.until(() -> PAGE.equals(loadedUrl(activity)));
		// The stored and server versions are equal, so the latest recorded dialog must still be a
		// ProgressDialog and not an update prompt.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void serverVersionNotAbove174OffersNoUpdate()
	{
		// Unlike the fresh start with 1.80, here no version is stored and server version 1.70
		// brings no update prompt.
		StubServer.version = "1.70";
		MainCordovaActivity activity = start();
		Await.until(() -> PAGE.equals(loadedUrl(activity)));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void firstBackPressAsksForASecond()
	{
		MainCordovaActivity activity = start();
		// onKeyDown is called directly with a back key. One press only shows the hint toast and
		// leaves the activity running.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再点击一次返回键，退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
