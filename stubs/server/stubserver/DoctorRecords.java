/*
 * Part of the stand-in backend (stubs/server): a doctor's bookings (order details) and their states, and the
 * medical history records with their uploaded pictures.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class DoctorRecords
{
	static void register()
	{
		StubServer.GO.put("doctor.getbeautifydetail.go", DoctorRecords::bookingDetail);
		StubServer.GO.put("doctor.savebeautitydetailnowstate.go", DoctorRecords::saveState);
		StubServer.GO.put("doctor.getmedicalhistorylist.go", DoctorRecords::records);
		StubServer.GO.put("doctor.getmedicalhistory.go", DoctorRecords::record);
		StubServer.GO.put("doctor.savemedicalhistory.go", DoctorRecords::saveRecord);
		StubServer.GO.put("doctor.deletemedicalhistory.go", DoctorRecords::deleteRecord);
		StubServer.GO.put("doctor.savemedicalhistoryimage.go", DoctorRecords::saveImage);
	}

	/** the doctor's order detail of that Sno, or null */
	static JSONObject detail(String doctorSno, String sno)
	{
		JSONObject detail = Data.find("orderDetails", "Sno", sno);
		return detail != null && doctorSno.equals(detail.optString("DoctorSno")) ? detail : null;
	}

	/** the header of the record upload screen: the booking with its customer and project */
	static JSONObject bookingDetail(Request r) throws Exception
	{
		JSONObject d = detail(r.get("doctorsno"), r.get("orderdetailsno"));
		if (d == null)
			return Data.fail("订单不存在");
		JSONObject customer = Data.find("customers", "Sno", d.optString("CustomerSno"));
		return Data.ok().put("data", new JSONObject().put("cusname", Data.name(customer))
				.put("cellphone", customer.optString("CellPhone")).put("bookdt", d.optString("BookDt"))
				.put("proname", Data.find("products", "Sno", d.optString("ProductSno")).optString("ProName"))
				.put("cussno", customer.optString("Sno")));
	}

	/** sets the order detail's state: 1 booked, 2 treated, 3 record uploaded */
	static JSONObject saveState(Request r) throws Exception
	{
		JSONObject d = detail(r.get("doctorsno"), r.get("orderdetailsno"));
		if (d == null)
			return Data.fail("订单不存在");
		if (!Arrays.asList("1", "2", "3").contains(r.get("nowstate")))
			return Data.fail("订单状态不正确");
		d.put("NowState", r.get("nowstate"));
		return Data.ok();
	}

	static List<JSONObject> images(String recordSno)
	{
		return Data.where("medicalImages", "medicalhistorysno", recordSno);
	}

	/** the doctor's records, of one order detail when given, newest first */
	static JSONObject records(Request r) throws Exception
	{
		JSONArray data = new JSONArray();
		for (JSONObject m : Data.newestFirst(Data.where("medicalHistories", "doctorsno", r.get("doctorsno")), "createdt"))
			if (r.get("beautitydetailsno").isEmpty() || r.get("beautitydetailsno").equals(m.optString("orderdetailsno")))
			{
				List<String> urls = new ArrayList<String>();
				for (JSONObject image : images(m.optString("sno")))
					urls.add(image.optString("url"));
				data.put(Data.pick(m, "sno", "infoid", "orderdetailsno", "cussno", "doctorsno", "content", "createdt")
						.put("imagelist", String.join(",", urls)));
			}
		return data.length() == 0 ? Data.fail("没有数据！") : Data.ok().put("data", data);
	}

	static JSONObject record(Request r) throws Exception
	{
		JSONObject m = Data.find("medicalHistories", "sno", r.get("medicalhistorysno"));
		if (m == null)
			return Data.fail("病历不存在");
		JSONArray images = new JSONArray();
		for (JSONObject image : images(m.optString("sno")))
			images.put(Data.pick(image, "sno", "url"));
		return Data.ok().put("data", new JSONObject().put("content", m.optString("content")).put("medicalhistoryimages", images));
	}

	static void remove(String table, JSONObject row)
	{
		JSONArray rows = Data.table(table);
		for (int i = rows.length() - 1; i >= 0; i--)
			if (rows.optJSONObject(i) == row)
				rows.remove(i);
	}

	/** creates a record (no medicalhistorysno) or updates its text; pictures not listed in images are dropped */
	static JSONObject saveRecord(Request r) throws Exception
	{
		if (r.get("content").isEmpty())
			return Data.fail("病历内容不能为空！");
		JSONObject m = Data.find("medicalHistories", "sno", r.get("medicalhistorysno"));
		if (m == null && !r.get("medicalhistorysno").isEmpty())
			return Data.fail("病历不存在");
		if (m == null)
		{
			JSONObject d = Data.find("orderDetails", "Sno", r.get("orderdetailsno"));
			String customerSno = !r.get("customersno").isEmpty() ? Data.customer(r.get("customersno"))
					: d == null ? "" : d.optString("CustomerSno");
			Data.table("medicalHistories").put(m = new JSONObject().put("sno", Data.newSno())
					.put("infoid", String.valueOf(70001 + Data.table("medicalHistories").length()))
					.put("orderdetailsno", r.get("orderdetailsno")).put("cussno", customerSno)
					.put("doctorsno", r.get("doctorsno")).put("createdt", Data.now()));
		}
		else
		{
			List<String> kept = Arrays.asList(r.get("images").split(","));
			for (JSONObject image : images(m.optString("sno")))
				if (!kept.contains(image.optString("sno")))
					remove("medicalImages", image);
			if (!r.get("orderdetailsno").isEmpty())
				m.put("orderdetailsno", r.get("orderdetailsno"));
		}
		m.put("content", r.get("content"));
		return Data.ok().put("msg", "保存成功").put("medicalhistorysno", m.optString("sno"));
	}

	static JSONObject deleteRecord(Request r) throws Exception
	{
		JSONObject m = Data.find("medicalHistories", "sno", r.get("medicalhistorysno"));
		if (m == null || !r.get("doctorsno").equals(m.optString("doctorsno")))
			return Data.fail("病历不存在");
		for (JSONObject image : images(m.optString("sno")))
			remove("medicalImages", image);
		remove("medicalHistories", m);
		return Data.ok().put("msg", "删除成功");
	}

	/** stores an uploaded picture of a record under upload/medical/, as a new picture or in place of one */
	static JSONObject saveImage(Request r) throws Exception
	{
		JSONObject m = Data.find("medicalHistories", "sno", r.get("medicalhistorysno"));
		if (m == null)
			return Data.fail("病历不存在");
		if (!r.files.containsKey("data"))
			return Data.fail("没有图片");
		JSONObject image = Data.find("medicalImages", "sno", r.get("medicalhistoryimagesno"));
		boolean added = image == null || !m.optString("sno").equals(image.optString("medicalhistorysno"));
		if (added)
			image = new JSONObject().put("sno", Data.newSno()).put("medicalhistorysno", m.optString("sno"));
		String url = "upload/medical/" + image.optString("sno") + "-" + r.fileNames.get("data").replaceAll("[^\\w.]", "");
		Data.uploads.put(url, r.files.get("data"));
		image.put("url", url);
		if (added)
			Data.table("medicalImages").put(image);
		return Data.ok().put("msg", "上传成功").put("sno", image.optString("sno")).put("url", url);
	}
}
