/*
 * Shows a customer profile page as a Fragment in which eight buttons each open a separate Activity
 * and the user picture comes from a SOAP web service. onCreateView inflates the layout, wires the
 * buttons, creates a UI-thread Handler and starts a worker thread that calls
 * GetCustomerCenterData. The worker posts the raw response back through that Handler. The Handler
 * keeps the string in stringResult, parses the customerData array into maps of six profile fields,
 * and loads the picture URL of the last element into the user image with Universal Image Loader.
 * The kept response is later passed to CustomerPath when its button is pressed.
 */
package com.landenia.jumeiyi.ucustomer;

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
import android.widget.Button;
import android.widget.ImageView;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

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
 * D消费者-个人中心
 */
public class FragmentCustomer extends Fragment implements View.OnClickListener {
    private View view;
    private ImageView userImage;
    private ImageView vipImage;
    private Button remindButton;
    private Button editButton;
    private Button expertButton;
    private Button orderButton;
    private Button pathButton;
    private Button cashButton;
    private Button rewardButton;
    private Button scoreButton;
    /**
     * Shared by all button cases; each click overwrites it with a new Intent.
     */
    private Intent intent;

    /**
     * Null until the first response arrives; also reset to null if a delivered response is null.
     */
    private String stringResult;
    private List<Map<String,String>> customerData;
    /**
     * Taken from the PicSrc field of each element in turn, so with several elements the last one
     * wins.
     */
    private String  picUrl;
    private Handler handler;
    /**
     * Holds the element currently being parsed and keeps the last one after the loop.
     */
    private JSONObject project;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the FragmentManager attaches the returned view itself.
        view = inflater.inflate(R.layout.mine, container, false);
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
        remindButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        expertButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        pathButton.setOnClickListener(this);
        cashButton.setOnClickListener(this);
        rewardButton.setOnClickListener(this);
        scoreButton.setOnClickListener(this);

        // Created on the UI thread, so handleMessage runs there and may set the ImageView.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                stringResult = (String)msg.obj;
                // no response (e.g. a SOAP fault) leaves nothing to parse
                if (msg.obj == null) {
                    return;
                }
                try {
                    // A response that isn't a JSON object, or lacks customerData, throws here and
                    // skips the whole loop.
                    JSONObject jsonObject = new JSONObject((String)msg.obj);
                    Log.e(">MineData2<<<<<<<<<<<<<",(String)msg.obj);
                    customerData = new ArrayList<>();
                    JSONArray listArray = jsonObject.getJSONArray("customerData");
                    for (int i=0;i<listArray.length();i++){
                        project = listArray.getJSONObject(i);
                        Map<String,String> map = new HashMap<String, String>();
                        // Read before the other fields, so an element that fails on a later key
                        // still leaves its PicSrc in picUrl.
                        picUrl = project.getString("PicSrc");
                        // getString throws on a missing key, ending the loop; maps built so far
                        // stay in customerData.
                        map.put("AgeCount",project.getString("AgeCount"));
                        map.put("AgeType",project.getString("AgeType"));
                        map.put("CellPhone",project.getString("CellPhone"));
                        map.put("Name",project.getString("Name"));
                        map.put("PicSrc",project.getString("PicSrc"));
                        map.put("SexType",project.getString("SexType"));
                        customerData.add(map);
                        Log.e(">>PicSrc>>>>>>>>>>>>>>>>>>",picUrl);
                    }
                } catch (JSONException e) {
                    // Parse errors are only logged, then control falls through to the image load,
                    // which uses whatever picUrl holds, possibly null on the first response.
                    e.printStackTrace();
                }
                // the picture URL is only known once the response has arrived
                ImageLoader.getInstance().displayImage(picUrl,userImage, GlobalApplication.options);
            }
        };
        // Runs after the Handler is assigned, because the worker thread reads the handler field
        // when posting.
        GetCustomerCenterData(handler);

        return view;
    }
    @Override
    public void onClick(View v) {
        // Each case maps one button id to its Activity; only the path case adds an extra.
        switch (v.getId()) {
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
                // Passes the raw response under the key stringResult; it is null if no response
                // has arrived yet.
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
                intent = new Intent(getActivity(), CustomerScore.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the Handler for the worker thread, then starts a new request thread; each call sends
     * another request.
     */
    public void GetCustomerCenterData(Handler handler){
        this.handler = handler;
        GetCustomerCenterData getCustomerCenterData = new GetCustomerCenterData();
        getCustomerCenterData.start();
    }
    private class GetCustomerCenterData extends Thread{
        public GetCustomerCenterData() {
        }

        @Override
        public void run() {
            super.run();

            try {
                String methodName = "GetCustomerCenterData";
                String sreviceUrl = "https://api.example/WebService/DocService.asmx";
                String spaceName = "Doc";
                // The SOAP 1.1 action is namespace plus method, e.g. Doc/GetCustomerCenterData.
                String soapAction = spaceName + "/" + methodName;

                HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
                SoapObject soapObject = new SoapObject(spaceName, methodName);
                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                soapObject.addProperty("customerSno", "YOUR_CUSTOMER_SNO");
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(soapObject);
                // Makes ksoap2 encode the request the way a .NET ASMX service expects.
                soapserial.dotNet = true;
                // Network and XML parse failures are only logged; the code still tries to read the
                // response afterwards.
                try {
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                // Stays null on a SOAP fault, and the null is still posted, so the Handler returns
                // without loading an image.
                String result = null;
                try {
                    result = soapserial.getResponse().toString();
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                }

                // Delivers the result to the UI thread through a pooled Message aimed at this
                // Handler.
                Message msg = handler.obtainMessage();
                msg.obj = result;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
