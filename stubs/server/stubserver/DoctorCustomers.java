/*
 * Part of the stand-in backend (stubs/server): a doctor's customers, the customer card with its order lines, the
 * doctor's follow mark on a customer, and the doctor's customer groups.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class DoctorCustomers
{
	static final String[] CUSTOMER_KEYS = {"Address", "AgeCount", "AgeType", "BirthDay", "CellPhone", "CreateBy",
			"CreateDt", "DoctorSno", "FirstSearchWord", "InfoId", "IosToken", "IsCanUse", "LastChangeBy", "LastChangeDt",
			"LevelSno", "NickName", "PicSrc", "PointCount", "Remark", "SexType", "Sno", "TrueName"};

	static void register()
	{
		StubServer.SOAP.put("GetCustomerByDoctorSno", DoctorCustomers::byLetter);
		StubServer.GO.put("doctor.customerlist.go", DoctorCustomers::list);
		StubServer.GO.put("doctor.getcustomer.go", DoctorCustomers::card);
		StubServer.GO.put("doctor.getbeautifylist.go", DoctorCustomers::orderLines);
		StubServer.GO.put("doctor.isfollowed.go", r -> followed(r, false));
		StubServer.GO.put("doctor.following.go", r -> followed(r, true));
		StubServer.GO.put("doctor.getgrouplist.go", DoctorCustomers::groups);
		StubServer.GO.put("doctor.getdoctorgroup.go", DoctorCustomers::group);
		StubServer.GO.put("doctor.savegroup.go", DoctorCustomers::saveGroup);
		StubServer.GO.put("doctor.deletegroup.go", DoctorCustomers::deleteGroup);
		StubServer.GO.put("doctor.savecustomergroup.go", DoctorCustomers::saveCustomerGroup);
	}

	static String letter(JSONObject customer)
	{
		return customer.optString("FirstSearchWord").toUpperCase();
	}

	/** customers by initial letter, A..Z, those without one ("#") last */
	static List<JSONObject> byInitial(List<JSONObject> customers)
	{
		List<JSONObject> sorted = new ArrayList<JSONObject>(customers);
		sorted.sort((a, b) -> (letter(a).isEmpty() ? "~" : letter(a)).compareTo(letter(b).isEmpty() ? "~" : letter(b)));
		return sorted;
	}

	/** the customers the doctor has served: those with an order detail of the doctor */
	static List<JSONObject> served(String doctorSno)
	{
		Set<String> snos = new LinkedHashSet<String>();
		for (JSONObject detail : Data.where("orderDetails", "DoctorSno", doctorSno))
			snos.add(detail.optString("CustomerSno"));
		return customers(snos);
	}

	static List<JSONObject> customers(Iterable<?> snos)
	{
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Object sno : snos)
			if (Data.find("customers", "Sno", String.valueOf(sno)) != null)
				rows.add(Data.find("customers", "Sno", String.valueOf(sno)));
		return rows;
	}

	/** names of the products the customer bought from the doctor, comma-separated */
	static String products(String customerSno, String doctorSno)
	{
		Set<String> names = new LinkedHashSet<String>();
		for (JSONObject detail : Data.where("orderDetails", "CustomerSno", customerSno))
			if (doctorSno.equals(detail.optString("DoctorSno")))
				names.add(Data.find("products", "Sno", detail.optString("ProductSno")).optString("ProName"));
		return String.join(",", names);
	}

	/** SOAP: the doctor's customers, optionally of one initial letter */
	static JSONObject byLetter(Request r) throws Exception
	{
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject customer : byInitial(served(r.get("doctorSno"))))
			if (r.get("firstWord").isEmpty() || r.get("firstWord").equalsIgnoreCase(letter(customer)))
				rows.add(Data.pick(customer, CUSTOMER_KEYS).put("BuyProductNames",
						products(customer.optString("Sno"), r.get("doctorSno"))));
		return new JSONObject().put("customerData", new JSONArray(Data.page(rows, r.get("strPageindex"), r.get("strPagesize"))));
	}

	/** the doctor's patients of a group: "serviced" (and "") the served ones, else a custom group's members */
	static JSONObject list(Request r) throws Exception
	{
		String doctorSno = r.get("docsno");
		List<JSONObject> customers = served(doctorSno);
		if (!r.get("group").isEmpty() && !"serviced".equals(r.get("group")))
		{
			JSONObject group = doctorGroup(doctorSno, r.get("group"));
			customers = group == null ? new ArrayList<JSONObject>() : customers(members(group));
		}
		JSONArray data = new JSONArray();
		for (JSONObject c : byInitial(customers))
			data.put(new JSONObject().put("sno", c.optString("Sno")).put("infoid", c.optString("InfoId"))
					.put("truename", c.optString("TrueName")).put("nickname", c.optString("NickName"))
					.put("agecount", c.optString("AgeCount")).put("birthday", c.optString("BirthDay"))
					.put("address", c.optString("Address")).put("sextype", c.optString("SexType"))
					.put("iscanuse", c.optString("IsCanUse")).put("remark", c.optString("Remark"))
					.put("createdt", c.optString("CreateDt")).put("createby", c.optString("CreateBy"))
					.put("lastchangedt", c.optString("LastChangeDt")).put("lastchangeby", c.optString("LastChangeBy"))
					.put("picsrc", c.optString("PicSrc")).put("levelsno", c.optString("LevelSno"))
					.put("pointcount", c.optString("PointCount")).put("pinyin", letter(c)).put("firstsearchword", letter(c))
					.put("doctorsno", c.optString("DoctorSno")).put("agetype", c.optString("AgeType"))
					.put("iostoken", c.optString("IosToken")).put("cellphone", c.optString("CellPhone"))
					.put("buyproductnames", products(c.optString("Sno"), doctorSno)));
		return Data.ok().put("data", data);
	}

	/** one order line as the customer card and the order list show it */
	static JSONObject orderLine(JSONObject detail) throws Exception
	{
		JSONObject order = Data.find("orders", "Sno", detail.optString("OrderSno"));
		JSONObject product = Data.find("products", "Sno", detail.optString("ProductSno"));
		JSONObject proType = Data.find("proTypes", "EnumNo", product.optString("ProTypeNo"));
		return new JSONObject().put("beautifysno", order.optString("Sno")).put("beautifyid", order.optString("InfoId"))
				.put("orderno", order.optString("OrderNo")).put("totalamoumt", order.optString("totalamoumt"))
				.put("customersno", detail.optString("CustomerSno")).put("status", order.optString("status"))
				.put("typeno", order.optString("typeno")).put("paysno", order.optString("paysno"))
				.put("beautifyremark", order.optString("Remark")).put("beautitydetailsno", detail.optString("Sno"))
				.put("beautifydetailid", detail.optString("InfoId")).put("productsno", product.optString("Sno"))
				.put("buycount", detail.optString("buycount")).put("productname", product.optString("ProName"))
				.put("buyprice", detail.optString("buyprice")).put("amoumt", detail.optString("Amoumt"))
				.put("producttype", proType == null ? "" : proType.optString("EnumName"))
				.put("beautifydetailremark", detail.optString("Remark")).put("isevaluate", detail.optString("isevaluate"))
				.put("evaluatedt", detail.optString("EvaluateDt")).put("evaluatelevel", detail.optString("EvaluateLevel"))
				.put("evaluatecontents", detail.optString("EvaluateContents"))
				.put("evaluatereturncontents", detail.optString("EvaluateReturnContents"))
				.put("truename", detail.optString("TrueName")).put("phoneno", detail.optString("PhoneNo"))
				.put("nowstate", detail.optString("NowState")).put("createdt", detail.optString("CreateDt"));
	}

	/** the customer card: profile, the doctor's group holding the customer, order lines with the doctor */
	static JSONObject card(Request r) throws Exception
	{
		JSONObject customer = Data.find("customers", "Sno", Data.customer(r.get("customersno")));
		if (customer == null)
			return Data.fail("客户不存在");
		String groupname = "";
		for (JSONObject group : Data.where("groups", "DoctorSno", r.get("doctorsno")))
			if (groupname.isEmpty() && members(group).contains(customer.optString("Sno")))
				groupname = group.optString("groupname");
		JSONArray lines = new JSONArray();
		for (JSONObject detail : Data.newestFirst(Data.where("orderDetails", "CustomerSno", customer.optString("Sno")), "CreateDt"))
			if (r.get("doctorsno").equals(detail.optString("DoctorSno")))
				lines.put(orderLine(detail));
		return Data.ok().put("data", new JSONObject().put("truename", Data.name(customer))
				.put("logincellphone", customer.optString("CellPhone")).put("groupname", groupname)
				.put("picsrc", customer.optString("PicSrc")).put("sextype", customer.optString("SexType"))
				.put("beautitylist", lines));
	}

	/** all order lines of one customer */
	static JSONObject orderLines(Request r) throws Exception
	{
		JSONArray lines = new JSONArray();
		for (JSONObject detail : Data.newestFirst(Data.where("orderDetails", "CustomerSno", Data.customer(r.get("customersno"))), "CreateDt"))
			lines.put(orderLine(detail));
		return lines.length() == 0 ? Data.fail("没有数据！") : Data.ok().put("data", lines);
	}

	/** reads, or toggles, the doctor's follow mark on the customer; state is the mark */
	static JSONObject followed(Request r, boolean toggle) throws Exception
	{
		String customerSno = Data.customer(r.get("customersno"));
		JSONArray follows = Data.table("doctorFollows");
		int found = -1;
		for (int i = 0; i < follows.length(); i++)
			if (r.get("doctorsno").equals(follows.getJSONObject(i).optString("DoctorSno"))
					&& customerSno.equals(follows.getJSONObject(i).optString("CustomerSno")))
				found = i;
		if (toggle && found >= 0)
			follows.remove(found);
		else if (toggle)
			follows.put(new JSONObject().put("DoctorSno", r.get("doctorsno")).put("CustomerSno", customerSno));
		boolean on = toggle ? found < 0 : found >= 0;
		return new JSONObject().put("state", on ? "1" : "0").put("msg", on ? "已关注" : "已取消关注");
	}

	static List<String> members(JSONObject group)
	{
		List<String> snos = new ArrayList<String>();
		JSONArray members = group.optJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			snos.add(members.optString(i));
		return snos;
	}

	static JSONObject doctorGroup(String doctorSno, String groupid)
	{
		JSONObject group = Data.find("groups", "groupid", groupid);
		return group != null && doctorSno.equals(group.optString("DoctorSno")) ? group : null;
	}

	/** the doctor's custom groups with their member counts */
	static JSONObject groups(Request r) throws Exception
	{
		JSONArray data = new JSONArray();
		for (JSONObject group : Data.where("groups", "DoctorSno", r.get("doctorsno")))
			data.put(Data.pick(group, "groupid", "groupname").put("groupnum", String.valueOf(members(group).size())));
		return data.length() == 0 ? Data.fail("暂无分组") : Data.ok().put("data", data);
	}

	/** one group with a page of its members */
	static JSONObject group(Request r) throws Exception
	{
		JSONObject group = doctorGroup(r.get("doctorsno"), r.get("groupid"));
		if (group == null)
			return Data.fail("分组不存在");
		JSONArray users = new JSONArray();
		for (JSONObject c : Data.page(customers(members(group)), r.get("toPage"), r.get("Count_per_Page")))
			users.put(new JSONObject().put("customersno", c.optString("Sno")).put("truename", c.optString("TrueName"))
					.put("nickname", c.optString("NickName")).put("picsrc", c.optString("PicSrc")));
		return Data.ok().put("data", new JSONObject().put("groupname", group.optString("groupname")).put("userlist", users));
	}

	/** creates a group (no groupid) or renames one; its members become the customers sent */
	static JSONObject saveGroup(Request r) throws Exception
	{
		if (r.get("groupname").isEmpty())
			return Data.fail("请输入分组名称！");
		JSONObject group = doctorGroup(r.get("doctorsno"), r.get("groupid"));
		if (group == null && !r.get("groupid").isEmpty())
			return Data.fail("分组不存在");
		if (group == null)
			Data.table("groups").put(group = new JSONObject().put("groupid", Data.newSno()).put("DoctorSno", r.get("doctorsno")));
		Set<String> members = new LinkedHashSet<String>();
		for (String sno : r.get("customers").split(","))
			if (!sno.isEmpty() && !"null".equals(sno))
				members.add(sno);
		group.put("groupname", r.get("groupname")).put("members", new JSONArray(members));
		return Data.ok().put("msg", "保存成功").put("groupid", group.optString("groupid"));
	}

	static JSONObject deleteGroup(Request r) throws Exception
	{
		JSONObject group = doctorGroup(r.get("doctorsno"), r.get("groupid"));
		if (group == null)
			return Data.fail("分组不存在");
		JSONArray groups = Data.table("groups");
		for (int i = groups.length() - 1; i >= 0; i--)
			if (groups.getJSONObject(i) == group)
				groups.remove(i);
		return Data.ok().put("msg", "删除成功");
	}

	/** puts the customer in one of the doctor's groups and out of the doctor's other groups */
	static JSONObject saveCustomerGroup(Request r) throws Exception
	{
		String customerSno = Data.customer(r.get("customersno"));
		JSONObject target = doctorGroup(r.get("doctorsno"), r.get("groupid"));
		if (target == null || Data.find("customers", "Sno", customerSno) == null)
			return Data.fail("分组不存在");
		for (JSONObject group : Data.where("groups", "DoctorSno", r.get("doctorsno")))
		{
			List<String> members = members(group);
			members.remove(customerSno);
			if (group == target)
				members.add(customerSno);
			group.put("members", new JSONArray(members));
		}
		return Data.ok().put("msg", "更新分组成功");
	}
}
