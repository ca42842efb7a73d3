/*
 * Shows a doctor's two settings as check boxes and keeps them in step with a SOAP web service.
 * onCreate starts a background thread that fetches the doctor's details. Its reply reaches
 * handlerGetDoctorDetailData on the main thread, which sets both boxes. Toggling a box starts
 * another thread that sends the new value as "0" or "1" and posts the reply to that box's own
 * handler. Each worker thread reads its handler from the activity field that the matching public
 * method assigns just before starting it, and every request names the doctor by
 * GlobalApplication.Sno.
 */
package com.landenia.jumeiyi.udoctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class DoctorDataSetting extends Activity implements  View.OnClickListener{
    private ListView listView;
    private ImageView back;
    /**
     * Receives the reply of each SetOpenToOtherCus thread; the public method of that name
     * reassigns it before every start.
     */
    private Handler handlerSetOpenToOtherCus;
    private Handler handlerSetOpenTalk;
    private String openType;
    private String talkType;
    private String talkState;
    private CheckBox check1;
    private CheckBox check2;
    private Handler handlerGetDoctorDetailData;
    private String stringResult;
    private String openState;
    private List<Map<String, String>> listData;
    //onCreate()方法中布局展示执行数据加载

    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //取消安卓自带标题的显示  不然程序界面出现两个标题
        setContentView(R.layout.center_doctor_data_setting);
        back= (ImageView) findViewById(R.id.back);
        listView= (ListView) findViewById(R.id.listview);
        check1= (CheckBox) findViewById(R.id.checkbox1);
        check2= (CheckBox) findViewById(R.id.checkbox2);
        // Created on the main thread, so handleMessage runs on the main looper and may touch the
        // check boxes; the worker threads only post to it.
        handlerGetDoctorDetailData=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Utils.printLog("GetDoctorDetailData", (String) msg.obj);
                // 请求失败时没有返回结果
                if (msg.obj == null) {
                    return;
                }
                // 按返回的医生资料设置两个开关的状态
                try {
                    // Expects an object holding a doctorData array; a malformed reply or a missing
                    // key raises JSONException and leaves both boxes as they were.
                    JSONObject jsonObject=new JSONObject((String) msg.obj);
                    JSONArray jsonArray=jsonObject.getJSONArray("doctorData");
                    // Every entry overwrites both boxes, so with several entries the last one
                    // decides, and with none the boxes keep their layout state.
                    for (int i=0;i<jsonArray.length();i++){
                        JSONObject temp=jsonArray.getJSONObject(i);
                        // "0" maps to checked, the same value check1's listener sends when the box
                        // is checked.
                        if("0".equals(temp.getString("IsOpenToOtherCus"))){
                            check1.setChecked(true);
                        } else {
                            check1.setChecked(false);
                        }

                        // Only this exact OpenTalkType string checks the box; any other value
                        // clears it.
                        if("150324165722007".equals(temp.getString("OpenTalkType"))){
                            check2.setChecked(true);
                        }else {
                            check2.setChecked(false);
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };
        // Started before the listeners below are attached, but the reply is handled only after
        // onCreate returns. By then a setChecked call that changes a box also fires its listener
        // and sends the matching Set request.
        GetDoctorDetailData(handlerGetDoctorDetailData);
        // The reply is only logged and parsed; the boxes are not changed from here.
        handlerSetOpenToOtherCus= new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Utils.printLog("SetOpenToOtherCus", (String) msg.obj);
                if (msg.obj == null) {
                    return;
                }
                try {
                    JSONObject jsonObject =new JSONObject((String) msg.obj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        handlerSetOpenTalk=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Utils.printLog("SetOpenTalk", (String) msg.obj);
                if (msg.obj == null) {
                    return;
                }
                try {
                    JSONObject jsonObject =new JSONObject((String) msg.obj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        // Checked sends isOpen "0" and unchecked sends "1", the same encoding the detail reply
        // uses for IsOpenToOtherCus.
        check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    SetOpenToOtherCus(handlerSetOpenToOtherCus,"0");
                }else{
                    SetOpenToOtherCus(handlerSetOpenToOtherCus, "1");
                }
            }
        });
        // Uses the same 0/1 encoding for the talk setting. Each toggle starts a new thread, so
        // quick toggles can leave several requests in flight, and their replies arrive in the
        // order the threads finish.
        check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    SetOpenTalk(handlerSetOpenTalk,"0");
                }else{
                    SetOpenTalk(handlerSetOpenTalk, "1");
                }
            }
        });
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back image is registered with this listener, and it closes the screen.
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Stores the handler in the field the worker reads, then starts the worker. The assignment
     * must come first or the thread posts to whatever handler was stored before; the `new` here
     * names the inner thread class, not this method.
     */
    public void SetOpenTalk(Handler handlerSetOpenTalk,String checked) {
        this.handlerSetOpenTalk=handlerSetOpenTalk;
        new SetOpenTalk(checked).start();
    }

    private class SetOpenTalk extends Thread {

        /**
         * Value for isOpen, "0" or "1" as passed from check2's listener.
         */
        String checked;
        public SetOpenTalk(String checked) {
           this.checked=checked;
        }
        @Override
        public void run() {
            super.run();
            try
            {
                // SOAP 服务地址
                String methodName="SetOpenTalk";
                String sreviceUrl = "https://service.example/WebService/DocService.asmx";
                String spaceName = "Doc";
                // For example, "Doc" + "/" + "SetOpenTalk" gives the SOAPAction "Doc/SetOpenTalk",
                // which pairs with the request element built in the same namespace below.
                String soapAction = spaceName+"/"+methodName;
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                SoapObject soapObject = new SoapObject(spaceName,methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PWD");
                soapObject.addProperty("doctorSno", GlobalApplication.Sno);
                soapObject.addProperty("isOpen", checked);
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                //.net的中的Envelope.VER11对应Soap1.1;VER12对应Soap1.2
                soapserial.setOutputSoapObject(soapObject);
                // Makes ksoap2 encode the envelope the way ASP.NET web services expect.
                soapserial.dotNet = true;
                try
                {
                    // A network or parse failure is only printed, and execution falls through to
                    // getResponse.
                    httpSE.call(soapAction,soapserial);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                String result = null;
                // 直接通过SoapObject和SoapPrimitive来析结果，在处理稍微复杂的对象并不适用
                try
                {
                    // A SoapFault leaves result null, which the handler treats as no reply. A null
                    // response makes toString throw instead, and the outer catch then skips
                    // sending any message.
                    result = soapserial.getResponse().toString();

                }
                catch (SoapFault soapFault)
                {
                    soapFault.printStackTrace();
                }
                // Read from the activity field, so the message goes to whichever handler was
                // assigned most recently.
                Message msg=handlerSetOpenTalk.obtainMessage();   //定义一个Message对象，将结果封装
                msg.obj=result;
                handlerSetOpenTalk.sendMessage(msg); //向主线程的handler发送消息

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }
    /**
     * Same pattern as SetOpenTalk: assign the field first, then start the worker for check1's
     * value.
     */
    public void SetOpenToOtherCus(Handler handlerSetOpenToOtherCus,String checked) {
        this.handlerSetOpenToOtherCus=handlerSetOpenToOtherCus;
        new SetOpenToOtherCus(checked).start();
    }

    private class SetOpenToOtherCus extends Thread {

        /**
         * "0" when check1 is checked, "1" when it is cleared.
         */
        String checked;
        public SetOpenToOtherCus(String checked) {
            this.checked=checked;
        }
        @Override
        public void run() {
            super.run();
            try
            {
                // SOAP 服务地址
                String methodName="SetOpenToOtherCus";
                String sreviceUrl = "https://service.example/WebService/DocService.asmx";
                String spaceName = "Doc";
                // Gives "Doc/SetOpenToOtherCus". Apart from the method name, the request carries
                // the same four properties as SetOpenTalk.
                String soapAction = spaceName+"/"+methodName;
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                SoapObject soapObject = new SoapObject(spaceName,methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PWD");
                soapObject.addProperty("doctorSno", GlobalApplication.Sno);
                soapObject.addProperty("isOpen", checked);
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                //.net的中的Envelope.VER11对应Soap1.1;VER12对应Soap1.2
                soapserial.setOutputSoapObject(soapObject);
                soapserial.dotNet = true;
                try
                {
                    // Failures here are printed and the thread carries on, as in the other
                    // workers.
                    httpSE.call(soapAction,soapserial);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                String result = null;
                // 直接通过SoapObject和SoapPrimitive来析结果，在处理稍微复杂的对象并不适用
                try
                {
                    // Null on a SoapFault. The handler returns early on null and only logs
                    // otherwise.
                    result = soapserial.getResponse().toString();

                }
                catch (SoapFault soapFault)
                {
                    soapFault.printStackTrace();
                }
                Message msg=handlerSetOpenToOtherCus.obtainMessage();   //定义一个Message对象，将结果封装
                msg.obj=result;
                // Delivered on the main thread through the field assigned by SetOpenToOtherCus.
                handlerSetOpenToOtherCus.sendMessage(msg); //向主线程的handler发送消息

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Called once from onCreate with the handler that sets both check boxes from the reply.
     */
    public void GetDoctorDetailData(Handler handlerGetDoctorDetailData) {

        this.handlerGetDoctorDetailData=handlerGetDoctorDetailData;
        new GetDoctorDetailData().start();
    }

    /**
     * Takes no arguments, because the doctor comes from GlobalApplication.Sno and the handler
     * comes from the activity field.
     */
    private class GetDoctorDetailData extends Thread {
        public GetDoctorDetailData() {
        }
        @Override
        public void run() {
            super.run();
            try
            {
                // SOAP 服务地址
                //方法名称
                String methodName="GetDoctorDetailData";
                String sreviceUrl = "https://service.example/WebService/DocService.asmx";
                String spaceName = "Doc";
                String soapAction = spaceName+"/"+methodName;
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                // Carries only the credentials and the doctor number, with no isOpen property.
                SoapObject soapObject = new SoapObject(spaceName,methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PWD");
                soapObject.addProperty("doctorSno", GlobalApplication.Sno);
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                //.net的中的Envelope.VER11对应Soap1.1;VER12对应Soap1.2
                soapserial.setOutputSoapObject(soapObject);
                soapserial.dotNet = true;
                try
                {
                    httpSE.call(soapAction,soapserial);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                String result = null;
                // 直接通过SoapObject和SoapPrimitive来析结果，在处理稍微复杂的对象并不适用
                try
                {
                    // The string form of the response is passed on as the JSON text parsed for
                    // doctorData.
                    result = soapserial.getResponse().toString();

                }
                catch (SoapFault soapFault)
                {
                    soapFault.printStackTrace();
                }
                Message msg=handlerGetDoctorDetailData.obtainMessage();   //定义一个Message对象，将结果封装
                msg.obj=result;
                // If this line is never reached because of an exception, the check boxes simply
                // keep their layout state.
                handlerGetDoctorDetailData.sendMessage(msg); //向主线程的handler发送消息
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
