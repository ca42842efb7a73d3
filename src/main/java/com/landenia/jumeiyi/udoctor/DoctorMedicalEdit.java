/*
 * Lets a doctor write or edit one medical-history record with up to three images and send it to
 * the server. onCreate reads the record, order, customer and product ids from the launching
 * intent, and getData loads an existing record's text and images into the shared list arr.
 * images() keeps arr in step with the photo picker and redraws the thumbnail row from it; the
 * field pos decides whether a picked photo replaces an entry or is appended. Saving runs postData,
 * and only after the server returns a record id does postImage upload the local files against that
 * id.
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
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorMedicalEdit extends Activity implements OnClickListener {
	
	private ImageView back;
	private TextView save;
	
	private Button addimage;
	
	private EditText content;
	
	/**
	 * The "data" object of a loaded record, kept after getData parses it.
	 */
	private JSONObject data;
	
	private String medicalhistorysno;
	
	private String beautifydetailsno;
	
	private String customersno;
	
	private String productname;
	
	/**
	 * Each entry maps "sno" to the server image id (empty for a newly picked photo) and "url" to
	 * either a server path containing "upload/" or a local file path.
	 */
	private List<Map<String, String>> arr;
	
	/**
	 * Index of the thumbnail being replaced by the next picked photo; -1 means the photo is
	 * appended instead.
	 */
	private int pos;
	
	/**
	 * Request code for SelectImage, checked in onActivityResult.
	 */
	public static final int SELECT_PHOTO = 3;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.center_doctor_medical_edit);
        
        back = (ImageView)findViewById(R.id.back);
        save = (TextView)findViewById(R.id.save);
        addimage = (Button)findViewById(R.id.addimage);
        
        content = (EditText)findViewById(R.id.content);
        
    	medicalhistorysno = this.getIntent().getStringExtra("medicalhistorysno");
    	beautifydetailsno = this.getIntent().getStringExtra("beautifydetailsno");
    	customersno = this.getIntent().getStringExtra("customersno");
    	productname = this.getIntent().getStringExtra("productname");
        
        arr = new ArrayList<Map<String, String>>();
        // Starting at -1 makes the first picked photo an append.
        pos = -1;
        
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        addimage.setOnClickListener(this);
        
        // With no record id in the intent, getData returns at once and the screen stays a blank
        // new record.
        getData();
	}
	
	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.back:
	        finish();
	        break;
	    case R.id.save:
	    	if(content.getText().toString().equals("")){
	    		Utils.longToast(getBaseContext(), "病历内容不能为空！");
	    		break;
	    	}
	    	// postData only queues the request, so the result is set before the server answers;
	    	// the screen closes later, in postData's success handler.
	    	postData();
	    	
	    	Intent intent_back = new Intent(this, DoctorMedical.class);
			setResult(RESULT_OK, intent_back);
	        break;
	    case R.id.addimage:
	        // Cleared so a photo picked after tapping a thumbnail earlier is appended rather than
	        // replacing that thumbnail.
	        pos = -1;
	        
	        if(arr.size() >= 3){
	        	Utils.shortToast(getBaseContext(), "最多能上传三张图片！");
	        	break;
	        }
            Intent intent = new Intent(this, SelectImage.class);
            startActivityForResult(intent, SELECT_PHOTO);
            
	        break;
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
        	// Only RESULT_OK with SELECT_PHOTO touches arr; any exception while handling it is
        	// shown as a toast instead of crashing.
        	switch (resultCode) {
        	case RESULT_OK:
        		if(requestCode == SELECT_PHOTO){
        			images(data.getStringExtra("photopath"));
        		}
     			break;
     		}
 			super.onActivityResult(requestCode, resultCode, data);
			
		} catch (Exception e) {
			
			Utils.shortToast(getBaseContext(), e.getMessage());
		}
	}
	
	/**
	 * Folds a picked path into arr, then rebuilds every thumbnail; an empty path only redraws,
	 * which is how loading and removal refresh the row. A path already in arr returns before the
	 * redraw. With pos set, e.g. pos = 1, entry 1 gets the new url but keeps its sno, so postImage
	 * later uploads it under that existing image id.
	 */
	private void images(String path){
		
		if(!"".equals(path)){
			
			// skip a path that is already in the list
			for(Map<String, String> item : arr){
				if(path != null && path.equals(item.get("url"))) return;
			}
			
			if(pos != -1){
				
				Map<String, String> map = arr.get(pos);
				map.put("url", path);
				arr.set(pos, map);
			}
			else if(arr.size() < 3){
				
				// An empty sno marks the entry as local: postData leaves it out of the id list and
				// postImage uploads it.
				Map<String, String> map = new HashMap<String, String>();
				map.put("sno", "");
				map.put("url", path);
				arr.add(map);
			}
        }
		
		try {
			
			LinearLayout group = (LinearLayout) this.findViewById(R.id.imagelist);
			
			// Cleared first so each rebuild draws arr exactly once.
			group.removeAllViews();
			
			for(int i = 0; i < arr.size(); i++){
				
				String url = arr.get(i).get("url");
				
	            ImageView imageView = new ImageView(this);
	            
		        // Fixed 100 by 100 pixel thumbnails (50*2), with a 10 pixel gap on the right.
		        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50*2, 50*2);
		        
		        layoutParams.setMargins(0, 0, 10, 0);
		        
		        imageView.setLayoutParams(layoutParams);
		        
		        imageView.setBackgroundColor(this.getResources().getColor(R.color.gainsboro));
		        imageView.setPadding(3, 3, 3, 3);
		        
				if(url.toLowerCase().indexOf("upload/") != -1){
					
					if(url.toLowerCase().indexOf("http://") != 0){
						url = "http://service.clinic.example/" + url;
					}
					
					ImageLoader.getInstance().displayImage(url, imageView, GlobalApplication.options);
				}
				else {
		        
		            try {
		        		BitmapFactory.Options options = new BitmapFactory.Options();
			            // Subsamples while decoding; the platform rounds this down to a power of
			            // two, so 10 acts as 8 and a 4000x3000 photo decodes to about 500x375.
			            options.inSampleSize = 10;
	
			            Bitmap bitmap = BitmapFactory.decodeFile(url, options);
			            
			            // decodeFile returns null for an unreadable file, leaving the grey
			            // background as the thumbnail.
			            if(bitmap != null){
			            	
			            	imageView.setImageBitmap(bitmap);
			            }
					} catch (Exception e) {
						
						Utils.longToast(getBaseContext(), e.getMessage());
					}
				}
				
				final int index = i;
				
				imageView.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View view) {
						// Tells images() to replace this entry when the picker returns.
						pos = index;
						Intent intent = new Intent(getBaseContext(), SelectImage.class);
						startActivityForResult(intent, SELECT_PHOTO);
					}
				});

				//注册长按事件

				imageView.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						
						pos = index;
						
						// Removes the entry by index, then redraws with images("").
						arr.remove(pos);
						
						images("");
						
						return true;
					}
					
				});
		        
		        group.addView(imageView);
			}
			
	    } catch (Exception e) {
	    	
	    	Utils.shortToast(getBaseContext(), e.getMessage());
        }
	}
	
	/**
	 * Posts the record id; on success fills the text box and replaces arr with the server's
	 * images, each holding both sno and url. Returns early on a null or empty id.
	 */
	private void getData(){
    	
    	if("".equals(medicalhistorysno) || medicalhistorysno == null) return;
    	
    	AsyncHttpClient client = new AsyncHttpClient();
		
    	RequestParams params = new RequestParams();
		params.put("medicalhistorysno", medicalhistorysno);
		
		Log.i(this.getClass().getName(), "https://service.clinic.example/doctor.getmedicalhistory.go?" + params.toString());
		
		client.post("https://service.clinic.example/doctor.getmedicalhistory.go", params, new AsyncHttpResponseHandler() {
		
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				
				String response_str = new String(response);
				
				try {
					JSONObject json = new JSONObject(response_str);
					
					if(!"".equals(json.getString("ErrorCode"))){
						Log.e("Error", json.getString("ErrorCode") + "," + json.getString("ErrorMessage"));
						
						finish();
					}
					
					json = json.getJSONObject("Content");
					
					// A state of "0" means the server refused the request; its msg is shown.
					if("0".equals(json.getString("state"))){
						Utils.longToast(DoctorMedicalEdit.this, json.getString("msg"));
						
						finish();
					}
					
					data = json.getJSONObject("data");
					
					content.setText(data.getString("content"));
					
					arr = new ArrayList<Map<String, String>>();

					JSONArray images = data.getJSONArray("medicalhistoryimages");
					
					for(int i = 0; i < images.length(); i++){
						
						json = images.getJSONObject(i);
						
						Map<String, String> map = new HashMap<String, String>();
						map.put("sno", json.getString("sno"));
						map.put("url", json.getString("url"));
						
						arr.add(map);
					}
                	
					// Empty path, so images() only draws the loaded entries.
					images("");
					
				} catch (Exception e) {
					
					Log.e("json error", e.getMessage());
				} 
			}
	
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
				Log.e("http error", e.getMessage());
			}
		});
    }
	
	/**
	 * Sends the text, doctor id, order detail id (from beautifydetailsno), customer id and the
	 * comma-joined ids of images already on the server. On success it takes the record id from the
	 * reply and starts the uploads.
	 */
	private void postData(){

		AsyncHttpClient client = new AsyncHttpClient();
		
    	RequestParams params = new RequestParams();
		params.put("medicalhistorysno", medicalhistorysno);
		params.put("content", content.getText());
		params.put("doctorsno", GlobalApplication.Sno);
		params.put("orderdetailsno", beautifydetailsno);
		params.put("customersno", customersno);
		
		String imagesSno = "";
		
		for(int i = 0; i < arr.size(); i++){
			String sno = arr.get(i).get("sno");
			
			// Joins only non-empty snos: entries "12", "", "15" give "12,15".
			if(!"".equals(sno)) imagesSno = imagesSno + ("".equals(imagesSno) ? "" : ",") + sno;
		}
		
		params.put("images", imagesSno);
		
		Log.i(this.getClass().getName(), "https://service.clinic.example/doctor.savemedicalhistory.go");
		
		client.post("https://service.clinic.example/doctor.savemedicalhistory.go", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				
				String response_str = new String(response);
				
				try {
					JSONObject json = new JSONObject(response_str);
					
					Utils.longToast(getBaseContext(), json.getJSONObject("Content").getString("msg"));
					
					if("1".equals(json.getJSONObject("Content").getString("state"))){
						
						// A new record starts with no id, so the one the server returns is stored
						// before postImage attaches images to it.
						medicalhistorysno = json.getJSONObject("Content").getString("medicalhistorysno");
						
						// postImage only queues the uploads, so finishing right after does not
						// wait for them.
						postImage();
						
						finish();
					}
					
				} catch (Exception e) {
					
					Log.e("json error", e.getMessage());
				} 
			}
	
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
				Log.e("http error", e.getMessage());
			}
		});
	}
	
	/**
	 * Uploads each entry not already on the server as its own request, sending its sno as the
	 * image id (empty for a new photo, the old id for a replaced one).
	 */
	private void postImage(){
		
		for(int i = 0; i < arr.size(); i++){
			String sno = arr.get(i).get("sno");
			String url = arr.get(i).get("url");
			
			// images already stored on the server need no upload
			if(!"".equals(sno) && url.toLowerCase().contains("upload/")) continue;

			// A replaced entry keeps its sno but now holds a local path, so it is uploaded here
			// too.
			File image = new File(url);
			
			try{
				AsyncHttpClient client = new AsyncHttpClient();
				
				RequestParams params = new RequestParams();
				params.put("medicalhistorysno", medicalhistorysno);
				params.put("medicalhistoryimagesno", sno);
				params.put("doctorsno", GlobalApplication.Sno);
				
				// RequestParams throws FileNotFoundException for a missing file; the catch below
				// then skips just that image.
				params.put("data", image);
				
				Log.i(this.getClass().getName(), "https://service.clinic.example/doctor.savemedicalhistoryimage.go?" + params.toString());
				
				client.post("https://service.clinic.example/doctor.savemedicalhistoryimage.go", params, new AsyncHttpResponseHandler(){
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,	byte[] response) {
						
						String response_str = new String(response);
						
						try {
							
							JSONObject json = new JSONObject(response_str);
							
							// A failed upload is only logged; the user is not told.
							if(!"1".equals(json.getJSONObject("Content").getString("state"))){
								
								Log.i("upload", json.getJSONObject("Content").getString("msg"));
							}
						} catch (Exception e) {
							Log.e("upload", e.getMessage());
						}
						
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
					}
				});
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
}
