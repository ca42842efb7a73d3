/*
 * Part of the stand-in backend (stubs/server): doctor-customer chat messages.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Talk
{
	static final String CUSTOMER_TO_DOCTOR = "20150213142231226";
	static final String DOCTOR_TO_CUSTOMER = "20150213142252612";

	static void register()
	{
		StubServer.SOAP.put("GetDoctorCustomerTalkData", Talk::get);
		StubServer.SOAP.put("SendDoctorCustomerTalkData", Talk::send);
	}

	/** a doctor's messages: one conversation with customerSno, else every message of one direction */
	static JSONObject get(Request r) throws Exception
	{
		String fromType = r.get("fromType").isEmpty() ? CUSTOMER_TO_DOCTOR : r.get("fromType");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject talk : Data.where("talks", "DoctorSno", r.get("doctorSno")))
			if (r.get("customerSno").isEmpty() ? fromType.equals(talk.optString("FromType"))
					: Data.customer(r.get("customerSno")).equals(talk.optString("CustomerSno")))
				rows.add(talk);
		JSONArray ret = new JSONArray();
		for (JSONObject talk : Data.page(Data.newestFirst(rows, "CreateDt"), r.get("strPageindex"), r.get("strPagesize")))
		{
			JSONObject customer = Data.find("customers", "Sno", talk.optString("CustomerSno"));
			JSONObject doctor = Data.find("doctors", "Sno", talk.optString("DoctorSno"));
			ret.put(Data.pick(talk, "CreateDt", "CustomerSno", "DoctorSno", "FileType", "FromType", "IsReturn",
					"PicSrc", "Sno", "TextInfo", "VideoSrc", "VoiceSrc")
					.put("CustomerName", Data.name(customer))
					.put("CustomerPic", customer == null ? "" : customer.optString("PicSrc"))
					.put("DoctorName", doctor == null ? "" : doctor.optString("TrueName"))
					.put("DoctorPic", doctor == null ? "" : doctor.optString("PicSrc")));
		}
		return new JSONObject().put("ret", ret);
	}

	/** stores a message; a doctor's answer marks the customer's earlier messages as replied */
	static JSONObject send(Request r) throws Exception
	{
		if (r.get("textInfo").isEmpty())
			return Data.fail("消息不能为空");
		String customerSno = Data.customer(r.get("customerSno"));
		if (DOCTOR_TO_CUSTOMER.equals(r.get("fromType")))
			for (JSONObject talk : Data.where("talks", "DoctorSno", r.get("doctorSno")))
				if (customerSno.equals(talk.optString("CustomerSno")) && CUSTOMER_TO_DOCTOR.equals(talk.optString("FromType")))
					talk.put("IsReturn", "1");
		String sno = Data.newSno();
		Data.table("talks").put(new JSONObject().put("Sno", sno).put("DoctorSno", r.get("doctorSno"))
				.put("CustomerSno", customerSno).put("FromType", r.get("fromType")).put("FileType", r.get("fileType"))
				.put("TextInfo", r.get("textInfo")).put("PicSrc", "").put("VideoSrc", "").put("VoiceSrc", "")
				.put("IsReturn", "0").put("CreateDt", Data.now()));
		return Data.ok().put("ret", sno);
	}
}
