/*
 * Shows a doctor's customer list with an A–Z side index and a letter pop-up, and lets the doctor
 * switch customer groups or filter by a first letter. Two loaders fill the shared listData:
 * GetCustomer posts to an HTTP endpoint and parses the reply on its callback, and
 * GetCustomerByDoctorSno runs a SOAP call on a worker thread whose result reaches the main-thread
 * handler as a Message. Each loader replaces listData and sets a new ListAdapter, so the reply
 * that arrives last decides what is shown. GetCustomer also rebuilds alphaIndexer and sections,
 * which the side bar listener uses to scroll and to label the overlay. GetGroupList fills the
 * parallel groupData and groupArray lists that the group dialog reads, and the chosen dialog index
 * is kept under "num" in the "test" preferences.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.ListViewSide;
import com.landenia.jumeiyi.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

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

public class DoctorCustomer extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Rows shown by ListAdapter, one map per customer; the adapter reads this field directly, so
     * reassigning it changes what getCount and getView return even before a new adapter is set.
     */
    private List<Map<String, String>> listData;
    /**
     * Group rows with keys groupid, groupname and groupnum, kept index-aligned with groupArray so
     * a dialog index picks the matching groupid.
     */
    private List<Map<String, String>> groupData;

    private String[] arrGroupId = new String[] {"","serviced","focusme","sleep"};
    private String[] arrTitle = new String[] {"我的患者","已服务","关注我","休眠的"};

    private ListView listView;
    private ImageView back;
    private TextView title, group;
    private ListAdapter listAdapter;
    /**
     * "test" preferences; key "num" stores the index last chosen in the group dialog, and onCreate
     * resets it to 0.
     */
    private SharedPreferences mySharedPreferences;
    private SharedPreferences.Editor editor;

    private ListViewSide listViewSide;
    private TextView overlay;
    /**
     * Runnable posted on handler to hide the letter overlay; reused so that removeCallbacks can
     * cancel a pending hide.
     */
    private OverlayThread overlayThread;

    /**
     * Maps an upper-case index letter (or "#") to the position of the first row in a run of that
     * letter; built only by GetCustomer.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Sized to the row count and indexed by row position: holds the letter at the first row of
     * each run and null elsewhere, so sections[alphaIndexer.get(s)] is the letter s itself.
     */
    private String[] sections;
    /**
     * Dialog labels, index-aligned with groupData; null until the first GetGroupList reply is
     * parsed.
     */
    private List<String> groupArray;
    /**
     * Letter most recently tapped on the A–Z buttons, sent as the SOAP firstWord filter.
     */
    private String firstWord;
    private String typeInfo;
    /**
     * Main-thread handler: receives SOAP results from the worker thread and also runs the delayed
     * overlay hide.
     */
    private Handler handler;

    /**
     * Wires the views, then starts three network loads (the SOAP list, the HTTP list for the
     * "serviced" group, the group list) and adds the overlay window. The two list loads run at the
     * same time and each replaces listData and the adapter when its reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.center_doctor_customer);
        back = (ImageView) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.listview);
        listViewSide = (ListViewSide) findViewById(R.id.lvsLetter);
        // Touches on the side bar scroll the list through alphaIndexer and show the overlay
        // letter.
        listViewSide.setOnTouchingLetterChangedListener(new ListViewSideListener());
        title = (TextView) findViewById(R.id.title);
        group = (TextView) findViewById(R.id.group);
        // Each of the 26 letter buttons routes to onClick, which sets firstWord and reruns the
        // SOAP query.
        findViewById(R.id.A).setOnClickListener(this);
        findViewById(R.id.B).setOnClickListener(this);
        findViewById(R.id.C).setOnClickListener(this);
        findViewById(R.id.D).setOnClickListener(this);
        findViewById(R.id.E).setOnClickListener(this);
        findViewById(R.id.F).setOnClickListener(this);
        findViewById(R.id.G).setOnClickListener(this);
        findViewById(R.id.H).setOnClickListener(this);
        findViewById(R.id.I).setOnClickListener(this);
        findViewById(R.id.J).setOnClickListener(this);
        findViewById(R.id.K).setOnClickListener(this);
        findViewById(R.id.L).setOnClickListener(this);
        findViewById(R.id.M).setOnClickListener(this);
        findViewById(R.id.N).setOnClickListener(this);
        findViewById(R.id.O).setOnClickListener(this);
        findViewById(R.id.P).setOnClickListener(this);
        findViewById(R.id.Q).setOnClickListener(this);
        findViewById(R.id.R).setOnClickListener(this);
        findViewById(R.id.S).setOnClickListener(this);
        findViewById(R.id.T).setOnClickListener(this);
        findViewById(R.id.U).setOnClickListener(this);
        findViewById(R.id.V).setOnClickListener(this);
        findViewById(R.id.W).setOnClickListener(this);
        findViewById(R.id.X).setOnClickListener(this);
        findViewById(R.id.Y).setOnClickListener(this);
        findViewById(R.id.Z).setOnClickListener(this);

        // Created with no Looper argument inside onCreate, so it is bound to the main thread and
        // handleMessage may touch views even though the message comes from the worker thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                //请求失败时没有返回结果
                if (msg.obj == null) {
                    return;
                }
                try {
                    // msg.obj is the SOAP response string; a top-level object with a
                    // "customerData" array is expected, and a missing key throws JSONException,
                    // which ends the update.
                    JSONObject jsonObj = new JSONObject((String)msg.obj);
                    Log.e("CustomerByDoctorSno:",(String)msg.obj);
                    // listData is replaced before parsing, so the adapter already attached sees
                    // the new list as it grows.
                    listData = new ArrayList<Map<String,String>>();
                    JSONArray array = jsonObj.getJSONArray("customerData");

                    for(int i=0;i<array.length();i++){

                        JSONObject json = array.getJSONObject(i);
                        Map<String,String> lis = new HashMap<String, String>();
                        lis.put("Address",json.getString("Address"));
                        lis.put("AgeCount",json.getString("AgeCount"));
                        lis.put("AgeType",json.getString("AgeType"));
                        lis.put("BirthDay",json.getString("BirthDay"));
                        lis.put("buyproductnames",json.getString("BuyProductNames"));
                        lis.put("CellPhone",json.getString("CellPhone"));
                        lis.put("CreateBy",json.getString("CreateBy"));
                        lis.put("CreateDt",json.getString("CreateDt"));
                        lis.put("DoctorSno",json.getString("DoctorSno"));
                        // Response fields are renamed to the keys ListAdapter and onItemClick
                        // read: FirstSearchWord becomes "pinyin", PicSrc "picsrc", BuyProductNames
                        // "buyproductnames", Sno "sno".
                        lis.put("pinyin",json.getString("FirstSearchWord"));
                        lis.put("InfoId",json.getString("InfoId"));
                        lis.put("IosToken",json.getString("IosToken"));
                        lis.put("IsCanUse",json.getString("IsCanUse"));
                        lis.put("LastChangeBy",json.getString("LastChangeBy"));
                        lis.put("LastChangeDt",json.getString("LastChangeDt"));
                        lis.put("LevelSno",json.getString("LevelSno"));
                        lis.put("NickName",json.getString("NickName"));
                        lis.put("picsrc",json.getString("PicSrc"));
                        lis.put("PointCount",json.getString("PointCount"));
                        lis.put("Remark",json.getString("Remark"));
                        lis.put("SexType",json.getString("SexType"));
                        lis.put("sno",json.getString("Sno"));
                        // An empty TrueName falls back to NickName, so a customer with TrueName ""
                        // and NickName "Lily" is listed as "Lily".
                        lis.put("truename","".equals(json.getString("TrueName")) ? json.getString("NickName") : json.getString("TrueName"));
                        listData.add(lis);
                    }
                    // This path sets a new adapter but leaves alphaIndexer and sections as the
                    // last GetCustomer reply built them.
                    listView.setAdapter(new ListAdapter(getBaseContext()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };




        // Uses typeInfo and firstWord as they stand; nothing in this method has assigned them
        // before this call.
        GetCustomerByDoctorSno(handler,typeInfo,firstWord);


        title.setText(arrTitle[0]);

        mySharedPreferences= getSharedPreferences("test",
                Activity.MODE_PRIVATE);

        editor = mySharedPreferences.edit();
        // Starts each visit with the first dialog entry checked, matching the title set just
        // above.
        editor.putInt("num",0);
        editor.commit();

        listView.setOnItemClickListener(this);
        back.setOnClickListener(this);
        title.setOnClickListener(this);
        group.setOnClickListener(this);

        overlayThread = new OverlayThread();
        // Loads the "serviced" group with no type or condition filter; races with the SOAP load
        // started above.
        GetCustomer("serviced","","");
        GetGroupList();
        // The overlay is added to the window here, so it exists before the side bar listener can
        // show it.
        initOverlay();
    }

    /**
     * Opens the detail screen for the tapped row; both loaders store "sno" and "truename", so
     * either list can be opened.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, DoctorCustomerItem.class);
        intent.putExtra("customersno", listData.get(position).get("sno"));
        intent.putExtra("title", listData.get(position).get("truename"));
        startActivity(intent);
    }

    /**
     * Dispatches taps: title opens the group dialog, back closes the screen, group opens the group
     * screen, and each letter button filters the list by that letter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                GetGrounpInfo();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.group:
                Intent intent = new Intent(getBaseContext(), DoctorGroup.class);
                startActivity(intent);
                break;
            // Each letter case stores the letter in firstWord and reruns the SOAP query with the
            // current typeInfo; a new worker thread is started per tap.
            case R.id.A:
                firstWord = "A";
                GetCustomerByDoctorSno(handler, typeInfo, firstWord);
                Utils.printLog("A", typeInfo + "..." + firstWord);
                break;
            case R.id.B:
                firstWord = "B";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.C:
                firstWord = "C";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.D:
                firstWord = "D";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.E:
                firstWord = "E";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.F:
                firstWord = "F";
                GetCustomerByDoctorSno(handler, typeInfo, firstWord);
                break;
            case R.id.G:
                firstWord = "G";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.H:
                firstWord = "H";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.I:
                firstWord = "I";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.J:
                firstWord = "J";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.K:
                firstWord = "K";
                GetCustomerByDoctorSno(handler, typeInfo, firstWord);
                break;
            case R.id.L:
                firstWord = "L";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.M:
                firstWord = "M";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.N:
                firstWord = "N";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.O:
                firstWord = "O";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.P:
                firstWord = "P";
                GetCustomerByDoctorSno(handler, typeInfo, firstWord);
                break;
            case R.id.Q:
                firstWord = "Q";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.R:
                firstWord = "R";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.S:
                firstWord = "S";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                Utils.printLog("S", typeInfo + "..." + firstWord);
                break;
            case R.id.T:
                firstWord = "T";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.U:
                firstWord = "U";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.V:
                firstWord = "V";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.W:
                firstWord = "W";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.X:
                firstWord = "X";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.Y:
                firstWord = "Y";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            case R.id.Z:
                firstWord = "Z";
                GetCustomerByDoctorSno(handler,typeInfo,firstWord);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a single-choice dialog of groups. GetGroupList is only started here and replies later,
     * so the dialog uses the groupArray from the previous reply, and no dialog appears until one
     * reply has arrived.
     */
    private void GetGrounpInfo(){
        GetGroupList();
        //分组列表还没取到时不弹出，上面已重新请求
        if (groupArray == null) {
            return;
        }

        AlertDialog.Builder select = new AlertDialog.Builder(this)
                .setTitle("请选择分组");
        // Labels come from groupArray while the click handler reads groupData; both are rebuilt
        // together in GetGroupList, so index i means the same group in each.
        String[] arr = groupArray.toArray(new String[groupArray.size()]);
        // The saved index becomes the pre-checked item.
        int groupId = getSharedPreferences("test", MODE_PRIVATE).getInt("num", 0);
        select.setSingleChoiceItems(arr, groupId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the synthetic entry with groupid "serviced"; with two server groups,
                // which = 2 picks groupData[2], the second server group.
                final String groupid = groupData.get(which).get("groupid");
                GetCustomer(groupid, "", "");
                title.setText(groupArray.get(which));
                // Remembers the choice so the next dialog opens with it checked; commit writes
                // synchronously.
                editor.putInt("num", which);
                editor.commit();
                dialog.dismiss();
            }
        });
        select.setNegativeButton("取消", null).show();
    }

    /**
     * Posts the doctor's Sno and rebuilds groupData and groupArray from the reply, always starting
     * them with the synthetic "serviced" entry.
     */
    private void GetGroupList(){
        String strUrl = "https://service.example/doctor.getgrouplist.go";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("doctorsno", GlobalApplication.Sno);

        client.post(strUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {

                String strResult = new String(responseBody);

                try {
                    JSONObject jsonObj = new JSONObject(strResult);
                    String rev = "";
                    // A non-empty ErrorCode is logged together with ErrorMessage, and finish() is
                    // called on the activity.
                    if(!"".equals(jsonObj.getString("ErrorCode"))){
                        rev = jsonObj.getString("ErrorCode") + "," + jsonObj.getString("ErrorMessage");
                        Log.e("Error", rev);
                        finish();
                    }

                    // Both lists are replaced rather than appended to, so repeated calls do not
                    // pile up duplicate groups.
                    groupData = new ArrayList<Map<String, String>>();
                    groupArray = new ArrayList<String>();

                    // The first entry stands for the default group, so dialog index 0 reloads
                    // "serviced", matching the index stored by onCreate.
                    groupData.add(new HashMap<String, String>(){
                        {
                            put("groupid", "serviced");
                            put("groupname", "我的患者");
                            put("groupnum", "");
                        }
                    });

                    groupArray.add("我的患者");

                    JSONObject content = jsonObj.getJSONObject("Content");

                    // State "0" leaves only the synthetic entry; otherwise each row is read on its
                    // own, and a row with a missing field is skipped while the rest are kept.
                    if(!"0".equals(content.getString("state"))){
                        JSONArray array = content.getJSONArray("data");
                        for(int i=0;i<array.length();i++){
                            try {
                                JSONObject json = array.getJSONObject(i);
                                Map<String, String> lis = new HashMap<String, String>();
                                lis.put("groupid", json.getString("groupid"));
                                lis.put("groupname", json.getString("groupname"));
                                lis.put("groupnum", json.getString("groupnum"));
                                groupData.add(lis);

                                // The label shows the name followed by the member count, e.g.
                                // groupname "VIP" and groupnum "5" give "VIP(5)".
                                groupArray.add(json.getString("groupname") + "(" + json.getString("groupnum") + ")");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // responseBody can be null on failure, so the toast then shows only the error message.
            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                String body = responseBody != null ? new String(responseBody) : "";
                Utils.longToast(DoctorCustomer.this, body + error.getMessage());
            }
        });
    }

    /**
     * Posts a customer-list query for one group and, on success, rebuilds listData, alphaIndexer
     * and sections and sets a fresh adapter.
     */
    private void GetCustomer(String group, String type, String condition){
        String strUrl = "https://service.example/doctor.customerlist.go";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("docsno", GlobalApplication.Sno);

        params.put("group", group);
        // Only the presence of type matters: any non-empty value sends querytype "name", and an
        // empty condition omits "cond".
        if(!"".equals(type)){
            params.put("querytype", "name");
        }
        if(!"".equals(condition)){
            params.put("cond", condition);
        }
        client.post(strUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {

                String strResult = new String(responseBody);

                try {
                    JSONObject jsonObj = new JSONObject(strResult);
                    String rev = "";
                    // A non-empty ErrorCode is only logged; the list on screen is left as it was.
                    if(!"".equals(jsonObj.getString("ErrorCode"))){
                        rev = jsonObj.getString("ErrorCode") + "," + jsonObj.getString("ErrorMessage");
                        Log.e("Error", rev);
                    } else {
                        JSONObject content = jsonObj.getJSONObject("Content");

                        // State "0" means the server returned a message instead of rows; the
                        // message is toasted and the list is left unchanged.
                        if("0".equals(content.getString("state"))){
                            Utils.longToast(DoctorCustomer.this, content.getString("msg"));
                        } else {
                            JSONArray array = content.getJSONArray("data");
                            listData = new ArrayList<Map<String, String>>();

                            // Recreated on every successful reply, so the side index always
                            // matches this reply and not an earlier group.
                            alphaIndexer = new HashMap<String, Integer>();
                            sections = new String[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    JSONObject json = array.getJSONObject(i);
                                    String ch = json.getString("pinyin");
                                    // An empty pinyin is grouped under "#", and letters are
                                    // upper-cased so "a" and "A" fall into one run.
                                    if("".equals(ch)){
                                        ch = "#";
                                    }
                                    ch = ch.toUpperCase();
                                    Map<String, String> lis = new HashMap<String, String>();
                                    lis.put("sno", json.getString("sno"));
                                    lis.put("infoid", json.getString("infoid"));
                                    // An empty truename falls back to nickname.
                                    lis.put("truename", "".equals(json.getString("truename"))?
                                            json.getString("nickname") : json.getString("truename"));
                                    lis.put("agecount", json.getString("agecount"));
                                    lis.put("birthday", json.getString("birthday"));
                                    lis.put("address", json.getString("address"));
                                    lis.put("sextype", json.getString("sextype"));
                                    lis.put("iscanuse", json.getString("iscanuse"));
                                    lis.put("remark", json.getString("remark"));
                                    lis.put("createdt", json.getString("createdt"));
                                    lis.put("createby", json.getString("createby"));
                                    lis.put("lastchangedt", json.getString("lastchangedt"));
                                    lis.put("lastchangeby", json.getString("lastchangeby"));
                                    lis.put("picsrc", json.getString("picsrc"));
                                    lis.put("levelsno", json.getString("levelsno"));
                                    lis.put("pointcount", json.getString("pointcount"));
                                    lis.put("pinyin", ch);
                                    lis.put("doctorsno", json.getString("doctorsno"));
                                    lis.put("agetype", json.getString("agetype"));
                                    lis.put("iostoken", json.getString("iostoken"));
                                    lis.put("cellphone", json.getString("cellphone"));
                                    lis.put("buyproductnames", json.getString("buyproductnames"));
                                    // The row is added only after all its getString calls succeed,
                                    // so a row with a missing field is left out.
                                    listData.add(lis);

                                    // The previous array element's letter is normalized the same
                                    // way, so runs are compared on equal terms; for i = 0 it stays
                                    // "" and the first row always starts a run.
                                    String lastCh = "";
                                    if(i-1>=0){
                                        lastCh = array.getJSONObject(i - 1).getString("pinyin");
                                        if("".equals(lastCh)){
                                            lastCh = "#";
                                        }
                                        lastCh = lastCh.toUpperCase();
                                    }

                                    // Only the first row of each run is indexed: pinyin
                                    // "a","A","b","" give A→0, B→2, #→3 and sections {A,null,B,#}.
                                    // If a letter appears again after another, put overwrites it,
                                    // e.g. A,B,A maps A→2.
                                    if(!ch.equals(lastCh)){
                                        alphaIndexer.put(ch.toUpperCase(), i);
                                        sections[i] = ch;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // An empty result clears the adapter so no rows from the previous
                            // group remain.
                            if (listData.size() == 0) {
                                Utils.longToast(getBaseContext(), "没有数据！");
                                listView.setAdapter(null);
                            } else {
                                listAdapter = new ListAdapter(getBaseContext());
                                listView.setAdapter(listAdapter);
                            }

                        }
                    }

                } catch (JSONException e) {
                    Log.e("Json", e.getMessage());
                }

            }

            // Only the error message is toasted; the response body is not read here.
            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                Utils.longToast(DoctorCustomer.this.getBaseContext(), error.getMessage());
            }
        });
    }

    /*实现手机触屏时屏幕弹出A~Z字符*/
    //实例化屏幕中间的文本展示TextView
    private void initOverlay() {
        // Inflated once and attached straight to the window, not to the activity layout, so it
        // floats above the list.
        overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let touches and key input pass through to the
        // list and side bar beneath it; TRANSLUCENT allows a see-through background.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }
    /**
     * Not run as a thread: the side bar listener posts it on handler, so it hides the overlay on
     * the main thread.
     */
    private class OverlayThread implements Runnable {
        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }
    }
    /**
     * Renders listData rows with a letter header, avatar, name and up to three product names; it
     * holds no copy of the data.
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the activity field on each call, so it follows whichever list a loader
            // assigned last.
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills one row, reusing a recycled view through its ViewHolder tag so findViewById runs
         * only when a new view is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.doctor_customer_list_item, null);
                holder = new ViewHolder();
                holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.project = (TextView) convertView.findViewById(R.id.project);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.alpha.setText(listData.get(position).get("pinyin"));
            holder.name.setText(listData.get(position).get("truename"));

            String strAvatar = listData.get(position).get("picsrc");

            if(!"".equals(strAvatar)){
                if(strAvatar.toLowerCase().indexOf("http://")!=0){
                    strAvatar = "http://service.example/" + strAvatar;
                }
                ImageLoader.getInstance().displayImage(strAvatar,holder.avatar,GlobalApplication.options);
            }

            // Keeps at most the first three names: the loop breaks after appending index 2, so
            // "a,b,c,d" shows "a,b,c". An empty string splits to one empty element and shows "".
            String products = "";
            String[] arrProducts = listData.get(position).get("buyproductnames").split(",");
            for(int i=0; i<arrProducts.length; i++){
                if(i>0){
                    products += ",";
                }
                products += arrProducts[i];
                if(i>1){
                    break;
                }
            }

            holder.project.setText(products);

            // The header letter shows only when it differs from the previous row's; rows
            // "A","A","B" show it on rows 0 and 2. An empty pinyin is shown as "#", matching the
            // run logic in GetCustomer.
            String strCurrLetter = listData.get(position).get("pinyin");
            if("".equals(strCurrLetter)){
                strCurrLetter = "#";
            }

            String strLastLetter = "";
            if(position-1>=0){
                strLastLetter = listData.get(position-1).get("pinyin");
                if("".equals(strLastLetter)){
                    strLastLetter = "#";
                }
            }

            if(!strLastLetter.equals(strCurrLetter)){
                holder.alpha.setVisibility(View.VISIBLE);
                holder.alpha.setText(strCurrLetter);
            } else {
                holder.alpha.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView alpha;
            ImageView avatar;
            TextView name;
            TextView project;
        }
    }
    /**
     * Maps a touched side bar letter to a list position through alphaIndexer.
     */
    private class ListViewSideListener implements ListViewSide.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {
            // Letters with no rows in the current list, and any touch before GetCustomer has built
            // an index, are ignored.
            if (alphaIndexer != null && alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                listView.setSelection(position);
                overlay.setText(sections[position]);
                overlay.setVisibility(View.VISIBLE);
                // Cancelling the pending hide before posting a new one keeps the overlay visible
                // until 1500 ms after the last letter change while the finger slides.
                handler.removeCallbacks(overlayThread);
                handler.postDelayed(overlayThread, 1500);
            }
        }
    }
    /**
     * Posts type, group and condition to the customer-list endpoint and, if the reply is a JSON
     * array, replaces listData with rows holding ProductName, CreateDt and BeautifySno only; it
     * sets no adapter.
     */
    public void GetCustomerByDoctorSno(String type, String group, String condition)
    {
        try {
            //请求路径
            String url="https://service.example/doctor.customerlist.go";

            //设置post参数
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("docsno", GlobalApplication.Sno);
            params.put("querytype", type);
            params.put("cond", condition);
            params.put("group", group);
            client.post(url, params, new JsonHttpResponseHandler() {
                public void onSuccess(JSONArray array) {
                    try {
                        listData = new ArrayList<Map<String,String>>();
                        for(int i=0;i<array.length();i++){

                            JSONObject json = array.getJSONObject(i);
                            Map<String,String> lis = new HashMap<String, String>();
                            lis.put("ProductName",json.getString("ProductName"));
                            lis.put("CreateDt",json.getString("CreateDt"));
                            lis.put("BeautifySno",json.getString("BeautifySno"));

                            listData.add(lis);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the handler in the field that the worker thread posts to, then starts one new worker
     * thread per call; replies come back in the order the calls finish.
     */
    public void GetCustomerByDoctorSno(Handler handler,String type, String letter)
    {
        this.handler = handler;

        GetCustomerByDoctorSno gcsa = new GetCustomerByDoctorSno(type,letter);

        gcsa.start();

    }

    /**
     * Worker thread that performs one blocking SOAP call and hands the raw response string to
     * handler.
     */
    private class GetCustomerByDoctorSno extends Thread{

        String type,letter;
        public GetCustomerByDoctorSno(String type,String letter){
            this.type = type;
            this.letter = letter;
        }

        @Override
        public void run() {
            super.run();
            try {

                //指定WebService的命名空间和调用的方法名
                String METHOD_NAME = "GetCustomerByDoctorSno";
                String URL = "https://service.example/WebService/DocService.asmx";
                String Name = "Doc";
                // The SOAP action is the namespace and method name joined by "/".
                String SOAP_ACTION = Name + "/" + METHOD_NAME;
                HttpTransportSE httpSE = new HttpTransportSE(URL);//创建HttpTransportSE对象，传递WebService服务器地址
                SoapObject request = new SoapObject(Name, METHOD_NAME);//创建SoapObject对象

                //SoapObject对象传递的参数  //设置需要的webService接口需要传入的关键字 字符串
                request.addProperty("uid", "YOUR_UID");
                request.addProperty("pwd", "YOUR_PASSWORD");
                request.addProperty("typeInfo", this.type);
                request.addProperty("firstWord", this.letter);
                // Requests page 1 with a page size of 100, so one call returns at most that many
                // rows.
                request.addProperty("strPageindex", "1");
                request.addProperty("strPagesize", "100");
                request.addProperty("doctorSno", GlobalApplication.Sno);

                //生成调用WebService方法的SOAP请求信息,并指定SOAP的版本
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(request);//设置请求参数
                soapserial.dotNet = true;  //指定访问的服务是.net开发的

                // Transport and parse errors are only printed, and execution goes on to read the
                // response.
                try {
                    httpSE.call(SOAP_ACTION, soapserial);//调用WebService
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }

                // A SoapFault leaves result null, which handleMessage treats as "no data" and
                // returns early.
                String result = null;
                try {
                    result = soapserial.getResponse().toString();//使用getResponse方法获取WebService方法的返回结果
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                }

                // The message goes to the main thread; an exception thrown before this point is
                // caught by the outer block and no message is sent.
                Message msg = handler.obtainMessage();
                msg.obj=result;

                handler.sendMessage(msg);//发送消息
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
