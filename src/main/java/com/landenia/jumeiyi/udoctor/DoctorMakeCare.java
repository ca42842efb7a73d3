/*
 * Lets a doctor write a care reminder for one customer, choose start and end reminder dates, send
 * it, and see the earlier reminders in a list. Two worker threads each make one SOAP call and post
 * the raw response string to a Handler built in onCreate, so the parsing and view updates run on
 * the UI thread. Loading the list runs once at startup and again after each send succeeds. The
 * date fields fromDate and toDate are shared between the picker listeners and the send button, and
 * both default to today until a picker changes.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.DoctorMakeCareListAdapter;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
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
 * The customer comes from the launching Intent's "CusSno" extra, and the doctor from
 * GlobalApplication.Sno, on every request.
 */
public class DoctorMakeCare extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private ImageView back;
    private Button send;
    private ListView listView;
    private EditText message;
    /**
     * The sYear1/sMonth1/sDay1 strings hold today's date with a zero-based month, in the form
     * DatePicker.init expects. fromDate and toDate are the dates sent to the service, with a
     * one-based month. content keeps the last text sent, so it can be put back if sending fails.
     */
    private String sYear1, sMonth1, sDay1, sYear2, sMonth2, sDay2, fromDate, toDate, content;
    private DatePicker picker1, picker2;
    private Calendar calendar;
    private List<Map<String, String>> listData;
    private DoctorMakeCareListAdapter listAdapter;
    private Handler handlerGetDoctorCareCustomerData, handlerSendCustomerCare;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.doctor_make_care);

        back = (ImageView) findViewById(R.id.back);
        send = (Button) findViewById(R.id.send);
        listView = (ListView) findViewById(R.id.listView);
        message = (EditText) findViewById(R.id.message);

        //获取现在时间
        calendar = Calendar.getInstance();
        sYear1 = "" + calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so this stays zero-based for the pickers, while the date
        // string on the next line adds 1; for month index 2 the pickers get 2 and fromDate/toDate
        // get "…-3-…".
        sMonth1 = "" + calendar.get(Calendar.MONTH);
        sDay1 = "" + calendar.get(Calendar.DAY_OF_MONTH);
        //未改动日期时按今天提醒
        fromDate = toDate = sYear1 + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + sDay1;

        //计划提醒时间
        picker1 = (DatePicker) findViewById(R.id.picker1);
        picker2 = (DatePicker) findViewById(R.id.picker2);
        picker1.init(Integer.parseInt(sYear1), Integer.parseInt(sMonth1), Integer.parseInt(sDay1), new DatePicker.OnDateChangedListener()
        {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day)
            {
                // Only year and month are checked against today. A rejected choice shows a toast
                // and leaves fromDate at its previous value, while the picker itself keeps showing
                // the rejected date.
                if (year < calendar.get(Calendar.YEAR))
                {
                    Utils.longToast(getBaseContext(), "请选择在今天之后");
                } else if (year == calendar.get(Calendar.YEAR) && month < calendar.get(Calendar.MONTH))
                {
                    Utils.longToast(getBaseContext(), "请选择在今天之后");
                } else
                {
                    fromDate = year + "-" + (month + 1) + "-" + day;
                    // The log shows the zero-based month, unlike the stored fromDate.
                    Utils.printLog("DoctorMakeCareTimPicker1", year + "-" + month + "-" + day);
                }
            }
        });
        picker2.init(Integer.parseInt(sYear1), Integer.parseInt(sMonth1), Integer.parseInt(sDay1), new DatePicker.OnDateChangedListener()
        {
            @Override
            public void onDateChanged(DatePicker Picker, int ssyear, int ssmonthOfYear, int ssdayOfMonth)
            {
                // No range check here, so the end date can be earlier than the start date or
                // today.
                toDate = ssyear + "-" + (ssmonthOfYear + 1) + "-" + ssdayOfMonth;
                Utils.printLog("DoctorMakeCareTimPicker2", ssyear + "-" + ssmonthOfYear + "-" + ssdayOfMonth);
            }
        });

        // Created on the UI thread, so handleMessage runs there even though the message is sent
        // from a worker thread.
        handlerGetDoctorCareCustomerData = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // no response when the service call failed
                if (msg.obj == null)
                {
                    return;
                }
                try
                {
                    // The response must be a JSON object with a "ret" array. Each element must
                    // have all fifteen keys read below, or getString throws and the whole list
                    // update is skipped.
                    JSONObject object = new JSONObject((String) msg.obj);
                    Log.e("GetCustomerData", (String) msg.obj);
                    // A new list and a new adapter are built on each load, replacing the old rows
                    // rather than appending to them.
                    listData = new ArrayList<Map<String, String>>();
                    Map<String, String> map = null;
                    JSONArray listArray = object.getJSONArray("ret");
                    for (int i = 0; i < listArray.length(); i++)
                    {
                        JSONObject project = listArray.getJSONObject(i);
                        map = new HashMap<String, String>();
                        map.put("CreateDt", project.getString("CreateDt"));//日期
                        map.put("CustomerName", project.getString("CustomerName"));
                        map.put("CustomerSno", project.getString("CustomerSno"));
                        map.put("DoctorName", project.getString("DoctorName"));
                        map.put("DoctorSno", project.getString("DoctorSno"));//医生sno
                        map.put("FileType", project.getString("FileType"));//信息类型
                        map.put("FromType", project.getString("FromType"));
                        map.put("IsReturn", project.getString("IsReturn"));
                        map.put("NoticeDt", project.getString("NoticeDt"));
                        map.put("NoticeEndDt", project.getString("NoticeEndDt"));//提醒时间
                        map.put("PicSrc", project.getString("PicSrc"));
                        map.put("Sno", project.getString("Sno"));//信息sno
                        map.put("TextInfo", project.getString("TextInfo"));//信息内容
                        map.put("VideoSrc", project.getString("VideoSrc"));
                        map.put("VoiceSrc", project.getString("VoiceSrc"));
                        listData.add(map);
                    }
                    // The rows are reversed from the order the server sent them.
                    // setSelectionFromTop then puts the last row, which is the first record the
                    // server returned, at the top of the view. With an empty array, getCount() - 1
                    // is -1.
                    Collections.reverse(listData);
                    listAdapter = new DoctorMakeCareListAdapter(getBaseContext(), listData);
                    listView.setAdapter(listAdapter);
                    listView.setSelectionFromTop(listView.getCount() - 1, 0);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };
        // The first load starts here. It runs after the handler field is set, because the worker
        // thread reads that field when it finishes.
        GetDoctorCareCustomerData(handlerGetDoctorCareCustomerData, GlobalApplication.Sno, getIntent().getStringExtra("CusSno"), GlobalApplication.Doctor2Customer);

        // Handles the result of a send. A null obj means the call gave no response, and the text
        // cleared on click is restored from content.
        handlerSendCustomerCare = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // no response when the service call failed
                if (msg.obj == null)
                {
                    //发送失败：放回没有发出的内容
                    message.setText(content);
                    return;
                }
                try
                {
                    // The object is parsed only to check that the reply is valid JSON. Invalid
                    // JSON is logged and skips the refresh below.
                    JSONObject object = new JSONObject((String) msg.obj);
                    Log.e("SendCustomerCare", (String) msg.obj);
                    //发送完成后再刷新列表
                    GetDoctorCareCustomerData(handlerGetDoctorCareCustomerData, GlobalApplication.Sno, getIntent().getStringExtra("CusSno"), GlobalApplication.Doctor2Customer);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };
        back.setOnClickListener(this);
        send.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks on views with other ids are ignored.
        switch (v.getId())
        {
            case R.id.send:
                // The text is saved before the box is cleared, so the send-failure handler can put
                // it back. Empty text is still sent.
                content = message.getText().toString();
                SendCustomerCare(handlerSendCustomerCare, GlobalApplication.Sno, getIntent().getStringExtra("CusSno"), GlobalApplication.Doctor2Customer, fromDate, toDate, content);
                message.setText("");
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

        // Starts another DoctorMakeCare with a fresh Intent that has no "CusSno" extra.
        Intent intent = new Intent(getBaseContext(), DoctorMakeCare.class);
        startActivity(intent);
    }

    /**
     * Stores the given handler in the field the worker thread reads, then starts the thread and
     * returns at once. The result arrives later through handleMessage.
     */
    public void SendCustomerCare(Handler handlerSendCustomerCare, String doctorSno, String customerSno, String fromType, String date1, String date2, String info)
    {
        this.handlerSendCustomerCare = handlerSendCustomerCare;
        (new SendCustomerCare(doctorSno, customerSno, fromType, date1, date2, info)).start();
    }

    public void GetDoctorCareCustomerData(Handler handlerGetDoctorCareCustomerData, String doctorSno, String customerSno, String fromType)
    {
        this.handlerGetDoctorCareCustomerData = handlerGetDoctorCareCustomerData;
        (new GetDoctorCareCustomerData(doctorSno, customerSno, fromType)).start();
    }

    /**
     * A one-shot thread that calls GetDoctorCareCustomerData and posts the response string, or
     * null, to handlerGetDoctorCareCustomerData.
     */
    private class GetDoctorCareCustomerData extends Thread
    {
        String doctorSno, customerSno, fromType;

        public GetDoctorCareCustomerData(String doctorSno, String customerSno, String fromType)
        {
            this.doctorSno = doctorSno;
            this.customerSno = customerSno;
            this.fromType = fromType;
        }

        @Override
        public void run()
        {
            super.run();
            try
            {
                // soapAction is the namespace and method name joined with "/", here
                // "Doc/GetDoctorCareCustomerData".
                String methodName = "GetDoctorCareCustomerData", wsdl = "https://service.example/WebService/DocService.asmx", namespace = "Doc", soapAction = namespace + "/" + methodName;
                HttpTransportSE httpSE = new HttpTransportSE(wsdl);
                SoapObject soapObject = new SoapObject(namespace, methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                soapObject.addProperty("customerSno", customerSno);
                soapObject.addProperty("doctorSno", doctorSno);
                soapObject.addProperty("fromType", fromType);
                // Asks for page "1" with a page size of "1000". Records beyond that are not
                // requested.
                soapObject.addProperty("strPagesize", "1000");
                soapObject.addProperty("strPageindex", "1");

                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(soapObject);
                // dotNet = true sets ksoap2 to encode the call in the style that .asmx services
                // expect.
                soapserial.dotNet = true;
                try
                {
                    // A network or XML parse failure is only logged, and the code goes on to read
                    // whatever response the envelope holds.
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                }

                // result stays null when getResponse throws SoapFault, and the handler then
                // returns early. Any other exception falls to the outer catch, and no message is
                // sent at all.
                String result = null;
                try
                {
                    result = soapserial.getResponse().toString();
                } catch (SoapFault soapFault)
                {
                    soapFault.printStackTrace();
                }

                // obtainMessage takes a pooled Message already bound to this handler.
                Message msg = handlerGetDoctorCareCustomerData.obtainMessage();
                msg.obj = result;
                handlerGetDoctorCareCustomerData.sendMessage(msg);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * A one-shot thread that calls SendCustomerCare with the reminder text and date range and
     * posts the response string, or null, to handlerSendCustomerCare.
     */
    private class SendCustomerCare extends Thread
    {
        String doctorSno, customerSno, fromType, date1, date2, info;

        public SendCustomerCare(String doctorSno, String customerSno, String fromType, String date1, String date2, String info)
        {
            this.doctorSno = doctorSno;
            this.customerSno = customerSno;
            this.fromType = fromType;
            this.date1 = date1;
            this.date2 = date2;
            this.info = info;
        }

        @Override
        public void run()
        {
            super.run();
            try
            {
                String methodName = "SendCustomerCare", wsdl = "https://service.example/WebService/DocService.asmx", namespace = "Doc", soapAction = namespace + "/" + methodName;
                HttpTransportSE httpSE = new HttpTransportSE(wsdl);
                SoapObject soapObject = new SoapObject(namespace, methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                soapObject.addProperty("customerSno", customerSno);
                soapObject.addProperty("doctorSno", doctorSno);
                soapObject.addProperty("fromType", fromType);
                // Every reminder is sent as GlobalApplication.typeText, with data, fileTypeName,
                // lastInfoSno and orderDetailSno left empty.
                soapObject.addProperty("fileType", GlobalApplication.typeText);
                soapObject.addProperty("textInfo", info);
                // date1 and date2 arrive as year-month-day strings without zero padding, as built
                // in the picker listeners.
                soapObject.addProperty("noticeDt", date1);
                soapObject.addProperty("noticeEndDt", date2);
                soapObject.addProperty("data", "");
                soapObject.addProperty("fileTypeName", "");
                soapObject.addProperty("lastInfoSno", "");
                soapObject.addProperty("orderDetailSno", "");

                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(soapObject);
                soapserial.dotNet = true;
                try
                {
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                }

                String result = null;
                try
                {
                    result = soapserial.getResponse().toString();
                } catch (Exception e)   //调用失败时没有结果，仍通知 handler
                {
                    e.printStackTrace();
                }

                Message msg = handlerSendCustomerCare.obtainMessage();
                msg.obj = result;
                handlerSendCustomerCare.sendMessage(msg);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
