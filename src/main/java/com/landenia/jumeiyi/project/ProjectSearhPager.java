/*
 * Shows search results passed in by the launching activity, with no network request of its own.
 * The searchResult intent extra holds JSON whose proData array becomes a single list of projects.
 * Tapping a row opens ProjectWebView on that project's page.
 */
package com.landenia.jumeiyi.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.landenia.jumeiyi.ProjectWebView;
import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.ProjectList2Adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSearhPager extends Activity implements OnClickListener,
		OnItemClickListener {
	private ListView listView;
	private ImageView back;
	private List<Map<String, String>> listData;
	private ProjectList2Adapter listAdapter;
	private Handler handler;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.project_search);
		listView = (ListView) findViewById(R.id.project_search_list);
		back = (ImageView) findViewById(R.id.back);

		// A parse error is only logged. listData may then hold the rows read so far, but no
		// adapter is set, so the list stays empty.
		try {
			JSONObject jsonObject = new JSONObject(getIntent().getStringExtra(
					"searchResult"));
			Log.e(">SearchPagerData<<<<<<<<<<<<<",
					getIntent().getStringExtra("searchResult"));
			// Rows keep ProName, ProSno and ProTypeNo, the same keys the category screen stores
			// for ProjectList2Adapter.
			listData = new ArrayList<Map<String, String>>();
			JSONArray jsonArray = jsonObject.getJSONArray("proData");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("ProName", object.getString("ProName"));
				map.put("ProSno", object.getString("ProSno"));
				map.put("ProTypeNo", object.getString("ProTypeNo"));
				listData.add(map);
			}

			listAdapter = new ProjectList2Adapter(getBaseContext(), listData);
			listView.setAdapter(listAdapter);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		listView.setOnItemClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes listData directly because the adapter is built from listData and never
		// replaced. The page address ends with the row's ProSno, and the title is its ProName.
		intent = new Intent(getBaseContext(), ProjectWebView.class);
		intent.putExtra("webViewUrl",
				"http://service.example/Front/TextPage/MrTextPage.aspx?productSno="
						+ listData.get(position).get("ProSno"));
		intent.putExtra("Title", listData.get(position).get("ProName"));
		startActivity(intent);
	}

}
