/*
 * Part of the stand-in backend (stubs/server): the customer centre: the customer's profile, today's reminders,
 * coupons, bookings, and the customer's own beauty logs (list, write with pictures, delete).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Customers
{
	static void register()
	{
		StubServer.SOAP.put("GetCustomerCenterData", Customers::profile);
		StubServer.SOAP.put("SendCustomerCenterData", Customers::saveProfile);
		StubServer.SOAP.put("GetCustomerBeautifyOrderNoticeData", Customers::notices);
		StubServer.SOAP.put("GetCouponData", r -> coupons(r, Data.where("coupons", "CustomerSno", "")));
		StubServer.SOAP.put("GetCustomerCouponData", Customers::heldCoupons);
		StubServer.SOAP.put("GetCustomerBookOrderData", Customers::bookings);
		StubServer.SOAP.put("GetMyCustomerBeautifyLogData", Customers::logs);
		StubServer.SOAP.put("AddCustomerBeautifyLogData", Customers::addLog);
		StubServer.SOAP.put("DeleteCustomerBeautifyLogBySno", Customers::deleteLog);
	}

	static JSONObject customer(Request r)
	{
		return Data.find("customers", "Sno", Data.customer(r.get("customerSno")));
	}

	/** the profile as one element (none for an unknown customer) */
	static JSONObject profile(Request r) throws Exception
	{
		JSONObject c = customer(r);
		JSONArray data = new JSONArray();
		if (c != null)
			data.put(Data.pick(c, "AgeCount", "AgeType", "CellPhone", "SexType").put("Name", c.optString("TrueName"))
					.put("PicSrc", Data.pic(c.optString("PicSrc"))));
		return new JSONObject().put("customerData", data);
	}

	static JSONObject saveProfile(Request r) throws Exception
	{
		JSONObject c = customer(r);
		if (c == null)
			return Data.fail("客户不存在");
		if (r.get("trueName").trim().isEmpty())
			return Data.fail("姓名不能为空");
		c.put("TrueName", r.get("trueName")).put("SexType", r.get("sexType")).put("AgeCount", r.get("ageCount"))
				.put("AgeType", r.get("ageType")).put("CellPhone", r.get("cellPhone")).put("LastChangeDt", Data.now());
		return Data.ok();
	}

	/** the customer's care messages whose notice period holds the day sent (any day when none), latest start last */
	static JSONObject notices(Request r) throws Exception
	{
		String day;
		try
		{
			day = DoctorCentre.date(r.get("noticeDt"));
		}
		catch (java.text.ParseException e)
		{
			return Data.fail("日期无效");
		}
		List<JSONObject> rows = Data.where("cares", "CustomerSno", Data.customer(r.get("customerSno")));
		rows.removeIf(care -> !day.isEmpty() && (day.compareTo(care.optString("NoticeDt")) < 0
				|| !care.optString("NoticeEndDt").isEmpty() && day.compareTo(care.optString("NoticeEndDt")) > 0)
				|| !r.get("doctorSno").isEmpty() && !r.get("doctorSno").equals(care.optString("DoctorSno"))
				|| !r.get("orderDetailSno").isEmpty() && !r.get("orderDetailSno").equals(care.optString("OrderDetailSno")));
		rows.sort(Comparator.comparing(care -> care.optString("NoticeDt")));
		JSONArray ret = new JSONArray();
		for (JSONObject care : Data.page(rows, r.get("strPageindex"), r.get("strPagesize")))
			ret.put(Data.pick(care, "Sno", "DoctorSno", "OrderDetailSno", "TextInfo", "NoticeDt", "NoticeEndDt", "CreateDt"));
		return new JSONObject().put("ret", ret);
	}

	/** the coupons the customer holds, of one type (every type when none is sent) */
	static JSONObject heldCoupons(Request r) throws Exception
	{
		List<JSONObject> rows = Data.where("coupons", "CustomerSno", Data.customer(r.get("customerSno")));
		rows.removeIf(coupon -> !r.get("typeNo").isEmpty() && !r.get("typeNo").equals(coupon.optString("TypeNo")));
		return coupons(r, rows);
	}

	/** a page of coupons (the catalogue rows have no holder) */
	static JSONObject coupons(Request r, List<JSONObject> rows) throws Exception
	{
		JSONArray data = new JSONArray();
		for (JSONObject coupon : Data.page(rows, r.get("strPageindex"), r.get("strPagesize")))
			data.put(Data.pick(coupon, "Amoumt", "BeginDate", "CouponName", "CouponSno", "EndDate", "ManSno", "NowState",
					"Sno", "UserType").put("CouponPicUrl", Data.pic(coupon.optString("CouponPicUrl"))));
		return new JSONObject().put("couponData", data);
	}

	/** the customer's order details, newest first */
	static JSONObject bookings(Request r) throws Exception
	{
		JSONArray data = new JSONArray();
		for (JSONObject d : Data.newestFirst(Data.where("orderDetails", "CustomerSno", Data.customer(r.get("customerSno"))), "CreateDt"))
		{
			JSONObject product = Data.find("products", "Sno", d.optString("ProductSno"));
			JSONObject doctor = Data.find("doctors", "Sno", d.optString("DoctorSno"));
			data.put(Data.pick(d, "Amoumt", "BookDt", "CreateDt", "EvaluateContents", "EvaluateReturnContents", "IsCare",
					"IsReturnEvaluate", "ProductSno", "Sno")
					.put("BookDoctorSno", d.optString("DoctorSno")).put("BookHospitalSno", d.optString("HospitalSno"))
					.put("DoctorName", doctor == null ? "" : doctor.optString("TrueName"))
					.put("HospitalName", Catalog.hospitalName(d)).put("OrderState", d.optString("NowState"))
					.put("PicSrc", product == null ? "" : Data.pic(product.optString("PicSrc")))
					.put("ProductorName", product == null ? "" : product.optString("ProName")));
		}
		return new JSONObject().put("customerOrderData", data);
	}

	/** the customer's own logs, newest first, under both keys its callers read */
	static JSONObject logs(Request r) throws Exception
	{
		JSONArray data = new JSONArray();
		for (JSONObject log : Data.newestFirst(Data.where("logs", "OwnSno", Data.customer(r.get("customerSno"))), "CreateDt"))
		{
			JSONObject customer = Data.find("customers", "Sno", log.optString("OwnSno"));
			JSONObject doctor = Data.find("doctors", "Sno", log.optString("DoctorSno"));
			JSONObject product = Data.find("products", "Sno", log.optString("ProductSno"));
			data.put(Data.pick(log, "CityName", "ClickCount", "Contents", "CreateDt", "DoctorSno", "HospitalSno",
					"ProductSno", "Sno")
					.put("CusPicSrc", customer == null ? "" : Data.pic(customer.optString("PicSrc")))
					.put("CustomerName", customer == null ? "" : customer.optString("TrueName"))
					.put("DiscussCount", String.valueOf(Data.where("logDiscussions", "LogSno", log.optString("Sno")).size()))
					.put("DoctorName", doctor == null ? "" : doctor.optString("TrueName"))
					.put("HospitalName", Catalog.hospitalName(log))
					.put("PicSrc", Data.pic(log.optString("PicSrc"))).put("PicSrc2", Data.pic(log.optString("PicSrc2")))
					.put("ProName", product == null ? "" : product.optString("ProName")));
		}
		return new JSONObject().put("customerBeautifyLogData", data).put("customerData", data);
	}

	/**
	 * a new log of the customer about the latest booking (its doctor, hospital and project); the pictures (base64,
	 * comma-separated) are stored under upload/log/: the first as PicSrc, the second as PicSrc2, the others as log pictures
	 */
	static JSONObject addLog(Request r) throws Exception
	{
		JSONObject c = customer(r);
		if (c == null)
			return Data.fail("客户不存在");
		if (r.get("contents").trim().isEmpty())
			return Data.fail("日志内容不能为空");
		List<byte[]> pictures = new ArrayList<byte[]>();
		try
		{
			for (String text : r.get("pictures").split(","))
				if (!text.trim().isEmpty())
					pictures.add(Base64.getMimeDecoder().decode(text.trim()));
		}
		catch (IllegalArgumentException e)
		{
			return Data.fail("图片无效");
		}
		String sno = Data.newSno();
		List<String> paths = new ArrayList<String>();
		for (byte[] picture : pictures)
		{
			paths.add("upload/log/" + sno + "-" + (paths.size() + 1) + ".jpg");
			Data.uploads.put(paths.get(paths.size() - 1), picture);
		}
		List<JSONObject> details = Data.newestFirst(Data.where("orderDetails", "CustomerSno", c.optString("Sno")), "CreateDt");
		JSONObject d = details.isEmpty() ? new JSONObject() : details.get(0);
		JSONObject hospital = Data.find("hospitals", "Sno", d.optString("HospitalSno"));
		JSONObject city = hospital == null ? null : Data.find("cities", "EnumNo", hospital.optString("CityNo"));
		Data.table("logs").put(new JSONObject().put("Sno", sno).put("OwnSno", c.optString("Sno"))
				.put("CityName", city == null ? "" : city.optString("CityName")).put("ClickCount", "0")
				.put("Contents", r.get("contents")).put("CreateDt", Data.now()).put("DoctorSno", d.optString("DoctorSno"))
				.put("HospitalSno", d.optString("HospitalSno")).put("ProductSno", d.optString("ProductSno"))
				.put("PicSrc", paths.size() > 0 ? paths.get(0) : "").put("PicSrc2", paths.size() > 1 ? paths.get(1) : ""));
		for (int i = 2; i < paths.size(); i++)
			Data.table("logPictures").put(new JSONObject().put("Sno", Data.newSno()).put("LogSno", sno)
					.put("CusSno", c.optString("Sno")).put("PicDesc", "").put("PicSrc", paths.get(i))
					.put("SeqNo", String.valueOf(i - 1)).put("TypeNo", "1"));
		return Data.ok().put("ret", sno);
	}

	/** deletes one of the customer's logs with its pictures and discussions */
	static JSONObject deleteLog(Request r) throws Exception
	{
		JSONObject log = Data.find("logs", "Sno", r.get("logSno"));
		if (log == null || !log.optString("OwnSno").equals(Data.customer(r.get("customerSno"))))
			return Data.fail("日志不存在");
		for (JSONObject picture : Data.where("logPictures", "LogSno", log.optString("Sno")))
			DoctorRecords.remove("logPictures", picture);
		for (JSONObject discussion : Data.where("logDiscussions", "LogSno", log.optString("Sno")))
			DoctorRecords.remove("logDiscussions", discussion);
		DoctorRecords.remove("logs", log);
		return Data.ok();
	}
}
