/*
 * Lists customer beauty log entries fetched from a SOAP web service and opens a customer's log
 * when a row is tapped. onCreate builds a main-thread Handler, stores it, and starts a worker
 * thread. That thread makes the call and posts the raw response string back through the Handler.
 * handleMessage parses the JSON into one string map per entry, keeps the list in listData and
 * binds it to the adapter. onItemClick reads listData by row position, which matches the rows
 * because the adapter is built from that same list.
 */
package com.landenia.jumeiyi.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.MoreBeautiLogListAdapter;
import com.landenia.jumeiyi.home.HomeCustomerLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class MoreBeautiLog extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{

    private ImageView back;
    private ListView listView;
    private Intent intent;
    /**
     * Shared by the UI thread and the worker thread. The worker reads this field only when it
     * finishes, so it must be assigned before the thread starts.
     */
    private Handler handler;
    /**
     * Stays null until a response is parsed, and until then the list has no adapter and no rows to
     * tap.
     */
    private List<Map<String,String>> listData;
    private MoreBeautiLogListAdapter listAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform rejects the
        // call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.more_beauti_log);
        listView = (ListView) findViewById(R.id.more_beauti_log_list);
        back = (ImageView) findViewById(R.id.back);

        // 医生美容日志
         handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    // 请求失败时没有数据
                    if(msg.obj == null){
                        return;
                    }
                    String str = (String) msg.obj;
                    JSONObject object = new JSONObject(str);
                    Log.e(">GetAllCustomerBeautifyLogData<<<<<<<<<<<<<",str);

                    // A fresh list each time, so a repeated response replaces the rows instead of
                    // appending to them.
                    listData = new ArrayList<>();

                    // A JSONException jumps to the catch before the adapter is set, so nothing
                    // from that response is shown. It is thrown when the "customerBeautifyLogData"
                    // array is missing or any record lacks one of the keys read below.
                    JSONArray listArray = object.getJSONArray("customerBeautifyLogData");
                    for(int x=0;x<listArray.length();x++){
                        JSONObject project = listArray.getJSONObject(x);

                        // Map keys repeat the JSON field names exactly; onItemClick looks up
                        // "CustomerName" and "OwnSno" by these names.
                        Map<String,String> map = new HashMap<>();
                        String CityName = project.getString("CityName");
                        String ClickCount = project.getString("ClickCount");
                        String Contents = project.getString("Contents");
                        String CusPicSrc = project.getString("CusPicSrc");
                        String CustomerName = project.getString("CustomerName");
                        String DiscussCount = project.getString("DiscussCount");
                        String DoctorName = project.getString("DoctorName");
                        String HospitalName = project.getString("HospitalName");
                        String OwnSno = project.getString("OwnSno");
                        String PicSrc = project.getString("PicSrc");
                        String PicSrc2 = project.getString("PicSrc2");
                        String ProName = project.getString("ProName");
                        String Sno = project.getString("Sno");

                        map.put("CityName",CityName);
                        map.put("ClickCount",ClickCount);
                        map.put("Contents",Contents);
                        map.put("CusPicSrc",CusPicSrc);
                        map.put("CustomerName",CustomerName);
                        map.put("DiscussCount",DiscussCount);
                        map.put("DoctorName",DoctorName);
                        map.put("HospitalName",HospitalName);
                        map.put("OwnSno",OwnSno);
                        map.put("PicSrc",PicSrc);
                        map.put("PicSrc2",PicSrc2);
                        map.put("ProName",ProName);
                        map.put("Sno",Sno);
                        listData.add(map);
                        Log.e(">Home_list<<<<<<<<<<<<<",Contents);
                    }

                    // 适配listView
                    listAdapter = new MoreBeautiLogListAdapter(getBaseContext(),listData);
                    listView.setAdapter(listAdapter);

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };
        // callback地址 + 参数 + 触发消息
        this.GetAllCustomerBeautifyLogData(handler);

        back.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    public void GetAllCustomerBeautifyLogData(Handler handler) {
        // Overwrites the field the worker reads, so any request still running reports to the
        // Handler set last.
        this.handler = handler;
         new GetAllCustomerBeautifyLogData().start();
    }

    /**
     * Each start sends one SOAP call and posts exactly one message, unless an unexpected exception
     * ends the run first.
     */
    private class GetAllCustomerBeautifyLogData extends Thread{
        public GetAllCustomerBeautifyLogData() {
        }

        @Override
        public void run() {
            super.run();
            try{
                // 1. 方法名
                String methodName = "GetAllCustomerBeautifyLogData";

                // 3. EndPoint
                String sreviceUrl = "http://api.example/WebService/DocService.asmx";

                // 2. 定义命名空间
                String spaceName = "Doc";

                // 4. SOAP Action
                String soapAction = spaceName + "/" + methodName;

                // 5. 创建HttpTransportSE对象
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);

                // 6. 实例化SoapObject对象
                SoapObject soapObject = new SoapObject(spaceName, methodName);

                // 7. 设置调用方法的参数值，如果没有参数，不需要设置
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                // Only page "1" is requested, with page size "100"; no later page is ever fetched.
                soapObject.addProperty("strPageindex", "1");
                soapObject.addProperty("strPagesize", "100");

                // 8. 使用SOAP1.1协议创建Envelop对象
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                // 9. 设置请求对象
                soapserial.setOutputSoapObject(soapObject);
                // Switches ksoap2 to its .NET-style encoding of the request, matching the .asmx
                // endpoint.
                soapserial.dotNet = true;

                // 10. 调用WebService方法
                try {
                    // Transport and parse errors are only printed. Execution continues, and the
                    // response read below decides what gets sent.
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }

                // 11. 获取数据
                String result = null;
                try {
                    // A SoapFault leaves result null, which handleMessage treats as no data. Any
                    // other failure here goes to the outer catch, and then no message is sent at
                    // all.
                    result = soapserial.getResponse().toString();
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                }

                // 12. 通知handler
                Message msg = handler.obtainMessage();
                // Goes to whichever Handler is in the activity field at this moment.
                msg.obj = result;
                handler.sendMessage(msg);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the tapped row's CustomerName as "Name" and its OwnSno as "Sno"; the row's own
        // Sno value is not passed.
        intent = new Intent(getBaseContext(), HomeCustomerLog.class);
        intent.putExtra("Name",listData.get(position).get("CustomerName"));
        intent.putExtra("Sno",listData.get(position).get("OwnSno"));
        startActivity(intent);
    }
}
