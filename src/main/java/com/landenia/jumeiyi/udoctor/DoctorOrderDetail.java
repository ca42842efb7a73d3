/*
 * Shows one booking for the signed-in doctor and lets them write a medical record with up to three
 * photos. onCreate reads the order number from the intent, and getData fills in name, phone, time
 * and project from the server and keeps the customer number. Save runs nowState, which posts the
 * new order state. If the server accepts it, postData saves the record text and the screen closes
 * without waiting. When postData succeeds, postImage uploads each photo against the returned
 * record number. The arr list of sno/url maps is shared by the picker callbacks, the thumbnail
 * strip and the upload steps, and pos tells images whether to replace an entry or append one.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.SelectImage;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DoctorOrderDetail extends Activity implements OnClickListener {

	private ImageView back;
	private TextView save;
	private TextView name;
	private TextView phone;
	private TextView project;
	private TextView datetime;
	private TextView extra;
	private EditText content;
	private Button addimage;

	private JSONObject data;
	/**
	 * Selected photos in display order, at most three. In each map, "sno" holds the server image
	 * number and is empty for new picks. "url" is a local file path or, when it contains
	 * "upload/", a server path.
	 */
	private List<Map<String, String>> arr;
	/**
	 * Record number returned by the save call. postImage sends it with every upload, so it must be
	 * set before postImage runs.
	 */
	private String medicalhistorysno;
	/**
	 * Filled from cussno by getData and sent by postData. It stays empty if save is pressed before
	 * the detail response arrives.
	 */
	private String customersno;
	private String beautifydetailsno;

	/**
	 * Request code shared by adding and replacing photos through SelectImage; onActivityResult
	 * matches on it.
	 */
	public static final int SELECT_PHOTO = 3;
	private Bitmap bm;
	/**
	 * Index of the photo being replaced, or -1 to append. The add button and thumbnail taps set it
	 * before the picker opens, and images reads it when the result comes back.
	 */
	private int pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_doctor_order_detail);

		this.back = (ImageView) super
				.findViewById(R.id.back);
		this.back.setOnClickListener(this);
		this.save =  (TextView) super
				.findViewById(R.id.save);
		this.save.setOnClickListener(this);
		this.addimage = (Button) super
				.findViewById(R.id.addimage);
		this.addimage.setOnClickListener(this);

		this.name = (TextView) super.findViewById(R.id.name);
		this.phone = (TextView) super.findViewById(R.id.phone);
		this.project = (TextView) super.findViewById(R.id.project);
		this.datetime = (TextView) super.findViewById(R.id.datetime);
		this.extra = (TextView) super.findViewById(R.id.extra);
		this.content = (EditText) super.findViewById(R.id.content);

		this.arr = new ArrayList<Map<String, String>>();

		pos = -1;
		// Order detail number from the caller; getData and every later post send it as
		// orderdetailsno.
		beautifydetailsno = this.getIntent().getStringExtra("beautifydetailsno");
		customersno = "";
		medicalhistorysno = "";
		this.getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.save:
			// An empty record is refused here, before any network call is made.
			if (!this.content.getText().equals("") && !this.content.getText().toString().isEmpty()) {
				this.nowState();
			} else {
				Utils.longToast(this.getBaseContext(), "病历不能为空！");
			}
			break;
		case R.id.addimage:
			// Back to append mode, so the chosen picture is added rather than replacing the
			// thumbnail tapped last.
			pos = -1;
			// Checked before opening the picker; images checks the limit again when the result
			// arrives.
			if (arr.size() >= 3) {
				Utils.shortToast(getBaseContext(), "最多能上传三张图片！");
				return;
			}
			try {
				Intent intent = new Intent(this, SelectImage.class);
				startActivityForResult(intent, SELECT_PHOTO);

			} catch (Exception ex) {
				Utils.shortToast(getBaseContext(), ex.getMessage());
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SELECT_PHOTO:
			// A cancelled pick leaves the list unchanged; the chosen path comes back in the
			// "photopath" extra.
			if (resultCode == RESULT_OK) {
				this.images(data.getStringExtra("photopath"));
			}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Applies a picked path to arr, then rebuilds the whole thumbnail strip from arr. An empty
	 * path skips the update and only redraws, which is how the long-press removal uses it.
	 */
	private void images(String path1) {
		if (!"".equals(path1)) {
			if (arr.contains(path1)) return;
			// With pos at 1, the second entry's url is overwritten but its sno is kept, so a
			// replaced server image keeps its number.
			if (pos != -1) {
				Map<String, String> m = arr.get(pos);
				m.put("url", path1);
				arr.set(pos, m);
			} else {
				if (arr.size() < 3) {
					Map<String, String> m = new HashMap<String, String>();
					m.put("sno", "");
					m.put("url", path1);
					arr.add(m);
				}
			}
		}
		try {
			LinearLayout lst = (LinearLayout) findViewById(R.id.imagelist);
			// All thumbnails are rebuilt on every call so the indexes captured in the listeners
			// below match arr.
			lst.removeAllViewsInLayout();
			for (int i = 0; i < arr.size(); i++) {
				// Copy of the loop index for the listeners. It stays correct only until arr
				// changes, which is why every change redraws the strip.
				final int _i = i;
				final String path = arr.get(i).get("url");
				
				ImageView im = new ImageView(this);
				// Sizes are raw pixels, not dp: 100x100 with a 10 px gap on the right.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, 100);
				lp.setMargins(0, 0, 10, 0);
				im.setLayoutParams(lp);
				im.setBackgroundColor(this.getResources().getColor(R.color.gainsboro));
				im.setPadding(3, 3, 3, 3);
				// A path containing "upload/" is a server image: a relative one gets the service
				// host put in front and is loaded through ImageLoader. Any other path is decoded
				// as a local file.
				if (path.toLowerCase().indexOf("upload/") != -1) {
					String url = path;
					if (url.toLowerCase().indexOf("http://") != 0) {
						url = "http://service.clinic.example/" + path;
					}
					ImageLoader.getInstance().displayImage(url, im, GlobalApplication.options);
				} else {
					try {
						Bitmap bm = null;
						BitmapFactory.Options bo = new BitmapFactory.Options();
						// inSampleSize 8 decodes at one eighth of width and height, so a 4000x3000
						// photo becomes 500x375, which is enough for a 100 px thumbnail and uses
						// far less memory.
						bo.inSampleSize = 8;
						bm = BitmapFactory.decodeFile(path, bo);
						if (bm != null) {
							im.setImageBitmap(bm);
						}
					} catch (Exception ex) {
						Utils.longToast(this.getBaseContext(), ex.getMessage());
					}
				}
				im.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tap means replace: remember this slot and reopen the picker.
						pos = _i;
						Intent intent = new Intent(getBaseContext(), SelectImage.class);
						startActivityForResult(intent, SELECT_PHOTO);
					}
				});
				im.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Long press deletes the slot, then redraws with an empty path, which
						// skips the add branch.
						pos = _i;
						arr.remove(pos);
						images("");
						return true;
					}
				});
				lst.addView(im);
			}
		} catch (Exception ex) {
			Utils.shortToast(getBaseContext(), ex.getMessage());
		}
	}

	/**
	 * Loads the order detail by doctor and order number and fills the header fields; it runs once,
	 * from onCreate.
	 */
	private void getData() {
		AsyncHttpClient aahc = new AsyncHttpClient();
		RequestParams rpm = new RequestParams();
		rpm.put("doctorsno", GlobalApplication.Sno);
		rpm.put("orderdetailsno", this.beautifydetailsno);
		Log.i(this.getClass().getName(), "https://service.clinic.example/doctor.getbeautifydetail.go?" + rpm.toString());

		aahc.post("https://service.clinic.example/doctor.getbeautifydetail.go", rpm, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { // 请求成功
				String context = new String(responseBody);
				try {
					JSONObject j = new JSONObject(context);
					// Server errors arrive as a non-empty ErrorCode inside a normal response, not
					// as an HTTP failure.
					if (!"".equals(j.getString("ErrorCode"))) {
						Log.e("Error", j.getString("ErrorCode") + "," + j.getString("ErrorMessage"));
						DoctorOrderDetail.this.finish();
					}

					JSONObject content = j.getJSONObject("Content");

					// state "0" means the request was refused, and msg holds the text to show.
					if ("0".equals(content.getString("state"))) {
						Utils.longToast(DoctorOrderDetail.this, content.getString("msg"));
						DoctorOrderDetail.this.finish();
					}

					JSONObject data = content.getJSONObject("data");

					DoctorOrderDetail.this.name.setText(data.getString("cusname"));
					DoctorOrderDetail.this.phone.setText(data.getString("cellphone"));
					DoctorOrderDetail.this.datetime.setText(data.getString("bookdt"));
					DoctorOrderDetail.this.project.setText(data.getString("proname"));

					// Kept for postData, which sends it as customersno.
					DoctorOrderDetail.this.customersno = data.getString("cussno");

				} catch (Exception ex) {
					// A missing key lands here and is only logged, so the fields stay blank.
					Log.e("json error", ex.getMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { // 请求失败
				Log.e("http error", error.getMessage());
			}

		});
	}

	/**
	 * Saves the record text, the customer number and the joined numbers of photos already on the
	 * server. On success it stores the returned record number and starts postImage.
	 */
	private void postData() {
		if ("".equals(this.content.getText()) || this.content.getText().toString().isEmpty()) return;

		AsyncHttpClient aahc = new AsyncHttpClient();
		RequestParams rpm = new RequestParams();
		rpm.put("medicalhistorysno", "");
		rpm.put("content", content.getText());
		rpm.put("doctorsno", GlobalApplication.Sno);
		rpm.put("orderdetailsno", this.beautifydetailsno);
		rpm.put("customersno", this.customersno);

		// Only non-empty sno values are joined: for snos "a", "", "c" the result is "a,c". New
		// photos have no sno yet and are uploaded later by postImage.
		String imagesSno = "";
		for (int i = 0; i < arr.size(); i++) {
			String sno = arr.get(i).get("sno");
			if (!"".equals(sno)) {
				imagesSno += ("".equals(imagesSno) ? "" : ",") + sno;
			}
		}
		rpm.put("images", imagesSno);

		Log.i(this.getClass().getName(), "https://service.clinic.example/doctor.savemedicalhistory.go");

		aahc.post("https://service.clinic.example/doctor.savemedicalhistory.go", rpm, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { // 请求成功
				String context = new String(responseBody);
				try {
					JSONObject j = new JSONObject(context);
					if (!"".equals(j.getString("ErrorCode"))) {
						Log.e("Error", j.getString("ErrorCode") + "," + j.getString("ErrorMessage"));
					} else {
						JSONObject content = j.getJSONObject("Content");
						if ("0".equals(content.getString("state"))) {
							Utils.longToast(DoctorOrderDetail.this, content.getString("msg"));
						} else {
							// Stored before postImage runs, because postImage sends it with each
							// upload.
							medicalhistorysno = content.getString("medicalhistorysno");
							postImage();
						}
					}
				} catch (Exception ex) {
					Log.e("json error", ex.getMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { // 请求失败
				Log.e("http error", error.getMessage());
			}

		});
	}

	/**
	 * Posts the order's new state. With text in the record it sends 3; on success it starts
	 * postData and closes the screen at once, so the record and photo requests complete after the
	 * screen is gone.
	 */
	private void nowState() {
		AsyncHttpClient aahc = new AsyncHttpClient();
		RequestParams rpm = new RequestParams();
		rpm.put("doctorsno", GlobalApplication.Sno);
		rpm.put("orderdetailsno", this.beautifydetailsno);
		if ("".equals(this.content.getText()) || this.content.toString().isEmpty()) {
			// This branch only shows a message; no request is sent.
			rpm.put("nowstate", 2);
			Toast.makeText(getBaseContext(), "订单状态已更新", Toast.LENGTH_SHORT).show();
		} else {
			rpm.put("nowstate", 3);
			
			Log.i(this.getClass().getName(), "https://service.clinic.example/doctor.savebeautitydetailnowstate.go?" + rpm.toString());
			aahc.post("https://service.clinic.example/doctor.savebeautitydetailnowstate.go", rpm, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { // 请求成功
					String context = new String(responseBody);
					try {
						JSONObject j = new JSONObject(context);
						if (!"".equals(j.getString("ErrorCode"))) {
							Log.e("Error", j.getString("ErrorCode") + "," + j.getString("ErrorMessage"));
						} else {
							JSONObject content = j.getJSONObject("Content");
							if ("0".equals(content.getString("state"))) {
								Utils.longToast(DoctorOrderDetail.this, content.getString("msg"));
							}else {
								postData();
								DoctorOrderDetail.this.finish();
							}
						}
					} catch (Exception ex) {
						Log.e("json error", ex.getMessage());
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { // 请求失败
					Log.e("http error", error.getMessage());
				}

			});
		}
	}

	/**
	 * Starts one upload request per photo that is new (empty sno) or not a server path, each
	 * tagged with the record number. The requests run in parallel, and their results are only
	 * logged or toasted; nothing is written back into arr.
	 */
	private void postImage() {
		for (int i = 0; i < arr.size(); i++) {
			String sno = arr.get(i).get("sno"); 
			String url = arr.get(i).get("url");
			
			if ("".equals(sno) || !url.toLowerCase().contains("upload/")) { // 新朔照或者图片不在服务器上
				File fle = new File(url);
				try {
					AsyncHttpClient aahc = new AsyncHttpClient();
					RequestParams rpm = new RequestParams();
					rpm.put("medicalhistorysno", this.medicalhistorysno);
					rpm.put("medicalhistoryimagesno", sno);
					rpm.put("doctorsno", GlobalApplication.Sno);
					// The file goes out as a multipart part named data. A missing file makes put
					// throw FileNotFoundException, which the catch below handles, so the other
					// photos are still uploaded.
					rpm.put("data", fle);

					Log.i(this.getClass().getName(), "https://service.clinic.example/doctor.savemedicalhistoryimage.go?" + rpm.toString());

					aahc.post("https://service.clinic.example/doctor.savemedicalhistoryimage.go", rpm, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							String context = new String(responseBody);
							try {
								JSONObject j = new JSONObject(context);
								if (!"".equals(j.getString("ErrorCode"))) {
									Log.e("Error", j.getString("ErrorCode") + "," + j.getString("ErrorMessage"));
								} else {
									JSONObject content = j.getJSONObject("Content");
									if ("0".equals(content.getString("state"))) {
										Utils.longToast(DoctorOrderDetail.this, content.getString("msg"));
									}
								}
							} catch (Exception ex) {
								Log.e("upload", ex.getMessage());
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							Log.i("upload", error.getMessage());
						}
					});
				} catch (Exception ex) {
					Log.e("AsyncHttp", ex.getMessage());
				}
			}
		}
	}
}
