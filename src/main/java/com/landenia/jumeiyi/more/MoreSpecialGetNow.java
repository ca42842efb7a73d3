/*
 * Shows a booking form with project, expert, hospital, time and price filled in from intent
 * extras; the user only adds a name and phone number. On submit, a background thread sends the
 * product number with the name and phone to the AddBeautifyProductSaleData SOAP method. The reply
 * string comes back through a Handler, which runs on the main thread. There it is parsed as JSON
 * and shown as a toast.
 */
package com.landenia.jumeiyi.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

//马上预约
public class MoreSpecialGetNow extends Activity implements View.OnClickListener{
    private EditText name,phone,project,expert,hospital,time,price;
    private Button button;
    /**
     * Replaced on every submit, and read by the worker thread through the outer instance when the
     * call ends.
     */
    private Handler handler;
    private ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.more_special_getnow);
        back=(ImageView)findViewById(R.id.back);
        name=(EditText)findViewById(R.id.name);
        phone=(EditText)findViewById(R.id.phone);
        project=(EditText)findViewById(R.id.project);
        expert=(EditText)findViewById(R.id.expert);
        hospital=(EditText)findViewById(R.id.hospital);
        time=(EditText)findViewById(R.id.time);
        price=(EditText)findViewById(R.id.price);
        button=(Button)findViewById(R.id.button);

        //获取上个页面Intent传递的参数
        project.setText(getIntent().getStringExtra("BeautifyProName"));
        expert.setText(getIntent().getStringExtra("DoctorName"));
        hospital.setText(getIntent().getStringExtra("HospitalName"));
        time.setText(getIntent().getStringExtra("BookDt"));
        price.setText(getIntent().getStringExtra("ProBookAmoumt"));

        button.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.button:
                // Only a fully empty field is refused; a name or phone of just spaces passes.
                if("".equals(name.getText().toString())||"".equals(phone.getText().toString())){
                    Utils.shortToast(getBaseContext(),"请补全信息");
                }else{
                    // Created on the main thread inside the click, so handleMessage runs on the UI
                    // thread and can show toasts.
                    handler=new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            // 请求失败时没有返回结果
                            if (msg.obj == null) {
                                return;
                            }
                            Log.e(">AddBeautifyProductSaleData<<<<<<<<<<<<<",(String)msg.obj);
                            try {
                                // 预约成功后才提示成功，否则提示服务器返回的原因
                                JSONObject object = new JSONObject((String) msg.obj);
                                // A "state" of "1" shows the fixed success text; any other value
                                // shows the server's "msg". If either key is missing, a
                                // JSONException is thrown and printed, and no toast appears.
                                Utils.shortToast(getBaseContext(),"1".equals(object.getString("state")) ? "提交成功" : object.getString("msg"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The product number comes from the "Sno" extra set by the previous screen.
                    AddBeautifyProductSaleData(handler,getIntent().getStringExtra("Sno"),name.getText().toString(),phone.getText().toString());
                }
                break;
            default:
                break;
        }
    }
    /**
     * Stores the handler before starting the thread, because the thread delivers its result to
     * this field rather than to the argument.
     */
    public void AddBeautifyProductSaleData(Handler handler,String proSno,String trueName,String phoneNo ){
        this.handler=handler;
        new AddBeautifyProductSaleData(proSno,trueName,phoneNo).start();
    }
    /**
     * Runs one booking request off the main thread and posts the raw reply string, or null, to the
     * outer handler.
     */
    private class AddBeautifyProductSaleData extends Thread{
        String saleNo,name,phone,customerNo;
        public AddBeautifyProductSaleData(String saleNo,String name,String phone){
            this.saleNo = saleNo;
            this.name = name;
            this.phone = phone;

        }

        @Override
        public void run() {
            super.run();
        try{
            String methodName = "AddBeautifyProductSaleData";

            String sreviceUrl = "https://service.example/WebService/DocService.asmx";

            String spaceName = "Doc";

            // The action is namespace, slash, method name, e.g. "Doc/AddBeautifyProductSaleData".
            String soapAction = "Doc/" + methodName;
            HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
            SoapObject soapObject = new SoapObject(spaceName, methodName);

            soapObject.addProperty("uid", "YOUR_UID");
            soapObject.addProperty("pwd", "YOUR_PASSWORD");
            soapObject.addProperty("saleSno", saleNo);
            soapObject.addProperty("trueName", name);
            soapObject.addProperty("customerSno", "YOUR_CUSTOMER_SNO");
            soapObject.addProperty("phoneNo", phone);
            SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapserial.setOutputSoapObject(soapObject);
            // Makes ksoap2 serialize the request in the form an ASP.NET .asmx service expects.
            soapserial.dotNet = true;
            try {
                // A network or parse error is only printed, and the code goes on to read whatever
                // response the envelope holds.
                httpSE.call(soapAction, soapserial);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            String result = null;
            try {
                // If the call failed, a SoapFault leaves result null, so the handler receives a
                // null message and returns without feedback.
                result = soapserial.getResponse().toString();
            } catch (SoapFault soapFault) {
                soapFault.printStackTrace();
            }
            // The message is taken from the current outer handler, so a later submit redirects an
            // earlier thread's reply to the newer handler.
            Message msg = handler.obtainMessage();
            msg.obj = result;
            handler.sendMessage(msg);
        }catch (Exception  f ){
            f.printStackTrace();
        }
    }
}
}
