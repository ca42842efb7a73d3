/*
 * Part of the stand-in backend (stubs/server): the doctors and projects customers browse: the doctor list with its
 * filters, a doctor's page and the customer's follow, the project types, projects of a type, the name search, and
 * a project's web page (MrTextPage.aspx).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Catalog
{
	static void register()
	{
		StubServer.SOAP.put("GetDoctorByCity", Catalog::doctors);
		StubServer.SOAP.put("GetDoctorPageData", Catalog::doctorPage);
		StubServer.SOAP.put("CustomerFocusOnDoctor", Catalog::follow);
		StubServer.SOAP.put("DeleteCustomerFocusOnDoctor", Catalog::unfollow);
		StubServer.SOAP.put("GetProTypePageData", r -> new JSONObject().put("proTypeData", types("")));
		StubServer.SOAP.put("GetProPageData", Catalog::projectsOfType);
		StubServer.SOAP.put("GetProPageDataByProName", Catalog::search);
	}

	/** a doctor's projects: the products named in the doctor's ProSnos */
	static List<JSONObject> projects(JSONObject doctor)
	{
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String sno : doctor.optString("ProSnos").split(","))
			if (Data.find("products", "Sno", sno) != null)
				rows.add(Data.find("products", "Sno", sno));
		return rows;
	}

	static String hospitalName(JSONObject row)
	{
		JSONObject hospital = Data.find("hospitals", "Sno", row.optString("HospitalSno"));
		return hospital == null ? "" : hospital.optString("HospitalName");
	}

	/** the project types under a parent EnumNo ("" for the top level) */
	static JSONArray types(String parentNo) throws Exception
	{
		JSONArray out = new JSONArray();
		for (JSONObject type : Data.where("proTypes", "ParentNo", parentNo))
			out.put(Data.pick(type, "Description", "EnumName", "EnumNo", "Sno").put("PicSrc", Data.pic(type.optString("PicSrc"))));
		return out;
	}

	/** doctors by city (cityTypeNo) and project type (beautifyProType, a type or its parent), highest sortFile first */
	static JSONObject doctors(Request r) throws Exception
	{
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject doctor : Data.where("doctors", "CityNo", r.get("cityTypeNo").isEmpty() ? null : r.get("cityTypeNo")))
		{
			boolean ofType = r.get("beautifyProType").isEmpty();
			for (JSONObject product : projects(doctor))
			{
				JSONObject type = Data.find("proTypes", "EnumNo", product.optString("ProTypeNo"));
				ofType |= r.get("beautifyProType").equals(product.optString("ProTypeNo"))
						|| type != null && r.get("beautifyProType").equals(type.optString("ParentNo"));
			}
			if (ofType)
				rows.add(doctor);
		}
		if (!r.get("sortFile").isEmpty())
			rows.sort(Comparator.comparingDouble((JSONObject d) -> d.optDouble(r.get("sortFile"), 0)).reversed());
		JSONArray ret = new JSONArray();
		for (JSONObject doctor : rows)
			ret.put(Data.pick(doctor, "BestInfo", "BookCount", "CostFrom", "CostTo", "EvaluateCount", "OpenTalkType", "Sno", "TrueName")
					.put("HospitalName", hospitalName(doctor)).put("PicSrc", Data.pic(doctor.optString("PicSrc"))));
		JSONObject reply = new JSONObject().put("ret", ret);
		if ("1".equals(r.get("isGetRuleData")))
		{
			JSONArray cities = new JSONArray();
			for (JSONObject city : Data.where("cities", "EnumNo", null))
				cities.put(Data.pick(city, "EnumName", "EnumNo"));
			reply.put("cityTypeData", cities).put("beautifyProductTypeData", types(""));
		}
		return reply;
	}

	static boolean follows(String customerSno, String doctorSno)
	{
		for (JSONObject row : Data.where("focus", "DoctorSno", doctorSno))
			if (row.optString("CustomerSno").equals(customerSno))
				return true;
		return false;
	}

	/** a doctor's page: projects (most served first), whether the customer follows, the doctor, success cases */
	static JSONObject doctorPage(Request r) throws Exception
	{
		JSONObject doctor = Data.find("doctors", "Sno", r.get("doctorSno"));
		if (doctor == null)
			return Data.fail("没有这位医生");
		List<JSONObject> products = projects(doctor);
		products.sort(Comparator.comparingDouble((JSONObject p) -> p.optDouble("ServiceCount", 0)).reversed());
		JSONArray proData = new JSONArray();
		for (JSONObject product : products)
			proData.put(Data.pick(product, "Description", "ProBookAmoumt", "SellPrice", "ServiceCount")
					.put("BeautifyProName", product.optString("ProName"))
					.put("BeautifyProPic", Data.pic(product.optString("PicSrc")))
					.put("DoctorName", doctor.optString("TrueName")).put("DoctorSno", doctor.optString("Sno"))
					.put("ProTypeName", Data.pick(Data.find("proTypes", "EnumNo", product.optString("ProTypeNo")), "EnumName").optString("EnumName"))
					.put("ProductSno", product.optString("Sno")));
		JSONArray cases = new JSONArray();
		for (JSONObject successCase : Data.where("successCases", "DoctorSno", doctor.optString("Sno")))
			cases.put(Data.pick(successCase, "DoctorSno", "Remark", "Sno", "Title")
					.put("PicSrc", Data.pic(successCase.optString("PicSrc"))).put("PicSrc2", Data.pic(successCase.optString("PicSrc2"))));
		JSONObject basic = Data.pick(doctor, "OpenTalkType", "Qualification", "SocietyPostName", "PostName", "Contents")
				.put("PicSrc", Data.pic(doctor.optString("PicSrc"))).put("DoctorName", doctor.optString("TrueName"));
		return new JSONObject().put("proData", proData)
				.put("isFocus", follows(Data.customer(r.get("customerSno")), doctor.optString("Sno")) ? "1" : "0")
				.put("basicData", new JSONArray().put(basic)).put("hospitalName", hospitalName(doctor))
				.put("successCaseData", cases);
	}

	static JSONObject follow(Request r) throws Exception
	{
		String customerSno = Data.customer(r.get("customerSno"));
		if (Data.find("doctors", "Sno", r.get("doctorSno")) == null || customerSno.isEmpty())
			return Data.fail("没有这位医生或客户");
		if (!follows(customerSno, r.get("doctorSno")))
			Data.table("focus").put(new JSONObject().put("CustomerSno", customerSno).put("DoctorSno", r.get("doctorSno")));
		return Data.ok();
	}

	static JSONObject unfollow(Request r) throws Exception
	{
		String customerSno = Data.customer(r.get("customerSno"));
		JSONArray focus = Data.table("focus");
		for (int i = focus.length() - 1; i >= 0; i--)
			if (focus.getJSONObject(i).optString("CustomerSno").equals(customerSno)
					&& focus.getJSONObject(i).optString("DoctorSno").equals(r.get("doctorSno")))
				focus.remove(i);
		return Data.ok();
	}

	/** the sub-types of a type and every product of the type or its sub-types */
	static JSONObject projectsOfType(Request r) throws Exception
	{
		JSONArray subTypes = types(r.get("proTypeNo"));
		List<String> typeNos = new ArrayList<String>(Arrays.asList(r.get("proTypeNo")));
		for (int i = 0; i < subTypes.length(); i++)
			typeNos.add(subTypes.getJSONObject(i).optString("EnumNo"));
		JSONArray proData = new JSONArray();
		for (JSONObject product : Data.where("products", "Sno", null))
			if (typeNos.contains(product.optString("ProTypeNo")))
				proData.put(project(product));
		return new JSONObject().put("proTypeData", subTypes).put("proData", proData);
	}

	static JSONObject project(JSONObject product) throws Exception
	{
		return Data.pick(product, "ProName", "ProTypeNo").put("ProSno", product.optString("Sno"));
	}

	/** the products whose name holds proName */
	static JSONObject search(Request r) throws Exception
	{
		JSONArray proData = new JSONArray();
		for (JSONObject product : Data.where("products", "Sno", null))
			if (product.optString("ProName").contains(r.get("proName")))
				proData.put(project(product));
		return new JSONObject().put("totalCount", String.valueOf(proData.length())).put("proData", proData);
	}

	/** the web page of a product (MrTextPage.aspx?productSno=): self-contained HTML from its record */
	static String productPage(Request r)
	{
		JSONObject product = Data.find("products", "Sno", r.get("productSno"));
		if (product == null)
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>项目</title></head><body><p>没有这个项目</p></body></html>";
		JSONObject doctor = Data.find("doctors", "Sno", product.optString("DoctorSno"));
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + product.optString("ProName") + "</title></head><body>"
				+ "<h2>" + product.optString("ProName") + "</h2>"
				+ "<img src=\"" + Data.pic(product.optString("PicSrc")) + "\" style=\"width:100%\">"
				+ "<p>价格：￥" + product.optString("SellPrice") + "（预约金￥" + product.optString("ProBookAmoumt") + "）</p>"
				+ "<p>已服务 " + product.optString("ServiceCount") + " 人</p>"
				+ "<p>" + product.optString("Description") + "</p>"
				+ "<p>医生：" + (doctor == null ? "" : doctor.optString("TrueName")) + "　医院：" + hospitalName(product) + "</p>"
				+ "</body></html>";
	}
}
