/*
 * Robolectric tests cover the home tab, a customer's beauty logs with their pictures and comments,
 * the booking flow from a project through a doctor's time grid to the booking form, and the list
 * of all logs, against the stub server read through Data. A shadow Geocoder puts any location in
 * the city the test chose, so the city the home tab shows is set without a real lookup. Every
 * activity built through home or start is kept in controllers, and tearDown destroys each one so
 * threads such as the banner's stop. setUp logs in doctor 1 and clears any city left by an earlier
 * test.
 */
package com.landenia.jumeiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.home.BeautiLogCommitOrder;
import com.landenia.jumeiyi.home.CheckDoctorTime;
import com.landenia.jumeiyi.home.CustomerLogBigImage;
import com.landenia.jumeiyi.home.CustonerLogDiscuss;
import com.landenia.jumeiyi.home.HomeCustomerLog;
import com.landenia.jumeiyi.home.HomeViewPagerDetail;
import com.landenia.jumeiyi.more.MoreBeautiLog;
import com.landenia.jumeiyi.more.MoreExit;
import com.landenia.jumeiyi.utils.GlobalApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;
import stubserver.StubServer;

/**
 * Config installs CityGeocoder in place of Geocoder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTest.CityGeocoder.class)
public class HomeTest
{
	private static final String CUSTOMER = "56cbe719-e2b8-41aa-806d-34c6de6873bd";
	private static final String DOCTOR = "d0c70000-0000-4000-8000-000000000001";
	/**
	 * Tail of a project page address; tests prefix it with the host the screen under test uses.
	 */
	private static final String PAGE = "MrTextPage.aspx?productSno=";
	/**
	 * Controllers of activities built by home and start, in building order, each destroyed in
	 * tearDown.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	/** Geocoder as the device's: every place lies in one city (none when null) */
	@Implements(Geocoder.class)
	public static class CityGeocoder
	{
		/**
		 * Static so locate can set it before the app makes its Geocoder; setUp clears it.
		 */
		static String city;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
		{
			// The coordinates and count are ignored: one address is returned whose locality is the
			// chosen city, null until locate sets one.
			Address address = new Address(Locale.CHINA);
			address.setLocality(city);
			return Collections.singletonList(address);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		Await.server();
		// The logged-in user is doctor 1; comments sent in these tests are stored under this key.
		GlobalApplication.Sno = DOCTOR;
		// Cleared so a city found in an earlier test cannot be read as found in this one.
		GlobalApplication.city = null;
		CityGeocoder.city = null;
	}

	/** ends the home page's banner thread, which runs until its fragment is destroyed */
	@After
	public void tearDown()
	{
		for (ActivityController<?> controller : controllers)
			controller.pause().stop().destroy();
	}

	private static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** the device's last known location lies in that city */
	private static void locate(String city)
	{
		// Any fix works, since CityGeocoder ignores the coordinates; it becomes the GPS provider's
		// last known location.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(22.54);
		location.setLongitude(114.06);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		CityGeocoder.city = city;
	}

	private MainActivity home()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// Recorded before setup so tearDown destroys it even if a later wait fails.
		controllers.add(controller);
		MainActivity main = controller.setup().get();
		main.findViewById(R.id.tab_home).performClick();
		// The home list view exists only once the home tab's content has been put in place.
		Await.until(() -> main.findViewById(R.id.home_listview) != null);
		return main;
	}

	/** waits until the feed shows that city's logs below its two headers, newest first */
	private static ListView feed(Activity main, String city)
	{
		ListView list = main.findViewById(R.id.home_listview);
		int logs = Data.where("logs", "CityName", city).size();
		// Two header rows come before the logs; a city with three logs would end the wait at a
		// count of 5.
		Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == logs + 2);
		return list;
	}

	private static void settle()
	{
		// Waits half a second of wall time so late replies can land before a test asserts nothing
		// changed.
		long end = System.currentTimeMillis() + 500;
		Await.until(() -> System.currentTimeMillis() > end);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent started(Class<?> type)
	{
		// Reads and removes the next intent started from any activity of the app, so a start from
		// another screen is seen too.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private <T extends Activity> T start(Class<T> type, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		controllers.add(controller);
		// setup brings the activity to resumed, and the controller is kept for tearDown.
		return controller.setup().get();
	}

	private static String name(JSONObject log)
	{
		JSONObject owner = Data.find("customers", "Sno", log.optString("OwnSno"));
		// The feed shows the owner's TrueName, or the NickName when TrueName is empty.
		return owner.optString("TrueName").isEmpty() ? owner.optString("NickName") : owner.optString("TrueName");
	}

	/** taps the banner page that the pager shows and returns the address that it is to open */
	private static String tapBanner(ViewPager pager)
	{
		// Waits until the pager has attached at least one page view.
		Await.until(() -> pager.getChildCount() > 0);
		int position = pager.getCurrentItem();
		// instantiateItem hands back the fragment at the current position, and its view must be a
		// child of this pager, so the click lands on a page that is really shown.
		View page = ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
		assertSame(pager, page.getParent());
		page.performClick();
		// Banners are in table order, so the current position picks the DireUrl the click should
		// open.
		return Data.table("banners").optJSONObject(position).optString("DireUrl");
	}

	@Test
	public void homeTabShowsTheCityBannersTopProjectsAndFeedAndOpensThem()
	{
		// Empties the shared record so entries left by earlier tests are not counted here.
		StubServer.cleartext.clear();
		locate("深圳市");
		MainActivity main = home();
		// The city label fills only after the location is turned into a city through CityGeocoder;
		// the app also keeps it in GlobalApplication.city.
		Await.until(() -> "深圳市".equals(text(main, R.id.city)));
		assertEquals("深圳市", GlobalApplication.city);
		ListView list = feed(main, "深圳市");
		List<JSONObject> logs = Data.newestFirst(Data.where("logs", "CityName", "深圳市"), "CreateDt");
		for (int i = 0; i < logs.size(); i++)
		{
			// Feed row i + 2 holds the i-th newest log, since rows 0 and 1 are headers.
			View row = Await.row(list, i + 2);
			assertEquals(logs.get(i).optString("Contents"), Await.text(row, R.id.home_item_contents));
			assertEquals(name(logs.get(i)), Await.text(row, R.id.home_item_truename));
			assertEquals("" + Data.where("logDiscussions", "LogSno", logs.get(i).optString("Sno")).size(),
					Await.text(row, R.id.home_item_discusscount));
		}
		assertEquals("小鹿乱撞", name(logs.get(0)));
		// Position 3 is the second newest log, whose owner's key and display name go into the
		// intent.
		shadowOf(list).performItemClick(3);
		Intent log = started(HomeCustomerLog.class);
		assertEquals(logs.get(1).optString("OwnSno"), log.getStringExtra("Sno"));
		assertEquals(name(logs.get(1)), log.getStringExtra("Name"));

		// Row 1 is the header holding the top-project grid and the banner pager.
		View head = Await.row(list, 1);
		GridView grid = head.findViewById(R.id.home_gridView);
		assertEquals(Data.table("topProducts").length(), grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(1);
		Intent project = started(ProjectWebView.class);
		// Grid item 1 is pro-004, and the home grid links use a different host from the project
		// pages of other screens.
		assertEquals("http://cs.clinic.example/Front/TextPage/" + PAGE + "pro-004", project.getStringExtra("webViewUrl"));
		assertEquals("假体隆鼻", project.getStringExtra("Title"));

		ViewPager pager = head.findViewById(R.id.home_head_toppager);
		assertEquals(Data.table("banners").length(), pager.getAdapter().getCount());
		String banner = tapBanner(pager);
		Intent detail = started(HomeViewPagerDetail.class);
		assertEquals(banner, detail.getStringExtra("url"));
		HomeViewPagerDetail page = start(HomeViewPagerDetail.class, detail);
		WebView web = page.findViewById(R.id.home_griditem_webview);
		assertEquals(banner, shadowOf(web).getLastLoadedUrl());
		String link = "http://service.example/Front/TextPage/" + PAGE + "pro-002";
		// Calling the client's hook directly stands in for tapping a link inside the page; the
		// link must load in the same web view.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		page.findViewById(R.id.home_griditem_back).performClick();
		assertTrue(page.isFinishing());

		// Leaving the home tab and coming back rebuilds the header, and the new pager must still
		// open its banner.
		main.findViewById(R.id.tab_doctors).performClick();
		main.findViewById(R.id.tab_home).performClick();
		ViewPager again = Await.row(feed(main, "深圳市"), 1).findViewById(R.id.home_head_toppager);
		assertEquals(tapBanner(again), started(HomeViewPagerDetail.class).getStringExtra("url"));
		Await.overHttps("GetCustomerDefaultPageData3");
	}

	@Test
	public void aFeedReplyAfterItsActivityIsGoneIsDropped()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.tab_home).performClick();
		assertTrue(controller.get().findViewById(R.id.home_listview) != null);
		// With replies still on their way, the activity is destroyed; the test passes if handling
		// them during settle throws nothing.
		controller.pause().stop().destroy(); // the user leaves before the feed's replies arrive
		settle();
	}

	@Test
	public void pullDownReloadsTheFeedOfTheLocatedCity()
	{
		locate("北京市");
		MainActivity main = home();
		ListView list = main.findViewById(R.id.home_listview);
		Await.until(() -> "北京市".equals(text(main, R.id.city)) && list.getAdapter() != null);
		settle();
		Object shown = list.getAdapter();
		// A press at y 10 and a release at y 400, with no move between, form the pull-down that
		// reloads the feed.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
		// A new adapter shows the reload has finished.
		Await.until(() -> list.getAdapter() != shown);
		feed(main, "北京市");
		assertEquals(Data.find("logs", "CityName", "北京市").optString("Contents"),
				Await.text(Await.row(list, 2), R.id.home_item_contents));
		// Row 0 is the refresh header, which states when the feed was updated.
		assertTrue(((TextView) Await.row(list, 0)).getText().toString().contains("更新于："));
	}

	@Test
	public void withoutLocationOrNetworkTheCityStaysUnknownAndTheFeedIsShenzhens()
	{
		// No location was set, so the city stays empty, no toast shows and the feed is Shenzhen's.
		MainActivity main = home();
		feed(main, "深圳市");
		settle();
		assertEquals("", text(main, R.id.city));
		assertNull(GlobalApplication.city);
		assertNull(ShadowToast.getTextOfLatestToast());

		locate("深圳市");
		// With a location but no active network, the app toasts that there is no connection,
		// leaves the city unresolved and still loads the Shenzhen feed.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity offline = home();
		assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
		feed(offline, "深圳市");
		settle();
		assertEquals("", text(offline, R.id.city));
		assertNull(GlobalApplication.city);
	}

	private HomeCustomerLog customerLogs()
	{
		// Opens the logs of CUSTOMER under the name passed in the extra, which becomes the title.
		HomeCustomerLog logs = start(HomeCustomerLog.class, new Intent().putExtra("Sno", CUSTOMER).putExtra("Name", "陈晓雨"));
		assertEquals("陈晓雨", text(logs, R.id.home_listitem_text));
		Await.list(logs, R.id.home_customer_list, Data.where("logs", "OwnSno", CUSTOMER).size());
		return logs;
	}

	/** the row of log-0001, the demo customer's oldest log */
	private static View firstLog(HomeCustomerLog logs)
	{
		ListView list = logs.findViewById(R.id.home_customer_list);
		return Await.row(list, list.getAdapter().getCount() - 1);
	}

	@Test
	public void customerLogShowsPicturesAndCommentsAndANewCommentIsReadBack()
	{
		StubServer.cleartext.clear();
		View row = firstLog(customerLogs());
		assertEquals(Data.find("logs", "Sno", "log-0001").optString("Contents"), Await.text(row, R.id.home_item_contents));
		assertEquals("全切双眼皮", Await.text(row, R.id.home_item_proname));
		GridView pictures = row.findViewById(R.id.home_gridView);
		// The picture grid has one more cell than the log's pictures; cell 1 opens the first
		// picture.
		assertEquals(1 + Data.where("logPictures", "LogSno", "log-0001").size(), pictures.getAdapter().getCount());
		shadowOf(pictures).performItemClick(1);
		Intent big = started(CustomerLogBigImage.class);
		assertEquals("http://service.example/upload/log/1_1.png", big.getStringExtra("PicSrc"));
		CustomerLogBigImage image = start(CustomerLogBigImage.class, big);
		// Tapping the big image's window closes it.
		image.findViewById(R.id.window).performClick();
		assertTrue(image.isFinishing());

		row.findViewById(R.id.discuss).performClick();
		CustonerLogDiscuss discuss = start(CustonerLogDiscuss.class, started(CustonerLogDiscuss.class));
		int comments = Data.where("logDiscussions", "LogSno", "log-0001").size();
		// Sending with no text only toasts and keeps the page open.
		discuss.findViewById(R.id.commit).performClick();
		assertEquals("评价内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(discuss.isFinishing());
		((EditText) discuss.findViewById(R.id.content)).setText("术后第几天可以洗脸？");
		// With the call in StubServer.down the send fails with a failure toast; the finally block
		// takes it out again.
		StubServer.down.add("AddLogDiscussData");
		try
		{
			discuss.findViewById(R.id.commit).performClick();
			Await.until(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
		}
		finally
		{
			StubServer.down.remove("AddLogDiscussData");
		}
		assertFalse(discuss.isFinishing()); // the comment stays to be sent again
		// The retry succeeds and closes the page; the new comment is stored last and carries the
		// logged-in key, DOCTOR.
		discuss.findViewById(R.id.commit).performClick();
		Await.until(discuss::isFinishing);
		assertEquals(comments + 1, Data.where("logDiscussions", "LogSno", "log-0001").size());
		assertEquals(DOCTOR, Data.where("logDiscussions", "LogSno", "log-0001").get(comments).optString("CustomerSno"));

		// Reopening the logs reads the comment back: the count goes up by one and the last comment
		// row shows the logged-in user's name and the text.
		row = firstLog(customerLogs());
		assertEquals("" + (comments + 1), Await.text(row, R.id.home_item_discusscount));
		ListView list = row.findViewById(R.id.customer_list_item_list);
		assertEquals(comments + 1, list.getAdapter().getCount());
		View last = Await.row(list, comments);
		assertEquals("李文博", Await.text(last, android.R.id.text1)); // the logged-in user
		assertEquals("术后第几天可以洗脸？", Await.text(last, android.R.id.text2));
		Await.overHttps("GetCustomerBeautifyLogData", "AddLogDiscussData");
	}

	/** the day's time grid once it shows 2027-3-10, a Wednesday (the doctor closed 12:00 and 12:30) */
	private CheckDoctorTime times(Intent intent)
	{
		CheckDoctorTime times = start(CheckDoctorTime.class, intent);
		GridView grid = times.findViewById(R.id.gridview);
		Await.until(() -> grid.getAdapter() != null);
		Object today = grid.getAdapter();
		((DatePicker) times.findViewById(R.id.datapicker)).updateDate(2027, 2, 10);
		Await.until(() -> grid.getAdapter() != today);
		assertEquals(16, grid.getAdapter().getCount());
		return times;
	}

	private static int slot(CheckDoctorTime times, String label)
	{
		GridView grid = times.findViewById(R.id.gridview);
		int i = 0;
		// Scans rows from 0 until a checkbox label matches; the label must exist, as the loop has
		// no other end.
		while (!label.equals(((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.check)).getText().toString()))
			i++;
		return i;
	}

	private static boolean ticked(CheckDoctorTime times, int position)
	{
		GridView grid = times.findViewById(R.id.gridview);
		// Builds a fresh row for the position and reads its checkbox.
		return ((CheckBox) grid.getAdapter().getView(position, null, grid).findViewById(R.id.check)).isChecked();
	}

	private BeautiLogCommitOrder bookingForm(CheckDoctorTime times, int position)
	{
		// Picks the slot and sends the choice; the form it starts is built and kept for tearDown.
		shadowOf((GridView) times.findViewById(R.id.gridview)).performItemClick(position);
		times.findViewById(R.id.commit).performClick();
		return start(BeautiLogCommitOrder.class, started(BeautiLogCommitOrder.class));
	}

	private static void book(BeautiLogCommitOrder form, String name)
	{
		((EditText) form.findViewById(R.id.name)).setText(name);
		((EditText) form.findViewById(R.id.phone)).setText("13700001111");
		// Clears the latest toast so the caller's wait sees only this send's toast.
		ShadowToast.reset();
		form.findViewById(R.id.button).performClick();
	}

	@Test
	public void wantOpensTheProjectWhoseOrderBooksAFreeTimeOfThatDoctor()
	{
		// The booking must go to the doctor of the log's project, not to whoever is logged in.
		GlobalApplication.Sno = "d0c70000-0000-4000-8000-000000000002"; // another doctor is logged in
		StubServer.cleartext.clear();
		firstLog(customerLogs()).findViewById(R.id.want).performClick();
		Intent want = started(ProjectWebView2.class);
		ProjectWebView2 project = start(ProjectWebView2.class, want);
		assertEquals("http://service.example/Front/TextPage/" + PAGE + "pro-001",
				shadowOf((WebView) project.findViewById(R.id.home_griditem_webview)).getLastLoadedUrl());
		assertEquals("全切双眼皮", text(project, R.id.home_griditem_text));
		project.findViewById(R.id.order).performClick();
		Intent order = started(CheckDoctorTime.class);
		// The order page gets DOCTOR, the doctor of the log's project.
		assertEquals(DOCTOR, order.getStringExtra("DoctorSno"));

		CheckDoctorTime times = times(order);
		int slot = slot(times, "10 : 30");
		// A free time shows ticked.
		assertTrue(ticked(times, slot));
		BeautiLogCommitOrder form = bookingForm(times, slot);
		// The form shows the date without zero padding, while the stored booking below uses
		// 2027-03-10 10:30.
		assertEquals("2027-3-10 10:30", text(form, R.id.time));
		assertEquals("全切双眼皮", text(form, R.id.project));
		assertEquals("李文博", text(form, R.id.expert));
		assertEquals("hos-01", form.getIntent().getStringExtra("HospitalSno"));
		// A missing name is refused with a prompt to complete the form.
		book(form, "");
		assertEquals("请补全信息", ShadowToast.getTextOfLatestToast());
		book(form, "周小满");
		Await.until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		// The booking row names the doctor, product and hospital, has NowState 1, and points at a
		// customer row under the booked name and at an order for that same customer.
		JSONObject booking = Data.find("orderDetails", "BookDt", "2027-03-10 10:30");
		assertEquals(DOCTOR, booking.optString("DoctorSno"));
		assertEquals("pro-001", booking.optString("ProductSno"));
		assertEquals("hos-01", booking.optString("HospitalSno"));
		assertEquals("1", booking.optString("NowState"));
		assertEquals("周小满", Data.find("customers", "Sno", booking.optString("CustomerSno")).optString("TrueName"));
		JSONObject bookedOrder = Data.find("orders", "Sno", booking.optString("OrderSno"));
		assertEquals(booking.optString("CustomerSno"), bookedOrder.optString("CustomerSno"));

		// the booked time shows unticked and cannot be picked; without a time the booking is refused, and said so
		times = times(order);
		assertFalse(ticked(times, slot));
		BeautiLogCommitOrder again = bookingForm(times, slot);
		assertEquals("", text(again, R.id.time));
		book(again, "周小满");
		Await.until(() -> "请选择医生的出诊时间".equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one booking exists for that time.
		assertEquals(1, Data.where("orderDetails", "BookDt", "2027-03-10 10:30").size());
		Await.overHttps("GetDoctorTimeSetBySno", "AddBeautifyProductSaleData");
	}

	@Test
	public void failedCallsLeaveTheTimesAndTheBookingFormAsTheyAre()
	{
		// With the time-set call failing, the grid never gets an adapter and the page stays open.
		StubServer.faults.add("GetDoctorTimeSetBySno");
		try
		{
			CheckDoctorTime times = start(CheckDoctorTime.class, new Intent().putExtra("DoctorSno", DOCTOR));
			settle();
			assertNull(((GridView) times.findViewById(R.id.gridview)).getAdapter());
			assertFalse(times.isFinishing());
		}
		finally
		{
			StubServer.faults.remove("GetDoctorTimeSetBySno");
		}
		// The form is started directly with a fixed time, so no slot is picked.
		BeautiLogCommitOrder form = start(BeautiLogCommitOrder.class, new Intent().putExtra("DoctorSno", DOCTOR)
				.putExtra("ProductSno", "pro-001").putExtra("HospitalSno", "hos-01").putExtra("date", "2027-3-10 11:00"));
		// The call is made to fail once as a fault and once as down; each ends in the failure
		// toast, and each is removed before the next.
		for (Set<String> failing : Arrays.asList(StubServer.faults, StubServer.down))
		{
			failing.add("AddBeautifyProductSaleData");
			try
			{
				book(form, "周小满");
				Await.until(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
			}
			finally
			{
				failing.remove("AddBeautifyProductSaleData");
			}
		}
		// After both failures the typed name stays and no booking exists at 11:00.
		assertEquals("周小满", text(form, R.id.name));
		assertNull(Data.find("orderDetails", "BookDt", "2027-03-10 11:00"));
	}

	@Test
	public void allBeautyLogsShowTheirOwnersAndOpenTheirLogs()
	{
		MoreBeautiLog more = start(MoreBeautiLog.class, new Intent());
		List<JSONObject> logs = Data.newestFirst(Data.where("logs", "Sno", null), "CreateDt");
		// One row per log, newest first, with no headers, so row i matches log i.
		ListView list = Await.list(more, R.id.more_beauti_log_list, logs.size());
		for (int i = 0; i < logs.size(); i++)
		{
			assertEquals(name(logs.get(i)), Await.text(Await.row(list, i), R.id.home_item_truename));
			assertEquals(logs.get(i).optString("Contents"), Await.text(Await.row(list, i), R.id.home_item_contents));
		}
		// Position 2 opens the logs of the third newest log's owner.
		shadowOf(list).performItemClick(2);
		Intent log = started(HomeCustomerLog.class);
		assertEquals(logs.get(2).optString("OwnSno"), log.getStringExtra("Sno"));
		assertEquals(name(logs.get(2)), log.getStringExtra("Name"));

		// The exit page is checked only to contain the log list view.
		assertTrue(start(MoreExit.class, new Intent()).findViewById(R.id.more_beauti_log_list) != null);
	}
}
