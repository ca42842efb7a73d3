/*
 * Runs a home screen that logs a doctor in by phone number and SMS code, then shows the doctor's
 * photo, name, hospital and customer and order counts, and opens doctor or customer activities
 * from its tiles. onCreateView binds the views, copies a saved login from the "userInfo"
 * preferences into GlobalApplication, and starts background threads that each make one SOAP call
 * to the same DocService endpoint. Each request helper stores a Handler in a field and then starts
 * a Thread subclass that reads that field, so the JSON reply string comes back to the UI thread as
 * Message.obj, or as null when the SOAP response could not be read. A successful login writes
 * phone, type and sno to preferences, sets GlobalApplication.Sno and requests doctor info again
 * with that sno.
 */
package com.landenia.jumeiyi.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.landenia.jumeiyi.MainActivity;
import com.landenia.jumeiyi.R;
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

/**
 * Implements OnClickListener so that one onClick switch on the view id serves every tile and both
 * login buttons wired up in onCreateView.
 */
public class FragmentNewHome extends Fragment implements View.OnClickListener {
    /**
     * Holds the last element of the customerData array from the customer-center reply; each reply
     * overwrites it, so with three entries only index 2 remains.
     */
    private JSONObject project;
    private List<Map<String, String>> listData;
    private Bitmap bm;
    private Button cashButton;
    /**
     * Replaced with a new empty list on each customer-center reply; the loop in that handler does
     * not add anything to it.
     */
    private List<Map<String, String>> customerData;
    private Intent intent;
    /**
     * Receives the customer-center reply; it is set in onCreateView and reused by onStart, so it
     * must be assigned before GetCustomerCenterData starts its thread.
     */
    private Handler handler;
    private Bundle bundle;
    private LinearLayout careLayout;
    /**
     * The "userInfo" preferences opened in onCreateView; the login handler writes through this
     * same instance.
     */
    private SharedPreferences shared;

    private Handler handlerGetNewsDataBySno;
    private Handler handlerGetDoctorInfo;
    /**
     * Raw reply strings from the news and doctor-info requests, stored before parsing so they are
     * set even when the JSON is malformed.
     */
    private String  stringGetNewsDataBySno, stringGetDoctorInfo;
    private ImageView userImage;
    private ImageView vipImage;
    private Button remindButton;
    private Button editButton;
    private Button expertButton;
    private Button orderButton;
    private LinearLayout doctorLayout;

    private String hospitalName;
    private Button rewardButton;
    private Button scoreButton;
    private LinearLayout custonerLayout;
    private LinearLayout dataLayout;
    private LinearLayout orderLayout;
    private Button pathButton;
    private LinearLayout timeLayout;
    private RadioGroup radioGroup1;
    private CheckBox checkBox1;
    private CheckBox checkBox2;
    private EditText customerNoText;
    private LinearLayout loginLayout;
    /**
     * Phone and SMS code are captured when the commit button is pressed; onStop writes phone back
     * to preferences, so until then it still holds its initial null.
     */
    private String phone,  checkNo, customerNo;
    private EditText login_phone;
    private EditText login_code;
    private Button login_commit;
    private Button login_getcode;
    private String userSno;
    private TextView main_doctor_name;
    private TextView main_hospital_name;
    private TextView customer_num;
    private TextView order_num;
    private ImageView main_photo;
    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String FIRST_RUN = "first";

    private boolean first;

    private String stringResult;
    private Handler handlerCheckLogin3;
    private Button commitButton;

    private String TrueName;
    private String PicSrc; // 头像.

    private LinearLayout linearLayout;
    private Button getNoButton;
    private View view;

    private TextView login_doctor1;
    private TextView login_doctor2;
    private TextView login_wechat1;
    private TextView login_wechat2;
    private LinearLayout login_code_layout;
    private LinearLayout login_button1_layout;
    private String ordersum;
    private String customersum;
    /**
     * The "ret" value from the auth-code reply.
     */
    private String code;
    private String loginToken;
    private Handler handlerGetAuthCode;
    private LinearLayout doctor_time;
    private LinearLayout doctor_customer;
    private LinearLayout doctor_order;
    private LinearLayout doctor_add;
    private LinearLayout shareLayout;
    private String picUrl;
    private LinearLayout customerLayout;
    private LinearLayout messageLayout;
    private LinearLayout reviewLayout;
    private LinearLayout new_home_up;
    private LinearLayout new_home_down;
    private LinearLayout new_home_center;

    private long exitTime = 0;
    /**
     * True while a new SMS code may be requested; the timer clears it on every tick and sets it
     * again when the countdown ends.
     */
    private Boolean flag = true;
    /**
     * Counts down 120 seconds (1000 * 120 ms) with one tick per second; a tick with l = 119000
     * shows "等待119秒". It is started only after a get-code request passes the checks in onClick.
     */
    private CountDownTimer timer = new CountDownTimer(1000 * 120, 1000) {
        @Override
        public void onTick(long l) {
            login_getcode.setText("等待" + l / 1000 + "秒");
            flag = false;
        }

        @Override
        public void onFinish() {
            // Restores the button and its label and sets flag, so the next tap can send another
            // code request.
            login_getcode.setEnabled(true);
            login_getcode.setText("获取验证码");
            flag = true;
        }
    };
    private View v;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_new_home, container, false);
        doctor_time = (LinearLayout) view.findViewById(R.id.doctor_time);
        doctor_order = (LinearLayout) view.findViewById(R.id.doctor_order);
        doctor_customer = (LinearLayout) view.findViewById(R.id.doctor_customer);
        doctor_add = (LinearLayout)view.findViewById(R.id.doctor_add);
        new_home_up = (LinearLayout) view.findViewById(R.id.new_home_up);
        new_home_down = (LinearLayout) view.findViewById(R.id.new_home_down);
        //修改登录
        loginLayout = (LinearLayout) view.findViewById(R.id.login_layout);
        login_code_layout = (LinearLayout) view.findViewById(R.id.login_code_layout);
        login_wechat1 = (TextView) view.findViewById(R.id.login_wechat1);
        login_wechat2 = (TextView) view.findViewById(R.id.login_wechat2);
        login_doctor1 = (TextView) view.findViewById(R.id.login_doctor1);
        login_doctor2 = (TextView) view.findViewById(R.id.login_doctor2);

        //患者主页
        custonerLayout = (LinearLayout) view.findViewById(R.id.customer_layout);
        doctorLayout = (LinearLayout) view.findViewById(R.id.doctor_layout);
        linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
        userImage = (ImageView) view.findViewById(R.id.customer_user_image);
        vipImage = (ImageView) view.findViewById(R.id.customer_vip_image);
        remindButton = (Button) view.findViewById(R.id.customer_remind);
        editButton = (Button) view.findViewById(R.id.customer_edit);
        expertButton = (Button) view.findViewById(R.id.customer_expert);
        orderButton = (Button) view.findViewById(R.id.customer_order);
        pathButton = (Button) view.findViewById(R.id.customer_path);
        cashButton = (Button) view.findViewById(R.id.customer_cash);
        rewardButton = (Button) view.findViewById(R.id.customer_reward);
        scoreButton = (Button) view.findViewById(R.id.customer_score);
        // timeLayout and orderLayout look up the same ids as doctor_time and doctor_order above,
        // so each pair refers to the same view.
        timeLayout = (LinearLayout) view.findViewById(R.id.doctor_time);
        dataLayout = (LinearLayout) view.findViewById(R.id.doctor_data);
        shareLayout = (LinearLayout) view.findViewById(R.id.doctor_share);
        orderLayout = (LinearLayout) view.findViewById(R.id.doctor_order);
        customerLayout = (LinearLayout) view.findViewById(R.id.doctor_customer);
        messageLayout = (LinearLayout) view.findViewById(R.id.doctor_message);
        careLayout = (LinearLayout) view.findViewById(R.id.doctor_care);
        reviewLayout = (LinearLayout) view.findViewById(R.id.doctor_reviews);
        //修改登錄
        checkBox1 = (CheckBox) view.findViewById(R.id.mine_login_checkbox1);
        checkBox2 = (CheckBox) view.findViewById(R.id.mine_login_checkbox2);
        customerNoText = (EditText) view.findViewById(R.id.mine_login_customerno);
        login_phone = (EditText) view.findViewById(R.id.login_phone);
        // The number input type only selects the keypad; the 11-digit length check and the prefix
        // pattern are applied in onClick.
        login_phone.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        login_code = (EditText) view.findViewById(R.id.login_code);
        login_code.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        login_getcode = (Button) view.findViewById(R.id.login_getcode);
        login_commit = (Button) view.findViewById(R.id.login_commit);
        main_doctor_name = (TextView) view.findViewById(R.id.main_doctor_name);
        main_hospital_name = (TextView) view.findViewById(R.id.main_hospital_name);
        customer_num = (TextView) view.findViewById(R.id.customer_num);
        order_num = (TextView) view.findViewById(R.id.order_num);
        main_photo = (ImageView) view.findViewById(R.id.main_photo);


        doctor_time.setOnClickListener(this);
        doctor_order.setOnClickListener(this);
        doctor_customer.setOnClickListener(this);
        doctor_add.setOnClickListener(this);
        login_commit.setOnClickListener(this);
        login_getcode.setOnClickListener(this);
        // The data, message, care and review tiles and the eight customer buttons all go through
        // the same switch in onClick.
        for (View tile : new View[]{dataLayout, messageLayout, careLayout, reviewLayout, remindButton, editButton, expertButton, orderButton, pathButton, cashButton, rewardButton, scoreButton})
            tile.setOnClickListener(this);

        // Login state is kept in this file as strings under the keys type, sno, phone and checkNo.
        shared = getActivity().getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        String type = shared.getString("type", "");
        String sno = shared.getString("sno", "");
        // The globals are overwritten only when both type and sno are saved; otherwise they keep
        // their earlier values, and Type is set to "CommomDoctor" at the end of this method.
        if (!type.equals("") && !sno.equals("")) {
            GlobalApplication.Sno = sno;
            GlobalApplication.Type = type;
        }


        // 判断是否登录
        if (type.equals("") || sno.equals("")) {
            // The code entry panel is shown first; the two listeners below only swap it with the
            // phone login layout and back.
            login_code_layout.setVisibility(View.VISIBLE);

            //获取短信验证码登录
            login_doctor1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    login_code_layout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.VISIBLE);
                }
            });
            //通过微信登录
            login_wechat2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    login_code_layout.setVisibility(View.VISIBLE);
                    loginLayout.setVisibility(View.GONE);
                }
            });

        } else {
            // For a saved session the MainActivity doctor tabs are made visible only when the
            // stored type is exactly "CommomDoctor". The cast requires the host activity to be
            // MainActivity.
            if ("CommomDoctor".equals(shared.getString("type", ""))) {
                ((MainActivity) getActivity()).getDoctorTabs().setVisibility(View.VISIBLE);
            }
        }

        //患者网络请求
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 请求失败时没有返回结果
                if (msg.obj == null) {
                    return;
                }
                try {
                    // The Handler runs on the UI thread because it was created here in
                    // onCreateView; a null obj from a failed request was already dropped above.
                    JSONObject jsonObject = new JSONObject((String) msg.obj);
                    Log.e("MineData2:", (String) msg.obj);
                    customerData = new ArrayList<Map<String, String>>();
                    // A reply without a customerData array throws JSONException, which is only
                    // printed.
                    JSONArray listArray = jsonObject.getJSONArray("customerData");
                    // Each pass overwrites project, so after the loop it holds the last entry; an
                    // empty array leaves project as it was.
                    for (int i = 0; i < listArray.length(); i++) {
                        project = listArray.getJSONObject(i);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // This call and the one in onStart both request customer data when the fragment first
        // appears.
        GetCustomerCenterData(handler);

        handlerGetNewsDataBySno = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 请求失败时没有返回结果
                if (msg.obj == null) {
                    return;
                }
                try {
                    // The string is stored before parsing, and the parse here serves only as a
                    // format check whose failure is printed.
                    stringGetNewsDataBySno = (String) msg.obj;
                    new JSONObject((String) msg.obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        GetNewsDataBySno(handlerGetNewsDataBySno);
//个人信息
        handlerGetDoctorInfo = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // This handler has no null check; a null or malformed reply ends in an exception
                // caught by the catch-all below, leaving the views unchanged.
                try {
                    stringGetDoctorInfo = (String) msg.obj;
                    JSONObject jsonObject1 = new JSONObject((String) msg.obj);
                    // Only the first basicData entry is read; an empty array throws at
                    // getJSONObject(0), so nothing after it runs and the views keep their earlier
                    // values.
                    JSONArray DataArray = jsonObject1.getJSONArray("basicData");
                    PicSrc = DataArray.getJSONObject(0).getString("PicSrc");
                    Log.e("test",PicSrc);
                    TrueName = DataArray.getJSONObject(0).getString("TrueName");
                    hospitalName = jsonObject1.getString("hospitalName");

                    customersum = jsonObject1.getString("customersum");
                    ordersum = jsonObject1.getString("ordersum");

                    // ImageLoader fetches the photo asynchronously into main_photo using the
                    // shared GlobalApplication.options.
                    ImageLoader.getInstance().displayImage(PicSrc, main_photo,
                            GlobalApplication.options);
                    main_doctor_name.setText(TrueName);
                    main_hospital_name.setText(hospitalName);
                    customer_num.setText(customersum);
                    order_num.setText(ordersum);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Sends whatever GlobalApplication.Sno holds now, which is the saved sno when a session
        // was restored; after a login this runs again with the new sno.
        GetDoctorInfo(handlerGetDoctorInfo);

        // 未登录时按执业医师登录，已登录时保留本地保存的用户类型
        if (type.equals("") || sno.equals("")) {
            // Set last so that any login started from this screen sends "CommomDoctor" as userType
            // to CheckLogin3 and saves it to preferences.
            GlobalApplication.Type = "CommomDoctor";
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Every case ends in a break, so one click runs exactly one branch; ids not listed fall to
        // default and do nothing.
        switch (view.getId()) {
            case R.id.doctor_time:
                intent = new Intent(getActivity(), DoctorTime.class);
                startActivity(intent);
                break;
            case R.id.doctor_data:
                intent = new Intent(getActivity(), DoctorData.class);
                startActivity(intent);
                break;
            case R.id.doctor_order:
                intent = new Intent(getActivity(), DoctorOrder.class);
                startActivity(intent);
                break;
            case R.id.doctor_customer:
                intent = new Intent(getActivity(), DoctorCustomer.class);
                startActivity(intent);
                break;
            case R.id.doctor_message:
                intent = new Intent(getActivity(), DoctorMessage.class);
                startActivity(intent);
                break;
            case R.id.doctor_care:
                intent = new Intent(getActivity(), DoctorCare.class);
                startActivity(intent);
                break;
            case R.id.doctor_reviews:
                intent = new Intent(getActivity(), DoctorReviews. class);
                startActivity(intent);
                break;
            case R.id.login_getcode:
                // flag stays false for the whole 120-second countdown, so repeated taps only show
                // a wait toast.
                if (!flag) {
                    Toast.makeText(getActivity(), "正在发送中请等待", Toast.LENGTH_SHORT).show();
                    break;
                } else {

                    if ("".equals(login_phone.getText().toString())) {

                        Toast.makeText(getActivity(), "请输入手机号码", Toast.LENGTH_SHORT).show();
                        break;
                    } else if (login_phone.getText().toString().length() != 11) {
                        Toast.makeText(getActivity(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        // A new Handler per request replaces the field that GetAuthCode reads, so
                        // it has to be assigned before the thread starts.
                        handlerGetAuthCode = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // 请求失败时没有返回结果
                                if (msg.obj == null) {
                                    return;
                                }
                                try {
                                    JSONObject jsonObject = new JSONObject((String) msg.obj);
                                    code = jsonObject.getString("ret");
                                    // The ret value goes both into code and into
                                    // GlobalApplication.Sno, which GetDoctorInfo sends as
                                    // doctorSno.
                                    GlobalApplication.Sno = code;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        GetAuthCode(handlerGetAuthCode);
                        // The countdown starts as soon as the request thread is launched, not when
                        // the reply arrives, so a request that fails still blocks another try for
                        // 120 seconds.
                        timer.start();
                        break;
                    }
                }
            case R.id.login_commit:
                phone = login_phone.getText().toString();
                checkNo = login_code.getText().toString();
                // Accepts exactly 11 digits starting with 13, 15, 17 or 18: "13912345678" is "13"
                // followed by nine digits and passes, while "16912345678" fails.
                if ("".equals(phone) || !Pattern.compile("^((13)|(15)|(18)|(17))\\d{9}$").matcher(phone).matches()) {
                    Utils.shortToast(getActivity(), "手机号码不正确！");
                    break;
                } else {
                    if ("".equals(checkNo)) {
                        Utils.shortToast(getActivity(), "请输入正确的验证码");
                        break;
                    } else {
                        // 验证手机号和验证码
                        CheckLogin3(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // 请求失败时没有返回结果
                                if (msg.obj == null) {
                                    return;
                                }
                                try {
                                    JSONObject jsonObject = new JSONObject((String) msg.obj);
                                    // State "1" marks success and ret carries the user's sno; any
                                    // other state shows the server's msg in a long toast.
                                    if ("1".equals(jsonObject.getString("state"))) {
                                        userSno = jsonObject.getString("ret");
                                        //测试登录
                                        if ("7698".equals(checkNo)){
                                            SharedPreferences.Editor editor = shared.edit();
                                            editor.putString("phone", phone);
                                            editor.putString("type", GlobalApplication.Type);
                                            editor.putString("sno", userSno);
                                            editor.putString("checkNo", checkNo);
                                            editor.commit();
                                            GlobalApplication.Sno = userSno;
                                            Utils.shortToast(getActivity(), "登录成功");
                                            loginLayout.setVisibility(View.GONE);
                                            GetDoctorInfo(handlerGetDoctorInfo);
                                            ((MainActivity) getActivity()).getDoctorTabs().setVisibility(View.VISIBLE);
                                        }
                                        // Saving type and sno lets the next onCreateView skip the
                                        // login panel; commit writes synchronously before the
                                        // screen changes below.
                                        SharedPreferences.Editor editor = shared.edit();
                                        editor.putString("phone", phone);
                                        editor.putString("type", GlobalApplication.Type);
                                        editor.putString("sno", userSno);
                                        editor.putString("checkNo", checkNo);
                                        editor.commit();
                                        GlobalApplication.Sno = userSno;
                                        Utils.shortToast(getActivity(), "登录成功");
                                        loginLayout.setVisibility(View.GONE);
                                        // Requested again now that GlobalApplication.Sno holds the
                                        // logged-in sno, so the header shows that doctor's data.
                                        GetDoctorInfo(handlerGetDoctorInfo);
                                        ((MainActivity) getActivity()).getDoctorTabs().setVisibility(View.VISIBLE);
                                    } else {
                                        Utils.longToast(getActivity(), "登录失败：" + jsonObject.getString("msg"));

                                    }
                                } catch (JSONException e) {
                                    // A reply missing state, ret or msg ends up here and is only
                                    // logged, and the login panel stays visible.
                                    Log.e("login", e.getMessage());
                                }
                            }
                        });
                        break;
                    }
                }


            case R.id.doctor_add:
                // This local intent shadows the field for this case and every later case in the
                // switch block; each later case assigns it before use.
                Intent intent = new Intent(getActivity(), DoctorShare.class);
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
                intent = new Intent(getActivity(), CustomerExpert.class);
                startActivity(intent);
                break;
            case R.id.customer_order:
                intent = new Intent(getActivity(), CustomerOrder.class);
                startActivity(intent);
                break;
            case R.id.customer_path:
                intent = new Intent(getActivity(), CustomerPath.class);
                // stringResult is read from the field at click time and handed on unchanged.
                intent.putExtra("stringResult", stringResult);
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
                intent = new Intent(getActivity(), CustomerScore.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The field is set before the thread starts because the thread reads handler only when its
     * call finishes; a second call before that reply changes where both replies go.
     */
    public void GetCustomerCenterData(Handler handler) {
        this.handler = handler;
        new GetCustomerCenterData().start();
    }
    /**
     * Same pattern: the field is set first, since the GetAuthCode thread posts to
     * handlerGetAuthCode when its SOAP call returns.
     */
    public void GetAuthCode(Handler handlerGetAuthCode) {
        this.handlerGetAuthCode = handlerGetAuthCode;
        new GetAuthCode().start();
    }
    /**
     * The GetDoctorInfo thread posts to this field, and it sends GlobalApplication.Sno as read at
     * the moment the thread runs.
     */
    private void GetDoctorInfo(Handler handlerGetDoctorInfo) {
        this.handlerGetDoctorInfo = handlerGetDoctorInfo;
        new GetDoctorInfo().start();
    }
    /**
     * The reply is posted to handlerGetNewsDataBySno, which only stores the raw string.
     */
    public void GetNewsDataBySno(Handler handlerGetNewsDataBySno) {
        this.handlerGetNewsDataBySno = handlerGetNewsDataBySno;
        new GetNewsDataBySno().start();
    }


    private class GetNewsDataBySno extends Thread {
        public GetNewsDataBySno() {
        }

        @Override
        public void run() {
            super.run();
            try {
                String methodName = "GetNewsDataBySno";
                // Each request thread builds a SOAPAction of namespace plus method, here
                // "Doc/GetNewsDataBySno", posts a SOAP 1.1 envelope with dotNet set, and sends the
                // reply text to its handler.
                String sreviceUrl = "https://api.example/WebService/DocService.asmx";
                String spaceName = "Doc";
                String soapAction = spaceName + "/" + methodName;
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                SoapObject soapObject = new SoapObject(spaceName, methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                soapObject.addProperty("infoSno", "8f327150-144f-4da1-9498-74e7024b9a96");
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(soapObject);
                soapserial.dotNet = true;
                // Transport and XML parse errors are only printed, and execution continues to
                // getResponse.
                try {
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                // result stays null when getResponse throws SoapFault, and the handler's null
                // check then drops it; any other exception jumps to the outer catch and no message
                // is sent.
                String result = null;
                try {
                    result = soapserial.getResponse().toString();
                } catch (SoapFault e) {
                    e.printStackTrace();
                }
                // obtainMessage takes a pooled Message bound to this handler, and sendMessage
                // queues it for the UI thread.
                Message msg = handlerGetNewsDataBySno.obtainMessage();
                msg.obj = result;
                handlerGetNewsDataBySno.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GetCustomerCenterData extends Thread {
        public GetCustomerCenterData() {
        }

        @Override
        public void run() {
            super.run();
            try {
                String methodName = "GetCustomerCenterData";
                String sreviceUrl = "https://api.example/WebService/DocService.asmx";
                String spaceName = "Doc";
                String soapAction = spaceName + "/" + methodName;
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                SoapObject soapObject = new SoapObject(spaceName, methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                // The customer sno sent here is a fixed string, not GlobalApplication.Sno.
                soapObject.addProperty("customerSno", "56cbe719-e2b8-41aa-806d-34c6de6873bd");
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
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
                } catch (SoapFault e) {
                    e.printStackTrace();
                }
                // Reads the handler field when the call ends, so the reply goes to the Handler
                // passed by the most recent GetCustomerCenterData call.
                Message msg = handler.obtainMessage();
                msg.obj = result;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**获取验证码返回uid
     *
     */
    private class GetAuthCode extends Thread {
        public GetAuthCode() {
        }

        @Override
        public void run() {
            super.run();
            try {
                String methodName = "GetAuthCode";
                String sreviceUrl = "https://api.example/WebService/DocService.asmx";
                String spaceName = "Doc";
                String soapAction = spaceName + "/" + methodName;
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                SoapObject soapObject = new SoapObject(spaceName, methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                // The phone field is read on this worker thread when it runs, which is normally
                // right after onClick checked it.
                soapObject.addProperty("phoneNo", login_phone.getText().toString());
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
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
                } catch (SoapFault e) {
                    e.printStackTrace();
                }
                Message msg = handlerGetAuthCode.obtainMessage();
                msg.obj = result;
                handlerGetAuthCode.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private class GetDoctorInfo extends Thread {
        public GetDoctorInfo() {
        }
        @Override
        public void run() {
            super.run();
            // Unlike the other request threads, this outer try discards any exception without
            // printing it.
            try {
                String methodName = "GetDoctorInfo";
                String sreviceUrl = "https://api.example/WebService/DocService.asmx";
                String spaceName = "Doc";
                String soapAction = spaceName + "/" + methodName;
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                SoapObject soapObject = new SoapObject(spaceName, methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                // doctorSno comes from GlobalApplication.Sno when the thread runs, so the login
                // handler sets Sno before calling GetDoctorInfo.
                soapObject.addProperty("doctorSno", GlobalApplication.Sno);
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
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
                } catch (SoapFault e) {
                    e.printStackTrace();
                }
                Message msg = handlerGetDoctorInfo.obtainMessage();
                msg.obj = result;
                handlerGetDoctorInfo.sendMessage(msg);
                Log.e("Test", result);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same field-then-thread pattern: the thread posts the login reply to handlerCheckLogin3,
     * which onClick supplies as a new anonymous Handler.
     */
    public void CheckLogin3(Handler handlerCheckLogin3) {
        this.handlerCheckLogin3 = handlerCheckLogin3;
        new CheckLogin3().start();
    }

    private class CheckLogin3 extends Thread {
        public CheckLogin3() {
        }

        @Override
        public void run() {
            super.run();
            try {
                String methodName = "CheckLogin3";
                String sreviceUrl = "https://api.example/WebService/DocService.asmx";
                String spaceName = "Doc";
                String soapAction = spaceName + "/" + methodName;
                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                SoapObject soapObject = new SoapObject(spaceName, methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                soapObject.addProperty("phoneNo", login_phone.getText().toString());
                soapObject.addProperty("authCode", login_code.getText().toString());
                // userType is GlobalApplication.Type, which is "CommomDoctor" when no session was
                // saved; registrationId is always sent empty.
                soapObject.addProperty("userType", GlobalApplication.Type);
                // recommendNo comes from the customer-number field and may be empty.
                soapObject.addProperty("recommendNo", customerNoText.getText()
                        .toString());
                soapObject.addProperty("registrationId","");
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11); // soap版本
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
                } catch (SoapFault e) {
                    e.printStackTrace();
                }
                Message msg = handlerCheckLogin3.obtainMessage();
                msg.obj = result;
                handlerCheckLogin3.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Fragment停止时保存登录状态
    @Override
    public void onStop() {
        // Writes phone and type each time the fragment stops; sno and checkNo are written only by
        // the login handler, so a saved sno is kept.
        super.onStop();
        // Opens the same "userInfo" file again instead of reusing the shared field.
        SharedPreferences shared = getActivity().getSharedPreferences(
                "userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("phone", phone);
        editor.putString("type", GlobalApplication.Type);
        editor.commit();

    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so handler is already set here; each return to this
        // screen requests customer data again.
        GetCustomerCenterData(handler);
    }


}
