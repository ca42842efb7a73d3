/*
 * Part of the stand-in backend (stubs/server): the login by phone and SMS code. GetAuthCode makes a random code for
 * the phone and keeps it in the table authCodes, standing in for the SMS (it is logged, never sent back to the app);
 * CheckLogin3 accepts the last code sent to that phone, or the test code 7698 that the app relies on.
 */
package stubserver;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

class Accounts
{
	static final String TEST_CODE = "7698";
	private static final Random random = new Random();

	static void register()
	{
		StubServer.SOAP.put("GetAuthCode", Accounts::authCode);
		StubServer.SOAP.put("CheckLogin3", Accounts::login);
	}

	static boolean isPhone(String phone)
	{
		return phone.matches("^((13)|(15)|(18)|(17))\\d{9}$");
	}

	/**
	 * the user with this phone, registered when the phone is new: a doctor for userType CommomDoctor (the only type
	 * the app sends) or none (GetAuthCode sends none), else a customer
	 */
	static JSONObject user(String phone, String userType, String recommendNo) throws Exception
	{
		boolean doctor = userType.isEmpty() || "CommomDoctor".equals(userType);
		String table = doctor ? "doctors" : "customers", phoneKey = doctor ? "Phone" : "CellPhone";
		JSONObject user = Data.find(table, phoneKey, phone);
		if (user == null)
		{
			user = new JSONObject().put("Sno", Data.newSno()).put("TrueName", "").put(phoneKey, phone).put("PicSrc", "")
					.put("RecommendNo", recommendNo).put("CreateDt", Data.now());
			Data.table(table).put(user);
		}
		return user;
	}

	/** sends (stores and logs) a new code; ret = the Sno of the phone's user */
	static JSONObject authCode(Request r) throws Exception
	{
		String phone = r.get("phoneNo");
		if (!isPhone(phone))
			return Data.fail("手机号码不正确").put("ret", "");
		String code = String.format("%04d", random.nextInt(10000));
		Data.table("authCodes").put(new JSONObject().put("Phone", phone).put("Code", code).put("CreateDt", Data.now()));
		StubServer.log("SMS to " + phone + ": 验证码 " + code);
		return Data.ok().put("ret", user(phone, "", "").optString("Sno"));
	}

	static JSONObject login(Request r) throws Exception
	{
		String phone = r.get("phoneNo"), code = r.get("authCode");
		List<JSONObject> sent = Data.where("authCodes", "Phone", phone);
		boolean lastSent = !sent.isEmpty() && code.equals(sent.get(sent.size() - 1).optString("Code"));
		if (!isPhone(phone) || !lastSent && !TEST_CODE.equals(code))
			return Data.fail("验证码错误").put("ret", "");
		return Data.ok().put("ret", user(phone, r.get("userType"), r.get("recommendNo")).optString("Sno"));
	}
}
