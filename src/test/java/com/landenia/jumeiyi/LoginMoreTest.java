/*
 * Drives the login screens, the agreement page, the more tab, feedback, special offers and
 * HttpUtils under Robolectric against StubServer, computing each expected value from the same Data
 * tables the server answers from. Login state lives in the "userInfo" shared preferences and in
 * the static GlobalApplication fields, which setUp and loggedIn prepare before an activity is
 * built. Tests that break server calls through StubServer.faults or StubServer.down always undo
 * them in a finally block, so the next test sees a working server. Asynchronous replies are
 * awaited with Await.until before anything is asserted.
 */
package com.landenia.jumeiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.more.MoreFeedBack;
import com.landenia.jumeiyi.more.MoreSpecialActiv;
import com.landenia.jumeiyi.more.MoreSpecialDetail;
import com.landenia.jumeiyi.more.MoreSpecialGetNow;
import com.landenia.jumeiyi.ucustomer.*;
import com.landenia.jumeiyi.udoctor.*;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.HttpUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;
import stubserver.StubServer;

/** Login (FragmentNewHome, FragmentMine), the agreement, the more tab: feedback, special offers, logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginMoreTest
{
	/**
	 * The sno a successful login must end with: requestCode waits for GlobalApplication.Sno to
	 * equal it, and assertShowsDoctorHeader filters orders by it.
	 */
	static final String DOCTOR = "d0c70000-0000-4000-8000-000000000001";
	/**
	 * An 11-digit number; the refused cases vary it to 10 digits or to a leading 12.
	 */
	static final String PHONE = "13800138000";

	/**
	 * GlobalApplication.Sno is static and outlives each test, so clearing it means the Sno checks
	 * in requestCode and storedLoginIsRestored pass only if this test's own flow sets it.
	 */
	@Before
	public void setUp() throws Exception
	{
		Await.server();
		GlobalApplication.Sno = null;
	}

	/**
	 * The same preferences file the app keeps its login in; assertions read with a default of "",
	 * so a missing key and a cleared one compare alike.
	 */
	private static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	/**
	 * setup() runs create, start and resume, so the first fragment's views exist before any
	 * findViewById.
	 */
	private static MainActivity main()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * commit() writes synchronously, so both keys are in place before MainActivity reads the
	 * stored login during setup.
	 */
	private static MainActivity loggedIn()
	{
		prefs().edit().putString("type", "CommomDoctor").putString("sno", DOCTOR).commit();
		return main();
	}

	/**
	 * Casts the view, so an id that is absent from the current layout fails with a
	 * NullPointerException.
	 */
	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Each code request adds one row to authCodes, so the count tells when a new code has been
	 * sent.
	 */
	private static int codesSent()
	{
		return Data.table("authCodes").length();
	}

	/** asks for a code as the screen does and reads it back from the stand-in, as a user reads the SMS */
	private static String requestCode(Activity activity, int button)
	{
		// Taken before the click, so the wait below needs exactly this request's row.
		int before = codesSent();
		activity.findViewById(button).performClick();
		// Both conditions are required: the new code row alone would not show that the app has
		// handled the reply and stored DOCTOR in GlobalApplication.Sno.
		Await.until(() -> codesSent() == before + 1 && DOCTOR.equals(GlobalApplication.Sno));
		// The last row for PHONE is used, so codes sent to the same phone earlier are ignored; an
		// empty list throws here.
		List<JSONObject> sent = Data.where("authCodes", "Phone", PHONE);
		return sent.get(sent.size() - 1).optString("Code");
	}

	private static void assertShowsDoctorHeader(MainActivity main)
	{
		// The name arrives asynchronously, so the counts are compared only once it is shown.
		Await.until(() -> text(main, R.id.main_doctor_name).length() > 0);
		List<JSONObject> orders = Data.where("orderDetails", "DoctorSno", DOCTOR);
		// A set removes repeat customers: 3 orders from 2 customers give customer_num "2" and
		// order_num "3".
		Set<String> customers = new HashSet<String>();
		orders.forEach(order -> customers.add(order.optString("CustomerSno")));
		assertEquals("李文博", text(main, R.id.main_doctor_name));
		assertEquals(Data.find("hospitals", "Sno", "hos-01").optString("HospitalName"), text(main, R.id.main_hospital_name));
		assertEquals(String.valueOf(customers.size()), text(main, R.id.customer_num));
		assertEquals(String.valueOf(orders.size()), text(main, R.id.order_num));
	}

	@Test
	public void codeLoginShowsTheDoctorTabsAndIsStored()
	{
		// Emptied right before the flow whose calls Await.overHttps names at the end.
		StubServer.cleartext.clear();
		MainActivity main = main();
		// Logged out: the code layout shows, the doctor tabs are hidden and the name is blank.
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_code_layout).getVisibility());
		assertEquals(View.GONE, main.getDoctorTabs().getVisibility());
		assertEquals("", text(main, R.id.main_doctor_name));
		// login_layout appears only after this click, so the phone and code fields can be filled.
		main.findViewById(R.id.login_doctor1).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_layout).getVisibility());

		// The phone is typed first because the code is requested for it and read back by PHONE.
		type(main, R.id.login_phone, PHONE);
		type(main, R.id.login_code, requestCode(main, R.id.login_getcode));
		main.findViewById(R.id.login_commit).performClick();
		Await.until(() -> main.getDoctorTabs().getVisibility() == View.VISIBLE);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, main.findViewById(R.id.login_layout).getVisibility());
		// A login stores sno, type and phone, which later launches restore.
		assertEquals(DOCTOR, prefs().getString("sno", ""));
		assertEquals("CommomDoctor", prefs().getString("type", ""));
		assertEquals(PHONE, prefs().getString("phone", ""));
		assertShowsDoctorHeader(main);
		Await.overHttps("GetNewsDataBySno", "GetCustomerCenterData", "GetAuthCode", "CheckLogin3", "GetDoctorInfo");
	}

	@Test
	public void failedRepliesLeaveTheStartTabLoggedOut()
	{
		// Every call of the login flow fails, from the start tab's loading to the check itself.
		List<String> failing = Arrays.asList("GetNewsDataBySno", "GetCustomerCenterData", "GetAuthCode", "CheckLogin3");
		StubServer.faults.addAll(failing);
		try
		{
			MainActivity main = main();
			main.findViewById(R.id.login_doctor1).performClick();
			type(main, R.id.login_phone, PHONE);
			main.findViewById(R.id.login_getcode).performClick();
			// No code is read back, because the failing GetAuthCode call never produces one.
			type(main, R.id.login_code, "7698");
			main.findViewById(R.id.login_commit).performClick();
			// A failure changes nothing visible to wait on, so the test waits a fixed second and
			// then checks that the screen stayed logged out.
			long end = System.currentTimeMillis() + 1000;
			Await.until(() -> System.currentTimeMillis() > end); // the failed replies arrive
			assertEquals(View.VISIBLE, main.findViewById(R.id.login_layout).getVisibility());
			assertEquals(View.GONE, main.getDoctorTabs().getVisibility());
			assertEquals("", prefs().getString("sno", ""));
		}
		finally
		{
			// Removes only this test's entries, leaving any other faults as they were.
			StubServer.faults.removeAll(failing);
		}
	}

	@Test
	public void wrongCodeShowsTheServersMessage()
	{
		MainActivity main = main();
		main.findViewById(R.id.login_doctor1).performClick();
		type(main, R.id.login_phone, PHONE);
		type(main, R.id.login_code, "12345");
		main.findViewById(R.id.login_commit).performClick();
		// The toast text comes from the server's failure reply, so the test waits for it instead
		// of reading it at once.
		Await.until(() -> "登录失败：验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, main.getDoctorTabs().getVisibility());
		assertEquals("", prefs().getString("sno", ""));
	}

	@Test
	public void badPhoneOrEmptyCodeIsRefusedBeforeAnyCall()
	{
		MainActivity main = main();
		// Each row holds phone, code, the button to press and the expected toast; "1380013800" has
		// 10 digits and is refused at getcode, "12800138000" has 11 digits but is refused at
		// commit.
		String[][] cases = {{"", "", "login_getcode", "请输入手机号码"}, {"1380013800", "", "login_getcode", "请输入正确的手机号码"},
				{"12800138000", "7698", "login_commit", "手机号码不正确！"}, {PHONE, "", "login_commit", "请输入正确的验证码"}};
		for (String[] c : cases)
		{
			type(main, R.id.login_phone, c[0]);
			type(main, R.id.login_code, c[1]);
			// Maps the button name of the row to its id.
			main.findViewById("login_getcode".equals(c[2]) ? R.id.login_getcode : R.id.login_commit).performClick();
			// Read straight after the click with no wait, so each refusal has to happen on the
			// click itself.
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(View.GONE, main.getDoctorTabs().getVisibility());
	}

	@Test
	public void storedLoginIsRestored()
	{
		MainActivity main = loggedIn();
		// Built from the stored login alone, without typing anything.
		assertEquals(View.VISIBLE, main.getDoctorTabs().getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.login_code_layout).getVisibility());
		assertEquals(DOCTOR, GlobalApplication.Sno);
		assertShowsDoctorHeader(main);
	}

	private static void assertOpens(Activity activity, int id, Class<?> screen)
	{
		activity.findViewById(id).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each call checks
		// the activity started by this click; if none was started it returns null and getComponent
		// throws.
		assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tilesOpenTheirScreensAndPointsOpenDoctorCare()
	{
		MainActivity main = loggedIn();
		// Paired by index with screens, so doctor_add must open DoctorShare and both arrays must
		// stay the same length and order.
		int[] tiles = {R.id.doctor_time, R.id.doctor_order, R.id.doctor_customer, R.id.doctor_add, R.id.doctor_data,
				R.id.doctor_message, R.id.doctor_care, R.id.doctor_reviews, R.id.customer_remind, R.id.customer_edit,
				R.id.customer_expert, R.id.customer_order, R.id.customer_path, R.id.customer_cash, R.id.customer_reward,
				R.id.customer_score};
		Class<?>[] screens = {DoctorTime.class, DoctorOrder.class, DoctorCustomer.class, DoctorShare.class,
				DoctorData.class, DoctorMessage.class, DoctorCare.class, DoctorReviews.class, CustomerRemind.class,
				CustomerEdit.class, CustomerExpert.class, CustomerOrder.class, CustomerPath.class, CustomerCash.class,
				CustomerReward.class, CustomerScore.class};
		for (int i = 0; i < tiles.length; i++)
			assertOpens(main, tiles[i], screens[i]);

		main.findViewById(R.id.tab_mine).performClick();
		// The mine tab's views appear after the fragment switch, so the test waits until
		// doctor_layout exists and is shown.
		Await.until(() -> main.findViewById(R.id.doctor_layout) != null && main.findViewById(R.id.doctor_layout).isShown());
		assertOpens(main, R.id.doctor_care, DoctorCare.class);

		main.findViewById(R.id.tab_more).performClick();
		Await.until(() -> main.findViewById(R.id.more_integral) != null);
		// The points tile on the more tab opens DoctorCare as well.
		assertOpens(main, R.id.more_integral, DoctorCare.class);
		assertOpens(main, R.id.more_data, DoctorDataEdit.class);
		assertOpens(main, R.id.more_feed_back, MoreFeedBack.class);
		assertOpens(main, R.id.more_special_activ, MoreSpecialActiv.class);
	}

	@Test
	public void mineTabLogsInWithTheSentCodeAndOpensTheAgreement()
	{
		MainActivity main = main();
		StubServer.cleartext.clear();
		main.findViewById(R.id.tab_mine).performClick();
		Await.until(() -> main.findViewById(R.id.mine_login_phone) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_layout).getVisibility());
		// The fragment shown in main_content is the mine tab.
		Object mine = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		// Waits until the fragment's stringGetNewsDataBySno field has been set, so the agreement
		// click below is not made before the news reply.
		Await.until(() -> Await.field(mine, "stringGetNewsDataBySno") != null);

		main.findViewById(R.id.mine_login_checkbox1).performClick();
		Intent agreement = shadowOf(main).getNextStartedActivity();
		assertEquals(UserAgreement.class.getName(), agreement.getComponent().getClassName());
		// The page gets its text only through the intent, as the empty Intent below shows with a
		// blank text view.
		UserAgreement page = Robolectric.buildActivity(UserAgreement.class, agreement).setup().get();
		String contents = Data.find("news", "Sno", "8f327150-144f-4da1-9498-74e7024b9a96").optString("Contents");
		// Html.fromHtml drops the markup, so the stored HTML is compared with the rendered text.
		assertEquals(Html.fromHtml(contents).toString(), text(page, R.id.text));
		UserAgreement early = Robolectric.buildActivity(UserAgreement.class, new Intent()).setup().get();
		assertEquals("", text(early, R.id.text));

		type(main, R.id.mine_login_phone, PHONE);
		type(main, R.id.mine_login_checkno, requestCode(main, R.id.mine_login_getcheckno));
		main.findViewById(R.id.mine_login_commit).performClick();
		Await.until(() -> main.findViewById(R.id.doctor_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.login_layout).getVisibility());
		// A doctor login shows doctor_layout and hides the customer layout.
		assertEquals(View.GONE, main.findViewById(R.id.customer_layout).getVisibility());
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(DOCTOR, prefs().getString("sno", ""));
		Await.overHttps("GetCustomerCenterData", "GetNewsDataBySno", "GetAuthCode", "CheckLogin3");
	}

	@Test
	public void mineTabOfAStoredCustomerShowsThatCustomerAndKeepsItsType()
	{
		String customer = "11111111-2222-3333-4444-555555555555";
		// A stored customer rather than a doctor, to check that its type is kept.
		prefs().edit().putString("type", "Customer").putString("sno", customer).commit();
		org.robolectric.android.controller.ActivityController<android.support.v4.app.FragmentActivity> controller =
				Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup();
		// FragmentMine is hosted in a plain FragmentActivity, so what it shows depends only on the
		// stored login.
		com.landenia.jumeiyi.mine.FragmentMine mine = new com.landenia.jumeiyi.mine.FragmentMine();
		// commitNow attaches the fragment synchronously, so getView() below is not null.
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
		assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.customer_layout).getVisibility());
		// project is filled from a reply, so it is polled before its Name is compared with the
		// customer's TrueName.
		Await.until(() -> Await.field(mine, "project") != null);
		assertEquals(Data.find("customers", "Sno", customer).optString("TrueName"),
				((JSONObject) Await.field(mine, "project")).optString("Name"));
		assertEquals("Customer", GlobalApplication.Type);
		// Pausing and stopping the host, and then a whole MainActivity lifecycle, must leave the
		// type as Customer in both the static field and the preferences.
		controller.pause().stop();
		assertEquals("Customer", prefs().getString("type", ""));
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
		assertEquals("Customer", GlobalApplication.Type);
		assertEquals("Customer", prefs().getString("type", ""));
	}

	@Test
	public void logoutClearsTheLoginAndRestartsLoggedOut()
	{
		MainActivity main = loggedIn();
		main.findViewById(R.id.tab_more).performClick();
		Await.until(() -> main.findViewById(R.id.more_exit) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.more_exit).getVisibility());
		main.findViewById(R.id.more_exit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出吗？", shadowOf(dialog).getMessage());
		// The logout runs from the dialog's negative button.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Await.until(() -> "您已退出登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", prefs().getString("sno", ""));
		assertEquals("", prefs().getString("type", ""));
		// Logout starts MainActivity again; the intent is taken from the shadow so it can be built
		// below.
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

		// Built from the restart intent, the new activity shows the logged-out start tab and no
		// exit entry.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(View.GONE, again.getDoctorTabs().getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.login_code_layout).getVisibility());
		again.findViewById(R.id.tab_more).performClick();
		Await.until(() -> again.findViewById(R.id.more_exit) != null);
		assertEquals(View.GONE, again.findViewById(R.id.more_exit).getVisibility());
	}

	@Test
	public void feedbackIsStoredAndAnEmptyOneRefused()
	{
		MoreFeedBack feedback = Robolectric.buildActivity(MoreFeedBack.class).setup().get();
		// Counted first, so the checks below detect exactly one new row or none.
		int before = Data.table("suggestions").length();
		feedback.findViewById(R.id.more_feed_send).performClick();
		// An empty message is refused at once with a toast.
		assertEquals("消息框不能为空", ShadowToast.getTextOfLatestToast());

		StubServer.cleartext.clear();
		type(feedback, R.id.more_feed_text, "预约页面希望能显示医生的出诊医院");
		feedback.findViewById(R.id.more_feed_send).performClick();
		Await.until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(feedback, R.id.more_feed_text));
		assertEquals(before + 1, Data.table("suggestions").length());
		Await.overHttps("AddSuggestion");
		// The new suggestion is appended, so it sits at index before.
		JSONObject stored = Data.table("suggestions").optJSONObject(before);
		assertEquals("预约页面希望能显示医生的出诊医院", stored.optString("Contents"));
		// Stored as Customer even though no login exists in this test.
		assertEquals("Customer", stored.optString("ManType"));
		assertEquals("Suggestion", stored.optString("TypeNo"));

		// Cleared so that assertNull below shows no toast at all was raised while the server was
		// down.
		ShadowToast.reset();
		type(feedback, R.id.more_feed_text, "没有网络时写的意见");
		try
		{
			StubServer.down.add("AddSuggestion");
			feedback.findViewById(R.id.more_feed_send).performClick();
			CustomerCentreTest.settle();
		}
		finally
		{
			StubServer.down.remove("AddSuggestion");
		}
		// With AddSuggestion down, there is no toast, the text is kept for a retry and no row is
		// added.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("没有网络时写的意见", text(feedback, R.id.more_feed_text));
		assertEquals(before + 1, Data.table("suggestions").length());
	}

	static List<JSONObject> offers()
	{
		// Ordered newest first by BeginDate, the order the list is expected to show.
		return Data.newestFirst(Data.where("saleItems", "Sno", null), "BeginDate");
	}

	static ListView offerList(MoreSpecialActiv activity)
	{
		// Expects at most 10 rows: 14 offers give 10, 3 offers give 3.
		return Await.list(activity, R.id.more_spacil_list, Math.min(10, offers().size()));
	}

	@Test
	public void specialOffersListTheSalesAndOpenAnOffersPage() throws Exception
	{
		MoreSpecialActiv activity = Robolectric.buildActivity(MoreSpecialActiv.class).setup().get();
		ListView list = offerList(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			JSONObject offer = offers().get(i);
			View row = Await.row(list, i);
			assertEquals(Data.find("products", "Sno", offer.optString("ProductSno")).optString("ProName"),
					Await.text(row, R.id.more_spical_item_project));
			assertEquals(Data.find("doctors", "Sno", offer.optString("DoctorSno")).optString("TrueName"),
					Await.text(row, R.id.more_spical_item_doctor));
			assertEquals(Data.find("hospitals", "Sno", offer.optString("HospitalSno")).optString("HospitalName"),
					Await.text(row, R.id.more_spical_item_hospital));
			assertEquals(offer.optString("BeginDate"), Await.text(row, R.id.more_spical_item_date));
			assertEquals(offer.optString("MarketPrice"), Await.text(row, R.id.more_spical_item_price1));
			assertEquals(offer.optString("Price"), Await.text(row, R.id.more_spical_item_price2));
			// An IsCanUse of "0" means the ended text and the off button; any other value means in
			// progress and the on button.
			assertEquals("0".equals(offer.optString("IsCanUse")) ? "活动已结束" : "活动正在进行中",
					Await.text(row, R.id.more_spical_item_state));
			assertEquals("0".equals(offer.optString("IsCanUse")) ? R.drawable.more_spical_get_off : R.drawable.more_spical_get_on,
					shadowOf(row.findViewById(R.id.more_spical_item_button).getBackground()).getCreatedFromResId());
		}

		// Row 1 is the second newest offer, the same index as the item click.
		JSONObject offer = offers().get(1);
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The detail page gets its URL through the webViewUrl extra.
		String url = "http://api.example/Front/TextPage/QiangGou.aspx?sno=" + offer.optString("Sno");
		assertEquals(url, intent.getStringExtra("webViewUrl"));
		MoreSpecialDetail detail = Robolectric.buildActivity(MoreSpecialDetail.class, intent).setup().get();
		android.webkit.WebView web = (android.webkit.WebView) detail.findViewById(R.id.home_griditem_webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		String link = "https://api.example/Front/TextPage/QiangGou.aspx?sno=" + offers().get(0).optString("Sno");
		// A link clicked in the page must be handled by the client, which returns true and loads
		// it into the same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		String page;
		// Reads the offer page straight from its URL, so the check covers what the server serves
		// for that sno.
		try (InputStream in = new URL(url).openStream())
		{
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(page.contains(offer.optString("Title")) && page.contains(offer.optString("Contents"))
				&& page.contains(offer.optString("Price")));
	}

	@Test
	public void getNowShowsTheOfferAndStoresTheBooking()
	{
		MoreSpecialActiv activity = Robolectric.buildActivity(MoreSpecialActiv.class).setup().get();
		ListView list = offerList(activity);
		JSONObject offer = offers().get(0);
		Await.row(list, 0).findViewById(R.id.more_spical_item_button).performClick();
		// The detail form is started from the application context, so the intent is read from the
		// application's shadow.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MoreSpecialGetNow.class.getName(), intent.getComponent().getClassName());
		assertEquals(offer.optString("Sno"), intent.getStringExtra("Sno"));

		MoreSpecialGetNow form = Robolectric.buildActivity(MoreSpecialGetNow.class, intent).setup().get();
		assertEquals(Data.find("products", "Sno", offer.optString("ProductSno")).optString("ProName"), text(form, R.id.project));
		assertEquals(Data.find("doctors", "Sno", offer.optString("DoctorSno")).optString("TrueName"), text(form, R.id.expert));
		assertEquals(offer.optString("BookDt"), text(form, R.id.time));
		assertEquals(offer.optString("ProBookAmoumt"), text(form, R.id.price));
		int before = Data.table("orderDetails").length();
		type(form, R.id.name, "周小姐");
		form.findViewById(R.id.button).performClick();
		// Name without phone is refused before any call.
		assertEquals("请补全信息", ShadowToast.getTextOfLatestToast());

		type(form, R.id.phone, "13655556666");
		// Reset so a toast raised by the failing call below would be caught.
		ShadowToast.reset();
		try
		{
			StubServer.faults.add("AddBeautifyProductSaleData");
			form.findViewById(R.id.button).performClick();
			CustomerCentreTest.settle();
		}
		finally
		{
			StubServer.faults.remove("AddBeautifyProductSaleData");
		}
		// A failed AddBeautifyProductSaleData reply raises no toast and stores no booking.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(before, Data.table("orderDetails").length());

		StubServer.cleartext.clear();
		form.findViewById(R.id.button).performClick();
		Await.until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before + 1, Data.table("orderDetails").length());
		Await.overHttps("AddBeautifyProductSaleData");
		// The booking is appended at index before and carries the offer's product, doctor and
		// time.
		JSONObject booking = Data.table("orderDetails").optJSONObject(before);
		assertEquals(offer.optString("ProductSno"), booking.optString("ProductSno"));
		assertEquals(offer.optString("DoctorSno"), booking.optString("DoctorSno"));
		assertEquals(offer.optString("BookDt"), booking.optString("BookDt"));
		assertEquals("周小姐", booking.optString("TrueName"));
		assertEquals("13655556666", booking.optString("PhoneNo"));
	}

	@Test
	public void httpUtilsPostTheServersReplies() throws Exception
	{
		List<String> replies = new ArrayList<String>();
		// Runs each reply on the main looper and keeps msg.obj in arrival order, so the list size
		// counts replies.
		Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				replies.add((String) msg.obj);
			}
		};
		new HttpUtils().getProjectData(handler);
		Await.until(() -> replies.size() == 1);
		JSONArray types = new JSONObject(replies.get(0)).getJSONArray("proTypeData");
		// The types expected are those whose ParentNo is empty, in table order.
		assertEquals(Data.where("proTypes", "ParentNo", "").size(), types.length());
		assertEquals(Data.where("proTypes", "ParentNo", "").get(0).optString("EnumName"), types.getJSONObject(0).getString("EnumName"));

		new HttpUtils().BeautifyLogData(handler);
		Await.until(() -> replies.size() == 2);
		JSONArray logs = new JSONObject(replies.get(1)).getJSONArray("customerBeautifyLogData");
		assertEquals(Data.table("logs").length(), logs.length());
		// The reply lists logs newest first by CreateDt.
		assertEquals(Data.newestFirst(Data.where("logs", "Sno", null), "CreateDt").get(0).optString("Sno"),
				logs.getJSONObject(0).getString("Sno"));

		List<String> down = java.util.Arrays.asList("GetProTypePageData", "GetCustomerBeautifyLogData");
		try
		{
			// With both calls down, each request still posts a message, so replies still reaches 3
			// and then 4.
			StubServer.down.addAll(down);
			new HttpUtils().getProjectData(handler);
			Await.until(() -> replies.size() == 3);
			new HttpUtils().BeautifyLogData(handler);
			Await.until(() -> replies.size() == 4);
		}
		finally
		{
			StubServer.down.removeAll(down);
		}
		// The messages posted while the server was down carry a null obj.
		assertNull(replies.get(2));
		assertNull(replies.get(3));
	}
}
