/*
 * Robolectric tests that drive the doctor-side activities against StubServer and the tables read
 * through Data. They cover the clinic-time grid, profile editing, privacy switches, sharing,
 * review replies and care messages. Each test builds an activity, acts on its views, then polls
 * with Await.until until a Data row or the screen changes, and checks the screen against rows read
 * from Data. Every name added to StubServer.faults or StubServer.down to make a call fail is
 * removed in a finally block, so the next step or test sees working calls. Tests that clear
 * StubServer.cleartext later call Await.overHttps with the service names they used.
 */
package com.landenia.jumeiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.landenia.jumeiyi.udoctor.DoctorCare;
import com.landenia.jumeiyi.udoctor.DoctorData;
import com.landenia.jumeiyi.udoctor.DoctorDataEdit;
import com.landenia.jumeiyi.udoctor.DoctorDataSetting;
import com.landenia.jumeiyi.udoctor.DoctorMakeCare;
import com.landenia.jumeiyi.udoctor.DoctorReviewReplay;
import com.landenia.jumeiyi.udoctor.DoctorReviews;
import com.landenia.jumeiyi.udoctor.DoctorShare;
import com.landenia.jumeiyi.udoctor.DoctorTime;
import com.landenia.jumeiyi.utils.GlobalApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DoctorCentreTest
{
	/**
	 * Sno of the doctor under test. It is set as GlobalApplication.Sno and used as the key for
	 * this doctor's rows in the doctors, closedWeekSlots, orderDetails and cares tables.
	 */
	static final String DOCTOR = "d0c70000-0000-4000-8000-000000000001";

	@Before
	public void setUp() throws Exception
	{
		Await.server();
		// Set before each test because activities read GlobalApplication.Sno, and
		// shareOfUnknownDoctorCloses assigns a different value while it runs.
		GlobalApplication.Sno = DOCTOR;
	}

	private static JSONObject doctor()
	{
		return Data.find("doctors", "Sno", DOCTOR);
	}

	/** runs the main looper a while, so that a reply that changes nothing on the screen is handled */
	private static void idle()
	{
		// Waits two seconds of wall-clock time through Await.until. This keeps an assertion that
		// nothing changed from passing before the reply could have arrived.
		long end = System.currentTimeMillis() + 2000;
		Await.until(() -> System.currentTimeMillis() > end);
	}

	// ---- clinic times ----

	/** whether the stand-in holds the slot of a cell label "HH : MM" as closed on that weekday */
	private static boolean closed(String week, CharSequence label)
	{
		// A label such as "08 : 30" splits into "08" and "30". These are compared as strings, so
		// "8" would not match "08".
		String[] time = label.toString().split(" : ");
		// Scans every closed slot of this doctor. week is the weekday number as text, "1" through
		// "7".
		for (JSONObject slot : Data.where("closedWeekSlots", "DoctorSno", DOCTOR))
			if (week.equals(slot.optString("WeekCount")) && time[0].equals(slot.optString("HourCount"))
					&& time[1].equals(slot.optString("MinuteCount")))
				return true;
		// No matching row means the slot is open.
		return false;
	}

	private static View cellView(GridView grid, int position, View convertView)
	{
		// Asks the adapter for a cell directly. Passing a convertView lets a test reuse an old
		// cell the way a scrolling GridView would.
		return ((BaseAdapter) grid.getAdapter()).getView(position, convertView, grid);
	}

	private static CheckBox cell(GridView grid, int position, View convertView)
	{
		return (CheckBox) cellView(grid, position, convertView).findViewById(R.id.check);
	}

	private static GridView grid(DoctorTime activity)
	{
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// The day's grid is loaded asynchronously. The wait ends only when an adapter with all 18
		// slot cells is set.
		Await.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 18);
		return grid;
	}

	/** ticks the weekday's button (1 Monday .. 7 Sunday) and waits for its grid */
	private static GridView showDay(DoctorTime activity, int week)
	{
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// Keeping the old adapter makes the wait end only on the adapter for the clicked day.
		// Otherwise the previous day's 18-cell adapter would satisfy it at once.
		Object before = grid.getAdapter();
		((RadioGroup) activity.findViewById(R.id.week)).getChildAt(week - 1).performClick();
		Await.until(() -> grid.getAdapter() != before && grid.getAdapter().getCount() == 18);
		// A ticked cell means an open slot and an unticked cell means a closed row in Data. Every
		// cell of the day is checked this way, and the cell text is used as the failure message.
		for (int i = 0; i < 18; i++)
		{
			CheckBox check = cell(grid, i, null);
			assertEquals(check.getText().toString(), !closed("" + week, check.getText()), check.isChecked());
		}
		return grid;
	}

	private static int today(DoctorTime activity)
	{
		RadioGroup week = (RadioGroup) activity.findViewById(R.id.week);
		// The index of the checked radio button plus one gives the weekday number, 1 to 7,
		// selected when the activity opened.
		return week.indexOfChild(week.findViewById(week.getCheckedRadioButtonId())) + 1;
	}

	@Test
	public void clinicTimesShowTodayAndSaveUntickedAndTickedSlots()
	{
		StubServer.cleartext.clear();
		DoctorTime activity = Robolectric.buildActivity(DoctorTime.class).setup().get();
		GridView grid = grid(activity);
		// Picks the following weekday, wrapping around: today 7 gives 1 and today 3 gives 4. This
		// day always differs from the preselected one, so showDay sees a new adapter.
		int today = today(activity), week = today % 7 + 1;
		grid = showDay(activity, week);
		int open = 0;
		// Walks to the first ticked, that is open, cell of that day.
		while (!cell(grid, open, null).isChecked())
			open++;
		CheckBox check = cell(grid, open, null);
		String label = check.getText().toString();

		// Unticking closes the slot. The wait ends once Data holds a closed row for that label.
		check.performClick();
		Await.until(() -> closed("" + week, label));
		// Switching to another day and back reloads the grid from the server. This shows the
		// closed slot was stored and not only drawn.
		showDay(activity, today);
		grid = showDay(activity, week);
		assertFalse(cell(grid, open, null).isChecked());

		// Ticking the same cell again must delete the closed row, which restores the data for
		// later tests.
		cell(grid, open, null).performClick();
		Await.until(() -> !closed("" + week, label));
		Await.overHttps("GetDoctorTimeSetBySnoAndWeek", "SetDoctorTimeByWeek");

		// a slot that could not be saved shows again as the stand-in holds it
		GridView days = grid;
		Object shown = days.getAdapter();
		// With the save call failing, the grid is rebuilt. The cell must show ticked again,
		// matching Data, which still holds the slot open.
		StubServer.down.add("SetDoctorTimeByWeek");
		try
		{
			cell(days, open, null).performClick();
			Await.until(() -> days.getAdapter() != shown);
			assertTrue(cell(days, open, null).isChecked());
			assertFalse(closed("" + week, label));
		}
		finally
		{
			StubServer.down.remove("SetDoctorTimeByWeek");
		}
		// a day that could not be loaded leaves the grid as it was
		Object loaded = days.getAdapter();
		// With the day load failing, clicking today's button must keep the adapter that was
		// already set.
		StubServer.faults.add("GetDoctorTimeSetBySnoAndWeek");
		try
		{
			((RadioGroup) activity.findViewById(R.id.week)).getChildAt(today - 1).performClick();
			idle();
			assertSame(loaded, days.getAdapter());
		}
		finally
		{
			StubServer.faults.remove("GetDoctorTimeSetBySnoAndWeek");
		}
	}

	@Test
	public void recycledCellSendsNothingForItsOldSlot()
	{
		DoctorTime activity = Robolectric.buildActivity(DoctorTime.class).setup().get();
		GridView grid = grid(activity);
		String week = "" + today(activity);
		int i = 0;
		// Finds neighbouring cells in opposite states. Rebinding cell i's view to cell i+1 must
		// then flip its tick.
		while (cell(grid, i, null).isChecked() == cell(grid, i + 1, null).isChecked())
			i++;
		View recycled = cellView(grid, i, null);
		String oldLabel = ((CheckBox) recycled.findViewById(R.id.check)).getText().toString();
		boolean oldClosed = closed(week, oldLabel);

		// Reuses cell i's view for position i+1, as a GridView does when it recycles a cell.
		CheckBox check = cell(grid, i + 1, recycled);
		String label = check.getText().toString();
		boolean wasClosed = closed(week, label);
		assertEquals(wasClosed, !check.isChecked());
		check.performClick();
		Await.until(() -> closed(week, label) != wasClosed);
		// Clicking the rebound cell must leave the slot it showed before untouched in Data.
		assertEquals(oldClosed, closed(week, oldLabel));
		// The second click returns the slot to its first state for later tests.
		check.performClick();
		Await.until(() -> closed(week, label) == wasClosed);
	}

	// ---- my data ----

	private static String text(View screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static List<String> tags(ViewGroup group)
	{
		List<String> tags = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++)
			tags.add(((TextView) group.getChildAt(i)).getText().toString());
		return tags;
	}

	private static List<String> specialties()
	{
		List<String> names = new ArrayList<String>();
		// ProSnos is a comma-separated list of product Snos. Each is mapped, in order, to its
		// ProName, giving the tags the edit screen should show.
		for (String sno : doctor().optString("ProSnos").split(","))
			names.add(Data.find("products", "Sno", sno).optString("ProName"));
		return names;
	}

	private static DoctorDataEdit openEdit(Intent intent)
	{
		DoctorDataEdit edit = Robolectric.buildActivity(DoctorDataEdit.class, intent).setup().get();
		View screen = edit.getWindow().getDecorView();
		ViewGroup tags = (ViewGroup) edit.findViewById(R.id.viewGroup);
		// The tag views appear once the profile has loaded. Only then are the text fields compared
		// with the doctor row.
		Await.until(() -> tags.getChildCount() > 0);
		JSONObject doctor = doctor();
		assertEquals(doctor.optString("TrueName"), text(screen, R.id.name));
		assertEquals(Data.find("hospitals", "Sno", doctor.optString("HospitalSno")).optString("HospitalName"),
				text(screen, R.id.hospital));
		assertEquals(doctor.optString("PostName"), text(screen, R.id.job));
		assertEquals(doctor.optString("SocietyPostName"), text(screen, R.id.position));
		assertEquals(doctor.optString("Qualification"), text(screen, R.id.aptitude));
		assertEquals(doctor.optString("District"), text(screen, R.id.city));
		assertEquals(doctor.optString("Contents"), text(screen, R.id.content));
		// SexType "0" is shown as a ticked box, and any other value as unticked.
		assertEquals("0".equals(doctor.optString("SexType")), ((CheckBox) edit.findViewById(R.id.check)).isChecked());
		assertEquals(specialties(), tags(tags));
		return edit;
	}

	@Test
	public void myDataIsEditedWithChosenProjectsAndShownAgain() throws Exception
	{
		// A copy made through the JSON text. The test writes into the doctor row through the
		// server, and three of its keys are put back from this copy afterwards.
		JSONObject saved = new JSONObject(doctor().toString());
		StubServer.cleartext.clear();
		DoctorData menu = Robolectric.buildActivity(DoctorData.class).setup().get();
		menu.findViewById(R.id.setting).performClick();
		// getNextStartedActivity takes the setting screen's intent. The next call therefore
		// returns the edit screen's intent.
		assertEquals(DoctorDataSetting.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.edit).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(DoctorDataEdit.class.getName(), intent.getComponent().getClassName());

		DoctorDataEdit edit = openEdit(intent);
		((EditText) edit.findViewById(R.id.job)).setText("副主任医师");
		((EditText) edit.findViewById(R.id.content)).setText("专注眼部整形。");
		edit.findViewById(R.id.chose).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		Await.until(() -> items.getChildCount() > 0);
		// Dialog item i is compared with products row i. The dialog must list every product in
		// table order, ticking the current specialties.
		List<JSONObject> products = Data.where("products", "Sno", null);
		List<String> chosen = new ArrayList<String>(specialties());
		for (int i = 0; i < items.getChildCount(); i++)
			assertEquals(chosen.contains(products.get(i).optString("ProName")), items.isItemChecked(i));
		int added = 0;
		// First unticked item, the product that will be added.
		while (items.isItemChecked(added))
			added++;
		// Unticks the first current specialty by finding its position in the products table.
		shadowOf(items).performItemClick(products.indexOf(Data.find("products", "ProName", chosen.remove(0))));
		shadowOf(items).performItemClick(added);
		chosen.add(products.get(added).optString("ProName"));
		// Tags are expected in product-table order, not in click order. For example, products at
		// positions 4 and 1 show as 1 then 4.
		chosen.sort((a, b) -> products.indexOf(Data.find("products", "ProName", a))
				- products.indexOf(Data.find("products", "ProName", b)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until(() -> chosen.equals(tags((ViewGroup) edit.findViewById(R.id.viewGroup))));

		// a submit that fails leaves the screen open and can be sent again
		for (Set<String> failure : Arrays.asList(StubServer.faults, StubServer.down))
		{
			failure.add("SendDoctorDetailInfoData");
			try
			{
				edit.findViewById(R.id.submit).performClick();
				idle();
				assertFalse(edit.isFinishing());
			}
			finally
			{
				failure.remove("SendDoctorDetailInfoData");
			}
		}
		// The working submit closes the screen and the stored row must now hold the new post and
		// specialties.
		edit.findViewById(R.id.submit).performClick();
		Await.until(edit::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("副主任医师", doctor().optString("PostName"));
		assertEquals(chosen, specialties());
		// Reopening the editor checks that the saved values load back into every field.
		openEdit(intent);
		for (String key : new String[] {"PostName", "Contents", "ProSnos"})
			doctor().put(key, saved.optString(key));
		Await.overHttps("GetDoctorDetailInfoData", "SendDoctorDetailInfoData");

		// With the profile load failing, the new screen's name field stays empty.
		StubServer.faults.add("GetDoctorDetailInfoData");
		try
		{
			DoctorDataEdit failed = Robolectric.buildActivity(DoctorDataEdit.class, intent).setup().get();
			idle();
			assertEquals("", text(failed.getWindow().getDecorView(), R.id.name));
		}
		finally
		{
			StubServer.faults.remove("GetDoctorDetailInfoData");
		}
	}

	@Test
	public void privacySwitchesAreSavedAndShownAgain() throws Exception
	{
		// Starts from values that show both boxes unticked.
		doctor().put("IsOpenToOtherCus", "1").put("OpenTalkType", "");
		StubServer.cleartext.clear();
		DoctorDataSetting setting = Robolectric.buildActivity(DoctorDataSetting.class).setup().get();
		CheckBox others = (CheckBox) setting.findViewById(R.id.checkbox1);
		CheckBox talk = (CheckBox) setting.findViewById(R.id.checkbox2);
		// Both boxes look the same before and after loading. The log entry for the load call is
		// the signal that the reply was handled.
		Await.until(() -> !ShadowLog.getLogsForTag("GetDoctorDetailData").isEmpty());
		assertFalse(others.isChecked() || talk.isChecked());

		others.performClick();
		talk.performClick();
		// A ticked first box is stored as IsOpenToOtherCus "0". The second box stores the given
		// OpenTalkType value.
		Await.until(() -> "0".equals(doctor().optString("IsOpenToOtherCus"))
				&& "150324165722007".equals(doctor().optString("OpenTalkType")));
		// A fresh activity reloads both switches from the server. They must come back ticked.
		setting = Robolectric.buildActivity(DoctorDataSetting.class).setup().get();
		CheckBox others2 = (CheckBox) setting.findViewById(R.id.checkbox1);
		CheckBox talk2 = (CheckBox) setting.findViewById(R.id.checkbox2);
		Await.until(() -> others2.isChecked() && talk2.isChecked());
		Await.overHttps("GetDoctorDetailData", "SetOpenToOtherCus", "SetOpenTalk");
	}

	// ---- share ----

	private static void share(DoctorShare activity, int item)
	{
		// Opens the share chooser and picks an item by its position.
		activity.findViewById(R.id.share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void shareSendsTheDoctorPageToWeChat()
	{
		// Installs a package under the name the share targets, so the activity treats the app as
		// present.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		StubServer.cleartext.clear();
		DoctorShare activity = Robolectric.buildActivity(DoctorShare.class).setup().get();
		ImageView qrcode = (ImageView) activity.findViewById(R.id.qrcode);
		// The QR image is set once the doctor's info has arrived. Sharing before that would have
		// nothing to send.
		Await.until(() -> qrcode.getDrawable() != null);

		share(activity, 1);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals("http://api.clinic.example//doctorqrshare.map?doctorsno=" + DOCTOR, sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("我是" + doctor().optString("TrueName") + "，扫二维码关注我的公众号", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// Item 1 of the chooser is sent with scene 1.
		assertEquals(1, sent.getIntExtra("scene", -1));
		assertNotNull(sent.getByteArrayExtra("thumbData"));
		Await.overHttps("GetDoctorInfo");
	}

	@Test
	public void shareWithoutWeChatSaysSo()
	{
		DoctorShare activity = Robolectric.buildActivity(DoctorShare.class).setup().get();
		share(activity, 0);
		assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
		// Without the package, only a toast is shown and no activity starts.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareOfUnknownDoctorCloses()
	{
		// An Sno with no doctor row makes the load fail. The activity then shows the toast and
		// finishes.
		GlobalApplication.Sno = "d0c70000-0000-4000-8000-00000000ffff";
		DoctorShare activity = Robolectric.buildActivity(DoctorShare.class).setup().get();
		Await.until(activity::isFinishing);
		assertEquals("获取信息失败！", ShadowToast.getTextOfLatestToast());

		GlobalApplication.Sno = DOCTOR;
		for (Set<String> failure : Arrays.asList(StubServer.faults, StubServer.down))
		{
			failure.add("GetDoctorInfo");
			try
			{
				// Clears earlier toasts, so the check only sees a toast from this run.
				ShadowToast.reset();
				DoctorShare failed = Robolectric.buildActivity(DoctorShare.class).setup().get();
				Await.until(failed::isFinishing);
				assertEquals("获取信息失败！", ShadowToast.getTextOfLatestToast());
			}
			finally
			{
				failure.remove("GetDoctorInfo");
			}
		}
	}

	// ---- reviews ----

	private static List<JSONObject> reviews()
	{
		List<JSONObject> rows = Data.where("orderDetails", "DoctorSno", DOCTOR);
		// Keeps only reviews marked isevaluate "1", newest EvaluateDt first, the order the list
		// shows.
		rows.removeIf(detail -> !"1".equals(detail.optString("isevaluate")));
		return Data.newestFirst(rows, "EvaluateDt");
	}

	private static ListView showsReviews()
	{
		DoctorReviews activity = Robolectric.buildActivity(DoctorReviews.class).setup().get();
		List<JSONObject> reviews = reviews();
		ListView list = Await.list(activity, R.id.listview, reviews.size());
		for (int i = 0; i < reviews.size(); i++)
		{
			View row = Await.row(list, i);
			assertEquals(reviews.get(i).optString("EvaluateContents"), Await.text(row, R.id.content));
			assertEquals(reviews.get(i).optString("EvaluateDt"), Await.text(row, R.id.date));
			// The reply text is filled in with its prefix even when hidden. Only its visibility
			// follows IsReturnEvaluate.
			assertEquals("回复：" + reviews.get(i).optString("EvaluateReturnContents"), Await.text(row, R.id.reply_content));
			assertEquals("1".equals(reviews.get(i).optString("IsReturnEvaluate")) ? View.VISIBLE : View.GONE,
					row.findViewById(R.id.reply_content).getVisibility());
		}
		return list;
	}

	@Test
	public void replyToAReviewIsStoredAndShown()
	{
		StubServer.cleartext.clear();
		ListView list = showsReviews();
		int k = 0;
		// Picks the first review not yet replied to, or the last review if every one has a reply.
		while (k < reviews().size() - 1 && "1".equals(reviews().get(k).optString("IsReturnEvaluate")))
			k++;
		JSONObject review = reviews().get(k);
		Await.row(list, k).findViewById(R.id.reply).performClick();
		// The reply screen's intent is read from the application's shadow, not the activity's.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DoctorReviewReplay.class.getName(), intent.getComponent().getClassName());
		assertEquals(review.optString("Sno"), intent.getStringExtra("Sno"));

		DoctorReviewReplay reply = Robolectric.buildActivity(DoctorReviewReplay.class, intent).setup().get();
		((EditText) reply.findViewById(R.id.content)).setText("感谢评价，请注意术后护理。");
		// a reply that was not stored keeps the screen open
		for (Set<String> failure : Arrays.asList(StubServer.faults, StubServer.down))
		{
			failure.add("DoctorReplyEvaluate");
			try
			{
				reply.findViewById(R.id.commit).performClick();
				idle();
				assertFalse(reply.isFinishing());
			}
			finally
			{
				failure.remove("DoctorReplyEvaluate");
			}
		}
		reply.findViewById(R.id.commit).performClick();
		Await.until(reply::isFinishing);
		assertTrue("1".equals(review.optString("IsReturnEvaluate"))
				&& "感谢评价，请注意术后护理。".equals(review.optString("EvaluateReturnContents")));
		// Reopening the list must show the new reply on the same row.
		assertEquals(View.VISIBLE, Await.row(showsReviews(), k).findViewById(R.id.reply_content).getVisibility());
		Await.overHttps("GetEvaluateDoctorData", "DoctorReplyEvaluate");

		StubServer.faults.add("GetEvaluateDoctorData");
		try
		{
			DoctorReviews failed = Robolectric.buildActivity(DoctorReviews.class).setup().get();
			idle();
			// A failed review load leaves the list without an adapter.
			assertNull(((ListView) failed.findViewById(R.id.listview)).getAdapter());
		}
		finally
		{
			StubServer.faults.remove("GetEvaluateDoctorData");
		}
	}

	@Test
	public void emptyReplyIsRefused()
	{
		JSONObject review = reviews().get(0);
		String before = review.optString("EvaluateReturnContents");
		Intent intent = new Intent().putExtra("Sno", review.optString("Sno"));
		DoctorReviewReplay reply = Robolectric.buildActivity(DoctorReviewReplay.class, intent).setup().get();
		// Submitting with an empty box must be refused with a toast. The screen stays open and the
		// stored reply is unchanged.
		reply.findViewById(R.id.commit).performClick();
		assertEquals("评价内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(reply.isFinishing());
		assertEquals(before, review.optString("EvaluateReturnContents"));
	}

	// ---- care ----

	private static List<JSONObject> cares(String customerSno)
	{
		List<JSONObject> rows = Data.where("cares", "DoctorSno", DOCTOR);
		rows.removeIf(care -> !customerSno.equals(care.optString("CustomerSno")));
		// Cares for one customer, newest CreateDt first.
		return Data.newestFirst(rows, "CreateDt");
	}

	private static ListView showsCares(Intent intent, int size)
	{
		DoctorMakeCare activity = Robolectric.buildActivity(DoctorMakeCare.class, intent).setup().get();
		ListView list = Await.list(activity, R.id.listView, size);
		// The newest care, index 0 here, is expected in the last list row.
		assertEquals(cares(intent.getStringExtra("CusSno")).get(0).optString("TextInfo"), Await.text(Await.row(list, size - 1), R.id.content));
		return list;
	}

	@Test
	public void careMessageIsSentWithItsDatesAndShown()
	{
		// The care list shows all of this doctor's order details, newest CreateDt first.
		List<JSONObject> details = Data.newestFirst(Data.where("orderDetails", "DoctorSno", DOCTOR), "CreateDt");
		StubServer.cleartext.clear();
		DoctorCare care = Robolectric.buildActivity(DoctorCare.class).setup().get();
		ListView list = Await.list(care, R.id.listview, details.size());
		JSONObject first = details.get(0);
		View row = Await.row(list, 0);
		assertEquals(first.optString("BookDt"), Await.text(row, R.id.date));
		assertEquals(Data.find("products", "Sno", first.optString("ProductSno")).optString("ProName"), Await.text(row, R.id.project));
		assertEquals("1".equals(first.optString("IsCare")) ? "已关怀" : "未关怀", Await.text(row, R.id.state));

		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(care).getNextStartedActivity();
		String customer = first.optString("CustomerSno");
		assertEquals(customer, intent.getStringExtra("CusSno"));
		assertEquals(first.optString("OrderSno"), intent.getStringExtra("OrderSno"));
		int before = cares(customer).size();
		DoctorMakeCare make = Robolectric.buildActivity(DoctorMakeCare.class, intent).setup().get();
		Await.list(make, R.id.listView, before);

		// Dates fall in next year. DatePicker months start at 0, so (year, 0, 15) is stored as
		// year-01-15.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		((DatePicker) make.findViewById(R.id.picker1)).updateDate(year, 0, 15);
		((DatePicker) make.findViewById(R.id.picker2)).updateDate(year, 1, 28);
		((EditText) make.findViewById(R.id.message)).setText("术后一个月请来院复查。");
		make.findViewById(R.id.send).performClick();
		Await.until(() -> cares(customer).size() == before + 1);
		JSONObject sent = cares(customer).get(0);
		assertEquals("术后一个月请来院复查。", sent.optString("TextInfo"));
		assertEquals(year + "-01-15", sent.optString("NoticeDt"));
		assertEquals(year + "-02-28", sent.optString("NoticeEndDt"));
		// Sending a care also marks the order detail as cared for.
		assertEquals("1", first.optString("IsCare"));
		// Row index before is the new care, since the list has one more row than before.
		View last = Await.row(showsCares(intent, before + 1), before);
		assertEquals("提醒时间：" + year + "-01-15 至 " + year + "-02-28", Await.text(last, R.id.notice));
		Await.overHttps("GetDoctorCareCustomerData", "SendCustomerCare");

		// dates left as shown: today
		DoctorMakeCare today = Robolectric.buildActivity(DoctorMakeCare.class, intent).setup().get();
		Await.list(today, R.id.listView, before + 1);
		((EditText) today.findViewById(R.id.message)).setText("明天记得换药。");
		today.findViewById(R.id.send).performClick();
		Await.until(() -> cares(customer).size() == before + 2);
		// Pickers left untouched send today's date, yyyy-MM-dd, as both start and end.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(date, cares(customer).get(0).optString("NoticeDt"));
		assertEquals(date, cares(customer).get(0).optString("NoticeEndDt"));

		// the list shows the care just sent; a care that could not be sent stays in the box
		Await.list(today, R.id.listView, before + 2);
		EditText box = (EditText) today.findViewById(R.id.message);
		StubServer.down.add("SendCustomerCare");
		try
		{
			box.setText("术后第七天拆线。");
			today.findViewById(R.id.send).performClick();
			// After a failed send, the message box must again hold the text, and no care row is
			// added.
			Await.until(() -> "术后第七天拆线。".equals(box.getText().toString()));
			assertEquals(before + 2, cares(customer).size());
		}
		finally
		{
			StubServer.down.remove("SendCustomerCare");
		}
	}
}
