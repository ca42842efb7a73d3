/*
 * Part of the stand-in backend (stubs/server): the "more" area: the user agreement (a news item), feedback, the
 * special offers and an offer's web page (QiangGou.aspx).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class More
{
	static void register()
	{
		StubServer.SOAP.put("GetNewsDataBySno", More::news);
		StubServer.SOAP.put("AddSuggestion", More::suggest);
		StubServer.SOAP.put("GetBeautifyProductSaleData", More::sales);
	}

	static JSONObject news(Request r) throws Exception
	{
		JSONArray infoData = new JSONArray();
		for (JSONObject news : Data.where("news", "Sno", r.get("infoSno")))
			infoData.put(Data.pick(news, "Sno", "Title", "Contents"));
		return new JSONObject().put("infoData", infoData);
	}

	static JSONObject suggest(Request r) throws Exception
	{
		if (r.get("contents").isEmpty())
			return Data.fail("内容不能为空");
		Data.table("suggestions").put(new JSONObject().put("Sno", Data.newSno()).put("ManType", r.get("manType"))
				.put("ManSno", Data.customer(r.get("manSno"))).put("TypeNo", r.get("typeNo"))
				.put("Contents", r.get("contents")).put("CreateDt", Data.now()));
		return Data.ok();
	}

	private static String field(JSONObject row, String key)
	{
		return row == null ? "" : row.optString(key);
	}

	/** a sale item with the names of its product, doctor and hospital */
	static JSONObject sale(JSONObject item) throws Exception
	{
		JSONObject product = Data.find("products", "Sno", item.optString("ProductSno"));
		return Data.pick(item, "BeginDate", "BookDt", "Contents", "DoctorSno", "IsCanUse", "MarketPrice", "Price",
				"ProBookAmoumt", "ProductSno", "Sno", "Title")
				.put("BeautifyProName", field(product, "ProName")).put("BeautifyProPic", Data.pic(field(product, "PicSrc")))
				.put("DoctorName", field(Data.find("doctors", "Sno", item.optString("DoctorSno")), "TrueName"))
				.put("HospitalName", field(Data.find("hospitals", "Sno", item.optString("HospitalSno")), "HospitalName"));
	}

	/** the special offers, newest first, one page */
	static JSONObject sales(Request r) throws Exception
	{
		JSONArray rows = new JSONArray();
		for (JSONObject item : Data.page(Data.newestFirst(Data.where("saleItems", "Sno", null), "BeginDate"),
				r.get("strPageindex"), r.get("strPagesize")))
			rows.put(sale(item));
		return new JSONObject().put("beautifyProductSaleData", rows);
	}

	/** an offer's page (QiangGou.aspx?sno=) */
	static String salePage(Request r) throws Exception
	{
		JSONObject item = Data.find("saleItems", "Sno", r.get("sno"));
		if (item == null)
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>特价活动</title></head><body><p>没有这个活动</p></body></html>";
		JSONObject sale = sale(item);
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + sale.optString("Title") + "</title></head><body>"
				+ "<h2>" + sale.optString("Title") + "</h2>"
				+ "<img src=\"" + sale.optString("BeautifyProPic") + "\" style=\"width:100%\">"
				+ "<p>" + sale.optString("Contents") + "</p>"
				+ "<p>项目：" + sale.optString("BeautifyProName") + "　医生：" + sale.optString("DoctorName")
				+ "　医院：" + sale.optString("HospitalName") + "</p>"
				+ "<p>原价：￥" + sale.optString("MarketPrice") + "　特价：￥" + sale.optString("Price")
				+ "（预约金￥" + sale.optString("ProBookAmoumt") + "）</p>"
				+ "<p>活动开始：" + sale.optString("BeginDate") + "　预约时间：" + sale.optString("BookDt") + "</p>"
				+ "<p>" + ("0".equals(sale.optString("IsCanUse")) ? "活动已结束" : "活动正在进行中") + "</p>"
				+ "</body></html>";
	}
}
