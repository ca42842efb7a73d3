/*
 * Shows the logged-in doctor's QR code and lets it be shared to WeChat. onCreate registers with
 * the WeChat SDK, builds a UI-thread handler and starts a background thread that makes a SOAP call
 * for the doctor's info. The thread posts the raw response string, or null on failure, to that
 * handler. The handler parses the JSON, stores the QR image URL, name and number in fields and
 * loads the image. The share dialog later reads those fields to build a webpage message whose
 * thumbnail is drawn from the QR image view.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.HttpHelper;
import com.landenia.jumeiyi.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class DoctorShare extends Activity implements View.OnClickListener{

	private TextView share;
	private ImageView back,qrcode;
	private ListView listView;
	private Handler handler;
	private String stringResult;
	private List<Map<String,String>> listData;
	private String qrUrl;
	private IWXAPI api;
	/**
	 * Filled by the info handler and read when sharing; until the response arrives they stay null.
	 */
	private String trueName,Sno;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_doctor_share);
        back = (ImageView) findViewById(R.id.back);
        qrcode = (ImageView)findViewById(R.id.qrcode);
        share = (TextView)findViewById(R.id.share);
        
        // The API object is created and registered with the same app id before any
        // isWXAppInstalled or sendReq call made from the share dialog.
        api=WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",true);
        api.registerApp("YOUR_WECHAT_APP_ID");
		// Built in onCreate on the main thread, so handleMessage runs on the UI thread, where
		// toasts, finish and image loading are allowed.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stringResult = (String) msg.obj;
				// 请求失败时没有返回结果
				if (stringResult == null) {
					Utils.longToast(DoctorShare.this, "获取信息失败！");
					DoctorShare.this.finish();
					return;
				}
				try {
					JSONObject jsonResult = new JSONObject(stringResult);
					// Only state "1" counts as success; any other value falls through to the
					// toast-and-finish below. An empty basicData array makes getJSONObject(0)
					// throw, and the catch then closes the screen.
					if("1".equals(jsonResult.getString("state"))){
						JSONArray jsonArray = jsonResult.getJSONArray("basicData");
						jsonResult = jsonArray.getJSONObject(0);
						if(jsonResult != null){
							qrUrl = jsonResult.getString("Qrcode");
							Log.e("test_shard", qrUrl);
							trueName = jsonResult.getString("TrueName");
							Sno = jsonResult.getString("Sno");
							Log.e("test_shard", trueName);
							// A non-empty URL keeps the screen open by returning before the
							// failure toast; the image is only requested when the URL has an http
							// or https scheme, otherwise the view keeps its layout content.
							if(!"".equals(qrUrl)){
								if(qrUrl.toLowerCase().startsWith("http://")||qrUrl.toLowerCase().startsWith("https://"))
								ImageLoader.getInstance().displayImage(qrUrl,
										qrcode, GlobalApplication.options);
								return;
							}else{
								Utils.longToast(DoctorShare.this, "获取二维码失败！");
								DoctorShare.this.finish();
							}
						}
					}
					// Reached whenever the success path above did not return.
					Utils.longToast(DoctorShare.this, "获取信息失败！");
					DoctorShare.this.finish();
					
				} catch (JSONException e) {
					e.printStackTrace();
					DoctorShare.this.finish();
				}
					
			}
		};	
		// Started only after the handler exists, because the worker thread posts its result to it.
		GetDoctorInfo(handler);
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		
	}
	 //将控件转换为bitmap图片的方式 
    public static Bitmap loadBitmapFromView(View v, boolean isParemt) {
        if (v == null) {
            return null;
        }
        Bitmap screenshot;
        screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(screenshot);
        c.translate(-v.getScrollX(), -v.getScrollY());//我们在用滑动View获得它的Bitmap时候，获得的是整个View的区域（包括隐藏的），那如果想得到当前区域，这就要重新定位它画布坐标。 
        v.draw(c);
        return screenshot;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();		
			break;
		case R.id.share:
			
			// The dialog's item index doubles as the WeChat scene: 0 sends to a chat, 1 posts to
			// the timeline, matching req.scene = which below.
			AlertDialog.Builder s=new AlertDialog.Builder(this).setTitle("分享二维码");
			//增加内容  
			s.setItems(new String[]{"微信好友","朋友圈"}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
					    // Both branches check for the WeChat app first and return after a toast if
					    // it is absent.
					    if (!api.isWXAppInstalled()) {
							Utils.longToast(DoctorShare.this, "您还未安装微信客户端");
					        return;
					    }
					    WXWebpageObject webpage = new WXWebpageObject();   
					    // The link carries the doctor number from the info response, so sharing
					    // depends on that response having arrived.
					    webpage.webpageUrl = "http://api.clinic.example//doctorqrshare.map?doctorsno=" + Sno;  

					    //将WebpageObject和WXMediaMessage对象关联
					    WXMediaMessage msg = new WXMediaMessage(webpage);
					    msg.title = "我是" + trueName + "，扫二维码关注我的公众号";
					    msg.description = "关注我的公众号，您可以通过微信预约我；还可以线上与我沟通咨询。";

					    //把存放截屏的控件传到方法中让该方法转换成Bitmap       
					    Bitmap thumb = loadBitmapFromView(qrcode, true);
					    HttpHelper.getBitMap(qrUrl);
					    if (thumb != null) {
					        msg.setThumbImage(thumb);
					    }

					    //构造一个请求  
					    SendMessageToWX.Req req = new SendMessageToWX.Req();  
					    // The current time in milliseconds serves as the request's transaction id.
					    req.transaction = String.valueOf(System.currentTimeMillis());  
					    req.message = msg;
					    req.scene = which;  
					    api.sendReq(req);
						break;
					// Same steps as case 0; only the scene value differs.
					case 1:
						  if (!api.isWXAppInstalled()) {
							  Utils.longToast(DoctorShare.this, "您还未安装微信客户端");
						        return;
						    }
						  WXWebpageObject webpage1 = new WXWebpageObject();   
						  webpage1.webpageUrl = "http://api.clinic.example//doctorqrshare.map?doctorsno=" + Sno;  

						    //将WebpageObject和WXMediaMessage对象关联
						    WXMediaMessage msg1 = new WXMediaMessage(webpage1);
						    msg1.title = "我是" + trueName + "，扫二维码关注我的公众号";
						    msg1.description = "关注我的公众号，您可以通过微信预约我；还可以线上与我沟通咨询。";

						    //把存放截屏的控件传到方法中让该方法转换成Bitmap       
						    Bitmap thumb1 = loadBitmapFromView(qrcode, true);
						    HttpHelper.getBitMap(qrUrl);
						    if (thumb1 != null) {
						        msg1.setThumbImage(thumb1);
						    }

						    //构造一个请求  
						    SendMessageToWX.Req req1 = new SendMessageToWX.Req();  
						    req1.transaction = String.valueOf(System.currentTimeMillis());  
						    req1.message = msg1;
						    req1.scene = which;  
						    api.sendReq(req1);
						break;
					}
					dialog.dismiss();
				
				}
			}).show();
			
			break;
		}
	}	
	
	/**
	 * Worker thread for the doctor-info SOAP call. Network and parse errors are only printed; if
	 * the call or the response read fails, result stays null and a message is still posted, which
	 * the handler treats as failure.
	 */
	private class GetDoctorInfo extends Thread{
		public GetDoctorInfo(){
			
		}

		@Override
		public void run() {
			super.run();			
		    try {
	            String methodName = "GetDoctorInfo";
	            String sreviceUrl = "https://api.clinic.example/WebService/DocService.asmx";
	            String spaceName = "Doc";
	            String soapAction = "Doc/" + methodName;
	            HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
	            SoapObject soapObject = new SoapObject(spaceName, methodName);
	   	       	soapObject.addProperty("uid", "YOUR_UID");
		     	soapObject.addProperty("pwd", "YOUR_PWD");
	             
	            // The doctor number sent here comes from GlobalApplication, not from the Sno
	            // field, which only the response fills.
	            soapObject.addProperty("doctorSno", GlobalApplication.Sno);
  
	            SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
	                    SoapEnvelope.VER11);
	            soapserial.setOutputSoapObject(soapObject);
	            // dotNet makes ksoap2 serialize the request in the form an ASP.NET .asmx service
	            // expects.
	            soapserial.dotNet = true;
	            try {
	                httpSE.call(soapAction, soapserial);
	            } catch (IOException e) {
	                e.printStackTrace();
	            } catch (XmlPullParserException e) {
	                e.printStackTrace();
	            }
	            String result = null;
	            try {
	                result = soapserial.getResponse().toString();
	            } catch (Exception e) {	// 调用失败时没有结果，仍通知 handler
	                e.printStackTrace();
	            }
	            // handler is the field set by GetDoctorInfo(Handler) before start(), so it has
	            // been assigned by the time the thread reads it here.
	            Message msg = handler.obtainMessage();
	            msg.obj = result;
	            handler.sendMessage(msg);
	        } catch (Exception e) {
	            e.printStackTrace();
	      
	        }
		}		
			    
	}
	

	/**
	 * 获取医生信息
	 * 
	 * @param handler
	 */

	public void GetDoctorInfo(Handler handler) {		
		// Assigned before start so the thread posts to the handler it was given.
		this.handler = handler;
		new GetDoctorInfo().start();
	}
	
}
