/*
 * Lets the user write a text entry, attach photos picked one at a time through SelectImage, and
 * send everything in one SOAP call. Each picked path is added to paths and shown as a thumbnail in
 * imageList. On send, the text and a copy of paths go to an AddCustomerBeautifyLogData thread.
 * That thread base64-encodes each file, calls the remote method and passes the raw reply string to
 * handler on the main thread. The handler parses the reply as JSON: state "1" shows a toast and
 * closes the screen, and any other state shows the reply's msg.
 */
package com.landenia.jumeiyi.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.SelectImage;
import com.landenia.jumeiyi.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 写美丽日志：文字和最多 PublicWay.num 张图片（SelectImage 选取），用 AddCustomerBeautifyLogData 一次保存
 */
public class WritePathActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code that ties the SelectImage result back to onActivityResult, which ignores any
	 * other request code.
	 */
	private static final int SELECT_PHOTO = 3;

	private EditText content;
	private LinearLayout imageList;
	/**
	 * Paths of picked photos in pick order; this list is only ever added to, and its size is what
	 * the PublicWay.num limit is checked against.
	 */
	private List<String> paths = new ArrayList<String>();
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.write_path);

		content = (EditText) findViewById(R.id.content);
		imageList = (LinearLayout) findViewById(R.id.imagelist);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.addimage).setOnClickListener(this);
		findViewById(R.id.send).setOnClickListener(this);

		// Created on the main thread, so replies posted from the worker are handled here, where
		// views can be touched and the activity finished.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The worker sends a null obj when the response could not be read, for example
				// after a SOAP fault; such a message is dropped without any toast.
				if (msg.obj == null) {
					return;
				}
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					Log.e(">AddCustomerBeautifyLogData<<<<<<<<<<<<<", (String) msg.obj);
					if ("1".equals(object.getString("state"))) {
						Utils.shortToast(getBaseContext(), "发表成功");
						finish();
					} else {
						Utils.shortToast(getBaseContext(), object.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addimage:
			// Once paths holds PublicWay.num entries, further taps only show the limit toast; the
			// count is of picks, whether or not their thumbnails decoded.
			if (paths.size() >= PublicWay.num) {
				Utils.shortToast(getBaseContext(), "最多能上传" + PublicWay.num + "张图片！");
				break;
			}
			startActivityForResult(new Intent(this, SelectImage.class), SELECT_PHOTO);
			break;
		case R.id.send:
			// Text made only of whitespace counts as empty, but valid text is sent untrimmed.
			if ("".equals(content.getText().toString().trim())) {
				Utils.shortToast(getBaseContext(), "日志内容不能为空");
				break;
			}
			// The thread gets its own copy of paths, so picks made while it runs do not change the
			// list it is reading.
			new AddCustomerBeautifyLogData(content.getText().toString(), new ArrayList<String>(paths)).start();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK) {
			// The picked file's path comes back in the "photopath" extra of the result.
			String path = data.getStringExtra("photopath");
			paths.add(path);
			ImageView image = new ImageView(this);
			// 100 by 100 is in raw pixels, not scaled by screen density.
			image.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decoding at one eighth of the width and height turns a 4000x3000 photo into
				// 500x375, which is enough for the thumbnail and keeps memory low.
				options.inSampleSize = 8;
				image.setImageBitmap(BitmapFactory.decodeFile(path, options));
			} catch (Exception e) {
				e.printStackTrace();
			}
			imageList.addView(image);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Worker for one send; it carries its own text and path list and touches the activity only
	 * through handler.
	 */
	private class AddCustomerBeautifyLogData extends Thread {
		String contents;
		List<String> paths;

		public AddCustomerBeautifyLogData(String contents, List<String> paths) {
			this.contents = contents;
			this.paths = paths;
		}

		@Override
		public void run() {
			super.run();
			try {
				// 图片以 base64 文字传送，多张用逗号隔开
				StringBuilder pictures = new StringBuilder();
				for (String path : paths) {
					InputStream in = new FileInputStream(path);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					// Each file is read whole into memory in 8 KB chunks before it is encoded.
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
					in.close();
					// NO_WRAP keeps each picture on one line, and the base64 alphabet has no
					// comma, so two files give "AAA,BBB" and can be split back without ambiguity.
					pictures.append(pictures.length() == 0 ? "" : ",").append(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
				}

				String methodName = "AddCustomerBeautifyLogData";
				String sreviceUrl = "http://service.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				// The action is the namespace and method name joined by a slash, giving
				// "Doc/AddCustomerBeautifyLogData".
				String soapAction = spaceName + "/" + methodName;

				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				SoapObject soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PWD");
				soapObject.addProperty("customerSno", "YOUR_CUSTOMER_SNO");
				soapObject.addProperty("contents", contents);
				soapObject.addProperty("pictures", pictures.toString());

				SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				// dotNet set to true makes ksoap2 shape the request the way an ASMX service reads
				// its parameters.
				soapserial.dotNet = true;

				// Transport and parse errors are only logged, and execution goes on to read the
				// response.
				try {
					httpSE.call(soapAction, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}

				String result = null;
				try {
					// getResponse throws SoapFault when the server replied with a fault; result
					// then stays null, and the handler ignores that message.
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				// obtainMessage takes a pooled Message, and sendMessage queues it for
				// handleMessage on the main thread.
				Message msg = handler.obtainMessage();
				msg.obj = result;
				handler.sendMessage(msg);

			} catch (Exception e) {
				// Any other failure, such as an unreadable picture file, ends the thread without a
				// message, so the screen shows no result.
				e.printStackTrace();
			}
		}
	}
}
