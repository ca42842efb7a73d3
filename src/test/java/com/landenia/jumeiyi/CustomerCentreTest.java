/*
 * Drives the customer-centre screens under Robolectric against the tables StubServer serves from
 * Data, all for one fixed customer. Each test starts an activity, waits through Await for the main
 * looper to show the expected rows or text, and compares them with rows read straight from Data,
 * sorted the way the screen is expected to sort them. StubServer.cleartext is cleared just before
 * the calls under test, so Await.overHttps looks only at those calls. Names added to
 * StubServer.faults are removed in finally blocks, so later tests see a working server. The
 * profile test puts back the fields it changes.
 */
package com.landenia.jumeiyi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.landenia.jumeiyi.photo.PublicWay;
import com.landenia.jumeiyi.photo.WritePathActivity;
import com.landenia.jumeiyi.ucustomer.*;
import com.landenia.jumeiyi.utils.GlobalApplication;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;
import stubserver.StubServer;

/** Customer centre: its tab, reminders, coupons, bookings, beauty logs, rewards and score, profile. */
@RunWith(RobolectricTestRunner.class)
public class CustomerCentreTest
{
	/**
	 * Sno of the customer every test here logs in as. The customers, cares, coupons, orderDetails
	 * and logs tables are read for rows keyed to it.
	 */
	static final String CUSTOMER = "56cbe719-e2b8-41aa-806d-34c6de6873bd";

	@Before
	public void setUp() throws Exception
	{
		// Starts StubServer before each test. Setting GlobalApplication.Sno makes every screen ask
		// the server for this customer's data.
		Await.server();
		GlobalApplication.Sno = CUSTOMER;
	}

	static <T extends Activity> T start(Class<T> type)
	{
		// setup() takes the activity through create, start and resume to visible. No intent extras
		// are given, so these screens depend only on GlobalApplication.Sno.
		return Robolectric.buildActivity(type).setup().get();
	}

	static String text(Activity activity, int id)
	{
		return DoctorCentre2Test.text(activity, id);
	}

	static String product(JSONObject row)
	{
		// Returns an empty string when no product has the row's ProductSno, so a row without a
		// product is expected to show empty text.
		JSONObject product = Data.find("products", "Sno", row.optString("ProductSno"));
		return product == null ? "" : product.optString("ProName");
	}

	static List<JSONObject> logs()
	{
		// Recomputed on each call, so rows a test has just added are counted in the expected list
		// length.
		return Data.newestFirst(Data.where("logs", "OwnSno", CUSTOMER), "CreateDt");
	}

	static int position(List<JSONObject> rows, String sno)
	{
		// Needed because a new log's place in the newest-first list depends on the dates of the
		// rows already there.
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).optString("Sno").equals(sno))
				return i;
		return -1;
	}

	/** runs the main looper a while, so that a reply that shows nothing has been handled */
	static void settle()
	{
		// Await.until idles the main looper every 20 ms, so this keeps handling posted replies for
		// about 1.5 s. It always returns, since 1.5 s is well under Await's 20 s limit.
		long end = System.currentTimeMillis() + 1500;
		Await.until(() -> System.currentTimeMillis() > end);
	}

	/** the adapter shown once the list has been given a new one */
	static ListAdapter next(ListView list, ListAdapter before)
	{
		// Compares by identity. A screen that installs a fresh adapter after a tab click counts as
		// updated even when the row count is unchanged. One that only refreshes its old adapter
		// would make this wait time out.
		Await.until(() -> list.getAdapter() != null && list.getAdapter() != before);
		return list.getAdapter();
	}

	@Test
	public void customerTabShowsTheAvatarAndEachButtonOpensItsScreen() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Cleared after MainActivity is set up, so overHttps below looks only at calls made from
		// the tab click on.
		StubServer.cleartext.clear();
		main.findViewById(R.id.tab_customer).performClick();
		// The avatar view exists only once the fragment is inflated, so both null checks are
		// needed. A drawable on it shows that the picture reply has been applied.
		Await.until(() -> main.findViewById(R.id.customer_user_image) != null
				&& ((ImageView) main.findViewById(R.id.customer_user_image)).getDrawable() != null);
		Await.overHttps("GetCustomerCenterData");
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		assertTrue(fragment instanceof FragmentCustomer);
		// The fragment's private picUrl must equal the path Data.pic builds from the customer's
		// PicSrc.
		assertEquals(Data.pic(Data.find("customers", "Sno", CUSTOMER).optString("PicSrc")), DoctorCentre2Test.field(fragment, "picUrl"));
		assertTrue(main.findViewById(R.id.customer_layout).isShown());

		// buttons and screens are parallel arrays: the i-th button must start the i-th activity.
		// getNextStartedActivity pops one intent per click, so a button that starts nothing makes
		// the check fail.
		int[] buttons = {R.id.customer_remind, R.id.customer_edit, R.id.customer_expert, R.id.customer_order,
				R.id.customer_path, R.id.customer_cash, R.id.customer_reward, R.id.customer_score};
		Class<?>[] screens = {CustomerRemind.class, CustomerEdit.class, CustomerExpert.class, CustomerOrder.class,
				CustomerPath.class, CustomerCash.class, CustomerReward.class, CustomerScore.class};
		for (int i = 0; i < buttons.length; i++)
		{
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void reminderShowsTodaysNotice()
	{
		// The expected notice comes from the care whose NoticeDt..NoticeEndDt range covers today
		// and whose start is latest. yyyy-MM-dd strings compare in date order. Example: cares
		// starting on the 1st and the 5th that both still cover today give the 5th's text, because
		// it passes the >= start test last.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String expected = null, start = "";
		for (JSONObject care : Data.where("cares", "CustomerSno", CUSTOMER))
			if (care.optString("NoticeDt").compareTo(today) <= 0 && care.optString("NoticeEndDt").compareTo(today) >= 0
					&& care.optString("NoticeDt").compareTo(start) >= 0)
			{
				expected = care.optString("TextInfo");
				start = care.optString("NoticeDt");
			}
		StubServer.cleartext.clear();
		CustomerRemind screen = start(CustomerRemind.class);
		String notice = expected;
		Await.until(() -> notice.equals(text(screen, R.id.text)));
		Await.overHttps("GetCustomerBeautifyOrderNoticeData");
	}

	@Test
	public void couponTabsListOfferedThenHeldCouponsByType()
	{
		StubServer.cleartext.clear();
		CustomerCash screen = start(CustomerCash.class);
		// Coupons with an empty CustomerSno are the ones on offer. The first tab must list them in
		// Data's order, showing the name and the Amoumt after the yuan sign.
		List<JSONObject> offered = Data.where("coupons", "CustomerSno", "");
		ListView list = Await.list(screen, R.id.listView, offered.size());
		Await.overHttps("GetCouponData");
		for (int i = 0; i < offered.size(); i++)
		{
			assertEquals(offered.get(i).optString("CouponName"), Await.text(Await.row(list, i), R.id.name));
			assertEquals("￥" + offered.get(i).optString("Amoumt"), Await.text(Await.row(list, i), R.id.price));
		}
		// button2 and button3 are the held-coupon tabs, and t + 1 gives the TypeNo each one
		// filters on. Each click must install a new adapter listing only this customer's coupons
		// of that type. It must also turn the tab text red.
		int[] tabs = {R.id.button2, R.id.button3};
		for (int t = 0; t < tabs.length; t++)
		{
			String typeNo = String.valueOf(t + 1);
			ListAdapter before = list.getAdapter();
			screen.findViewById(tabs[t]).performClick();
			ListAdapter held = next(list, before);
			List<JSONObject> rows = Data.where("coupons", "CustomerSno", CUSTOMER);
			rows.removeIf(c -> !typeNo.equals(c.optString("TypeNo")));
			assertEquals(rows.size(), held.getCount());
			// Keeps the loop from passing on empty data: each type needs at least one held coupon.
			assertFalse(rows.isEmpty());
			for (int i = 0; i < rows.size(); i++)
			{
				View row = held.getView(i, null, list);
				assertEquals(rows.get(i).optString("CouponName"), Await.text(row, R.id.name));
				assertEquals(rows.get(i).optString("BeginDate") + " 至 " + rows.get(i).optString("EndDate"), Await.text(row, R.id.time));
				// NowState 1 selects the usable label, and every other value selects the expired
				// one.
				assertEquals("1".equals(rows.get(i).optString("NowState")) ? "可使用" : "已失效", Await.text(row, R.id.state));
			}
			assertEquals(screen.getResources().getColor(R.color.red), ((Button) screen.findViewById(tabs[t])).getCurrentTextColor());
		}
		screen.findViewById(R.id.button1).performClick();
		// button1 returns to the offered list with a new adapter. The held tabs fetch through
		// GetCustomerCouponData, so that call's transport is checked only here.
		assertEquals(offered.size(), next(list, list.getAdapter()).getCount());
		Await.overHttps("GetCustomerCouponData");
	}

	@Test
	public void bookingsListTheCustomersOrderDetails()
	{
		// Expected booking rows: this customer's order details, newest first by CreateDt.
		List<JSONObject> details = Data.newestFirst(Data.where("orderDetails", "CustomerSno", CUSTOMER), "CreateDt");
		StubServer.cleartext.clear();
		ListView list = Await.list(start(CustomerOrder.class), R.id.listview, details.size());
		Await.overHttps("GetCustomerBookOrderData");
		for (int i = 0; i < details.size(); i++)
		{
			View row = Await.row(list, i);
			JSONObject detail = details.get(i);
			assertEquals(product(detail), Await.text(row, R.id.project));
			assertEquals("预约时间：" + detail.optString("BookDt"), Await.text(row, R.id.time));
			assertEquals("￥" + detail.optString("Amoumt"), Await.text(row, R.id.price));
			String state = detail.optString("NowState");
			// NowState 1 and 2 each have their own label, and any other value falls to the third,
			// uploaded-record label.
			assertEquals(state.equals("1") ? "已预约" : state.equals("2") ? "已治疗" : "病历已上传", Await.text(row, R.id.state));
		}
	}

	@Test
	public void logWrittenWithAPictureIsListed() throws Exception
	{
		WritePathActivity write = start(WritePathActivity.class);
		((EditText) write.findViewById(R.id.content)).setText("术后第一天，记录一下");
		write.findViewById(R.id.addimage).performClick();
		// Answers the SelectImage request started by the addimage click with PHOTO, so exactly one
		// thumbnail must appear.
		DoctorCentre2Test.addPicture(write);
		assertEquals(1, ((LinearLayout) write.findViewById(R.id.imagelist)).getChildCount());
		write.findViewById(R.id.send).performClick();
		// Waits for both the stored row and the screen finishing, because the toast is only
		// meaningful once the whole send flow has ended.
		Await.until(() -> Data.find("logs", "Contents", "术后第一天，记录一下") != null && write.isFinishing());
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		JSONObject log = Data.find("logs", "Contents", "术后第一天，记录一下");
		assertEquals(CUSTOMER, log.optString("OwnSno"));
		// The picture must come back from the server byte for byte. With a single picture, PicSrc2
		// stays empty.
		assertArrayEquals(DoctorCentre2Test.PHOTO, DoctorCentre2Test.served(log.optString("PicSrc")));
		assertEquals("", log.optString("PicSrc2"));

		List<JSONObject> logs = logs();
		ListView list = Await.list(start(CustomerPath.class), R.id.listview, logs.size());
		// The new log's index is looked up rather than assumed, since rows with the same or later
		// CreateDt may sort ahead of it.
		View row = Await.row(list, position(logs, log.optString("Sno")));
		assertEquals("术后第一天，记录一下", Await.text(row, R.id.content));
		assertEquals(log.optString("CreateDt"), Await.text(row, R.id.name));
		// A fresh log has no discussions, so its message counter reads 0.
		assertEquals("0", Await.text(row, R.id.message));
	}

	@Test
	public void deletedLogLeavesTheListWithItsDiscussions() throws Exception
	{
		String sno = Data.newSno();
		// Plants a log with ClickCount 3 and one discussion, so before the delete its row must
		// show 3 views and 1 message.
		Data.table("logs").put(new JSONObject().put("Sno", sno).put("OwnSno", CUSTOMER).put("Contents", "要删除的日志")
				.put("CreateDt", Data.now()).put("ClickCount", "3").put("PicSrc", "").put("PicSrc2", ""));
		Data.table("logDiscussions").put(new JSONObject().put("Sno", Data.newSno()).put("LogSno", sno)
				.put("CustomerSno", CUSTOMER).put("Contents", "好看").put("CreateDt", Data.now()));
		List<JSONObject> logs = logs();
		StubServer.cleartext.clear();
		CustomerPath screen = start(CustomerPath.class);
		ListView list = Await.list(screen, R.id.listview, logs.size());
		View row = Await.row(list, position(logs, sno));
		assertEquals("要删除的日志", Await.text(row, R.id.content));
		assertEquals("3", Await.text(row, R.id.look));
		assertEquals("1", Await.text(row, R.id.message));

		row.findViewById(R.id.delete).performClick();
		// Only confirming the dialog sends the delete. Afterwards the row and its discussions must
		// both be gone from Data, and the list one row shorter.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until(() -> Data.find("logs", "Sno", sno) == null);
		assertEquals(logs.size() - 1, list.getAdapter().getCount());
		assertNull(Data.find("logDiscussions", "LogSno", sno));
		Await.overHttps("GetMyCustomerBeautifyLogData", "DeleteCustomerBeautifyLogBySno");
	}

	@Test
	public void rewardsAndScoreListTheLogs()
	{
		// The reward and score screens share one expectation: the customer's logs newest first,
		// each row with product name, contents and CreateDt.
		for (Class<? extends Activity> type : new Class[] {CustomerReward.class, CustomerScore.class})
		{
			List<JSONObject> logs = logs();
			StubServer.cleartext.clear();
			ListView list = Await.list(start(type), R.id.listview, logs.size());
			Await.overHttps("GetMyCustomerBeautifyLogData");
			for (int i = 0; i < logs.size(); i++)
			{
				View row = Await.row(list, i);
				assertEquals(product(logs.get(i)), Await.text(row, R.id.project));
				assertEquals(logs.get(i).optString("Contents"), Await.text(row, R.id.content));
				assertEquals(logs.get(i).optString("CreateDt"), Await.text(row, R.id.time));
			}
		}
	}

	@Test
	public void screensStayOpenWhenTheServiceAnswersAFault() throws Exception
	{
		String[] methods = {"GetCustomerBookOrderData", "GetCustomerBeautifyOrderNoticeData", "GetCouponData",
				"GetCustomerCouponData", "GetMyCustomerBeautifyLogData"};
		try
		{
			// Every list and notice call answers with a fault while the four screens start. Each
			// screen must stay open, leave its list without an adapter and keep its layout's
			// notice text.
			StubServer.faults.addAll(java.util.Arrays.asList(methods));
			CustomerOrder order = start(CustomerOrder.class);
			CustomerRemind remind = start(CustomerRemind.class);
			// Read before settle, so the later comparison proves the fault reply did not change
			// the notice.
			String notice = text(remind, R.id.text);
			CustomerCash cash = start(CustomerCash.class);
			CustomerPath path = start(CustomerPath.class);
			settle();
			// The held-coupon tab calls GetCustomerCouponData, which also faults, and must still
			// set no adapter.
			cash.findViewById(R.id.button2).performClick();
			settle();
			assertFalse(order.isFinishing() || remind.isFinishing() || cash.isFinishing() || path.isFinishing());
			assertNull(((ListView) order.findViewById(R.id.listview)).getAdapter());
			assertEquals(notice, text(remind, R.id.text));
			assertNull(((ListView) cash.findViewById(R.id.listView)).getAdapter());
			assertNull(((ListView) path.findViewById(R.id.listview)).getAdapter());
		}
		finally
		{
			// Runs even when an assertion fails, so later tests and the second half see the calls
			// answering again.
			StubServer.faults.removeAll(java.util.Arrays.asList(methods));
		}

		List<JSONObject> logs = logs();
		CustomerPath screen = start(CustomerPath.class);
		ListView list = Await.list(screen, R.id.listview, logs.size());
		// The newest log is the one the first row's delete button targets.
		String sno = logs.get(0).optString("Sno");
		try
		{
			// Only the delete faults now. The list loads, but after confirming, the log must still
			// be in Data and the screen still open.
			StubServer.faults.add("DeleteCustomerBeautifyLogBySno");
			Await.row(list, 0).findViewById(R.id.delete).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
			assertFalse(screen.isFinishing());
			assertTrue(Data.find("logs", "Sno", sno) != null);
		}
		finally
		{
			StubServer.faults.remove("DeleteCustomerBeautifyLogBySno");
		}
	}

	@Test
	public void profileIsSavedAndReadBack() throws Exception
	{
		// customer is the row object Data holds, and the save changes it in place. That is why its
		// fields are checked directly after saving.
		JSONObject customer = Data.find("customers", "Sno", CUSTOMER);
		// Copies the five editable fields so the finally block can restore them.
		JSONObject before = Data.pick(customer, "TrueName", "SexType", "AgeCount", "AgeType", "CellPhone");
		try
		{
			CustomerEdit edit = start(CustomerEdit.class);
			// Waits for the name filled from the reply, then checks the other fields.
			Await.until(() -> customer.optString("TrueName").equals(text(edit, R.id.name)));
			assertEquals(customer.optString("CellPhone"), text(edit, R.id.phone));
			assertEquals(customer.optString("AgeCount"), text(edit, R.id.age));
			assertEquals(customer.optString("AgeType"), text(edit, R.id.agetype));
			// SexType 1 checks the male radio button, and any other value the female one.
			assertEquals("1".equals(customer.optString("SexType")) ? R.id.male : R.id.female,
					((RadioGroup) edit.findViewById(R.id.sex)).getCheckedRadioButtonId());

			// Flips the current sex, so the save must change SexType whatever value it started
			// from.
			String sex = "1".equals(customer.optString("SexType")) ? "0" : "1";
			((EditText) edit.findViewById(R.id.name)).setText("陈小雨");
			((EditText) edit.findViewById(R.id.phone)).setText("13700001111");
			((EditText) edit.findViewById(R.id.age)).setText("29");
			((RadioGroup) edit.findViewById(R.id.sex)).check(sex.equals("1") ? R.id.male : R.id.female);
			edit.findViewById(R.id.save).performClick();
			Await.until(edit::isFinishing);
			assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
			assertEquals("13700001111", customer.optString("CellPhone"));
			assertEquals(sex, customer.optString("SexType"));

			// A fresh screen must read the saved values back from the server, not from the closed
			// form.
			CustomerEdit again = start(CustomerEdit.class);
			Await.until(() -> "陈小雨".equals(text(again, R.id.name)));
			assertEquals("29", text(again, R.id.age));
			assertEquals("13700001111", text(again, R.id.phone));
		}
		finally
		{
			// Restores the row even after a failed assertion, so other tests see the original
			// profile.
			for (String key : new String[] {"TrueName", "SexType", "AgeCount", "AgeType", "CellPhone"})
				customer.put(key, before.optString(key));
		}
	}

	@Test
	public void pictureLimitEmptyLogAndEmptyNameAreRefused() throws Exception
	{
		// Fills the picture strip up to PublicWay.num by answering each request with a temp file
		// path. This skips SelectImage.
		WritePathActivity write = start(WritePathActivity.class);
		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), DoctorCentre2Test.PHOTO);
		for (int i = 0; i < PublicWay.num; i++)
		{
			write.findViewById(R.id.addimage).performClick();
			IntentForResult request = shadowOf(write).getNextStartedActivityForResult();
			shadowOf(write).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("photopath", photo.getPath()));
		}
		// A click past the limit must only toast: no picker is started and no thumbnail is added.
		write.findViewById(R.id.addimage).performClick();
		assertEquals("最多能上传" + PublicWay.num + "张图片！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(write).getNextStartedActivityForResult());
		assertEquals(PublicWay.num, ((LinearLayout) write.findViewById(R.id.imagelist)).getChildCount());

		int logs = Data.table("logs").length();
		((EditText) write.findViewById(R.id.content)).setText("  ");
		write.findViewById(R.id.send).performClick();
		assertEquals("日志内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(logs, Data.table("logs").length());

		((EditText) write.findViewById(R.id.content)).setText("六张图的日志");
		write.findViewById(R.id.send).performClick();
		// With PublicWay.num pictures, two are kept on the log row itself, PicSrc2 among them. The
		// rest go to logPictures, so that table must hold num minus 2 rows for the log.
		Await.until(() -> Data.find("logs", "Contents", "六张图的日志") != null);
		JSONObject log = Data.find("logs", "Contents", "六张图的日志");
		assertNotEquals("", log.optString("PicSrc2"));
		assertEquals(PublicWay.num - 2, Data.where("logPictures", "LogSno", log.optString("Sno")).size());

		CustomerEdit edit = start(CustomerEdit.class);
		// Waits for the profile to load before clearing the name, so the refusal is tested on a
		// filled form.
		Await.until(() -> !text(edit, R.id.name).isEmpty());
		String name = text(edit, R.id.name);
		((EditText) edit.findViewById(R.id.name)).setText("");
		edit.findViewById(R.id.save).performClick();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// The empty-name save is refused before anything is sent: the screen stays open and the
		// stored TrueName is unchanged.
		assertEquals(name, Data.find("customers", "Sno", CUSTOMER).optString("TrueName"));
	}
}
