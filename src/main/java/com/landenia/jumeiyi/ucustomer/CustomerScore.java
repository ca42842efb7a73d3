/*
 * Shows a list of entries fetched from a SOAP web service on the mine_score layout, with a back
 * button that closes the screen. onCreate creates a UI-thread Handler and then starts a worker
 * thread that calls GetMyCustomerBeautifyLogData. The worker sends the raw response string back as
 * a Message. The Handler parses the customerData array into string maps and shows three of their
 * fields per row through a SimpleAdapter. The handler field is shared by both threads and is
 * assigned before the worker starts.
 */
package com.landenia.jumeiyi.ucustomer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.landenia.jumeiyi.R;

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

/**
 * Registers itself as the click listener, so onClick picks the back button out by view id.
 */
public class CustomerScore extends Activity implements View.OnClickListener{
    private ImageView back;

    private ListView listView;
    /**
     * Replaced by a new list on every parsed response; each map holds sixteen fields of one JSON
     * element under the same key names.
     */
    private List<Map<String,String>> listData;
    private Handler handler;
    /**
     * Last delivered response; set even when it is null, before handleMessage returns early.
     */
    private String stringResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mine_score);

        back = (ImageView) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.listview);
        // Bound to the UI thread's Looper because it is created there, which lets handleMessage
        // set the adapter directly.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                stringResult = (String)msg.obj;
                // no response (e.g. a SOAP fault) leaves nothing to parse
                if (msg.obj == null) {
                    return;
                }
                try {
                    // Malformed JSON or a missing customerData array throws and is only logged, so
                    // the current list stays as it is.
                    JSONObject jsonObject = new JSONObject((String)msg.obj);
                    Log.e(">MineData2<<<<<<<<<<<<<",(String)msg.obj);
                    listData = new ArrayList<>();
                    JSONArray listArray = jsonObject.getJSONArray("customerData");
                    // Any element missing one of the sixteen keys throws inside getString,
                    // aborting the loop before the adapter is set.
                    for (int i=0;i<listArray.length();i++){
                        JSONObject project = listArray.getJSONObject(i);
                        Map<String,String> map = new HashMap<String, String>();
                        map.put("CityName",project.getString("CityName"));
                        map.put("ClickCount",project.getString("ClickCount"));
                        map.put("Contents",project.getString("Contents"));
                        map.put("CreateDt",project.getString("CreateDt"));
                        map.put("CusPicSrc",project.getString("CusPicSrc"));
                        map.put("CustomerName",project.getString("CustomerName"));
                        map.put("DiscussCount",project.getString("DiscussCount"));
                        map.put("DoctorName",project.getString("DoctorName"));
                        map.put("HospitalName",project.getString("HospitalName"));
                        map.put("HospitalSno",project.getString("HospitalSno"));
                        map.put("PicSrc",project.getString("PicSrc"));
                        map.put("PicSrc2",project.getString("PicSrc2"));
                        map.put("ProName",project.getString("ProName"));
                        map.put("ProductSno",project.getString("ProductSno"));
                        map.put("Sno",project.getString("Sno"));
                        map.put("DoctorSno",project.getString("DoctorSno"));
                        listData.add(map);
                        Log.e(">>PicSrc>>>>>>>>>>>>>>>>>>",project.getString("PicSrc"));
                    }
                    // Rows show ProName, Contents and CreateDt in the project, content and time
                    // views; an empty array produces an empty list.
                    listView.setAdapter(new SimpleAdapter(CustomerScore.this, listData, R.layout.mine_log_item, new String[]{"ProName", "Contents", "CreateDt"}, new int[]{R.id.project, R.id.content, R.id.time}));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Called after the Handler exists, since the worker thread posts through the handler field
        // once the call completes.
        GetMyCustomerBeautifyLogData(handler);


        back.setOnClickListener(this);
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

    /**
     * Saves the Handler for the worker to read, then starts a fresh thread; calling it again sends
     * a second request.
     */
    public void GetMyCustomerBeautifyLogData(Handler handler){
        this.handler = handler;
        GetMyCustomerBeautifyLogData getMyCustomerBeautifyLogData = new GetMyCustomerBeautifyLogData();
        getMyCustomerBeautifyLogData.start();
    }
    private class GetMyCustomerBeautifyLogData extends Thread{
        public GetMyCustomerBeautifyLogData() {
        }

        @Override
        public void run() {
            super.run();

            try {
                String methodName = "GetMyCustomerBeautifyLogData";
                String sreviceUrl = "https://api.example/WebService/DocService.asmx";
                String spaceName = "Doc";
                // Builds the SOAP 1.1 action from namespace and method, e.g.
                // Doc/GetMyCustomerBeautifyLogData.
                String soapAction = spaceName + "/" + methodName;

                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                SoapObject soapObject = new SoapObject(spaceName, methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                soapObject.addProperty("customerSno", "YOUR_CUSTOMER_SNO");
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(soapObject);
                // Switches ksoap2 to the .NET-style encoding an ASMX endpoint expects.
                soapserial.dotNet = true;
                // I/O and XML errors are logged only; the code continues to read whatever response
                // the envelope holds.
                try {
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                // Remains null on a SOAP fault; that null is still delivered to the Handler.
                String result = null;
                try {
                    result = soapserial.getResponse().toString();
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                }

                // Queues the result on the Handler's thread via a pooled Message.
                Message msg = handler.obtainMessage();
                msg.obj = result;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
