/*
 * Part of the stand-in backend (stubs/server): the customers' home page and beauty logs: the home feed of a city with
 * its banners and top projects, a customer's logs with their pictures and comments, every log, a new comment, a
 * doctor's free and booked times on one date, closing a time on a date, and a booking (an order with one order
 * detail) from the booking form or from a special offer.
 */
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Home
{
	static void register()
	{
		StubServer.SOAP.put("GetCustomerDefaultPageData3", Home::homePage);
		StubServer.SOAP.put("GetCustomerBeautifyLogData", Home::customerLogs);
		StubServer.SOAP.put("GetAllCustomerBeautifyLogData", Home::allLogs);
		StubServer.SOAP.put("AddLogDiscussData", Home::discuss);
		StubServer.SOAP.put("GetDoctorTimeSetBySno", Home::dayTimes);
		StubServer.SOAP.put("SetDoctorTime", Home::setDayTime);
		StubServer.SOAP.put("AddBeautifyProductSaleData", Home::book);
	}

	/** a log with its owner, doctor, hospital and product, as every log list reads it */
	static JSONObject logRow(JSONObject log) throws Exception
	{
		JSONObject owner = Data.find("customers", "Sno", log.optString("OwnSno"));
		JSONObject doctor = Data.find("doctors", "Sno", log.optString("DoctorSno"));
		JSONObject product = Data.find("products", "Sno", log.optString("ProductSno"));
		return Data.pick(log, "CityName", "ClickCount", "Contents", "CreateDt", "DoctorSno", "HospitalSno", "OwnSno",
				"ProductSno", "Sno")
				.put("DiscussCount", String.valueOf(Data.where("logDiscussions", "LogSno", log.optString("Sno")).size()))
				.put("TrueName", Data.name(owner)).put("CustomerName", Data.name(owner))
				.put("UserPicSrc", Data.pic(Data.pick(owner, "PicSrc").optString("PicSrc")))
				.put("CusPicSrc", Data.pic(Data.pick(owner, "PicSrc").optString("PicSrc")))
				.put("DoctorName", Data.pick(doctor, "TrueName").optString("TrueName"))
				.put("HospitalName", Catalog.hospitalName(log))
				.put("ProName", Data.pick(product, "ProName").optString("ProName"))
				.put("ProDescription", Data.pick(product, "Description").optString("Description"))
				.put("PicSrc", Data.pic(log.optString("PicSrc"))).put("PicSrc2", Data.pic(log.optString("PicSrc2")));
	}

	static JSONArray logRows(List<JSONObject> logs, Request r) throws Exception
	{
		JSONArray out = new JSONArray();
		for (JSONObject log : Data.page(Data.newestFirst(logs, "CreateDt"), r.get("strPageindex"), r.get("strPagesize")))
			out.put(logRow(log));
		return out;
	}

	/**
	 * The home page: the logs of a city (cityName, else the city of cityTypeNo; every log unless isGetCityData is
	 * "1"), newest first, the banners and the top projects.
	 */
	static JSONObject homePage(Request r) throws Exception
	{
		String city = r.get("cityName");
		if (city.isEmpty())
			city = Data.pick(Data.find("cities", "EnumNo", r.get("cityTypeNo")), "CityName").optString("CityName");
		JSONArray focusData = new JSONArray(), proTopData = new JSONArray();
		for (JSONObject banner : Data.where("banners", "DireUrl", null))
			focusData.put(Data.pick(banner, "DireUrl").put("PicSrc", Data.pic(banner.optString("PicSrc"))));
		for (JSONObject top : Data.where("topProducts", "ProductSno", null))
			proTopData.put(Data.pick(top, "Title").put("InfoSno", top.optString("ProductSno"))
					.put("PicSrc", Data.pic(top.optString("PicSrc"))));
		List<JSONObject> logs = Data.where("logs", "CityName", "1".equals(r.get("isGetCityData")) ? city : null);
		return new JSONObject().put("pushLogData", logRows(logs, r)).put("focusData", focusData).put("proTopData", proTopData);
	}

	/** a customer's logs ("" for every customer's), each with its pictures by SeqNo and its comments, oldest first */
	static JSONObject customerLogs(Request r) throws Exception
	{
		String owner = r.get("customerSno").isEmpty() ? null : Data.customer(r.get("customerSno"));
		JSONArray out = new JSONArray();
		for (JSONObject log : Data.page(Data.newestFirst(Data.where("logs", "OwnSno", owner), "CreateDt"),
				r.get("strPageindex"), r.get("strPagesize")))
		{
			List<JSONObject> pictures = Data.where("logPictures", "LogSno", log.optString("Sno"));
			pictures.sort(Comparator.comparingInt((JSONObject picture) -> picture.optInt("SeqNo")));
			JSONArray logPicData = new JSONArray();
			for (JSONObject picture : pictures)
				logPicData.put(Data.pick(picture, "CusSno", "PicDesc", "SeqNo", "TypeNo")
						.put("OwnerSno", log.optString("Sno")).put("PicSrc", Data.pic(picture.optString("PicSrc"))));
			List<JSONObject> comments = Data.where("logDiscussions", "LogSno", log.optString("Sno"));
			comments.sort(Comparator.comparing((JSONObject comment) -> comment.optString("CreateDt")));
			JSONArray logDiscussData = new JSONArray();
			for (JSONObject comment : comments)
			{
				JSONObject author = Data.find("customers", "Sno", comment.optString("CustomerSno"));
				logDiscussData.put(Data.pick(comment, "Contents").put("TrueName",
						Data.name(author != null ? author : Data.find("doctors", "Sno", comment.optString("CustomerSno")))));
			}
			out.put(logRow(log).put("LogPicData", logPicData).put("LogDiscussData", logDiscussData));
		}
		return new JSONObject().put("customerBeautifyLogData", out);
	}

	static JSONObject allLogs(Request r) throws Exception
	{
		return new JSONObject().put("customerBeautifyLogData", logRows(Data.where("logs", "Sno", null), r));
	}

	/** a comment on a log by the logged-in user (customerSno: a customer's, or the app's login, a doctor's) */
	static JSONObject discuss(Request r) throws Exception
	{
		String customerSno = Data.customer(r.get("customerSno"));
		if (Data.find("logs", "Sno", r.get("logSno")) == null
				|| Data.find("customers", "Sno", customerSno) == null && DoctorCentre.doctor(customerSno) == null)
			return Data.fail("日志或客户不存在");
		if (r.get("contents").isEmpty())
			return Data.fail("评论内容不能为空");
		Data.table("logDiscussions").put(new JSONObject().put("Sno", Data.newSno()).put("LogSno", r.get("logSno"))
				.put("CustomerSno", customerSno).put("Contents", r.get("contents")).put("CreateDt", Data.now()));
		return Data.ok();
	}

	/** yearCount, monthCount and dayCount as "yyyy-MM-dd"; "" when they make no date */
	static String date(Request r)
	{
		try
		{
			return DoctorCentre.date(r.get("yearCount") + "-" + r.get("monthCount") + "-" + r.get("dayCount"));
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** the doctor's open times on a "yyyy-MM-dd" date: the weekday's grid less the weekday's and date's closed times */
	static List<String[]> openTimes(String doctorSno, String date) throws Exception
	{
		Calendar day = Calendar.getInstance();
		day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		String week = String.valueOf((day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
		List<JSONObject> closed = DoctorCentre.closedSlots(doctorSno, week);
		closed.addAll(closedOn(doctorSno, date));
		List<String[]> open = DoctorCentre.weekSlots();
		open.removeIf(slot -> closed.stream()
				.anyMatch(c -> slot[0].equals(c.optString("HourCount")) && slot[1].equals(c.optString("MinuteCount"))));
		return open;
	}

	static List<JSONObject> closedOn(String doctorSno, String date)
	{
		List<JSONObject> rows = Data.where("closedDateSlots", "DoctorSno", doctorSno);
		rows.removeIf(slot -> !date.equals(slot.optString("Date")));
		return rows;
	}

	/** the order details booked with the doctor at a time ("yyyy-MM-dd", or "yyyy-MM-dd HH:mm") */
	static List<JSONObject> booked(String doctorSno, String time)
	{
		List<JSONObject> rows = Data.where("orderDetails", "DoctorSno", doctorSno);
		rows.removeIf(detail -> !detail.optString("BookDt").startsWith(time));
		return rows;
	}

	/** a doctor's open times on a date (timeData) and the times already booked on it (ret) */
	static JSONObject dayTimes(Request r) throws Exception
	{
		String doctorSno = r.get("doctorSno"), date = date(r);
		JSONArray ret = new JSONArray();
		if (DoctorCentre.doctor(doctorSno) == null || date.isEmpty())
			return Data.fail("医生或日期无效").put("timeData", new JSONArray()).put("ret", ret);
		for (JSONObject detail : booked(doctorSno, date + " "))
		{
			String[] time = detail.optString("BookDt").substring(11).split(":");
			ret.put(new JSONObject().put("HourCount", time[0]).put("MinuteCount", time[1]));
		}
		JSONArray timeData = new JSONArray();
		for (String[] slot : openTimes(doctorSno, date))
			timeData.put(new JSONObject().put("HourCount", slot[0]).put("MinuteCount", slot[1]));
		return Data.ok().put("timeData", timeData).put("ret", ret);
	}

	/** setType "1" closes the doctor's time on that date, "0" opens it again; without a date nothing can be stored */
	static JSONObject setDayTime(Request r) throws Exception
	{
		String doctorSno = r.get("doctorSno"), date = date(r), hour = r.get("hourCount"), minute = r.get("minuteCount");
		if (date.isEmpty())
			return Data.fail("缺少日期");
		if (DoctorCentre.doctor(doctorSno) == null)
			return Data.fail("医生不存在");
		if (!DoctorCentre.isWeekSlot(hour, minute) || !r.get("setType").matches("[01]"))
			return Data.fail("时间设置无效");
		JSONArray table = Data.table("closedDateSlots");
		for (int i = table.length() - 1; i >= 0; i--)
		{
			JSONObject slot = table.getJSONObject(i);
			if (doctorSno.equals(slot.optString("DoctorSno")) && date.equals(slot.optString("Date"))
					&& hour.equals(slot.optString("HourCount")) && minute.equals(slot.optString("MinuteCount")))
				table.remove(i);
		}
		if ("1".equals(r.get("setType")))
			table.put(new JSONObject().put("DoctorSno", doctorSno).put("Date", date).put("HourCount", hour)
					.put("MinuteCount", minute));
		return Data.ok();
	}

	/** a booking time "yyyy-M-d H:mm" as "yyyy-MM-dd HH:mm"; "" when it is none */
	static String bookDt(String text)
	{
		try
		{
			SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d H:mm");
			in.setLenient(false);
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(in.parse(text));
		}
		catch (ParseException e)
		{
			return "";
		}
	}

	static String nextId(String table)
	{
		int last = 0;
		for (JSONObject row : Data.where(table, "Sno", null))
			last = Math.max(last, row.optInt("InfoId"));
		return String.valueOf(last + 1);
	}

	/** the customer of customerSno, else the one with the phone, else a new customer with the typed name and phone */
	static JSONObject customer(Request r, String doctorSno) throws Exception
	{
		JSONObject customer = Data.find("customers", "Sno", Data.customer(r.get("customerSno")));
		if (customer == null)
			customer = Data.find("customers", "CellPhone", r.get("phoneNo"));
		if (customer != null)
			return customer;
		String sno = Data.newSno(), now = Data.now();
		customer = Data.pick(null, "Address", "AgeCount", "AgeType", "BirthDay", "FirstSearchWord", "IosToken", "NickName",
				"Remark", "SexType").put("Sno", sno).put("InfoId", nextId("customers")).put("TrueName", r.get("trueName"))
				.put("CellPhone", r.get("phoneNo")).put("PicSrc", "upload/customer/" + sno + ".png").put("IsCanUse", "1")
				.put("CreateDt", now).put("CreateBy", "app").put("LastChangeDt", now).put("LastChangeBy", "app")
				.put("LevelSno", "1").put("PointCount", "0").put("DoctorSno", doctorSno);
		Data.table("customers").put(customer);
		return customer;
	}

	/**
	 * A booking: one order with one order detail (NowState "1"). With saleSno (a special offer) the product, doctor,
	 * hospital, time and amount are the sale item's; else the doctor, hospital (by Sno), product and a free time
	 * of the booking form. The amount is the booking amount (ProBookAmoumt).
	 */
	static JSONObject book(Request r) throws Exception
	{
		if (r.get("trueName").isEmpty() || r.get("phoneNo").isEmpty())
			return Data.fail("请补全信息");
		JSONObject sale = Data.find("saleItems", "Sno", r.get("saleSno")), product;
		String doctorSno, hospitalSno, time, price, amount;
		if (!r.get("saleSno").isEmpty())
		{
			if (sale == null || "0".equals(sale.optString("IsCanUse")))
				return Data.fail("活动不存在或已结束");
			product = Data.find("products", "Sno", sale.optString("ProductSno"));
			doctorSno = sale.optString("DoctorSno");
			hospitalSno = sale.optString("HospitalSno");
			time = sale.optString("BookDt");
			price = sale.optString("Price");
			amount = sale.optString("ProBookAmoumt");
		}
		else
		{
			JSONObject doctor = DoctorCentre.doctor(r.get("doctorSno"));
			product = Data.find("products", "Sno", r.get("proSno"));
			time = bookDt(r.get("bookDt"));
			if (doctor == null || product == null && !r.get("proSno").isEmpty())
				return Data.fail("医生或项目不存在");
			String chosen = time;
			if (time.isEmpty() || openTimes(doctor.optString("Sno"), time.substring(0, 10)).stream()
					.noneMatch(slot -> chosen.endsWith(" " + slot[0] + ":" + slot[1])))
				return Data.fail("请选择医生的出诊时间");
			if (!booked(doctor.optString("Sno"), time).isEmpty())
				return Data.fail("该时段已被预约");
			JSONObject hospital = Data.find("hospitals", "Sno", r.get("hospitalSno"));
			doctorSno = doctor.optString("Sno");
			hospitalSno = hospital == null ? doctor.optString("HospitalSno") : hospital.optString("Sno");
			price = product == null ? "0" : product.optString("SellPrice");
			amount = product == null ? "0" : product.optString("ProBookAmoumt");
		}
		JSONObject customer = customer(r, doctorSno);
		String orderSno = Data.newSno(), detailSno = Data.newSno(), now = Data.now(), orderId = nextId("orders");
		Data.table("orders").put(new JSONObject().put("Sno", orderSno)
				.put("OrderNo", "JM" + now.substring(0, 10).replace("-", "") + orderId.substring(1)).put("InfoId", orderId)
				.put("CustomerSno", customer.optString("Sno")).put("totalamoumt", price)
				.put("status", "1").put("typeno", "1").put("paysno", "").put("Remark", "").put("CreateDt", now));
		Data.table("orderDetails").put(Data.pick(null, "EvaluateContents", "EvaluateDt", "EvaluateLevel",
				"EvaluateReturnContents", "Remark").put("Sno", detailSno).put("InfoId", nextId("orderDetails"))
				.put("OrderSno", orderSno).put("CustomerSno", customer.optString("Sno"))
				.put("ProductSno", product == null ? "" : product.optString("Sno")).put("DoctorSno", doctorSno)
				.put("HospitalSno", hospitalSno).put("buycount", "1").put("buyprice", price).put("Amoumt", amount)
				.put("BookDt", time).put("NowState", "1").put("IsCare", "0").put("TrueName", r.get("trueName"))
				.put("PhoneNo", r.get("phoneNo")).put("IsUseCoupon", "1".equals(r.get("isUseCoupon")) ? "1" : "0")
				.put("CreateDt", now).put("isevaluate", "0").put("IsReturnEvaluate", "0"));
		return Data.ok().put("msg", "预约成功").put("ret", detailSno);
	}
}
