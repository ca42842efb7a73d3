/*
 * Robolectric tests of the doctor's message screens against StubServer's seeded data.
 * MainActivity's message tab and the DoctorMessage activity must list the doctor's
 * customer-to-doctor talks newest first. Chat must refuse empty text, keep unsent text when
 * sending fails, and show a sent reply after a refresh. Expected rows are computed from the Data
 * tables, not fixed, and rows, faults and outages a test adds itself are removed in finally
 * blocks.
 */
package com.landenia.jumeiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.landenia.jumeiyi.chat.Chat;
import com.landenia.jumeiyi.udoctor.DoctorMessage;
import com.landenia.jumeiyi.utils.GlobalApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest
{
	/**
	 * The doctor every test acts as. It is set as GlobalApplication.Sno in setUp and passed to
	 * Chat as doctorSno.
	 */
	static final String DOCTOR = "d0c70000-0000-4000-8000-000000000001";
	private static final String CUSTOMER_TO_DOCTOR = "20150213142231226";

	@Before
	public void setUp() throws Exception
	{
		Await.server();
		GlobalApplication.Sno = DOCTOR;
	}

	/** the doctor's customer-to-doctor messages, newest first, as the list should show them */
	private static List<JSONObject> customerMessages()
	{
		// Keeps DOCTOR's talks whose FromType is CUSTOMER_TO_DOCTOR and drops those with any other
		// FromType. The rest are ordered by CreateDt, newest first.
		List<JSONObject> rows = Data.where("talks", "DoctorSno", DOCTOR);
		rows.removeIf(talk -> !CUSTOMER_TO_DOCTOR.equals(talk.optString("FromType")));
		return Data.newestFirst(rows, "CreateDt");
	}

	private static void assertShowsMessages(ListView list)
	{
		List<JSONObject> messages = customerMessages();
		for (int i = 0; i < messages.size(); i++)
		{
			View row = Await.row(list, i);
			JSONObject customer = Data.find("customers", "Sno", messages.get(i).optString("CustomerSno"));
			assertEquals(Data.name(customer), Await.text(row, R.id.name));
			assertEquals(messages.get(i).optString("CreateDt"), Await.text(row, R.id.date));
			// An IsReturn of "1" shows 已回复. Any other value shows 未回复, including a missing one,
			// since optString gives "" for it.
			assertEquals("1".equals(messages.get(i).optString("IsReturn")) ? "已回复" : "未回复", Await.text(row, R.id.state));
			assertEquals(messages.get(i).optString("TextInfo"), Await.text(row, R.id.content));
		}
	}

	@Test
	public void messageTabListsConversationsAndOpensChat()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getDoctorTabs().setVisibility(View.VISIBLE);
		StubServer.cleartext.clear();
		activity.findViewById(R.id.tab_message).performClick();
		Await.until(() -> activity.findViewById(R.id.listview) != null);
		ListView list = Await.list(activity, R.id.listview, customerMessages().size());
		Await.overHttps("GetDoctorCustomerTalkData");
		// At least four matching talks are expected in the seed, so the row-by-row check below
		// cannot pass on an empty list.
		assertTrue(list.getAdapter().getCount() >= 4);
		assertShowsMessages(list);

		JSONObject first = customerMessages().get(0);
		// Row 0 is the newest talk, so the started Chat must carry that talk's customer and the
		// doctor's Sno.
		shadowOf(list).performItemClick(0);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals(DOCTOR, chat.getStringExtra("doctorSno"));
		assertEquals(first.optString("CustomerSno"), chat.getStringExtra("customerSno"));
	}

	@Test
	public void messageTabLeftBeforeTheReplyStillFillsItsList()
	{
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.getDoctorTabs().setVisibility(View.VISIBLE);
		activity.findViewById(R.id.tab_message).performClick();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// The activity is destroyed before the reply arrives. The list captured above must still
		// receive an adapter with every expected row.
		controller.pause().stop().destroy();
		Await.until(() -> list.getAdapter() != null);
		assertEquals(customerMessages().size(), list.getAdapter().getCount());
	}

	@Test
	public void doctorMessageListsTheSameConversations() throws Exception
	{
		StubServer.cleartext.clear();
		DoctorMessage activity = Robolectric.buildActivity(DoctorMessage.class).setup().get();
		assertShowsMessages(Await.list(activity, R.id.listview, customerMessages().size()));
		Await.overHttps("GetDoctorCustomerTalkData");

		// more messages than a page: the first 100 are shown
		JSONArray talks = Data.table("talks");
		int seeded = talks.length();
		try
		{
			for (int i = 0; i < 100; i++)
				talks.put(new JSONObject(customerMessages().get(0).toString()).put("Sno", "page-" + i));
			Await.list(Robolectric.buildActivity(DoctorMessage.class).setup().get(), R.id.listview, 100);
		}
		finally
		{
			// Removes at index seeded until the table is back to its seeded length, which drops
			// the 100 copies appended at the end.
			while (talks.length() > seeded)
				talks.remove(seeded);
		}

		StubServer.faults.add("GetDoctorCustomerTalkData");
		try
		{
			DoctorMessage failed = Robolectric.buildActivity(DoctorMessage.class).setup().get();
			// With the call faulted, the test waits a fixed two seconds and then expects the list
			// to have been given no adapter at all.
			long end = System.currentTimeMillis() + 2000;
			Await.until(() -> System.currentTimeMillis() > end);
			assertNull(((ListView) failed.findViewById(R.id.listview)).getAdapter());
		}
		finally
		{
			StubServer.faults.remove("GetDoctorCustomerTalkData");
		}
	}

	private static Chat chatWith(String customerSno)
	{
		Intent intent = new Intent().putExtra("doctorSno", DOCTOR).putExtra("customerSno", customerSno)
				.putExtra("fromType", CUSTOMER_TO_DOCTOR).putExtra("title", "与客户交谈中");
		return Robolectric.buildActivity(Chat.class, intent).setup().get();
	}

	private static int conversationSize(String customerSno)
	{
		List<JSONObject> rows = Data.where("talks", "DoctorSno", DOCTOR);
		// Counts talks in either direction between DOCTOR and this customer, because FromType is
		// not filtered here.
		rows.removeIf(talk -> !customerSno.equals(talk.optString("CustomerSno")));
		return rows.size();
	}

	@Test
	public void sentMessageIsStoredAndShowsAfterRefresh()
	{
		String customerSno = customerMessages().get(0).optString("CustomerSno");
		int before = conversationSize(customerSno);
		Chat chat = chatWith(customerSno);
		ListView list = Await.list(chat, R.id.listView, before);

		((EditText) chat.findViewById(R.id.message)).setText("术后第三天可以洗脸吗？");
		try
		{
			// The send call is down, so the text must stay in the field and no talk must be
			// stored.
			StubServer.down.add("SendDoctorCustomerTalkData");
			chat.findViewById(R.id.send).performClick();
			CustomerCentreTest.settle();
		}
		finally
		{
			StubServer.down.remove("SendDoctorCustomerTalkData");
		}
		assertEquals("术后第三天可以洗脸吗？", ((EditText) chat.findViewById(R.id.message)).getText().toString());
		assertEquals(before, conversationSize(customerSno));

		StubServer.cleartext.clear();
		((EditText) chat.findViewById(R.id.message)).setText("术后第三天可以洗脸吗？可以");
		chat.findViewById(R.id.send).performClick();
		// A working send stores exactly one talk and empties the field; both results are polled
		// for.
		Await.until(() -> conversationSize(customerSno) == before + 1);
		Await.until(() -> "".equals(((EditText) chat.findViewById(R.id.message)).getText().toString()));
		Await.overHttps("SendDoctorCustomerTalkData");

		// Clicking the message field is what the test uses to reload the list. The new talk is
		// then the last row, at index before.
		chat.findViewById(R.id.message).performClick();
		Await.until(() -> list.getAdapter().getCount() == before + 1);
		View last = Await.row(list, before);
		assertEquals("术后第三天可以洗脸吗？可以", Await.text(last, R.id.to_content));
		assertEquals(View.VISIBLE, last.findViewById(R.id.to).getVisibility());
		assertEquals(View.GONE, last.findViewById(R.id.from).getVisibility());
	}

	@Test
	public void emptyMessageIsRefused()
	{
		int before = Data.table("talks").length();
		Chat chat = chatWith(customerMessages().get(0).optString("CustomerSno"));
		chat.findViewById(R.id.send).performClick();
		assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
		assertEquals(before, Data.table("talks").length());
	}
}
