/*
 * Robolectric tests drive the doctors tab, doctor pages, project tab and name search against a
 * stub server whose tables the tests read through Data to work out what each screen should show.
 * Each test builds an activity, waits through Await for replies to be applied, then checks rows
 * and the intent of the next started activity, which started consumes one at a time. Tests that
 * make a call fail put its name into StubServer.faults and take it out in a finally block, since
 * that set outlives the test. setUp and tearDown save and restore the follow table and the
 * logged-in customer that the follow checkbox changes.
 */
package com.landenia.jumeiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.landenia.jumeiyi.doctors.DoctorBestMore;
import com.landenia.jumeiyi.doctors.DoctorDetailPager;
import com.landenia.jumeiyi.doctors.DoctorDetailSucc;
import com.landenia.jumeiyi.doctors.DoctorExpert;
import com.landenia.jumeiyi.doctors.DoctorSuccDetail;
import com.landenia.jumeiyi.project.ProjectListItemClick;
import com.landenia.jumeiyi.project.ProjectSearhPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.landenia.jumeiyi.utils.GlobalApplication;

import stubserver.Data;
import stubserver.StubServer;

/**
 * Runs under Robolectric so activities, views and shadows work on the JVM; every test runs after
 * setUp has called Await.server.
 */
@RunWith(RobolectricTestRunner.class)
public class DoctorsProjectsTest
{
	/**
	 * Customer that setUp logs in; the one-argument follows checks follow rows for this customer.
	 */
	private static final String CUSTOMER = "56cbe719-e2b8-41aa-806d-34c6de6873bd";
	/**
	 * Follows DOCTOR in the stub data while CUSTOMER does not, so a follow change can be told
	 * apart by who made it.
	 */
	private static final String OTHER_CUSTOMER = "11111111-2222-3333-4444-555555555555";
	/**
	 * Doctor 1 in the stub data; doctorNames builds the same key from the suffix "1".
	 */
	private static final String DOCTOR = "d0c70000-0000-4000-8000-000000000001";
	/**
	 * Doctor 2, followed by CUSTOMER before each test, as the first assertion of the follow test
	 * checks.
	 */
	private static final String FOLLOWED = "d0c70000-0000-4000-8000-000000000002";
	/**
	 * Project page address; assertOpensProject expects the product number right after the equals
	 * sign, e.g. PAGE + "pro-011".
	 */
	private static final String PAGE = "http://service.example/Front/TextPage/MrTextPage.aspx?productSno=";
	/**
	 * Copy of the follow table taken before each test and put back in tearDown.
	 */
	private JSONArray focus;
	/**
	 * GlobalApplication.Sno as it was before setUp replaced it.
	 */
	private String loggedIn;

	@Before
	public void setUp() throws Exception
	{
		// Called first, before any stub table is read or activity built.
		Await.server();
		// Round-tripping through a string parses a fresh JSONArray, so follows toggled during the
		// test change the live table but not this copy.
		focus = new JSONArray(Data.table("focus").toString());
		loggedIn = GlobalApplication.Sno;
		// Every follow the app makes or removes here is checked against this customer unless a
		// test switches it.
		GlobalApplication.Sno = CUSTOMER;
		// Empties the shared record so entries left by earlier tests are not counted in this one.
		StubServer.cleartext.clear();
	}

	/** the follow box changes the follows: put them back as they were, and who is logged in */
	@After
	public void tearDown() throws Exception
	{
		// Puts the saved copy back as the focus table, undoing any follow or unfollow a test
		// caused, even one that failed midway.
		Data.db.put("focus", focus);
		GlobalApplication.Sno = loggedIn;
	}

	private static void settle()
	{
		// Waits half a second of wall time through Await.until, giving late replies a chance to be
		// applied before a test asserts that nothing changed.
		long end = System.currentTimeMillis() + 500;
		Await.until(() -> System.currentTimeMillis() > end);
	}

	private static Intent started(Activity activity, Class<?> type)
	{
		// getNextStartedActivity removes the intent it returns, so two calls in a row check two
		// separate starts; with no start pending it returns null and the next line throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent)
	{
		// setup drives the activity through create, start and resume, so its views exist and its
		// first calls are sent.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean follows(String doctorSno)
	{
		return follows(CUSTOMER, doctorSno);
	}

	private static boolean follows(String customerSno, String doctorSno)
	{
		// Scans the follow rows for the doctor and returns true as soon as one belongs to the
		// customer; no matching row gives false.
		for (JSONObject row : Data.where("focus", "DoctorSno", doctorSno))
			if (customerSno.equals(row.optString("CustomerSno")))
				return true;
		return false;
	}

	private static List<String> names(ListView list, int from, int to, int id)
	{
		List<String> names = new ArrayList<String>();
		// Builds a fresh row view for each position from from up to but not including to, so rows
		// need not be on screen; names(list, 1, 7, id) reads six rows.
		for (int i = from; i < to; i++)
			names.add(Await.text(list.getAdapter().getView(i, null, list), id));
		return names;
	}

	private static List<String> doctorNames(String... snos)
	{
		List<String> names = new ArrayList<String>();
		for (String sno : snos)
			names.add(Data.find("doctors", "Sno", "d0c70000-0000-4000-8000-00000000000" + sno).optString("TrueName"));
		return names;
	}

	private static void assertOpensProject(Activity activity, String sno, String title)
	{
		// Consumes the next started intent and checks it opens ProjectWebView with the page
		// address and title of that project.
		Intent page = started(activity, ProjectWebView.class);
		assertEquals(PAGE + sno, page.getStringExtra("webViewUrl"));
		assertEquals(title, page.getStringExtra("Title"));
	}

	private static MainActivity tab(ActivityController<MainActivity> controller, int id)
	{
		// Brings the activity to resumed before the tab is tapped.
		MainActivity main = controller.setup().get();
		main.findViewById(id).performClick();
		// The tapped tab's list view appears only once its content is in place; the doctors tab
		// has doctor_listview, any other id waits for project_listview.
		Await.until(() -> main.findViewById(id == R.id.tab_doctors ? R.id.doctor_listview : R.id.project_listview) != null);
		return main;
	}

	private static MainActivity tab(int id)
	{
		return tab(Robolectric.buildActivity(MainActivity.class), id);
	}

	private static Object enumNo(Spinner spinner, int position)
	{
		// Spinner items are maps holding the filter value under the EnumNo key.
		return ((Map<?, ?>) spinner.getAdapter().getItem(position)).get("EnumNo");
	}

	private static void select(Spinner spinner, String enumNo)
	{
		int i = 0;
		// Searches from position 0 for the item with that EnumNo; the value must be in the
		// adapter, as the loop has no other end.
		while (!enumNo.equals(enumNo(spinner, i)))
			i++;
		// Only a spinner showing another value is moved, so repeating select on each poll leaves
		// filters already chosen alone.
		if (!enumNo.equals(enumNo(spinner, spinner.getSelectedItemPosition())))
			spinner.setSelection(i);
	}

	/** chooses the filters (again, should a late first load reset them) until the list shows those doctors */
	private static void filter(Activity main, String city, String project, String sort, List<String> expected)
	{
		ListView list = main.findViewById(R.id.doctor_listview);
		Await.until(() -> {
			select(main.findViewById(R.id.doctor_spinner_city), city);
			select(main.findViewById(R.id.doctor_spinner_project), project);
			select(main.findViewById(R.id.doctor_spinner_sort), sort);
			// Position 0 is not a doctor, so the count is one more than the names; Shi_ShenZhen
			// with no project expects doctors 1, 2, 3 and 6 and a count of 5.
			return list.getAdapter().getCount() == expected.size() + 1
					&& names(list, 1, expected.size() + 1, R.id.doctor_true_name).equals(expected);
		});
	}

	private static MainActivity doctorsTab(ActivityController<MainActivity> controller)
	{
		MainActivity main = tab(controller, R.id.tab_doctors);
		Spinner sort = main.findViewById(R.id.doctor_spinner_sort);
		ListView list = main.findViewById(R.id.doctor_listview);
		// Waits for both the sort spinner and the list to get adapters, then lets late first
		// replies land before the test sets filters.
		Await.until(() -> sort.getAdapter() != null && list.getAdapter() != null);
		settle();
		return main;
	}

	@Test
	public void doctorTabFiltersTheListAndOpensTheTappedDoctor() throws Exception
	{
		MainActivity main = doctorsTab(Robolectric.buildActivity(MainActivity.class));
		ListView list = main.findViewById(R.id.doctor_listview);
		// Unfiltered, the list holds all six stub doctors in key order from position 1.
		assertEquals(doctorNames("1", "2", "3", "4", "5", "6"), names(list, 1, 7, R.id.doctor_true_name));
		assertEquals("深圳聚美医学美容医院", Await.text(list.getAdapter().getView(1, null, list), R.id.doctor_hospital_name));

		filter(main, "Shi_ShenZhen", "", "", doctorNames("1", "2", "3", "6"));
		JSONObject last = Data.find("doctors", "Sno", "d0c70000-0000-4000-8000-000000000006");
		String bookCount = last.optString("BookCount");
		try
		{
			// Editing the stub row changes what the server sorts on: with BookCount 99, doctor 6
			// comes ahead of 1, 2 and 3.
			last.put("BookCount", "99");
			filter(main, "Shi_ShenZhen", "", "BookCount", doctorNames("6", "1", "2", "3"));
		}
		finally
		{
			// Restores the count even if the filter wait fails, since setUp saves only the follow
			// table.
			last.put("BookCount", bookCount);
		}
		filter(main, "", "Pro_Laser", "BookCount", doctorNames("5", "6"));
		filter(main, "Shi_ShenZhen", "Pro_Laser", "BookCount", doctorNames("6"));
		filter(main, "", "Pro_Eye", "BookCount", doctorNames("1", "4"));

		// After the Pro_Eye filter the list shows doctors 1 and 4, so positions 1 and 2 open those
		// two.
		shadowOf(list).performItemClick(1);
		assertEquals(DOCTOR, started(main, DoctorDetailPager.class).getStringExtra("Sno"));
		shadowOf(list).performItemClick(2);
		assertEquals("d0c70000-0000-4000-8000-000000000004", started(main, DoctorDetailPager.class).getStringExtra("Sno"));
	}

	@Test
	public void doctorListKeepsItsFiltersWhenShownAgain()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		MainActivity main = doctorsTab(controller);
		filter(main, "Shi_BeiJing", "", "", doctorNames("5"));

		ListView list = main.findViewById(R.id.doctor_listview);
		Object shown = list.getAdapter();
		// Leaving and coming back makes the list get a new adapter, which must still hold only
		// doctor 5 from the Beijing filter.
		controller.pause().stop().restart().resume();
		Await.until(() -> list.getAdapter() != shown);
		// Reading up to the real count means any extra row would fail the comparison.
		assertEquals(doctorNames("5"), names(list, 1, list.getAdapter().getCount(), R.id.doctor_true_name));
	}

	@Test
	public void doctorTabStaysOpenWhenTheListCallFails()
	{
		// Makes the doctor list call fail; the finally block removes the fault, as the set is
		// shared with other tests.
		StubServer.faults.add("GetDoctorByCity");
		try
		{
			MainActivity main = tab(R.id.tab_doctors);
			settle();
			assertFalse(main.isFinishing());
			// No adapter means the failed reply left the list empty rather than half filled.
			assertNull(((ListView) main.findViewById(R.id.doctor_listview)).getAdapter());
		}
		finally
		{
			StubServer.faults.remove("GetDoctorByCity");
		}
	}

	@Test
	public void tabsTappedBeforeTheirRepliesKeepRunningAndShowTheirDataOnce()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Taps every tab before any reply can arrive, the doctors tab twice, so two replies for it
		// may land.
		for (int id : new int[] {R.id.tab_home, R.id.tab_doctors, R.id.tab_project, R.id.tab_customer, R.id.tab_mine,
				R.id.tab_more, R.id.tab_doctors})
			main.findViewById(id).performClick();
		ListView list = main.findViewById(R.id.doctor_listview);
		Await.until(() -> list.getAdapter() != null);
		settle();
		// Reading to the real count shows the six doctors once each; a reply applied twice would
		// make the list longer.
		assertEquals(doctorNames("1", "2", "3", "4", "5", "6"), names(list, 1, list.getAdapter().getCount(), R.id.doctor_true_name));
		assertFalse(main.isFinishing());
	}

	private static DoctorDetailPager doctorPage(String sno)
	{
		DoctorDetailPager page = start(DoctorDetailPager.class, new Intent().putExtra("Sno", sno));
		ListView list = page.findViewById(R.id.doctor_detail_listview);
		CheckBox attention = page.findViewById(R.id.doctor_detail_attention);
		// The box shows checked exactly when the doctor is not followed, so the wait ends once the
		// page has applied the stored follow state as well as its list.
		Await.until(() -> list.getAdapter() != null && attention.isChecked() != follows(sno));
		return page;
	}

	@Test
	public void doctorPageShowsProjectsAndFollowStateAndTheBoxTogglesTheFollow()
	{
		assertTrue(follows(FOLLOWED));
		DoctorDetailPager page = doctorPage(FOLLOWED);
		ListView list = page.findViewById(R.id.doctor_detail_listview);
		CheckBox attention = page.findViewById(R.id.doctor_detail_attention);
		assertEquals("张晓雯", text(page, R.id.doctor_detail_name));
		assertEquals("深圳聚美医学美容医院", text(page, R.id.doctor_detail_hospital));
		assertEquals("苹果肌填充案例", text(page, R.id.doctor_detail_succ_text));
		// Six rows, of which positions 1 to 4 are the doctor's projects read below.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(List.of("水光针", "瘦脸针", "玻尿酸填充苹果肌", "玻尿酸丰唇"), names(list, 1, 5, R.id.name));
		assertFalse(attention.isChecked());

		// The first tap unfollows FOLLOWED in the stub table and the second follows again; each
		// wait ends on the stored row, not on the box.
		attention.performClick();
		Await.until(() -> !follows(FOLLOWED));
		attention.performClick();
		Await.until(() -> follows(FOLLOWED));

		shadowOf(list).performItemClick(2);
		assertOpensProject(page, "pro-011", "瘦脸针");
		Await.overHttps("GetDoctorPageData", "CustomerFocusOnDoctor", "DeleteCustomerFocusOnDoctor");
	}

	@Test
	public void doctorPageFollowsAsTheLoggedInCustomer()
	{
		// Switches the logged-in customer to one who follows DOCTOR, while CUSTOMER does not.
		GlobalApplication.Sno = OTHER_CUSTOMER;
		assertTrue(follows(OTHER_CUSTOMER, DOCTOR));
		DoctorDetailPager page = start(DoctorDetailPager.class, new Intent().putExtra("Sno", DOCTOR));
		ListView list = page.findViewById(R.id.doctor_detail_listview);
		Await.until(() -> list.getAdapter() != null);
		CheckBox attention = page.findViewById(R.id.doctor_detail_attention);
		assertFalse(attention.isChecked());
		attention.performClick();
		// The tap removes OTHER_CUSTOMER's follow and adds none for CUSTOMER, so the change goes
		// by GlobalApplication.Sno.
		Await.until(() -> !follows(OTHER_CUSTOMER, DOCTOR));
		assertFalse(follows(DOCTOR));
	}

	@Test
	public void doctorPageThatFailsToLoadStaysOpenAndFollowsNobody()
	{
		StubServer.faults.add("GetDoctorPageData");
		try
		{
			DoctorDetailPager page = start(DoctorDetailPager.class, new Intent().putExtra("Sno", DOCTOR));
			settle();
			assertFalse(follows(DOCTOR));
			// With no page data, tapping the success-case area and the more link starts nothing,
			// as the null check below asserts.
			page.findViewById(R.id.doctor_detail_succlayout).performClick();
			page.findViewById(R.id.doctor_list_bestmore).performClick();
			assertNull(shadowOf(page).getNextStartedActivity());
			assertFalse(page.isFinishing());
		}
		finally
		{
			StubServer.faults.remove("GetDoctorPageData");
		}
	}

	@Test
	public void doctorPageShowsFiveProjectsAndMoreShowsAll()
	{
		DoctorDetailPager page = doctorPage(DOCTOR);
		// opening the page neither follows nor unfollows
		settle();
		assertFalse(follows(DOCTOR));
		// No log entry under the unfollow call's tag shows that opening the page sent no unfollow.
		assertTrue(ShadowLog.getLogsForTag("DeleteCustomerFocusOnDoctor").isEmpty());
		ListView list = page.findViewById(R.id.doctor_detail_listview);
		// Five project rows plus two other rows.
		assertEquals(5 + 2, list.getAdapter().getCount());

		page.findViewById(R.id.doctor_list_bestmore).performClick();
		DoctorBestMore more = start(DoctorBestMore.class, started(page, DoctorBestMore.class));
		// The full list must hold one row for each comma-separated product number in the doctor's
		// ProSnos.
		ListView all = Await.list(more, R.id.doctor_bestmore_list, Data.find("doctors", "Sno", DOCTOR).optString("ProSnos").split(",").length);
		assertEquals("自体软骨鼻综合", Await.text(Await.row(all, 5), R.id.name));
		shadowOf(all).performItemClick(5);
		assertOpensProject(more, "pro-005", "自体软骨鼻综合");
	}

	@Test
	public void successCaseOpensWithItsTitleRemarkAndPictures()
	{
		DoctorDetailPager page = doctorPage(DOCTOR);
		page.findViewById(R.id.doctor_detail_succlayout).performClick();
		DoctorDetailSucc cases = start(DoctorDetailSucc.class, started(page, DoctorDetailSucc.class));
		// One row per success case stored for DOCTOR; row 1 is case-002, checked below.
		ListView list = Await.list(cases, R.id.doctor_succ_list, Data.where("successCases", "DoctorSno", DOCTOR).size());

		shadowOf(list).performItemClick(1);
		DoctorSuccDetail detail = start(DoctorSuccDetail.class, started(cases, DoctorSuccDetail.class));
		JSONObject second = Data.find("successCases", "Sno", "case-002");
		assertEquals(second.optString("Title"), text(detail, R.id.title));
		assertEquals(second.optString("Remark"), text(detail, R.id.content));
	}

	@Test
	public void projectPageLoadsItsUrlAndOrderOpensTheExperts()
	{
		Intent intent = new Intent().putExtra("webViewUrl", PAGE + "pro-004").putExtra("Title", "假体隆鼻");
		ProjectWebView page = start(ProjectWebView.class, intent);
		// The shadow web view records the last URL loaded, which must be the one passed in the
		// intent.
		assertEquals(PAGE + "pro-004", shadowOf((WebView) page.findViewById(R.id.home_griditem_webview)).getLastLoadedUrl());
		assertEquals("假体隆鼻", text(page, R.id.home_griditem_text));
		page.findViewById(R.id.order).performClick();
		started(page, DoctorExpert.class);
	}

	@Test
	public void expertListOpensTheTappedDoctor()
	{
		DoctorExpert experts = start(DoctorExpert.class, new Intent());
		// The expert list has no extra row: positions 0 to 5 are doctors 1 to 6, so position 2
		// opens doctor 3.
		ListView list = Await.list(experts, R.id.listview, Data.table("doctors").length());
		assertEquals(doctorNames("1", "2", "3", "4", "5", "6"), names(list, 0, 6, R.id.doctor_true_name));
		shadowOf(list).performItemClick(2);
		assertEquals("d0c70000-0000-4000-8000-000000000003", started(experts, DoctorDetailPager.class).getStringExtra("Sno"));
	}

	@Test
	public void projectTabOpensATypeWhoseSubTypeFiltersAndAllShowsEveryProject()
	{
		MainActivity main = tab(R.id.tab_project);
		// Top-level types are those whose ParentNo is empty; position 2 is the injection type.
		ListView types = Await.list(main, R.id.project_listview, Data.where("proTypes", "ParentNo", "").size());
		assertEquals(List.of("眼部整形", "鼻部整形", "注射美容", "激光美肤", "形体塑造"), names(types, 0, 5, R.id.name));
		shadowOf(types).performItemClick(2);
		Intent intent = started(main, ProjectListItemClick.class);
		assertEquals("Pro_Inject", intent.getStringExtra("EnumNo"));

		ProjectListItemClick type = start(ProjectListItemClick.class, intent);
		assertEquals("注射美容", text(type, R.id.project_listitem_click_text));
		// The injection type has three sub-types and four projects in all.
		ListView subTypes = Await.list(type, R.id.project_listitem_list1, 3);
		ListView projects = Await.list(type, R.id.project_listitem_list2, 4);
		assertEquals(List.of("玻尿酸", "瘦脸针", "水光针"), names(subTypes, 0, 3, R.id.name));

		// Sub-type 0 narrows the projects to two; the all button brings back all four.
		shadowOf(subTypes).performItemClick(0);
		assertEquals(List.of("玻尿酸填充苹果肌", "玻尿酸丰唇"), names(projects, 0, projects.getAdapter().getCount(), android.R.id.text1));
		shadowOf(projects).performItemClick(1);
		assertOpensProject(type, "pro-010", "玻尿酸丰唇");

		type.findViewById(R.id.all).performClick();
		assertEquals(4, projects.getAdapter().getCount());
		shadowOf(projects).performItemClick(3);
		assertOpensProject(type, "pro-012", "水光针");
		Await.overHttps("GetProTypePageData", "GetProPageData");
	}

	@Test
	public void projectScreensStayOpenWhenTheirCallsFail()
	{
		List<String> methods = List.of("GetProTypePageData", "GetProPageDataByProName", "GetProPageData");
		// All three project calls fail until the finally block removes them.
		StubServer.faults.addAll(methods);
		try
		{
			MainActivity main = tab(R.id.tab_project);
			search(main, "双眼皮");
			settle();
			assertNull(((ListView) main.findViewById(R.id.project_listview)).getAdapter());
			// The search reply fails too, so no result page is started and the type list stays
			// empty.
			assertNull(shadowOf(main).getNextStartedActivity());

			ProjectListItemClick type = start(ProjectListItemClick.class, new Intent().putExtra("EnumNo", "Pro_Inject"));
			settle();
			type.findViewById(R.id.all).performClick();
			assertNull(((ListView) type.findViewById(R.id.project_listitem_list2)).getAdapter());
			assertFalse(main.isFinishing() || type.isFinishing());
		}
		finally
		{
			StubServer.faults.removeAll(methods);
		}
	}

	private static void search(MainActivity main, String name)
	{
		((EditText) main.findViewById(R.id.project_search_text)).setText(name);
		// Clears the latest toast so a test waiting for one sees only the toast this search makes.
		ShadowToast.reset();
		main.findViewById(R.id.project_search_image).performClick();
	}

	@Test
	public void nameSearchListsTheFoundProjects()
	{
		MainActivity main = tab(R.id.tab_project);
		search(main, "双眼皮");
		// peek leaves the intent queued for started to consume and check on the next line.
		Await.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		ProjectSearhPager found = start(ProjectSearhPager.class, started(main, ProjectSearhPager.class));
		ListView list = Await.list(found, R.id.project_search_list, 3);
		assertEquals(List.of("全切双眼皮", "埋线双眼皮", "韩式三点双眼皮"), names(list, 0, 3, android.R.id.text1));
		shadowOf(list).performItemClick(2);
		assertOpensProject(found, "pro-006", "韩式三点双眼皮");
		Await.overHttps("GetProPageDataByProName");
	}

	@Test
	public void searchWithoutResultsOrWithoutTextOnlyToasts()
	{
		MainActivity main = tab(R.id.tab_project);
		search(main, "不存在的项目");
		// A name no project contains gives the no-result toast, empty text gives the prompt to
		// type a name, and neither search starts a page.
		Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("对不起，没有你要查询的项目", ShadowToast.getTextOfLatestToast());
		search(main, "");
		Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请输入你要查询的项目", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
