/*
 * Shows the doctor's list of customer conversations and opens a chat screen for the tapped one.
 * onCreate builds a Handler on the main thread, then starts a worker thread that makes a SOAP call
 * and posts the response string back through that handler. The handler parses the "ret" array into
 * listData, which the inner adapter reads directly for every row. A row tap passes that row's
 * doctor and customer ids to Chat.
 */
package com.landenia.jumeiyi.udoctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.chat.Chat;
import com.landenia.jumeiyi.utils.GlobalApplication;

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

public class DoctorMessage extends  Activity implements OnClickListener,AdapterView.OnItemClickListener{
    private ImageView back;
    private ListView listView;
    private UDoctorMessageListAdapter listAdapter;
   
    /**
     * Created in onCreate, so its messages run on the main thread, where views may be changed.
     */
    private Handler handler;

    /**
     * Stays null until a response is parsed; rows, and so item clicks, exist only after that.
     */
    private List<Map<String, String>> listData;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.udoctor_message);
        back = (ImageView) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.listview);
        
        // The no-argument Handler binds to the current thread's Looper, here the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 请求失败时没有返回结果
                if (msg.obj == null) {
                    return;
                }
                try {
                    // Each entry in "ret" must carry all thirteen keys; a missing one makes
                    // getString throw, caught below, and no new adapter is set.
                    JSONObject jsonObject = new JSONObject((String) msg.obj);
                    Log.e("MineData2", (String)msg.obj);
                    // A fresh list per response, so a repeated call replaces rather than adds
                    // rows.
                    listData = new ArrayList<Map<String, String>>();
                    JSONArray jsonArray = jsonObject.getJSONArray("ret");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Map<String,String> item=new HashMap<String, String>();
                        item.put("CreateDt",object.getString("CreateDt"));
                        item.put("CustomerName",object.getString("CustomerName"));
                        item.put("CustomerSno",object.getString("CustomerSno"));
                        item.put("DoctorName",object.getString("DoctorName"));
                        item.put("DoctorSno",object.getString("DoctorSno"));
                        item.put("FileType",object.getString("FileType"));
                        item.put("FromType", object.getString("FromType"));
                        item.put("IsReturn",object.getString("IsReturn"));
                        item.put("PicSrc",object.getString("PicSrc"));
                        item.put("Sno",object.getString("Sno"));
                        item.put("TextInfo",object.getString("TextInfo"));
                        item.put("VideoSrc",object.getString("VideoSrc"));
                        item.put("VoiceSrc",object.getString("VoiceSrc"));

                        listData.add(item);
                        Log.e("PicSrc", object.getString("DoctorName"));
                    }
                    listAdapter = new UDoctorMessageListAdapter(getBaseContext());
                    listView.setAdapter(listAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        GetDoctorCustomerTalkData(handler);

        listView.setOnItemClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent intent=new Intent(getBaseContext(),Chat.class);
        // Adapter rows map one to one onto listData, so position indexes it directly.
        intent.putExtra("doctorSno", listData.get(position).get("DoctorSno"));
        intent.putExtra("customerSno",listData.get(position).get("CustomerSno"));
        // The same fromType value the SOAP request sends.
        intent.putExtra("fromType","20150213142231226");
        intent.putExtra("title","与客户交谈中");
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }
    /**
     * Row count comes from listData; getItem and getItemId return placeholders, so callers work
     * from the position.
     */
    public class UDoctorMessageListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater=null;

        public UDoctorMessageListAdapter(Context context) {
            this.context = context;
            inflater=LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Inflates a row only when there is no recycled view and caches its four text views in
            // a ViewHolder tag, so scrolling skips findViewById.
            if (view==null){
                view=inflater.inflate(R.layout.udoctor_message_list_item,null);
                viewHolder=new ViewHolder();
                viewHolder.name=(TextView)view.findViewById(R.id.name);
                viewHolder.date=(TextView)view.findViewById(R.id.date);
                viewHolder.state=(TextView)view.findViewById(R.id.state);
                viewHolder.content=(TextView)view.findViewById(R.id.content);
                view.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.name.setText(listData.get(i).get("CustomerName"));
            viewHolder.date.setText(listData.get(i).get("CreateDt"));
            // Only IsReturn values "0" (not replied, grey) and "1" (replied, teal) set the state
            // text.
            if ("0".equals(listData.get(i).get("IsReturn"))){
                viewHolder.state.setText("未回复");
                viewHolder.state.setTextColor(Color.parseColor("#999999"));
            }
            if ("1".equals(listData.get(i).get("IsReturn"))){
                viewHolder.state.setText("已回复");
                viewHolder.state.setTextColor(Color.parseColor("#00c5bb"));
            }
            viewHolder.content.setText(listData.get(i).get("TextInfo"));
            return view;
        }
        class ViewHolder{
            TextView name;
            TextView date;
            TextView state;
            TextView content;
        }
    }


    /**
     * Stores the handler and starts a new worker thread on each call.
     */
    public void GetDoctorCustomerTalkData(Handler handler) {
        this.handler = handler;
        new GetDoctorCustomerTalkData().start();
    }
    /**
     * The call runs off the main thread because Android forbids network access there.
     */
    private class GetDoctorCustomerTalkData extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                final String namespace = "Doc";
                final String methodname = "GetDoctorCustomerTalkData";
                final String url = "https://service.clinic.example/WebService/DocService.asmx";


                // The SOAPAction is namespace + "/" + method, giving
                // "Doc/GetDoctorCustomerTalkData".
                final String action = namespace + "/" + methodname;
                HttpTransportSE transportSE = new HttpTransportSE(url);
                SoapObject request = new SoapObject(namespace, methodname);
                request.addProperty("uid", "YOUR_UID");
                request.addProperty("pwd", "YOUR_PASSWORD");
                request.addProperty("fromType", "20150213142231226");
                // Asks for page 1 with 100 rows, so at most 100 conversations are listed.
                request.addProperty("strPageindex", "1");
                request.addProperty("strPagesize", "100");
                request.addProperty("doctorSno", GlobalApplication.Sno);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.setOutputSoapObject(request);
                // Tells ksoap2 to encode the request the way ASP.NET services expect.
                envelope.dotNet = true;
                try {
                    transportSE.call(action, envelope);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                // Left null when the reply is a SOAP fault, which the handler then treats as no
                // result.
                String ret = null;
                try {
                    ret = envelope.getResponse().toString();
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                }
                // The message is queued to the main thread, where handleMessage parses it.
                Message handler_msg = handler.obtainMessage();
                handler_msg.obj = ret;
                handler.sendMessage(handler_msg);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }
}
