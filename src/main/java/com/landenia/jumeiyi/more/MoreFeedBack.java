/*
 * Collects a feedback message and submits it to a SOAP web service. A send tap checks the text,
 * builds a main-thread Handler, and starts a worker thread that holds a copy of the text. That
 * thread makes the call and posts the raw response string back. The Handler clears the input only
 * when the JSON reply has state "1" and shows the server's msg otherwise. It leaves the text
 * untouched when no reply arrived.
 */
package com.landenia.jumeiyi.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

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

public class MoreFeedBack extends Activity implements View.OnClickListener{

    private ImageView back;
    private Button send;
    /**
     * Replaced on every send. The worker reads this field when it finishes, so overlapping sends
     * all report to the newest Handler.
     */
    private Handler handler;
    private EditText editText;
    private String text;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the platform rejects the
        // call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.more_feed_back);

        back = (ImageView) findViewById(R.id.back);
        editText = (EditText) findViewById(R.id.more_feed_text);
        send = (Button) findViewById(R.id.more_feed_send);

        send.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.more_feed_send:
                // Only a completely empty box is rejected; text made only of spaces passes and is
                // sent.
                if(editText.getText().toString().isEmpty()){
                    Toast.makeText(getBaseContext(),"消息框不能为空",Toast.LENGTH_SHORT).show();
                }else{
                    // 提交数据
                    handler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            Utils.printLog("AddSuggestion", (String) msg.obj);
                            // 请求失败时没有返回结果，保留输入的内容
                            if (msg.obj == null) {
                                return;
                            }
                            try {
                                // 服务器保存成功后才清空并提示成功，否则提示服务器返回的原因
                                JSONObject object = new JSONObject((String) msg.obj);
                                // Only the string "1" counts as saved. If state is missing, or msg
                                // is missing on the failure path, getString throws. The catch then
                                // shows nothing and leaves the input as it was.
                                if ("1".equals(object.getString("state"))) {
                                    editText.setText("");
                                    Utils.shortToast(getBaseContext(),"提交成功");
                                } else {
                                    Utils.shortToast(getBaseContext(),object.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The text is read at tap time and copied into the thread, so edits made after
                    // tapping do not change what is sent.
                    AddSuggestion(handler,editText.getText().toString());
                }

                break;
            default:
                break;
        }
    }

    // 提交意见反馈
    public void AddSuggestion(Handler handler,String text) {
        // Set before the thread starts, because the thread's run method reads this field rather
        // than a copy.
        this.handler = handler;
        new AddSuggestion(text).start();
    }

    private class AddSuggestion extends Thread{

        /**
         * The message captured when the thread object is created.
         */
        String text;
        public AddSuggestion(String message) {
            text = message;
        }

        @Override
        public void run() {
            super.run();
            try{
                // 1. 方法名
                String methodName = "AddSuggestion";

                // 3. EndPoint
                String sreviceUrl = "https://api.example/WebService/DocService.asmx";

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
                soapObject.addProperty("manType", "Customer");
                // manType, manSno and typeNo are fixed values, and only contents comes from the
                // input.
                soapObject.addProperty("manSno", "YOUR_MAN_SNO");
                soapObject.addProperty("typeNo", "Suggestion");
                soapObject.addProperty("contents",text);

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
                    // response read below decides what is posted.
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }

                // 11. 获取数据
                String result = null;
                try {
                    // A SoapFault leaves result null, so handleMessage keeps the input. Any other
                    // failure goes to the outer catch, and then no message is posted, so the user
                    // sees no outcome.
                    result = soapserial.getResponse().toString();
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                }

                // 12. 通知handler
                Message msg = handler.obtainMessage();
                // Delivered to whichever Handler is in the activity field at this moment.
                msg.obj = result;
                handler.sendMessage(msg);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
