/*
 * Lists special-offer products fetched from a SOAP web service and opens a detail page for a
 * tapped row. onCreate builds a main-thread Handler, stores it in a field and starts a worker
 * thread. That thread calls the service and posts the raw response string back. handleMessage
 * turns the "beautifyProductSaleData" array into one string map per product, stores it in listData
 * and binds it to the adapter. onItemClick builds the detail page address from the tapped row's
 * Sno, relying on listData matching the adapter rows by position.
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
import com.landenia.jumeiyi.adapter.MoreSpecialListAdapter;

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

public class MoreSpecialActiv extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{

    private ImageView back;
    private Intent intent;
    /**
     * Read by the worker thread when it finishes; GetBeautifyProductSaleData assigns it before
     * starting that thread.
     */
    private Handler handler;
    private ListView listView;
    /**
     * Null until the first response is parsed, and rebuilt from scratch on each response.
     */
    private List<Map<String,String>> listData;
    private MoreSpecialListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the platform rejects the
        // call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.more_special_activ);
        listView = (ListView) findViewById(R.id.more_spacil_list);
        back = (ImageView) findViewById(R.id.back);

        // 特价活动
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
                    Log.e(">MoreSpecialActiv<<<<<<<<<<<<<",str);

                    listData = new ArrayList<>();

                    // A missing array, or any product lacking one of the fifteen keys read below,
                    // throws a JSONException. The catch is then reached before the adapter is set,
                    // so nothing from that response is displayed.
                    JSONArray listArray = object.getJSONArray("beautifyProductSaleData");
                    for(int x=0;x<listArray.length();x++){
                        JSONObject project = listArray.getJSONObject(x);

                        // Map keys repeat the JSON field names exactly, "ProBookAmoumt" included,
                        // so any lookup must use these same spellings.
                        Map<String,String> map = new HashMap<>();
                        String BeautifyProName = project.getString("BeautifyProName");
                        String BeautifyProPic = project.getString("BeautifyProPic");
                        String BeginDate = project.getString("BeginDate");
                        String BookDt = project.getString("BookDt");
                        String Contents = project.getString("Contents");
                        String DoctorName = project.getString("DoctorName");
                        String DoctorSno = project.getString("DoctorSno");
                        String HospitalName = project.getString("HospitalName");
                        String IsCanUse = project.getString("IsCanUse");
                        String MarketPrice = project.getString("MarketPrice");
                        String Price = project.getString("Price");
                        String ProBookAmoumt = project.getString("ProBookAmoumt");
                        String ProductSno = project.getString("ProductSno");
                        String Sno = project.getString("Sno");
                        String Title = project.getString("Title");

                        map.put("BeautifyProName",BeautifyProName);
                        map.put("BeautifyProPic",BeautifyProPic);
                        map.put("BeginDate",BeginDate);
                        map.put("BookDt",BookDt);
                        map.put("Contents",Contents);
                        map.put("DoctorName",DoctorName);
                        map.put("DoctorSno",DoctorSno);
                        map.put("HospitalName",HospitalName);
                        map.put("IsCanUse",IsCanUse);
                        map.put("MarketPrice",MarketPrice);
                        map.put("Price",Price);
                        map.put("ProBookAmoumt",ProBookAmoumt);
                        map.put("ProductSno",ProductSno);
                        map.put("Sno",Sno);
                        map.put("Title",Title);

                        listData.add(map);
                        Log.e(">project<<<<<<<<<<<<<",BeautifyProName);
                    }

                    // 适配listView
                    listAdapter = new MoreSpecialListAdapter(getBaseContext(),listData);
                    listView.setAdapter(listAdapter);

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };
        // callback地址 + 参数 + 触发消息
        this.GetBeautifyProductSaleData(handler);

        back.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }
    public void GetBeautifyProductSaleData(Handler handler) {
        // Overwrites the shared field, so a request still running posts to whichever Handler is
        // stored when it ends.
        this.handler = handler;
        new GetBeautifyProductSaleData().start();
    }

    /**
     * Each start sends one SOAP call and posts exactly one message, unless an unexpected exception
     * ends the run first.
     */
    private class GetBeautifyProductSaleData extends Thread{
        public GetBeautifyProductSaleData() {
        }

        @Override
        public void run() {
            super.run();
            try{
                // 1. 方法名
                String methodName = "GetBeautifyProductSaleData";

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
                soapObject.addProperty("strPageindex", "1");
                // Only page "1" is requested, with page size "10"; no later page is ever loaded.
                soapObject.addProperty("strPagesize", "10");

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
                    // other failure goes to the outer catch, and then no message is sent and the
                    // list stays empty.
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
        intent = new Intent(getBaseContext(), MoreSpecialDetail.class);
        // Appends the row's Sno to a fixed page address as the sno query value. For example, a row
        // with Sno "A1" gives an address ending in "?sno=A1".
        intent.putExtra("webViewUrl","http://api.example/Front/TextPage/QiangGou.aspx?sno="+listData.get(position).get("Sno"));
        startActivity(intent);
    }
}
