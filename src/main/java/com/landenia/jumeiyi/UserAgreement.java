package com.landenia.jumeiyi;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the "Contents" HTML of the agreement, which arrives as a JSON string in the
 * "stringGetNewsDataBySno" extra.
 */
public class UserAgreement extends Activity implements View.OnClickListener{

	private ImageView back;
	private TextView text;
	private String stringGetNewsDataBySno;
	// shown empty when no agreement could be read
	private String contents = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_agreement_layout);
		back = (ImageView) findViewById(R.id.back);
		text = (TextView) findViewById(R.id.text);
		
		stringGetNewsDataBySno = getIntent().getStringExtra("stringGetNewsDataBySno");
		try {
			// a missing extra (the agreement not fetched yet) reads as "null", which is no JSON object
			JSONObject jsonObject = new JSONObject(String.valueOf(stringGetNewsDataBySno));
			JSONArray listArray = jsonObject.getJSONArray("infoData");
			// Each pass overwrites contents, so only the last element of "infoData" is displayed.
			for (int i = 0; i < listArray.length(); i++) {
				JSONObject project = listArray.getJSONObject(i);
				contents = project.getString("Contents");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Spanned sp = Html.fromHtml(contents);
		text.setText(sp);
		// LinkMovementMethod makes the links in the rendered HTML clickable.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setTextColor(getResources().getColor(R.color.black));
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

}
