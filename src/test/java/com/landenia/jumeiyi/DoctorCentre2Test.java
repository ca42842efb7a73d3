/*
 * Drives the doctor-centre screens under Robolectric, logged in as a common doctor, and checks
 * lists and forms against the tables in Data. It also checks that each write reaches those tables.
 * Helpers build activities from string extras or a popped intent, read private fields by
 * reflection, and answer picture requests through SelectImage with PHOTO registered under a
 * content Uri. Uploaded files are fetched back from the server and compared byte for byte. When
 * one screen starts another for a result, the test pops that intent, builds the target activity
 * from it and hands the target's result back with receiveResult, as a real round trip would.
 * StubServer.faults and down make named calls fail and are cleared in finally blocks; notLogged
 * checks that private text never reaches the log.
 */
package com.landenia.jumeiyi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.photo.ImagePreview;
import com.landenia.jumeiyi.udoctor.*;
import com.landenia.jumeiyi.chat.Chat;
import com.landenia.jumeiyi.utils.GlobalApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;
import stubserver.StubServer;

/** Doctor centre: bookings, record upload, customers, groups, medical records. */
@RunWith(RobolectricTestRunner.class)
public class DoctorCentre2Test
{
	/**
	 * Shares the doctor Sno with MessagesTest, so both classes rely on the same doctor rows in
	 * Data.
	 */
	static final String DOCTOR = MessagesTest.DOCTOR;
	/**
	 * Handed to the picker and expected back from the server after upload. Tests only compare
	 * these bytes for equality.
	 */
	static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};

	@Before
	public void setUp() throws Exception
	{
		Await.server();
		GlobalApplication.Sno = DOCTOR;
		// Type marks the login as a doctor. cleartext is cleared once here, so a test's overHttps
		// covers every call since setup unless the test clears it again.
		GlobalApplication.Type = "CommomDoctor";
		StubServer.cleartext.clear();
	}

	static <T extends Activity> T start(Class<T> type, String... extras)
	{
		Intent intent = new Intent();
		// extras are read as key, value pairs. An odd count runs past the end of the array on the
		// last key.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent)
	{
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Object field(Object owner, String name) throws Exception
	{
		// Unlike Await.field, this lets the reflection exception out, so lambdas that call it
		// catch it themselves and keep waiting.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String started(Activity activity, Intent intent)
	{
		// Returns the class name of the component the intent targets.
		return intent.getComponent().getClassName();
	}

	static JSONObject customer(String sno)
	{
		return Data.find("customers", "Sno", sno);
	}

	static String name(JSONObject customer)
	{
		// A customer without a TrueName is expected to appear under NickName in rows, headers and
		// chat titles.
		return customer.optString("TrueName").isEmpty() ? customer.optString("NickName") : customer.optString("TrueName");
	}

	static List<JSONObject> details(String key, String value)
	{
		return Data.newestFirst(Data.where("orderDetails", key, value), "CreateDt");
	}

	static List<JSONObject> images(String recordSno)
	{
		return Data.where("medicalImages", "medicalhistorysno", recordSno);
	}

	/** the first of the doctor's records with that many pictures */
	static JSONObject recordWith(int pictures)
	{
		// Returns the first of this doctor's records that has exactly that many picture rows, or
		// null if none has; callers ask for 1 and 3.
		for (JSONObject m : Data.where("medicalHistories", "doctorsno", DOCTOR))
			if (images(m.optString("sno")).size() == pictures)
				return m;
		return null;
	}

	static List<String> members(JSONObject group)
	{
		// Copies the group's members array into a list of Snos in stored order, so comparisons
		// with picked members depend on that order.
		List<String> members = new ArrayList<String>();
		for (int i = 0; i < group.optJSONArray("members").length(); i++)
			members.add(group.optJSONArray("members").optString(i));
		return members;
	}

	/** runs SelectImage as started by a screen: the system picker answers with a picture, or is cancelled */
	static SelectImage pick(Intent selectImage, boolean picked)
	{
		SelectImage activity = start(SelectImage.class, selectImage);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PHOTO));
		shadowOf(activity).receiveResult(picker, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				picked ? new Intent().setData(uri) : null);
		assertTrue(activity.isFinishing());
		return activity;
	}

	/** the screen's SelectImage request answered with a freshly picked picture */
	static void addPicture(Activity screen) throws Exception
	{
		// Request code 3 marks the screen's picture request. SelectImage's result must carry a
		// photopath whose file holds PHOTO, and that same result is delivered to the screen.
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SelectImage.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(3, request.requestCode);
		SelectImage picker = pick(request.intent, true);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertArrayEquals(PHOTO, Files.readAllBytes(new File(result.getStringExtra("photopath")).toPath()));
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
	}

	/** no line of the app's log holds the text */
	static void notLogged(String text)
	{
		// Fails on the first captured log line containing the text. String.valueOf keeps lines
		// with a null message from throwing.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, String.valueOf(item.msg).contains(text));
	}

	static byte[] served(String url) throws Exception
	{
		// Reads the file the server serves under a stored relative path, so uploaded bytes can be
		// compared with PHOTO.
		try (InputStream in = new URL("http://service.clinic.example/" + url).openStream())
		{
			return in.readAllBytes();
		}
	}

	@Test
	public void bookingsShowStatesAndTreatmentIsSaved()
	{
		// Bookings newest first. Each row shows the customer name, time and product, an action
		// label chosen by NowState, and a blank dot for state 1 only.
		List<JSONObject> bookings = details("DoctorSno", DOCTOR);
		DoctorOrder screen = start(DoctorOrder.class);
		ListView list = Await.list(screen, R.id.listView, bookings.size());
		int booked = -1, treated = -1, uploaded = -1;
		for (int i = 0; i < bookings.size(); i++)
		{
			JSONObject booking = bookings.get(i);
			View row = Await.row(list, i);
			assertEquals(name(customer(booking.optString("CustomerSno"))), Await.text(row, R.id.name));
			assertEquals(booking.optString("BookDt"), Await.text(row, R.id.time));
			assertEquals(Data.find("products", "Sno", booking.optString("ProductSno")).optString("ProName"), Await.text(row, R.id.project));
			String state = booking.optString("NowState");
			assertEquals(state.equals("1") ? "完成治疗" : state.equals("2") ? "上传病历" : "已上传", Await.text(row, R.id.click));
			int dot = shadowOf(((android.widget.ImageView) row.findViewById(R.id.image2)).getDrawable()).getCreatedFromResId();
			assertEquals(state.equals("1") ? R.drawable.doctor_order_point_blank : R.drawable.doctor_order_point_red, dot);
			// Records the first row in each of states 1, 2 and 3. The clicks below need all three,
			// so data without one of the states makes them fail.
			booked = booked < 0 && state.equals("1") ? i : booked;
			treated = treated < 0 && state.equals("2") ? i : treated;
			uploaded = uploaded < 0 && state.equals("3") ? i : uploaded;
		}

		// A state 3 row only toasts, and a state 2 row opens DoctorOrderDetail with the booking's
		// Sno. A state 1 row must set NowState to 2 on the server and restart DoctorOrder.
		Await.row(list, uploaded).findViewById(R.id.click).performClick();
		assertEquals("您的病例已上传", ShadowToast.getTextOfLatestToast());
		Await.row(list, treated).findViewById(R.id.click).performClick();
		Intent upload = shadowOf(screen).getNextStartedActivity();
		assertEquals(DoctorOrderDetail.class.getName(), started(screen, upload));
		assertEquals(bookings.get(treated).optString("Sno"), upload.getStringExtra("beautifydetailsno"));

		JSONObject booking = bookings.get(booked);
		Await.row(list, booked).findViewById(R.id.click).performClick();
		Await.until(() -> "订单状态已更新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", booking.optString("NowState"));
		assertEquals(DoctorOrder.class.getName(), started(screen, shadowOf(screen).getNextStartedActivity()));
		Await.overHttps("GetDoctorCusOrderData", "doctor.savebeautitydetailnowstate.go");
	}

	@Test
	public void recordUploadSavesTextPictureAndState() throws Exception
	{
		JSONObject booking = null;
		for (JSONObject d : details("DoctorSno", DOCTOR))
			booking = booking == null && d.optString("NowState").equals("2") ? d : booking;
		String sno = booking.optString("Sno");
		StubServer.cleartext.clear();
		DoctorOrderDetail screen = start(DoctorOrderDetail.class, "beautifydetailsno", sno);
		JSONObject customer = customer(booking.optString("CustomerSno"));
		// The header is filled from doctor.getbeautifydetail.go; phone and booking time are
		// checked once the name shows.
		Await.until(() -> name(customer).equals(text(screen, R.id.name)));
		assertEquals(customer.optString("CellPhone"), text(screen, R.id.phone));
		assertEquals(booking.optString("BookDt"), text(screen, R.id.datetime));

		screen.findViewById(R.id.addimage).performClick();
		addPicture(screen);
		assertEquals(1, ((LinearLayout) screen.findViewById(R.id.imagelist)).getChildCount());
		((EditText) screen.findViewById(R.id.content)).setText("术后复查：切口愈合良好");
		screen.findViewById(R.id.save).performClick();

		// Waits for the record and its single picture row. The save must also link the record to
		// the booking and customer and move the booking to state 3.
		Await.until(() -> Data.find("medicalHistories", "content", "术后复查：切口愈合良好") != null
				&& images(Data.find("medicalHistories", "content", "术后复查：切口愈合良好").optString("sno")).size() == 1);
		JSONObject record = Data.find("medicalHistories", "content", "术后复查：切口愈合良好");
		assertEquals(sno, record.optString("orderdetailsno"));
		assertEquals(customer.optString("Sno"), record.optString("cussno"));
		assertEquals("3", booking.optString("NowState"));
		assertArrayEquals(PHOTO, served(images(record.optString("sno")).get(0).optString("url")));
		Await.overHttps("doctor.getbeautifydetail.go", "doctor.savebeautitydetailnowstate.go",
				"doctor.savemedicalhistory.go", "doctor.savemedicalhistoryimage.go");
		// Neither the record text nor the customer Sno may appear in any log line.
		notLogged("切口愈合良好");
		notLogged(customer.optString("Sno"));
	}

	@Test
	public void pictureLimitCancelledPickAndEmptyRecordAreRefused()
	{
		// A record that already has three pictures is at the limit, so adding must toast and start
		// no picker.
		DoctorMedicalEdit edit = start(DoctorMedicalEdit.class, "medicalhistorysno", recordWith(3).optString("sno"));
		LinearLayout pictures = (LinearLayout) edit.findViewById(R.id.imagelist);
		Await.until(() -> pictures.getChildCount() == 3);
		edit.findViewById(R.id.addimage).performClick();
		assertEquals("最多能上传三张图片！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivityForResult());

		// Counted before both refused saves, the empty edit here and the empty upload below. The
		// table size must match this at the end.
		int records = Data.table("medicalHistories").length();
		((EditText) edit.findViewById(R.id.content)).setText("");
		edit.findViewById(R.id.save).performClick();
		assertEquals("病历内容不能为空！", ShadowToast.getTextOfLatestToast());

		// The first booking serves only as a screen to open. After a cancelled pick the strip
		// stays empty, and saving with no text or picture must be refused.
		DoctorOrderDetail upload = start(DoctorOrderDetail.class, "beautifydetailsno", details("DoctorSno", DOCTOR).get(0).optString("Sno"));
		upload.findViewById(R.id.addimage).performClick();
		IntentForResult request = shadowOf(upload).getNextStartedActivityForResult();
		SelectImage picker = pick(request.intent, false);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		shadowOf(upload).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(picker).getResultIntent());
		assertEquals(0, ((LinearLayout) upload.findViewById(R.id.imagelist)).getChildCount());
		upload.findViewById(R.id.save).performClick();
		assertEquals("病历不能为空！", ShadowToast.getTextOfLatestToast());
		assertEquals(records, Data.table("medicalHistories").length());
	}

	@Test
	public void customerListByLetterBarGroupAndLetterButton() throws Exception
	{
		// Expected customers are the distinct CustomerSno values among this doctor's bookings.
		Set<String> served = new HashSet<String>();
		for (JSONObject d : Data.where("orderDetails", "DoctorSno", DOCTOR))
			served.add(d.optString("CustomerSno"));
		DoctorCustomer screen = start(DoctorCustomer.class);
		ListView list = Await.list(screen, R.id.listview, served.size());
		// alphaIndexer is built after the list arrives, so the letter bar is tested only once it
		// exists.
		Await.until(() -> { try { return field(screen, "alphaIndexer") != null; } catch (Exception e) { return false; } });
		Set<String> shown = new HashSet<String>();
		String last = "";
		for (int i = 0; i < served.size(); i++)
		{
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			shown.add((String) row.get("sno"));
			// Rows must be sorted by pinyin, with # or empty last: those are mapped to ~, which
			// sorts after capital letters. Example: A, B, # checks as A, B, ~ and passes.
			String letter = "#".equals(row.get("pinyin")) || "".equals(row.get("pinyin")) ? "~" : (String) row.get("pinyin");
			assertTrue(last.compareTo(letter) <= 0);
			last = letter;
		}
		assertEquals(served, shown);

		String letter = (String) ((Map<?, ?>) list.getAdapter().getItem(0)).get("pinyin");
		View bar = screen.findViewById(R.id.lvsLetter);
		// The bar is split into 27 equal bands, A to Z then #. The touch lands mid-band on the
		// first row's letter; for A (index 0) that is half a band from the top. The overlay must
		// show that letter, then hide after two seconds of looper time.
		float y = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter) + 0.5f) * bar.getHeight() / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals(letter, ((TextView) field(screen, "overlay")).getText().toString());
		assertEquals(View.VISIBLE, ((TextView) field(screen, "overlay")).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, ((TextView) field(screen, "overlay")).getVisibility());

		// A row click opens the customer card, passing the row's sno.
		shadowOf(list).performItemClick(0);
		Intent card = shadowOf(screen).getNextStartedActivity();
		assertEquals(DoctorCustomerItem.class.getName(), started(screen, card));
		assertEquals(((Map<?, ?>) list.getAdapter().getItem(0)).get("sno"), card.getStringExtra("customersno"));

		JSONObject group = Data.find("groups", "groupid", "g1002");
		screen.findViewById(R.id.title).performClick();
		List<CharSequence> groups = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// The chooser lists each group as its name followed by the member count in brackets.
		// Picking g1002's entry must list just its members and put the same label in the title.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(groups.indexOf("术后随访(" + members(group).size() + ")"));
		Await.list(screen, R.id.listview, members(group).size());
		assertEquals("术后随访(" + members(group).size() + ")", text(screen, R.id.title));

		screen.findViewById(R.id.title).performClick();
		// An empty group clears the adapter and toasts that there is no data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(groups.indexOf("新客户(0)"));
		Await.until(() -> list.getAdapter() == null);
		assertEquals("没有数据！", ShadowToast.getTextOfLatestToast());

		int withLetter = 0;
		// Counts served customers whose FirstSearchWord is the first row's letter. The button
		// whose id is named by that letter must list exactly them, with each row's alpha showing
		// the letter.
		for (String sno : served)
			withLetter += letter.equals(customer(sno).optString("FirstSearchWord")) ? 1 : 0;
		screen.findViewById(screen.getResources().getIdentifier(letter, "id", screen.getPackageName())).performClick();
		Await.list(screen, R.id.listview, withLetter);
		for (int i = 0; i < withLetter; i++)
			assertEquals(letter, Await.text(Await.row(list, i), R.id.alpha));
		Await.overHttps("doctor.customerlist.go", "doctor.getgrouplist.go", "GetCustomerByDoctorSno");
	}

	@Test
	public void customerCardFollowGroupChangeMessageCallAndOrders()
	{
		String sno = "c0570000-0000-4000-8000-000000000005";
		JSONObject customer = customer(sno);
		List<JSONObject> orders = new ArrayList<JSONObject>();
		// This customer's bookings with this doctor only, newest first. The card's list must hold
		// them in the same order.
		for (JSONObject d : details("CustomerSno", sno))
			if (DOCTOR.equals(d.optString("DoctorSno")))
				orders.add(d);
		String groupname = "";
		// The first of this doctor's groups that holds the customer, or an empty name if none
		// does.
		for (JSONObject group : Data.where("groups", "DoctorSno", DOCTOR))
			groupname = groupname.isEmpty() && members(group).contains(sno) ? group.optString("groupname") : groupname;

		DoctorCustomerItem screen = start(DoctorCustomerItem.class, "customersno", sno, "title", name(customer));
		ListView list = Await.list(screen, R.id.lvBeauty, orders.size());
		assertEquals(name(customer), text(screen, R.id.tvName));
		assertEquals(customer.optString("CellPhone"), text(screen, R.id.tvTelNo));
		assertEquals(groupname, text(screen, R.id.groupname));
		assertEquals(Data.find("products", "Sno", orders.get(0).optString("ProductSno")).optString("ProName"),
				Await.text(Await.row(list, 0), R.id.project));

		// Follow toggles: the doctorFollows row must appear or vanish, and the icon must switch to
		// match the new state.
		boolean followed = Data.find("doctorFollows", "CustomerSno", sno) != null;
		screen.findViewById(R.id.ivFollow).performClick();
		Await.until(() -> (Data.find("doctorFollows", "CustomerSno", sno) != null) != followed);
		int icon = followed ? R.drawable.follow_off : R.drawable.follow;
		Await.until(() -> shadowOf(((android.widget.ImageView) screen.findViewById(R.id.ivFollow)).getDrawable()).getCreatedFromResId() == icon);

		screen.findViewById(R.id.rlGroup).performClick();
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Moves the customer to a group other than its current one. Afterwards the customer must
		// be a member of the target alone among this doctor's groups.
		String target = groupname.equals("待手术") ? "VIP客户" : "待手术";
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
				Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).indexOf(target));
		Await.until(() -> "更新分组成功！".equals(ShadowToast.getTextOfLatestToast()));
		for (JSONObject group : Data.where("groups", "DoctorSno", DOCTOR))
			assertEquals(group.optString("groupname").equals(target), members(group).contains(sno));
		assertEquals(target, text(screen, R.id.groupname));

		// Message opens Chat with the customer's Sno and name, and phone dials the cell number
		// with ACTION_CALL. An order row opens DoctorMedical for that booking.
		screen.findViewById(R.id.rlMsg).performClick();
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(Chat.class.getName(), started(screen, chat));
		assertEquals(sno, chat.getStringExtra("customerSno"));
		assertEquals(name(customer), chat.getStringExtra("title"));
		screen.findViewById(R.id.rlTel).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + customer.optString("CellPhone"), call.getDataString());
		shadowOf(list).performItemClick(0);
		Intent records = shadowOf(screen).getNextStartedActivity();
		assertEquals(DoctorMedical.class.getName(), started(screen, records));
		assertEquals(orders.get(0).optString("Sno"), records.getStringExtra("beautifydetailsno"));
		Await.overHttps("doctor.isfollowed.go", "doctor.getcustomer.go", "doctor.following.go", "doctor.getgrouplist.go",
				"doctor.savecustomergroup.go");
	}

	/** whether a letter search of the customer list is still running */
	static boolean searching()
	{
		// True while any live thread's class name ends in DoctorCustomer's GetCustomerByDoctorSno,
		// so a test can wait for the background letter search to end.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().endsWith("DoctorCustomer$GetCustomerByDoctorSno"))
				return true;
		return false;
	}

	/** the customer list, its letter bar, the group chooser and a customer card while their lists fail or are not in yet */
	@Test
	public void customerScreensWithoutTheirListsStayUsable() throws Exception
	{
		// These three calls are down for the whole test. The customer list must still show every
		// served customer by name.
		StubServer.down.addAll(Arrays.asList("doctor.customerlist.go", "doctor.getgrouplist.go", "doctor.getcustomer.go"));
		try
		{
			Set<String> served = new HashSet<String>();
			for (JSONObject d : Data.where("orderDetails", "DoctorSno", DOCTOR))
				served.add(d.optString("CustomerSno"));
			DoctorCustomer screen = start(DoctorCustomer.class);
			ListView list = Await.list(screen, R.id.listview, served.size());
			Await.until(() -> !searching());
			for (int i = 0; i < served.size(); i++)
				assertEquals(name(customer((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("sno"))),
						Await.text(Await.row(list, i), R.id.name));
			View bar = screen.findViewById(R.id.lvsLetter);
			// Touching the bar before any index exists, and tapping the title with no group list,
			// must not fail; no dialog opens.
			bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 1, 0));
			screen.findViewById(R.id.title).performClick();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			// Once the group call works again, groupArray fills and the title opens a chooser with
			// more than one entry.
			StubServer.down.remove("doctor.getgrouplist.go");
			Await.until(() -> { try { return field(screen, "groupArray") != null; } catch (Exception e) { return false; } });
			screen.findViewById(R.id.title).performClick();
			AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(groups).getItems().length > 1);

			// A letter search that answers with a fault must leave the full list in place.
			StubServer.faults.add("GetCustomerByDoctorSno");
			screen.findViewById(R.id.L).performClick();
			Await.until(() -> !searching());
			// One more idle applies any reply posted as the search thread ended, before the count
			// is taken.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(served.size(), list.getAdapter().getCount());

			// The card's group button must still open its own dialog while doctor.getcustomer.go
			// is down.
			DoctorCustomerItem card = start(DoctorCustomerItem.class, "customersno", served.iterator().next());
			card.findViewById(R.id.rlGroup).performClick();
			Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != groups);
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
		finally
		{
			StubServer.down.removeAll(Arrays.asList("doctor.customerlist.go", "doctor.getgrouplist.go", "doctor.getcustomer.go"));
			StubServer.faults.remove("GetCustomerByDoctorSno");
		}
	}

	@Test
	public void groupCreatedWithTwoMembersEditedAndDeleted() throws Exception
	{
		List<JSONObject> groups = Data.where("groups", "DoctorSno", DOCTOR);
		DoctorGroup list = start(DoctorGroup.class);
		ListView rows = Await.list(list, R.id.listview, groups.size());
		assertEquals(groups.get(0).optString("groupname"), Await.text(Await.row(rows, 0), R.id.name));
		// Each group row shows its name and its member count followed by 人. A row click passes the
		// groupid, and add-new passes none, which opens the edit screen for a new group.
		assertEquals(members(groups.get(0)).size() + "人", Await.text(Await.row(rows, 0), R.id.num));
		shadowOf(rows).performItemClick(0);
		assertEquals(groups.get(0).optString("groupid"), shadowOf(list).getNextStartedActivity().getStringExtra("groupid"));
		list.findViewById(R.id.addnew).performClick();
		Intent create = shadowOf(list).getNextStartedActivity();
		assertNull(create.getStringExtra("groupid"));

		DoctorGroupEdit edit = start(DoctorGroupEdit.class, create);
		((EditText) edit.findViewById(R.id.name)).setText("面诊客户");
		edit.findViewById(R.id.member_manage_add).performClick();
		IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
		DoctorManage manage = start(DoctorManage.class, request.intent);
		ListView customers = (ListView) manage.findViewById(R.id.listview_manage);
		Await.until(() -> customers.getAdapter() != null && customers.getAdapter().getCount() > 2);
		// Row 0 is left unticked. Rows 1 and 2 are ticked and their snos recorded in order, and
		// the new group's members must equal that list.
		CheckBox first = Await.row(customers, 0).findViewById(R.id.cb_member);
		first.performClick(); // ticked, then unticked: not handed back
		first.performClick();
		List<Object> picked = new ArrayList<Object>();
		for (int i = 1; i < 3; i++)
		{
			((CheckBox) Await.row(customers, i).findViewById(R.id.cb_member)).performClick();
			picked.add(((Map<?, ?>) customers.getAdapter().getItem(i)).get("sno"));
		}
		manage.findViewById(R.id.bt_confirm).performClick();
		// DoctorManage's result code and intent are handed to the edit screen as the answer to its
		// request.
		shadowOf(edit).receiveResult(request.intent, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
		edit.findViewById(R.id.finish).performClick();
		Await.until(() -> Data.find("groups", "groupname", "面诊客户") != null);
		JSONObject group = Data.find("groups", "groupname", "面诊客户");
		assertEquals(picked, new ArrayList<Object>(members(group)));
		Await.until(edit::isFinishing);

		DoctorGroupEdit rename = start(DoctorGroupEdit.class, "groupid", group.optString("groupid"));
		GridView grid = (GridView) rename.findViewById(R.id.gridView);
		Await.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		assertEquals("面诊客户", text(rename, R.id.name));
		((EditText) rename.findViewById(R.id.name)).setText("面诊老客");
		// Row 0 is drawn once before delete mode is turned on, then redrawn so its avatar tap
		// removes that member, leaving one.
		grid.getAdapter().getView(0, null, grid);
		rename.findViewById(R.id.member_manage_del).performClick();
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.avatar).performClick();
		assertEquals(1, grid.getAdapter().getCount());
		rename.findViewById(R.id.finish).performClick();
		Await.until(() -> "面诊老客".equals(group.optString("groupname")));
		assertEquals(picked.subList(1, 2), new ArrayList<Object>(members(group)));
		// After the rename, only the second picked customer remains, and the screen's customers
		// field holds that same Sno.
		assertEquals(picked.get(1), field(rename, "customers"));

		DoctorGroupEdit delete = start(DoctorGroupEdit.class, "groupid", group.optString("groupid"));
		delete.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Await.until(() -> Data.find("groups", "groupid", group.optString("groupid")) == null);
		Await.until(delete::isFinishing);
		Await.overHttps("doctor.getdoctorgroup.go", "doctor.savegroup.go", "doctor.deletegroup.go");
	}

	@Test
	public void recordEditedWithPictureThenDeleted() throws Exception
	{
		// Uses the doctor's first record with one picture. Its booking's records are listed newest
		// first by createdt, and a row's date is the part of createdt before the space.
		JSONObject record = recordWith(1);
		String detail = record.optString("orderdetailsno");
		List<JSONObject> records = Data.newestFirst(Data.where("medicalHistories", "orderdetailsno", detail), "createdt");
		DoctorMedical screen = start(DoctorMedical.class, "beautifydetailsno", detail, "customersno", record.optString("cussno"));
		ListView list = Await.list(screen, R.id.listview, records.size());
		int i = records.indexOf(record);
		View row = Await.row(list, i);
		assertEquals(record.optString("content"), Await.text(row, R.id.content));
		assertEquals(record.optString("createdt").split(" ")[0], Await.text(row, R.id.date));
		row.findViewById(R.id.image).performClick();
		Intent preview = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImagePreview.class.getName(), started(screen, preview));
		// Tapping the picture opens ImagePreview with an address built from the picture row's
		// stored url.
		assertEquals("http://cs.medrecord.example/" + images(record.optString("sno")).get(0).optString("url"), preview.getStringExtra("url"));

		row.findViewById(R.id.editing).performClick();
		IntentForResult editing = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(detail, editing.intent.getStringExtra("beautifydetailsno"));
		// Cleared here, so overHttps below covers only the edit screen's calls.
		StubServer.cleartext.clear();
		DoctorMedicalEdit edit = start(DoctorMedicalEdit.class, editing.intent);
		EditText content = (EditText) edit.findViewById(R.id.content);
		Await.until(() -> record.optString("content").equals(content.getText().toString()));
		content.setText("复查：恢复良好，继续观察");
		edit.findViewById(R.id.addimage).performClick();
		addPicture(edit);
		assertEquals(2, ((LinearLayout) edit.findViewById(R.id.imagelist)).getChildCount());
		edit.findViewById(R.id.save).performClick();
		// Saving with a second picture must update the same record in place, keep its booking and
		// store PHOTO as its second image.
		Await.until(() -> images(record.optString("sno")).size() == 2);
		assertEquals("复查：恢复良好，继续观察", record.optString("content"));
		assertEquals(detail, record.optString("orderdetailsno"));
		assertArrayEquals(PHOTO, served(images(record.optString("sno")).get(1).optString("url")));
		Await.overHttps("doctor.getmedicalhistory.go", "doctor.savemedicalhistory.go", "doctor.savemedicalhistoryimage.go");
		notLogged("恢复良好");

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Handing the edit result back must refresh the row text at the same index.
		shadowOf(screen).receiveResult(editing.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		Await.until(() -> "复查：恢复良好，继续观察".equals(Await.text(Await.row(list, i), R.id.content)));
		// Delete must remove the record and its picture rows, then toast.
		Await.row(list, i).findViewById(R.id.delete).performClick();
		Await.until(() -> Data.find("medicalHistories", "sno", record.optString("sno")) == null);
		assertTrue(images(record.optString("sno")).isEmpty());
		Await.until(() -> ShadowToast.showedToast("删除病历成功！"));

		screen.findViewById(R.id.addnew).performClick();
		IntentForResult adding = shadowOf(screen).getNextStartedActivityForResult();
		assertNotNull(adding);
		DoctorMedicalEdit add = start(DoctorMedicalEdit.class, adding.intent);
		((EditText) add.findViewById(R.id.content)).setText("初诊：建议三个月后复查");
		add.findViewById(R.id.save).performClick();
		Await.until(add::isFinishing);
		shadowOf(screen).receiveResult(adding.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// A new record brings the list back to its starting count, with the new record first.
		Await.until(() -> list.getAdapter().getCount() == records.size()
				&& "初诊：建议三个月后复查".equals(Await.text(Await.row(list, 0), R.id.content)));
		Await.overHttps("doctor.getmedicalhistorylist.go", "doctor.deletemedicalhistory.go");
	}

	@Test
	public void customerOrdersOpenTheirRecords()
	{
		// The same customer Sno as CustomerCentreTest.CUSTOMER. The title is the customername
		// extra followed by the orders suffix.
		String sno = "56cbe719-e2b8-41aa-806d-34c6de6873bd";
		List<JSONObject> orders = details("CustomerSno", sno);
		DoctorBeautify screen = start(DoctorBeautify.class, "customersno", sno, "customername", "陈晓雨");
		ListView list = Await.list(screen, R.id.listview, orders.size());
		assertEquals("陈晓雨的订单", text(screen, R.id.title));
		assertEquals(orders.get(0).optString("CreateDt"), Await.text(Await.row(list, 0), R.id.datetime));
		shadowOf(list).performItemClick(0);
		Intent records = shadowOf(screen).getNextStartedActivity();
		assertEquals(DoctorMedical.class.getName(), started(screen, records));
		assertEquals(orders.get(0).optString("Sno"), records.getStringExtra("beautifydetailsno"));
	}

	@Test
	public void doctorCentreTabTilesOpenTheirScreens()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The doctor tab bar is made visible directly, so its tab can be clicked. tiles and
		// screens are parallel arrays: each tile must start the screen at its index.
		main.getDoctorTabs().setVisibility(View.VISIBLE);
		main.findViewById(R.id.tab_doctor).performClick();
		Await.until(() -> main.findViewById(R.id.doctor_reviews) != null);
		int[] tiles = {R.id.doctor_time, R.id.doctor_data, R.id.doctor_share, R.id.doctor_order, R.id.doctor_customer,
				R.id.doctor_message, R.id.doctor_care, R.id.doctor_reviews};
		Class<?>[] screens = {DoctorTime.class, DoctorData.class, DoctorShare.class, DoctorOrder.class,
				DoctorCustomer.class, DoctorMessage.class, DoctorCare.class, DoctorReviews.class};
		for (int i = 0; i < tiles.length; i++)
		{
			main.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
