/*
 * Lists project types fetched from the GetProTypePageData SOAP method, and searches projects by
 * name through GetProPageDataByProName. Each request runs on its own thread. The thread reads the
 * matching Handler field and posts the raw reply string, which the handler parses on the main
 * thread. Tapping a type opens ProjectListItemClick with that row's EnumNo and EnumName. A search
 * whose reply reports results opens ProjectSearhPager with the whole reply. The type list is
 * requested in onCreateView and again in onStart, so on first display two replies arrive and each
 * one rebuilds the list.
 */
package com.landenia.jumeiyi.project;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.ProjectListViewAdapter;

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

public class FragmentProject extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{
    private ListView listView;
    /**
     * Rebuilt on every type reply and indexed by list position on item click, so it must always be
     * the list the current adapter was given.
     */
    private List<Map<String,String>> listData;
    private Handler handlerGetProTypePageData,handlerGetProPageDataByProName;
    private Intent intent,intent2;
    private ProjectListViewAdapter listAdapter;
    private ImageView search;
    private EditText edText;
    /**
     * Raw search reply, passed unparsed to the search page.
     */
    private String searchResult;
    /**
     * Result count parsed from "totalCount"; zero means nothing was found.
     */
    private int searchCount;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.project,container,false);
        listView=(ListView)view.findViewById(R.id.project_listview);
        edText=(EditText)view.findViewById(R.id.project_search_text);
        search=(ImageView)view.findViewById(R.id.project_search_image);

        // Created on the main thread, so parsing and setting the adapter happen on the UI thread.
        handlerGetProTypePageData=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // 请求失败时没有返回结果
                if (msg.obj == null) {
                    return;
                }
                JSONObject object=null;
                try {
                    object=new JSONObject((String)msg.obj);
                    Log.e("handlerGetProTypePageData",(String)msg.obj);

                    // A fresh list per reply, so repeated loads replace the rows instead of adding
                    // duplicates.
                    listData=new ArrayList<>();
                    // Expects a "proTypeData" array whose objects all carry Description, EnumName,
                    // PicSrc and EnumNo. One missing key throws, the catch skips the adapter
                    // update, and the previous list stays on screen.
                    JSONArray array=object.getJSONArray("proTypeData");
                    for(int i=0;i<array.length();i++){
                        JSONObject project=array.getJSONObject(i);
                        Map<String,String> map=new HashMap<>();
                        String Description=project.getString("Description");
                        String EnumName=project.getString("EnumName");
                        String PicSrc=project.getString("PicSrc");
                        String EnumNo=project.getString("EnumNo");
                        map.put("EnumNo",EnumNo);
                        map.put("Description",Description);
                        map.put("EnumName",EnumName);
                        map.put("PicSrc",PicSrc);
                        listData.add(map);
                    }
                    // A new adapter on each reply, built over the new listData, keeps row
                    // positions aligned with the map the click handler reads.
                    listAdapter=new ProjectListViewAdapter(getActivity(),listData);
                    listView.setAdapter(listAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        GetProTypePageData(handlerGetProTypePageData);
        // Handles search replies, deciding between a prompt, a not-found toast or opening the
        // results page.
        handlerGetProPageDataByProName=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // 请求失败时没有返回结果
                if (msg.obj == null) {
                    return;
                }
                JSONObject searchObject=null;
                try {
                    searchObject=new JSONObject((String)msg.obj);
                    searchResult = (String)msg.obj;
                    // "totalCount" is read as a string and parsed, e.g. "3" gives 3, which opens
                    // the results page.
                    searchCount=Integer.parseInt(searchObject.getString("totalCount"));
                    // The empty-text check runs only when the reply arrives, so an empty search
                    // still calls the service before the prompt appears.
                    if("".equals(edText.getText().toString())){
                        Toast.makeText(getActivity(),"请输入你要查询的项目",Toast.LENGTH_SHORT).show();
                    }else if(searchCount==0){
                        Toast.makeText(getActivity(),"对不起，没有你要查询的项目",Toast.LENGTH_SHORT).show();
                        Log.e(">tostsearchCount<<<<<<<<<<<<<",""+searchCount);
                    }else{
                        intent2=new Intent(getActivity(),ProjectSearhPager.class);
                        intent2.putExtra("searchResult",searchResult);
                        startActivity(intent2);
                    }
                    Log.e(">searchResult<<<<<<<<<<<<<",edText.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        listView.setOnItemClickListener(this);
        search.setOnClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        intent=new Intent(getActivity(),ProjectListItemClick.class);
        // The position indexes listData directly, which matches the adapter because both come from
        // the same reply.
        intent.putExtra("EnumNo",listData.get(position).get("EnumNo"));
        intent.putExtra("EnumName",listData.get(position).get("EnumName"));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.project_search_image:
                // The text is sent exactly as typed, without trimming.
                GetProPageDataByProName(handlerGetProPageDataByProName,edText.getText().toString());
                break;
            default:
                break;
        }

    }
    /**
     * Stores the handler before starting the thread, since the thread posts to this field when it
     * finishes.
     */
    public void GetProPageDataByProName(Handler handlerGetProPageDataByProName,String proName ){
        this.handlerGetProPageDataByProName=handlerGetProPageDataByProName;
        new GetProPageDataByProName(proName).start();
    }
    public void GetProTypePageData(Handler handlerGetProTypePageData){
        this.handlerGetProTypePageData=handlerGetProTypePageData;
        new GetProTypePageData().start();
    }

    @Override
    public void onStart() {
        // Runs after onCreateView, and again whenever the fragment becomes visible, so the type
        // list is refreshed each time.
        super.onStart();
        GetProTypePageData(handlerGetProTypePageData);
    }

    /**
     * Fetches all project types with only the account credentials and posts the reply string, or
     * null, to handlerGetProTypePageData.
     */
    private class GetProTypePageData extends Thread{
        public GetProTypePageData(){
        }
        @Override
        public void run() {
            super.run();
            try{
            String methodName = "GetProTypePageData";

            String sreviceUrl = "https://service.example/WebService/DocService.asmx";

            String spaceName = "Doc";

            // The SOAP action is the namespace plus the method name, e.g.
            // "Doc/GetProTypePageData".
            String soapAction = "Doc/" + methodName;
            HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
            SoapObject soapObject = new SoapObject(spaceName, methodName);

            soapObject.addProperty("uid", "YOUR_UID");
            soapObject.addProperty("pwd", "YOUR_PASSWORD");
            SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapserial.setOutputSoapObject(soapObject);
            // Sends the request in the serialization an ASP.NET .asmx service expects.
            soapserial.dotNet = true;
            try {
                // Transport errors are only printed; the code still tries to read a response.
                httpSE.call(soapAction, soapserial);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            String result = null;
            try {
                // A SoapFault leaves result null, and the handler then ignores the message.
                result = soapserial.getResponse().toString();
            } catch (SoapFault soapFault) {
                soapFault.printStackTrace();
            }
            Message msg = handlerGetProTypePageData.obtainMessage();
            msg.obj = result;
            handlerGetProTypePageData.sendMessage(msg);
        }catch (Exception  f ){
            f.printStackTrace();
        }
    }
}

//    搜索某个项目的信息
    private class GetProPageDataByProName extends Thread{
        /**
         * Project name to search for, passed unchanged as the "proName" parameter.
         */
        String name;
        public GetProPageDataByProName(String name){
            this.name = name;
       }
        @Override
        public void run() {
            super.run();
        try{
            String methodName = "GetProPageDataByProName";

            String sreviceUrl = "https://service.example/WebService/DocService.asmx";

            String spaceName = "Doc";

            String soapAction = "Doc/" + methodName;
            HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
            SoapObject soapObject = new SoapObject(spaceName, methodName);

            soapObject.addProperty("uid", "YOUR_UID");
            soapObject.addProperty("pwd", "YOUR_PASSWORD");
            soapObject.addProperty("proName",name);
            Log.e(">searchResultsdfasdfs<<<<<<<<<<<<<",name);
            SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapserial.setOutputSoapObject(soapObject);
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
            } catch (SoapFault soapFault) {
                soapFault.printStackTrace();
            }
            // A null result here is dropped by the handler, so a failed search shows no toast.
            Message msg = handlerGetProPageDataByProName.obtainMessage();
            msg.obj = result;
            handlerGetProPageDataByProName.sendMessage(msg);
        }catch (Exception  f ){
            f.printStackTrace();
        }
    }
}
}
