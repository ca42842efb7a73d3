/*
 * Shows one of three panels: a login form, a customer center or a doctor center, chosen from the
 * "type" and "sno" values kept in the "userInfo" preferences and copied into GlobalApplication.
 * Each web service call runs on its own Thread subclass. That thread builds a SOAP 1.1 request,
 * turns the response into a string and posts it to a Handler held in a field. The public method of
 * the same name stores that handler before starting the thread, so the field is set by the time
 * run() reads it. The handlers are made on the UI thread and parse the JSON there. A successful
 * login saves phone, type, sno and check code, then swaps the login panel for the panel matching
 * GlobalApplication.Type.
 */
package com.landenia.jumeiyi.mine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.UserAgreement;
import com.landenia.jumeiyi.ucustomer.CustomerCash;
import com.landenia.jumeiyi.ucustomer.CustomerEdit;
import com.landenia.jumeiyi.ucustomer.CustomerExpert;
import com.landenia.jumeiyi.ucustomer.CustomerOrder;
import com.landenia.jumeiyi.ucustomer.CustomerPath;
import com.landenia.jumeiyi.ucustomer.CustomerRemind;
import com.landenia.jumeiyi.ucustomer.CustomerReward;
import com.landenia.jumeiyi.ucustomer.CustomerScore;
import com.landenia.jumeiyi.udoctor.DoctorCustomer;
import com.landenia.jumeiyi.udoctor.DoctorData;
import com.landenia.jumeiyi.udoctor.DoctorMessage;
import com.landenia.jumeiyi.udoctor.DoctorOrder;
import com.landenia.jumeiyi.udoctor.DoctorCare;
import com.landenia.jumeiyi.udoctor.DoctorReviews;
import com.landenia.jumeiyi.udoctor.DoctorShare;
import com.landenia.jumeiyi.udoctor.DoctorTime;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/*
 *  我 模块
 * */

public class FragmentMine extends Fragment implements View.OnClickListener {

    public  static final String PREFS_NAME="MyPrefsFile";
    public static final String FIRST_RUN="first";
    private boolean first;

    private View view;
    private Intent intent;
    /**
     * Sent to CustomerPath under the extra key "stringResult" when the path button is clicked.
     */
    private String stringResult;
    /**
     * Replaced with a new list each time the customer-center response is parsed.
     */
    private List<Map<String, String>> customerData;
    /**
     * After the parse loop this holds the last element of the "customerData" array.
     */
    private JSONObject project;
    /**
     * The "userInfo" preferences, opened in onCreateView; the login handler writes to it, so it
     * must be assigned before a login can be committed.
     */
    private SharedPreferences shared;
    private LinearLayout  loginLayout ;//登陆界面
    private LinearLayout  custonerLayout;//普通用户登陆界面
    private LinearLayout  doctorLayout;//执业医师登陆界面
    private LinearLayout  linearLayout;//普通用户登陆界面个人信息栏（登陆用户属于普通用户时显示）

    private Bundle bundle ;
    private LinearLayout  dataLayout;
    /* 普通用户个人中心*/
    private Button        remindButton;
    private Button        editButton;
    private Button        expertButton;
    private Button        orderButton;
    private Button        pathButton;
    private Button        cashButton;
    private Button        rewardButton;
    private Button        scoreButton;

    /* 执业医师个人中心*/

    private LinearLayout timeLayout ;
     private LinearLayout orderLayout ;
     private LinearLayout customerLayout;
     private LinearLayout messageLayout;
     private LinearLayout careLayout;
     private LinearLayout reviewLayout;
     private LinearLayout shareLayout;
     private EditText phoneText;
     private EditText checkNoText;
     private EditText customerNoText;
    private Button commitButton;
    private Button getNoButton;
    /**
     * Read from the phone field at commit time; both the login handler and onStop save it under
     * "phone".
     */
    private String phone;
    private String checkNo;
    private String customerNo;
    /**
     * Set from the "ret" field of a successful login and saved as "sno".
     */
    private String userSno;
    /**
     * Set from the "ret" field of the auth-code response.
     */
    private String code;
    private long exitTime = 0;
    private CheckBox checkBox1;
    private CheckBox checkBox2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        bundle=savedInstanceState;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.mine, container, false);
        // 获取登陆界面
        loginLayout=(LinearLayout) view.findViewById(R.id.login_layout);
        //  获取普通用户登陆界面
        custonerLayout=(LinearLayout) view.findViewById(R.id.customer_layout);
        //  获取执业医师登陆界面
        doctorLayout=(LinearLayout) view.findViewById(R.id.doctor_layout);
        //  获取普通用户登陆界面个人信息栏
        linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);

        userImage = (ImageView) view.findViewById(R.id.customer_user_image);
        vipImage = (ImageView) view.findViewById(R.id.customer_vip_image);

         //  获取普通用户登陆后个人中心相关按钮
         remindButton = (Button) view.findViewById(R.id.customer_remind);
         editButton = (Button) view.findViewById(R.id.customer_edit);
         expertButton = (Button) view.findViewById(R.id.customer_expert);
         orderButton = (Button) view.findViewById(R.id.customer_order);
         pathButton = (Button) view.findViewById(R.id.customer_path);
         cashButton = (Button) view.findViewById(R.id.customer_cash);
         rewardButton = (Button) view.findViewById(R.id.customer_reward);
         scoreButton = (Button) view.findViewById(R.id.customer_score);

        // 获取医生个人中心的相关按钮

        timeLayout = (LinearLayout) view.findViewById(R.id.doctor_time);
        dataLayout = (LinearLayout) view.findViewById(R.id.doctor_data);
        shareLayout = (LinearLayout) view.findViewById(R.id.doctor_share);
        orderLayout = (LinearLayout) view.findViewById(R.id.doctor_order);
        customerLayout = (LinearLayout) view.findViewById(R.id.doctor_customer);
        messageLayout = (LinearLayout) view.findViewById(R.id.doctor_message);
        careLayout = (LinearLayout) view.findViewById(R.id.doctor_care);
        reviewLayout = (LinearLayout) view.findViewById(R.id.doctor_reviews);


        //获取登陆界面上面相关控件
        checkBox1= (CheckBox) view.findViewById(R.id.mine_login_checkbox1);
        checkBox2= (CheckBox) view.findViewById(R.id.mine_login_checkbox2);
        phoneText= (EditText) view.findViewById(R.id.mine_login_phone);
        checkNoText= (EditText) view.findViewById(R.id.mine_login_checkno);
        customerNoText=(EditText) view.findViewById(R.id.mine_login_customerno);
        commitButton= (Button) view.findViewById(R.id.mine_login_commit);
        getNoButton= (Button) view.findViewById(R.id.mine_login_getcheckno);

        // 普通用户登陆后相关点击事件
        linearLayout.setOnClickListener(this);
        remindButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        expertButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        pathButton.setOnClickListener(this);
        cashButton.setOnClickListener(this);
        rewardButton.setOnClickListener(this);
        scoreButton.setOnClickListener(this);

        // 执业医师登陆后点击事件
        timeLayout.setOnClickListener(this);
        dataLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        orderLayout.setOnClickListener(this);
        customerLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        careLayout.setOnClickListener(this);
        reviewLayout.setOnClickListener(this);


        //登陆界面点击事件
        commitButton.setOnClickListener(this);
        getNoButton.setOnClickListener(this);
        checkBox1.setOnClickListener(this);

        //获取本地登陆信息，判断类型显示不同的界面
        shared = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String type = shared.getString("type", "");
        String sno = shared.getString("sno", "");
         // The globals are copied only when both values are present; otherwise they keep whatever
         // they held before.
         if(!"".equals(type)&&!"".equals(sno)){
             GlobalApplication.Sno=sno;
             GlobalApplication.Type=type;
        }

        // A saved type of "CommomDoctor" shows the doctor panel; any other non-empty type shows
        // the customer panel. The login panel's visibility is left as the layout sets it.
        if(!"".equals(type)&&!"".equals(sno)) {
           if ("CommomDoctor".equals(shared.getString("type",""))) {
            doctorLayout.setVisibility(View.VISIBLE);
            custonerLayout.setVisibility(View.GONE);
         } else {
            doctorLayout.setVisibility(View.GONE);
            custonerLayout.setVisibility(View.VISIBLE);
        }
        }else{
            // Only the login panel is made visible here; the two center panels keep the visibility
            // set in the layout.
            loginLayout.setVisibility(View.VISIBLE);
         }

        /*
        *                 获取个人中心数据
        * */
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 请求失败时没有返回结果
                if (msg.obj == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject((String) msg.obj);
                    Log.e("MineData2:", ((String) msg.obj));
                   customerData=new ArrayList<Map<String,String>>();
                    JSONArray listArray = object.getJSONArray("customerData");
                    // Each element's PicSrc goes into the same userImage, so with two entries the
                    // second picture is the one left showing. A missing "customerData" or "PicSrc"
                    // key throws a JSONException, which is caught, and the image stays unchanged.
                    for(int i=0;i<listArray.length();i++){
                        project=listArray.getJSONObject(i);
                            //用户头像显示
                            ImageLoader.getInstance().displayImage(project.getString("PicSrc"),
                                userImage, GlobalApplication.options);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The request carries GlobalApplication.Sno as customerSno, whether that value was just
        // restored above or left from earlier.
        GetCustomerCenterData(handler);

            /*
            *        获取协议内容webservice
            * */
        handlerGetNewsDataBySno = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 请求失败时没有返回结果
                if (msg.obj == null) {
                    return;
                }
                try {
                    // The text is stored before the JSON check, so a response that is not JSON is
                    // still kept and only the exception is printed.
                    stringGetNewsDataBySno = (String) msg.obj;
                    // 校验返回内容是否为合法的JSON
                    new JSONObject((String) msg.obj);
                    Log.e("info:", ((String) msg.obj));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The agreement text arrives asynchronously; until it does, stringGetNewsDataBySno is null
        // and checkbox1 passes null to UserAgreement.
        GetNewsDataBySno(handlerGetNewsDataBySno);
        // 未登录时按执业医师登录，已登录时保留本地保存的用户类型
        if("".equals(type)||"".equals(sno)){
            GlobalApplication.Type="CommomDoctor";
        }
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        GetCustomerCenterData(handler);
    }

    @Override
    public void onClick(View v) {
        // Navigation branches keep their Intent in the intent field and start the target activity.
        // The last four cases handle the login form.
        switch (v.getId()){
            case R.id.doctor_time://设置看诊时间
                intent = new Intent(getActivity(), DoctorTime.class);
                startActivity(intent);
                break;
            case R.id.doctor_data://进入资料修改
                intent = new Intent(getActivity(), DoctorData.class);
                startActivity(intent);
                break;
            case R.id.doctor_share://分享资料录入
                intent = new Intent(getActivity(), DoctorShare.class);
                startActivity(intent);
                break;
            case R.id.doctor_order://查看预约
                intent = new Intent(getActivity(), DoctorOrder.class);
                  startActivity(intent);
                break;
            case R.id.doctor_customer://查看关注
                intent = new Intent(getActivity(), DoctorCustomer.class);
                startActivity(intent);
                break;
            case R.id.doctor_message://查看消息
                intent = new Intent(getActivity(), DoctorMessage.class);
                startActivity(intent);
                break;
            case R.id.doctor_care://我的勾点
                intent = new Intent(getActivity(), DoctorCare.class);
                startActivity(intent);
                break;
            case R.id.doctor_reviews://点评
                intent = new Intent(getActivity(), DoctorReviews.class);
                startActivity(intent);
                break;
            case R.id.customer_remind:
              intent = new Intent(getActivity(), CustomerRemind.class);
                 startActivity(intent);
            break;
            case R.id.customer_edit:
                intent = new Intent(getActivity(), CustomerEdit.class);
                startActivity(intent);
                break;
            case R.id.customer_expert:
                intent = new Intent(getActivity(),CustomerExpert.class);
                startActivity(intent);
                break;
            case R.id.customer_order:
                intent = new Intent(getActivity(), CustomerOrder.class);
                startActivity(intent);
                break;
            case R.id.customer_path:
                intent = new Intent(getActivity(), CustomerPath.class);
                intent.putExtra("stringResult",stringResult);
                startActivity(intent);
                break;
            case R.id.customer_cash:
                intent = new Intent(getActivity(), CustomerCash.class);
                startActivity(intent);
                break;
            case R.id.customer_reward:
                intent = new Intent(getActivity(), CustomerReward.class);
                startActivity(intent);
                break;
            case R.id.customer_score:
                intent = new Intent(getActivity(),CustomerScore.class);
                startActivity(intent);
                break;
            case R.id.mine_login_getcheckno:
                // Only emptiness is checked here; the phone format is checked only when the form
                // is committed.
                if("".equals(phoneText.getText().toString())){
                    Toast.makeText(getActivity(),"请输入手机号码",Toast.LENGTH_SHORT).show();
                    break;
                }
                // A new handler replaces the field on every click. The GetAuthCode thread reads
                // the field when it posts, so it uses whichever handler was set last.
                handlerGetAuthCode=new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        // 请求失败时没有返回结果
                        if (msg.obj == null) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject((String) msg.obj);
                             // A response without "ret" throws a JSONException, so neither code
                             // nor GlobalApplication.Sno changes.
                             code = object.getString("ret");

                            // The auth-code result is also written into GlobalApplication.Sno,
                            // which the customer-center request later sends as customerSno.
                            GlobalApplication.Sno=code;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                GetAuthCode(handlerGetAuthCode);
                break;
            case R.id.mine_login_checkbox1:

                // A CheckBox toggles before its click listener runs, so isChecked is true only
                // when the user has just ticked it. Unticking opens nothing.
                if(checkBox1.isChecked()){
                    intent = new Intent(getActivity(),UserAgreement.class);
                    intent.putExtra("stringGetNewsDataBySno",stringGetNewsDataBySno);
                    startActivity(intent);
                }
                break;
            case R.id.mine_login_commit:
                phone= phoneText.getText().toString();
                checkNo=checkNoText.getText().toString();
                // The phone must be exactly eleven digits starting with 13, 15, 17 or 18. For
                // example, "13812345678" passes, "14812345678" fails on the prefix and
                // "1381234567" fails because it has only ten digits.
                if(!"".equals(phone)&&Pattern.compile("^((13)|(15)|(18)|(17))\\d{9}$").matcher(phone).matches()){
                // This anonymous handler is built in onClick on the UI thread, so the view and
                // preference updates below run there.
                CheckLogin3(new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        // 请求失败时没有返回结果
                        if (msg.obj == null) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject((String) msg.obj);
                            // A state of "1" means success, and "ret" then holds the user's sno.
                            if("1".equals(object.getString("state"))){
                                userSno=object.getString("ret");
                                SharedPreferences.Editor editor = shared.edit();
                                editor.putString("phone", phone);
                                // The saved type is GlobalApplication.Type at reply time, which is
                                // "CommomDoctor" unless it was restored from a saved login.
                                editor.putString("type", GlobalApplication.Type);
                                editor.putString("sno", userSno);
                                editor.putString("checkNo", checkNo);
                                // commit writes synchronously, so the saved login is on disk
                                // before the panels switch.
                                editor.commit();
                                GlobalApplication.Sno = userSno;
                                Utils.shortToast(getActivity(), "登录成功！");
                               loginLayout.setVisibility(View.GONE);
                               // Uses the same rule as onCreateView: "CommomDoctor" shows the
                               // doctor panel and any other type shows the customer panel.
                               if("CommomDoctor".equals(GlobalApplication.Type)){
                                   doctorLayout.setVisibility(View.VISIBLE);
                                   custonerLayout.setVisibility(View.GONE);
                               }else{
                                   doctorLayout.setVisibility(View.GONE);
                                   custonerLayout.setVisibility(View.VISIBLE);
                               }
                                }else {
                                // Any state other than "1" shows the server's "msg" text.
                                Utils.longToast(getActivity(),"登录失败："+object.getString("msg"));
                                }
                            } catch (JSONException e) {
                            // Missing keys such as "state", "ret" or "msg" raise a JSONException,
                            // which is logged under "login".
                            Log.e("login", e.getMessage());
                            }
                    }

              });
                }else{
                    Utils.shortToast(getActivity(), "手机号码不正确！");
                }
                break;
        }

    }
    /*
    *       获取个人中心数据
    * */
      private class GetCustomerCenterData extends Thread{
        @Override
        public void run() {
            super.run();
            try {
                // 1.方法名
               String methodName = "GetCustomerCenterData";
                // 2.服务地址
                String sreviceUrl= "https://service.example/WebService/DocService.asmx";
                // 3.服务命名空间
                String spaceName="Doc";
                // 4.调用的soap服务方法
                String soapAction = spaceName + "/" + methodName;
                // 5.创建HttpTransportSE对象，传递WebService服务地址
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                // 6.创建SoapObject对象
                SoapObject soapObject = new SoapObject(spaceName, methodName);

                soapObject.addProperty("uid", "YOUR_WEBSERVICE_UID");
                soapObject.addProperty("pwd", "YOUR_WEBSERVICE_PWD");
                // customerSno is read when the thread runs, so it reflects the latest
                // GlobalApplication.Sno.
                soapObject.addProperty("customerSno", GlobalApplication.Sno);

                // 7.序列化SoapObject对象
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(soapObject);
                // dotNet makes ksoap2 serialize the request the way a .NET ASMX service expects.
                soapserial.dotNet = true;
                // Transport and parse errors are only printed, and execution still goes on to read
                // the response.
                try {
                    // 8.调用WebService
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                // 9 接收服务器webservice返回的信息
                String result = null;
                try {
                    // A SoapFault leaves result null, which is posted and ignored by the handler.
                    // If getResponse returns null, toString throws and the outer catch swallows
                    // it, so no message is posted at all.
                    result = soapserial.getResponse().toString();
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                }
                // obtainMessage ties a pooled message to the handler, and sendMessage queues it on
                // the UI thread.
                Message msg = handler.obtainMessage();
                msg.obj = result;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The handler is stored before the thread starts so run() finds it. new
     * GetCustomerCenterData() here creates the inner thread class, not a call to this method.
     */
    public void GetCustomerCenterData(Handler handler){
        this.handler=handler;
        new GetCustomerCenterData().start();
    }
    /*
    *         登陆界面获取验证码
    * */
    public void GetAuthCode(Handler handlerGetAuthCode){
        this.handlerGetAuthCode=handlerGetAuthCode;
        new GetAuthCode().start();
    }
    /**
     * The agreement JSON text, which checkbox1 forwards to UserAgreement as the
     * "stringGetNewsDataBySno" extra.
     */
    private String stringGetNewsDataBySno;
    /**
     * Fetches the agreement content with the same SOAP steps as the customer-center thread and
     * posts the result to handlerGetNewsDataBySno.
     */
    private class GetNewsDataBySno extends Thread{
        @Override
        public void run() {
            super.run();
            try {
                // 1.方法名
                String methodName = "GetNewsDataBySno";
                // 2.服务地址
                String sreviceUrl= "https://service.example/WebService/DocService.asmx";
                // 3.服务命名空间

                String spaceName="Doc";
                // 4.调用的soap服务方法
                String soapAction = spaceName + "/" + methodName;
                // 5.创建HttpTransportSE对象，传递WebService服务地址
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                // 6.创建SoapObject对象
                SoapObject soapObject = new SoapObject(spaceName, methodName);

                soapObject.addProperty("uid", "YOUR_WEBSERVICE_UID");
                soapObject.addProperty("pwd", "YOUR_WEBSERVICE_PWD");
                // A fixed infoSno is sent, so every call asks for the same item.
                soapObject.addProperty("infoSno","8f327150-144f-4da1-9498-74e7024b9a96");


                // 7.序列化SoapObject对象
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(soapObject);
                soapserial.dotNet = true;
                try {
                    // 8.调用WebService
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                // 9 接收服务器webservice返回的信息
                String result = null;
                try {
                    result = soapserial.getResponse().toString();
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                }
                // Posts through the field, so GetNewsDataBySno must have set it before this thread
                // started.
                Message msg = handlerGetNewsDataBySno.obtainMessage();
                msg.obj = result;
                handlerGetNewsDataBySno.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void GetNewsDataBySno(Handler handlerGetNewsDataBySno){
        this.handlerGetNewsDataBySno=handlerGetNewsDataBySno;
        new GetNewsDataBySno().start();
    }
    /**
     * Requests a check code for the phone number typed in the login form.
     */
    private class GetAuthCode extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                //  1.方法名
                String methodName = "GetAuthCode";
                //  2.服务地址
                String sreviceUrl = "https://service.example/WebService/DocService.asmx";
                //  3.服务命名空间
                String spaceName = "Doc";
                //  4.调用的soap服务方法
                String soapAction = spaceName + "/" + methodName;
                //  5.创建HttpTransportSE对象，传递WebService服务地址
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                //  6.创建SoapObject对象
                SoapObject soapObject = new SoapObject(spaceName, methodName);
                soapObject.addProperty("uid", "YOUR_WEBSERVICE_UID");
                soapObject.addProperty("pwd", "YOUR_WEBSERVICE_PWD");
                // The phone text is read when the thread runs, not when the button was clicked.
                soapObject.addProperty("phoneNo", phoneText.getText().toString());

                //  7.序列化SoapObject对象
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(soapObject);
                soapserial.dotNet = true;
                try {
                    //  8.调用WebService
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                //  9 接收服务器webservice返回的信息
                String result = null;
                try {
                    result = soapserial.getResponse().toString();
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                }
                Message msg = handlerGetAuthCode.obtainMessage();
                msg.obj = result;
                handlerGetAuthCode.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /*
    *       登陆
    * */

    private Handler handlerCheckLogin3;
    /**
     * Stores the login handler, then starts the request thread, which reads the field when it
     * posts.
     */
    public void CheckLogin3(Handler handlerCheckLogin3){
        this.handlerCheckLogin3=handlerCheckLogin3;
        new CheckLogin3().start();
    }
    /**
     * Sends the login form to the service and posts the reply to handlerCheckLogin3.
     */
    private class CheckLogin3 extends Thread{
        @Override
        public void run() {
            super.run();
            try {
                // 1.方法名
                String methodName = "CheckLogin3";
                // 2.服务地址
                String sreviceUrl= "https://service.example/WebService/DocService.asmx";
                // 3.服务命名空间
                String spaceName="Doc";
                // 4.调用的soap服务方法
                String soapAction = spaceName + "/" + methodName;
                // 5.创建HttpTransportSE对象，传递WebService服务地址
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                // 6.创建SoapObject对象
                SoapObject soapObject = new SoapObject(spaceName, methodName);

                soapObject.addProperty("uid", "YOUR_WEBSERVICE_UID");
                soapObject.addProperty("pwd", "YOUR_WEBSERVICE_PWD");
                // Every form field is read when the thread runs. recommendNo may be empty, and
                // registrationId is always sent as an empty string.
                soapObject.addProperty("phoneNo",phoneText.getText().toString());
                soapObject.addProperty("authCode",checkNoText.getText().toString());
                // userType comes from GlobalApplication.Type, which defaults to "CommomDoctor"
                // when no login was saved.
                soapObject.addProperty("userType",GlobalApplication.Type);
                soapObject.addProperty("recommendNo",customerNoText.getText().toString());
                soapObject.addProperty("registrationId","");

                // 7.序列化SoapObject对象
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(soapObject);
                soapserial.dotNet = true;
                try {
                    // 8.调用WebService
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                // 9 接收服务器webservice返回的信息
                String result = null;
                try {
                    result = soapserial.getResponse().toString();
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                }
                // The posted reply is parsed by the anonymous handler from the commit branch of
                // onClick.
                Message msg = handlerCheckLogin3.obtainMessage();
                msg.obj = result;
                handlerCheckLogin3.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves phone and type again each time the fragment stops. sno is not written here, so the
     * saved sno is kept.
     */
    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences  shared = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        // phone stays null until the form is committed in this instance, and putString with null
        // removes the key.
        editor.putString("phone",phone);
        editor.putString("type",GlobalApplication.Type);
        editor.commit();
    }

    /**
     * Shared by both customer-center requests, from onCreateView and onStart;
     * GetCustomerCenterData overwrites it each time.
     */
    private Handler handler;
    private String picUrl;


    /**
     * Set by GetNewsDataBySno and read by its worker thread when it posts.
     */
    private Handler handlerGetNewsDataBySno;

    /**
     * Replaced on each check-code click and read by the GetAuthCode thread when it posts.
     */
    private Handler handlerGetAuthCode;

    private String  loginToken;
    /**
     * Where the customer-center handler displays each PicSrc image, using
     * GlobalApplication.options.
     */
    private ImageView userImage;
    private ImageView vipImage;

}
