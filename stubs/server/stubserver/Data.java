/*
 * Part of the stand-in backend (stubs/server): the data, loaded from stubs/server/seed.json at start and changed
 * by the writing calls, and the helpers the methods share.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data
{
	public static final JSONObject db = load();
	/** uploaded files by their path (upload/...) */
	static final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

	private static JSONObject load()
	{
		try
		{
			return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed",
					"stubs/server/seed.json"))), StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("seed.json", e);
		}
	}

	public static JSONArray table(String name)
	{
		return db.optJSONArray(name);
	}

	/** the rows of the table whose key holds the value (every row when value is null) */
	public static List<JSONObject> where(String table, String key, String value)
	{
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray array = table(table);
		for (int i = 0; i < array.length(); i++)
			if (value == null || value.equals(array.optJSONObject(i).optString(key)))
				rows.add(array.optJSONObject(i));
		return rows;
	}

	public static JSONObject find(String table, String key, String value)
	{
		List<JSONObject> rows = where(table, key, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** a customer id as the app sends it: placeholders stand for the demo customer */
	public static String customer(String sno)
	{
		return db.optJSONObject("aliases").optString(sno, sno);
	}

	public static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String newSno()
	{
		return UUID.randomUUID().toString();
	}

	/** a stored picture path as the absolute URL that the app hands to the image loader */
	public static String pic(String path)
	{
		return path.isEmpty() || path.startsWith("http") ? path : "http://service.example/" + path;
	}

	/** rows ordered by a date text, newest first; rows of the same time keep their newest-added first */
	public static List<JSONObject> newestFirst(List<JSONObject> rows, String dateKey)
	{
		List<JSONObject> sorted = new ArrayList<JSONObject>(rows);
		Collections.reverse(sorted);
		sorted.sort((a, b) -> b.optString(dateKey).compareTo(a.optString(dateKey)));
		return sorted;
	}

	/** one page of rows; an empty or unreadable page size gives all */
	public static List<JSONObject> page(List<JSONObject> rows, String index, String size)
	{
		try
		{
			int count = Integer.parseInt(size);
			int from = Math.max(0, (Integer.parseInt(index.isEmpty() ? "1" : index) - 1) * count);
			return rows.subList(Math.min(from, rows.size()), Math.min(from + count, rows.size()));
		}
		catch (NumberFormatException e)
		{
			return rows;
		}
	}

	public static JSONObject ok() throws Exception
	{
		return new JSONObject().put("state", "1").put("msg", "");
	}

	public static JSONObject fail(String msg)
	{
		try
		{
			return new JSONObject().put("state", "0").put("msg", msg);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** a copy of the row's keys, "" where the row lacks one */
	public static JSONObject pick(JSONObject row, String... keys) throws Exception
	{
		JSONObject out = new JSONObject();
		for (String key : keys)
			out.put(key, row == null ? "" : row.optString(key));
		return out;
	}

	public static JSONArray array(List<JSONObject> rows)
	{
		return new JSONArray(rows);
	}

	/** a customer's shown name: the true name, else the nickname */
	public static String name(JSONObject customer)
	{
		if (customer == null)
			return "";
		return customer.optString("TrueName").isEmpty() ? customer.optString("NickName") : customer.optString("TrueName");
	}
}
