/*
 * Part of the stand-in backend (stubs/server): the doctor centre: weekly clinic times, the doctor's profile and
 * privacy switches, the doctor header with its QR code, booked order details with their reviews, and care messages.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class DoctorCentre
{
	static final String OPEN_TALK = "150324165722007";

	static void register()
	{
		StubServer.SOAP.put("GetDoctorTimeSetBySnoAndWeek", DoctorCentre::weekTimes);
		StubServer.SOAP.put("SetDoctorTimeByWeek", DoctorCentre::setWeekTime);
		StubServer.SOAP.put("GetDoctorDetailInfoData", DoctorCentre::detailInfo);
		StubServer.SOAP.put("SendDoctorDetailInfoData", DoctorCentre::saveDetailInfo);
		StubServer.SOAP.put("GetDoctorDetailData", DoctorCentre::switches);
		StubServer.SOAP.put("SetOpenToOtherCus", DoctorCentre::setOpenToOtherCus);
		StubServer.SOAP.put("SetOpenTalk", DoctorCentre::setOpenTalk);
		StubServer.SOAP.put("GetDoctorInfo", DoctorCentre::info);
		StubServer.SOAP.put("GetEvaluateDoctorData", DoctorCentre::reviews);
		StubServer.SOAP.put("DoctorReplyEvaluate", DoctorCentre::reply);
		StubServer.SOAP.put("GetDoctorCusOrderData", DoctorCentre::orders);
		StubServer.SOAP.put("GetDoctorCareCustomerData", DoctorCentre::cares);
		StubServer.SOAP.put("SendCustomerCare", DoctorCentre::sendCare);
	}

	/** the weekly grid of every weekday: "09" "00" to "17" "30", every 30 minutes */
	static List<String[]> weekSlots()
	{
		List<String[]> slots = new ArrayList<String[]>();
		for (int hour = 9; hour < 18; hour++)
			for (String minute : new String[] {"00", "30"})
				slots.add(new String[] {(hour < 10 ? "0" : "") + hour, minute});
		return slots;
	}

	static boolean isWeekSlot(String hour, String minute)
	{
		for (String[] slot : weekSlots())
			if (slot[0].equals(hour) && slot[1].equals(minute))
				return true;
		return false;
	}

	/** the slots the doctor closed on one weekday (1 Monday .. 7 Sunday) */
	static List<JSONObject> closedSlots(String doctorSno, String week)
	{
		List<JSONObject> rows = Data.where("closedWeekSlots", "DoctorSno", doctorSno);
		rows.removeIf(slot -> !week.equals(slot.optString("WeekCount")));
		return rows;
	}

	static JSONObject weekTimes(Request r) throws Exception
	{
		String week = r.get("weekCount");
		JSONArray timeData = new JSONArray();
		JSONArray ret = new JSONArray();
		if (week.matches("[1-7]"))
		{
			for (String[] slot : weekSlots())
				timeData.put(new JSONObject().put("WeekCount", week).put("HourCount", slot[0]).put("MinuteCount", slot[1]));
			for (JSONObject slot : closedSlots(r.get("doctorSno"), week))
				ret.put(Data.pick(slot, "WeekCount", "HourCount", "MinuteCount"));
		}
		return new JSONObject().put("timeData", timeData).put("ret", ret);
	}

	/** setType "1" closes the weekly slot, "0" opens it again; repeating either changes nothing */
	static JSONObject setWeekTime(Request r) throws Exception
	{
		String doctorSno = r.get("doctorSno"), week = r.get("weekCount");
		String hour = r.get("hourCount"), minute = r.get("minuteCount");
		if (doctor(doctorSno) == null)
			return Data.fail("医生不存在");
		if (!week.matches("[1-7]") || !isWeekSlot(hour, minute) || !r.get("setType").matches("[01]"))
			return Data.fail("时间设置无效");
		JSONArray table = Data.table("closedWeekSlots");
		for (int i = table.length() - 1; i >= 0; i--)
		{
			JSONObject slot = table.getJSONObject(i);
			if (doctorSno.equals(slot.optString("DoctorSno")) && week.equals(slot.optString("WeekCount"))
					&& hour.equals(slot.optString("HourCount")) && minute.equals(slot.optString("MinuteCount")))
				table.remove(i);
		}
		if ("1".equals(r.get("setType")))
			table.put(new JSONObject().put("DoctorSno", doctorSno).put("WeekCount", week).put("HourCount", hour)
					.put("MinuteCount", minute));
		return Data.ok();
	}

	static JSONObject doctor(String sno)
	{
		return sno.isEmpty() ? null : Data.find("doctors", "Sno", sno);
	}

	static String hospitalName(JSONObject doctor)
	{
		JSONObject hospital = Data.find("hospitals", "Sno", doctor.optString("HospitalSno"));
		return hospital == null ? "" : hospital.optString("HospitalName");
	}

	/** the doctor's profile, specialties (products) and every product to choose from */
	static JSONObject detailInfo(Request r) throws Exception
	{
		JSONObject doctor = doctor(r.get("doctorSno"));
		JSONArray basicData = new JSONArray(), myProData = new JSONArray(), allProData = new JSONArray();
		for (JSONObject product : Data.where("products", "Sno", null))
			allProData.put(new JSONObject().put("Name", product.optString("ProName")).put("Sno", product.optString("Sno")));
		if (doctor == null)
			return Data.fail("医生不存在").put("basicData", basicData).put("hospitalName", "").put("myProData", myProData)
					.put("allProData", allProData);
		basicData.put(Data.pick(doctor, "TrueName", "PostName", "SocietyPostName", "Qualification", "District", "Contents",
				"SexType"));
		for (String sno : doctor.optString("ProSnos").split(","))
		{
			JSONObject product = Data.find("products", "Sno", sno);
			if (product != null)
				myProData.put(new JSONObject().put("ProName", product.optString("ProName")).put("ProSno", sno));
		}
		return Data.ok().put("basicData", basicData).put("hospitalName", hospitalName(doctor)).put("myProData", myProData)
				.put("allProData", allProData);
	}

	/** saves the edited profile and replaces the specialties with the known products of proSnos */
	static JSONObject saveDetailInfo(Request r) throws Exception
	{
		JSONObject doctor = doctor(r.get("doctorSno"));
		if (doctor == null)
			return Data.fail("医生不存在");
		List<String> proSnos = new ArrayList<String>();
		for (String sno : r.get("proSnos").split(","))
			if (Data.find("products", "Sno", sno.trim()) != null && !proSnos.contains(sno.trim()))
				proSnos.add(sno.trim());
		doctor.put("TrueName", r.get("trueName")).put("PostName", r.get("postName"))
				.put("SocietyPostName", r.get("societyPostName")).put("Qualification", r.get("qualification"))
				.put("District", r.get("district")).put("Contents", r.get("contents"))
				.put("SexType", "0".equals(r.get("sexType")) ? "0" : "1").put("ProSnos", String.join(",", proSnos));
		return Data.ok().put("msg", "保存成功");
	}

	static JSONObject switches(Request r) throws Exception
	{
		JSONObject doctor = doctor(r.get("doctorSno"));
		JSONArray doctorData = new JSONArray();
		if (doctor != null)
			doctorData.put(Data.pick(doctor, "IsOpenToOtherCus", "OpenTalkType"));
		return (doctor == null ? Data.fail("医生不存在") : Data.ok()).put("doctorData", doctorData);
	}

	static JSONObject setOpenToOtherCus(Request r) throws Exception
	{
		JSONObject doctor = doctor(r.get("doctorSno"));
		if (doctor == null)
			return Data.fail("医生不存在");
		if (!r.get("isOpen").matches("[01]"))
			return Data.fail("参数无效");
		doctor.put("IsOpenToOtherCus", r.get("isOpen"));
		return Data.ok();
	}

	/** isOpen "0" opens the consultation, "1" closes it */
	static JSONObject setOpenTalk(Request r) throws Exception
	{
		JSONObject doctor = doctor(r.get("doctorSno"));
		if (doctor == null)
			return Data.fail("医生不存在");
		if (!r.get("isOpen").matches("[01]"))
			return Data.fail("参数无效");
		doctor.put("OpenTalkType", "0".equals(r.get("isOpen")) ? OPEN_TALK : "");
		return Data.ok();
	}

	/** the doctor header: photo, name, QR code, hospital, customers served and order details */
	static JSONObject info(Request r) throws Exception
	{
		JSONObject doctor = doctor(r.get("doctorSno"));
		if (doctor == null)
			return Data.fail("医生不存在").put("basicData", new JSONArray()).put("hospitalName", "")
					.put("customersum", "0").put("ordersum", "0");
		List<JSONObject> details = Data.where("orderDetails", "DoctorSno", doctor.optString("Sno"));
		Set<String> customers = new HashSet<String>();
		for (JSONObject detail : details)
			customers.add(detail.optString("CustomerSno"));
		JSONObject basic = Data.pick(doctor, "Sno", "TrueName").put("PicSrc", Data.pic(doctor.optString("PicSrc")))
				.put("Qrcode", Data.pic(doctor.optString("Qrcode")));
		return Data.ok().put("basicData", new JSONArray().put(basic)).put("hospitalName", hospitalName(doctor))
				.put("customersum", String.valueOf(customers.size())).put("ordersum", String.valueOf(details.size()));
	}

	/** the doctor's order details, filtered by customer (when sent) and the wanted rows */
	static List<JSONObject> details(Request r, String state, boolean reviewed)
	{
		String customerSno = r.get("customerSno").isEmpty() ? "" : Data.customer(r.get("customerSno"));
		List<JSONObject> rows = Data.where("orderDetails", "DoctorSno", r.get("doctorSno"));
		rows.removeIf(detail -> !customerSno.isEmpty() && !customerSno.equals(detail.optString("CustomerSno"))
				|| !state.isEmpty() && !state.equals(detail.optString("NowState"))
				|| reviewed && !"1".equals(detail.optString("isevaluate")));
		return rows;
	}

	/** the 18 keys of an order detail as the doctor's lists read them */
	static JSONArray detailRows(List<JSONObject> rows, Request r) throws Exception
	{
		JSONArray out = new JSONArray();
		for (JSONObject detail : Data.page(rows, r.get("strPageindex"), r.get("strPagesize")))
		{
			JSONObject customer = Data.find("customers", "Sno", detail.optString("CustomerSno"));
			JSONObject order = Data.find("orders", "Sno", detail.optString("OrderSno"));
			JSONObject product = Data.find("products", "Sno", detail.optString("ProductSno"));
			JSONObject doctor = doctor(detail.optString("DoctorSno"));
			String name = customer == null ? "" : customer.optString("TrueName");
			String phone = customer == null ? "" : customer.optString("CellPhone");
			out.put(Data.pick(detail, "Amoumt", "BookDt", "EvaluateContents", "EvaluateDt", "EvaluateLevel",
					"EvaluateReturnContents", "IsCare", "IsReturnEvaluate", "NowState", "OrderSno", "Sno")
					.put("CusName", name.isEmpty() ? detail.optString("TrueName") : name)
					.put("CusPhone", phone.isEmpty() ? detail.optString("PhoneNo") : phone)
					.put("CusSno", detail.optString("CustomerSno"))
					.put("DoctorName", doctor == null ? "" : doctor.optString("TrueName"))
					.put("OrderNo", order == null ? "" : order.optString("OrderNo"))
					.put("OwnerSno", order == null ? "" : order.optString("CustomerSno"))
					.put("ProductName", product == null ? "" : product.optString("ProName")));
		}
		return out;
	}

	/** the doctor's booked order details, newest first */
	static JSONObject orders(Request r) throws Exception
	{
		return new JSONObject().put("customerOrderData",
				detailRows(Data.newestFirst(details(r, r.get("orderState"), false), "CreateDt"), r));
	}

	/** the doctor's reviewed order details, newest review first */
	static JSONObject reviews(Request r) throws Exception
	{
		return new JSONObject().put("evaluateDoctorData",
				detailRows(Data.newestFirst(details(r, "", true), "EvaluateDt"), r));
	}

	static JSONObject reply(Request r) throws Exception
	{
		JSONObject detail = Data.find("orderDetails", "Sno", r.get("orderDetailSno"));
		if (detail == null || !detail.optString("DoctorSno").equals(r.get("doctorSno")))
			return Data.fail("订单不存在");
		if (!"1".equals(detail.optString("isevaluate")))
			return Data.fail("客户尚未评价");
		if (r.get("replyInfo").isEmpty())
			return Data.fail("回复内容不能为空");
		detail.put("EvaluateReturnContents", r.get("replyInfo")).put("IsReturnEvaluate", "1");
		return Data.ok();
	}

	/** the care messages the doctor sent one customer (every customer when none is sent), newest first */
	static JSONObject cares(Request r) throws Exception
	{
		String customerSno = r.get("customerSno").isEmpty() ? "" : Data.customer(r.get("customerSno"));
		List<JSONObject> rows = Data.where("cares", "DoctorSno", r.get("doctorSno"));
		rows.removeIf(care -> !customerSno.isEmpty() && !customerSno.equals(care.optString("CustomerSno"))
				|| !r.get("fromType").isEmpty() && !r.get("fromType").equals(care.optString("FromType")));
		JSONArray ret = new JSONArray();
		for (JSONObject care : Data.page(Data.newestFirst(rows, "CreateDt"), r.get("strPageindex"), r.get("strPagesize")))
		{
			JSONObject customer = Data.find("customers", "Sno", care.optString("CustomerSno"));
			JSONObject doctor = doctor(care.optString("DoctorSno"));
			ret.put(Data.pick(care, "CreateDt", "CustomerSno", "DoctorSno", "FileType", "FromType", "IsReturn", "NoticeDt",
					"NoticeEndDt", "PicSrc", "Sno", "TextInfo", "VideoSrc", "VoiceSrc")
					.put("CustomerName", customer == null ? "" : customer.optString("TrueName"))
					.put("DoctorName", doctor == null ? "" : doctor.optString("TrueName")));
		}
		return new JSONObject().put("ret", ret);
	}

	/** a picked date "yyyy-M-d" as "yyyy-MM-dd"; none stays "" */
	static String date(String text) throws Exception
	{
		if (text.isEmpty())
			return "";
		SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
		in.setLenient(false);
		return new SimpleDateFormat("yyyy-MM-dd").format(in.parse(text));
	}

	/** stores a care message and marks the customer's order details with the doctor (or the one sent) as cared for */
	static JSONObject sendCare(Request r) throws Exception
	{
		String doctorSno = r.get("doctorSno"), customerSno = Data.customer(r.get("customerSno"));
		if (doctor(doctorSno) == null || Data.find("customers", "Sno", customerSno) == null)
			return Data.fail("医生或客户不存在");
		if (r.get("textInfo").isEmpty())
			return Data.fail("关怀内容不能为空");
		String noticeDt, noticeEndDt;
		try
		{
			noticeDt = date(r.get("noticeDt"));
			noticeEndDt = date(r.get("noticeEndDt"));
		}
		catch (java.text.ParseException e)
		{
			return Data.fail("日期无效");
		}
		String sno = Data.newSno();
		Data.table("cares").put(new JSONObject().put("Sno", sno).put("DoctorSno", doctorSno).put("CustomerSno", customerSno)
				.put("FromType", r.get("fromType")).put("FileType", r.get("fileType")).put("TextInfo", r.get("textInfo"))
				.put("PicSrc", "").put("VideoSrc", "").put("VoiceSrc", "").put("IsReturn", "0").put("CreateDt", Data.now())
				.put("NoticeDt", noticeDt).put("NoticeEndDt", noticeEndDt).put("OrderDetailSno", r.get("orderDetailSno")));
		for (JSONObject detail : Data.where("orderDetails", "DoctorSno", doctorSno))
			if (customerSno.equals(detail.optString("CustomerSno"))
					&& (r.get("orderDetailSno").isEmpty() || r.get("orderDetailSno").equals(detail.optString("Sno"))))
				detail.put("IsCare", "1");
		return Data.ok().put("ret", sno);
	}
}
