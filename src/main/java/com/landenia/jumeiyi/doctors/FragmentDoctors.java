/*
 * Shows a list of doctors fetched from a SOAP web service and lets the user narrow it with city,
 * project and sort spinners. Each request runs on a getDoctorData worker thread, which posts the
 * raw JSON response string to whatever Handler the handler field holds when the call ends. That
 * Handler parses the "ret" array into listData maps and replaces the list adapter. The Handler
 * built first in onCreateView also fills the three spinners. Each spinner listener stores its
 * choice in the shared filter fields and installs a Handler that rebuilds only the list. Tapping a
 * row opens DoctorDetailPager with that doctor's Sno.
 */
package com.landenia.jumeiyi.doctors;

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
import android.widget.Spinner;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.adapter.DoctorListAdapter;
import com.landenia.jumeiyi.adapter.DoctorSpinnerAdapter;
import com.landenia.jumeiyi.utils.DropDownListView;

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
 * The fragment is also the list's click listener, registered in onCreateView.
 */
public class FragmentDoctors extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * One map per doctor, keyed by the JSON field names. It is replaced by a new list on every
     * parsed response and read by onItemClick, so a row click always uses the latest response.
     */
    private List<Map<String,String>> listData;
    /**
     * Spinner rows as EnumName/EnumNo maps. Index 0 is a placeholder with EnumNo "" that means no
     * filter, and spinner positions index these lists directly.
     */
    private List<Map<String,String>> cityData;
    private List<Map<String,String>> projectData;
    /**
     * Built locally with four fixed entries rather than from the response.
     */
    private List<Map<String,String>> sortData;

    private DoctorListAdapter listAdapter;

    private Spinner spinnerCity;
    private Spinner spinnerProject;
    private Spinner spinnerSort;
    private DropDownListView listView;
    private Intent intent;
    private String stringResult;
    /**
     * The Handler the worker thread posts to. Every getDoctorData call and every spinner selection
     * replaces it. The thread reads it only at send time, so a response goes to the Handler
     * current at that moment, which is not necessarily the one passed with its request.
     */
    private Handler handler;

    /**
     * Filter values shared by the three spinner listeners and onStart. They start as null and
     * change only when a spinner reports a selection. A request sent before that, such as the one
     * from the first onStart, passes null for the unset ones, while the initial load passes empty
     * strings.
     */
    private String cityName;
    private String cityNo;
    private String projectNo;
    private String sortName;





    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.doctor, container, false);
        listView = (DropDownListView) view.findViewById(R.id.doctor_listview);
        spinnerCity = (Spinner) view.findViewById(R.id.doctor_spinner_city);
        spinnerProject = (Spinner) view.findViewById(R.id.doctor_spinner_project);
        spinnerSort = (Spinner) view.findViewById(R.id.doctor_spinner_sort);
        listView.setOnItemClickListener(this);

        // First load: fills the doctor list and all three filter spinners
        handler = new Handler(){
            public void handleMessage(Message msg) {
                // no response when the call failed
                if (msg.obj == null) {
                    return;
                }
                stringResult = (String) msg.obj;

                try {
                    // A missing key makes a get call throw JSONException, which stops the handler
                    // at that point. Steps already done, such as a list already shown, stay in
                    // place.
                    JSONObject object = new JSONObject(stringResult);
                    Log.e("DoctorData:","" + (String) msg.obj);
                    // A fresh list each time, so rows from an earlier response never mix with
                    // these.
                    listData = new ArrayList<>();
                    JSONArray jsonArray = object.getJSONArray("ret");
                    for (int i = 0;i < jsonArray.length();i++){
                        JSONObject arr_obj = jsonArray.getJSONObject(i);
                        // Every value is read as a string; getString turns numeric fields such as
                        // BookCount into their text form.
                        Map<String,String> listMap = new HashMap<>();
                        listMap.put("BestInfo",arr_obj.getString("BestInfo"));
                        listMap.put("BookCount",arr_obj.getString("BookCount"));
                        listMap.put("CostFrom",arr_obj.getString("CostFrom"));
                        listMap.put("CostTo",arr_obj.getString("CostTo"));
                        listMap.put("EvaluateCount",arr_obj.getString("EvaluateCount"));
                        listMap.put("HospitalName",arr_obj.getString("HospitalName"));
                        listMap.put("OpenTalkType",arr_obj.getString("OpenTalkType"));
                        listMap.put("PicSrc",arr_obj.getString("PicSrc"));
                        listMap.put("Sno",arr_obj.getString("Sno"));
                        listMap.put("TrueName",arr_obj.getString("TrueName"));
                        listData.add(listMap);
                    }
                    // A new adapter is built for each response instead of updating the old one, so
                    // the whole list is replaced.
                    listAdapter = new DoctorListAdapter(getActivity(),listData);
                    listView.setAdapter(listAdapter);

                    cityData = new ArrayList<>();
                    // Placeholder row at index 0 with an empty EnumNo. The city listener
                    // recognises it by its EnumName and turns it into empty city filters.
                    Map<String,String> cityMap = new HashMap<>();
                    cityMap.put("EnumName","城市");
                    cityMap.put("EnumNo","");
                    cityData.add(cityMap);
                    // For example, a response with two cities yields three spinner rows: the
                    // placeholder, then the two cities in response order.
                    JSONArray cityArr = object.getJSONArray("cityTypeData");
                    for (int i = 0;i < cityArr.length();i++){
                        JSONObject cityObj = cityArr.getJSONObject(i);
                        Map<String,String> listMap = new HashMap<>();
                        listMap.put("EnumName",cityObj.getString("EnumName"));
                        listMap.put("EnumNo",cityObj.getString("EnumNo"));
                        cityData.add(listMap);
                    }
                    DoctorSpinnerAdapter spinnerCityAdapter = new DoctorSpinnerAdapter(getActivity(),cityData);
                    spinnerCity.setAdapter(spinnerCityAdapter);

                    projectData = new ArrayList<>();
                    // Project placeholder at index 0, also with an empty EnumNo.
                    Map<String,String> projectMap = new HashMap<>();
                    projectMap.put("EnumName","全部项目");
                    projectMap.put("EnumNo","");
                    projectData.add(projectMap);
                    JSONArray projectArr = object.getJSONArray("beautifyProductTypeData");
                    for (int i = 0;i < projectArr.length();i++){
                        JSONObject projectObj = projectArr.getJSONObject(i);
                        Map<String,String> listMap = new HashMap<>();
                        listMap.put("EnumName",projectObj.getString("EnumName"));
                        listMap.put("EnumNo",projectObj.getString("EnumNo"));
                        projectData.add(listMap);
                    }
                    DoctorSpinnerAdapter spinnerProjectAdapter = new DoctorSpinnerAdapter(getActivity(),projectData);
                    spinnerProject.setAdapter(spinnerProjectAdapter);


                    // "EvaluateCount" and "BookCount" are the values sent as sortFile. Both "排序"
                    // and "不限" carry EnumNo "", so either one sends no sort field.
                    sortData = new ArrayList<>();
                    Map<String,String> sortMap = new HashMap<>();
                    Map<String,String> sortMap1 = new HashMap<>();
                    Map<String,String> sortMap2 = new HashMap<>();
                    Map<String,String> sortMap3 = new HashMap<>();
                    sortMap.put("EnumName","排序");
                    sortMap.put("EnumNo","");
                    sortMap1.put("EnumName","好评度");
                    sortMap1.put("EnumNo","EvaluateCount");
                    sortMap2.put("EnumName","服务人数");
                    sortMap2.put("EnumNo","BookCount");
                    sortMap3.put("EnumName","不限");
                    sortMap3.put("EnumNo","");
                    sortData.add(sortMap);
                    sortData.add(sortMap1);
                    sortData.add(sortMap2);
                    sortData.add(sortMap3);
                    DoctorSpinnerAdapter spinnerSortAdapter = new DoctorSpinnerAdapter(getActivity(),sortData);
                    spinnerSort.setAdapter(spinnerSortAdapter);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Initial load with all filters empty. It goes through the Handler just built, so this
        // response also populates the spinners.
        getDoctorData(handler,"","","","");

        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes cityData directly, which holds because the city spinner's
                // adapter was built from cityData. The placeholder is matched by its name and
                // cleared to empty strings.
                if ("城市".equals(cityData.get(position).get("EnumName"))){
                    cityName = "";
                    cityNo = "";
                }else{
                    cityName = cityData.get(position).get("EnumName");
                    cityNo = cityData.get(position).get("EnumNo");
                }
                // Replaces the first-load Handler with one that rebuilds only the list, so later
                // responses leave spinner entries and selections as they are.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // no response when the call failed
                        if (msg.obj == null) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject((String) msg.obj);
                            Log.e("spinnerCity", (String) msg.obj);
                            listData = new ArrayList<>();
                            JSONArray jsonArray = object.getJSONArray("ret");
                            for (int i = 0;i < jsonArray.length();i++){
                                JSONObject arr_obj = jsonArray.getJSONObject(i);
                                Map<String,String> listMap = new HashMap<>();
                                listMap.put("BestInfo",arr_obj.getString("BestInfo"));
                                listMap.put("BookCount",arr_obj.getString("BookCount"));
                                listMap.put("CostFrom",arr_obj.getString("CostFrom"));
                                listMap.put("CostTo",arr_obj.getString("CostTo"));
                                listMap.put("EvaluateCount",arr_obj.getString("EvaluateCount"));
                                listMap.put("HospitalName",arr_obj.getString("HospitalName"));
                                listMap.put("OpenTalkType",arr_obj.getString("OpenTalkType"));
                                listMap.put("PicSrc",arr_obj.getString("PicSrc"));
                                listMap.put("Sno",arr_obj.getString("Sno"));
                                listMap.put("TrueName",arr_obj.getString("TrueName"));
                                listData.add(listMap);
                            }
                            listAdapter = new DoctorListAdapter(getActivity(),listData);
                            listView.setAdapter(listAdapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Sends all four current filters, so choices made in the other spinners are kept.
                // For example, after a project was picked, choosing a city sends both that
                // project's EnumNo and the new city.
                getDoctorData(handler,cityName,cityNo,projectNo,sortName);

                Log.e(">spinnerSort1",
                        "cityName:" + cityName +
                                " ; cityNo:" + cityNo +
                                " ; projectNo:" + projectNo +
                                " ; sortName:" + sortName
                );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The comparison is made against EnumNo. The placeholder's EnumNo is already "",
                // so picking it sends an empty project filter through either branch.
                if ("全部项目".equals(projectData.get(position).get("EnumNo"))){
                    projectNo = "";
                }else {
                    projectNo = projectData.get(position).get("EnumNo");
                }
                // Same list-only Handler as the city listener's; it replaces whichever Handler is
                // current.
                handler = new Handler(){
                    public void handleMessage(Message msg) {
                        // no response when the call failed
                        if (msg.obj == null) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject((String) msg.obj);
                            Log.e("spinnerProject", (String) msg.obj);
                            listData = new ArrayList<>();
                            JSONArray jsonArray = object.getJSONArray("ret");
                            for (int i = 0;i < jsonArray.length();i++){
                                JSONObject arr_obj = jsonArray.getJSONObject(i);
                                Map<String,String> listMap = new HashMap<>();
                                listMap.put("BestInfo",arr_obj.getString("BestInfo"));
                                listMap.put("BookCount",arr_obj.getString("BookCount"));
                                listMap.put("CostFrom",arr_obj.getString("CostFrom"));
                                listMap.put("CostTo",arr_obj.getString("CostTo"));
                                listMap.put("EvaluateCount",arr_obj.getString("EvaluateCount"));
                                listMap.put("HospitalName",arr_obj.getString("HospitalName"));
                                listMap.put("OpenTalkType",arr_obj.getString("OpenTalkType"));
                                listMap.put("PicSrc",arr_obj.getString("PicSrc"));
                                listMap.put("Sno",arr_obj.getString("Sno"));
                                listMap.put("TrueName",arr_obj.getString("TrueName"));
                                listData.add(listMap);
                            }
                            listAdapter = new DoctorListAdapter(getActivity(),listData);
                            listView.setAdapter(listAdapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    };
                };
                getDoctorData(handler,cityName,cityNo,projectNo,sortName);

                Log.e(">spinnerSort1",
                        "cityName:" + cityName +
                                " ; cityNo:" + cityNo +
                                " ; projectNo:" + projectNo +
                                " ; sortName:" + sortName
                );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking "排序" or "不限" yields sortName "" because both have an empty EnumNo. The
                // other two rows yield "EvaluateCount" or "BookCount".
                if ("排序".equals(sortData.get(position).get("EnumNo"))){
                    sortName = "";
                }else {
                    sortName = sortData.get(position).get("EnumNo");
                }
                handler = new Handler(){
                    public void handleMessage(Message msg) {
                        // no response when the call failed
                        if (msg.obj == null) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject((String) msg.obj);
                            Log.e("DoctorData:","" + (String) msg.obj);
                            listData = new ArrayList<>();
                            JSONArray jsonArray = object.getJSONArray("ret");
                            for (int i = 0;i < jsonArray.length();i++){
                                JSONObject arr_obj = jsonArray.getJSONObject(i);
                                Map<String,String> listMap = new HashMap<>();
                                listMap.put("BestInfo",arr_obj.getString("BestInfo"));
                                listMap.put("BookCount",arr_obj.getString("BookCount"));
                                listMap.put("CostFrom",arr_obj.getString("CostFrom"));
                                listMap.put("CostTo",arr_obj.getString("CostTo"));
                                listMap.put("EvaluateCount",arr_obj.getString("EvaluateCount"));
                                listMap.put("HospitalName",arr_obj.getString("HospitalName"));
                                listMap.put("OpenTalkType",arr_obj.getString("OpenTalkType"));
                                listMap.put("PicSrc",arr_obj.getString("PicSrc"));
                                listMap.put("Sno",arr_obj.getString("Sno"));
                                listMap.put("TrueName",arr_obj.getString("TrueName"));
                                listData.add(listMap);
                            }
                            listAdapter = new DoctorListAdapter(getActivity(),listData);
                            listView.setAdapter(listAdapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    };
                };
                getDoctorData(handler,cityName,cityNo,projectNo,sortName);

                Log.e(">spinnerSort1",
                        "cityName:" + cityName +
                        " ; cityNo:" + cityNo +
                        " ; projectNo:" + projectNo +
                        " ; sortName:" + sortName
                        );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are one ahead of listData indexes: row position 1 reads listData.get(0).
        // The detail screen receives the doctor's Sno as the "Sno" extra.
        intent = new Intent(getActivity(),DoctorDetailPager.class);
        intent.putExtra("Sno", listData.get(position - 1).get("Sno"));
        startActivity(intent);
    }

    public void getDoctorData(Handler handler,String cityName,
                              String cityNo,String projectNo,String sortName){
        // Stored before the thread starts, so the thread's later post reaches this Handler unless
        // another call replaces it first.
        this.handler = handler;
        // The arguments follow the worker constructor's order: city name, city number, project,
        // sort.
        new getDoctorData(cityName,cityNo,projectNo,sortName).start();
    }

    /**
     * Also runs on the first start, right after onCreateView. At that point the filter fields are
     * still null and the first-load Handler is still current, so that response also refills the
     * spinners.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reloads with the current filters through the current handler. After a spinner change that
        // handler rebuilds only the list, so the spinners keep their entries and the list their selection.
        getDoctorData(handler,cityName,cityNo,projectNo,sortName);
    }

    // Calls the doctor web service and posts the raw response string to the current handler
    private class getDoctorData extends Thread {
        /**
         * Filter values are captured at construction, so later changes to the fragment's fields
         * don't alter a request already in flight.
         */
        String city,project,cityNo,sort;

        public getDoctorData(String city,String cityNo,
                             String project,String sort) {
            super();
            this.city = city;
            this.project = project;
            this.cityNo = cityNo;
            this.sort = sort;
        }
        @Override
        public void run() {
            super.run();
            try {
                String serviceUrl = "https://api.example/WebService/DocService.asmx";
                String spaceName = "Doc";
                String methodName = "GetDoctorByCity";
                // The SOAP action is the namespace, a slash and the method name, which gives
                // "Doc/GetDoctorByCity".
                String soapAction = "Doc/" + methodName;

                HttpTransportSE httpSE = new HttpTransportSE(serviceUrl);
                SoapObject soapObject = new SoapObject(spaceName, methodName);

                soapObject.addProperty("uid", "YOUR_UID");
                soapObject.addProperty("pwd", "YOUR_PASSWORD");
                // Parameters are added as named children of the method element in this order.
                // hospitalLevel and orderType are always sent as empty strings.
                soapObject.addProperty("cityName", city);
                soapObject.addProperty("cityTypeNo", cityNo);
                soapObject.addProperty("hospitalLevel", "");
                soapObject.addProperty("beautifyProType", project);
                soapObject.addProperty("sortFile", sort);
                soapObject.addProperty("orderType", "");
                soapObject.addProperty("isGetRuleData", "1");


                // SOAP 1.1 envelope. With dotNet set to true, ksoap2 encodes the body in the form
                // ASP.NET web services expect.
                SoapSerializationEnvelope soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserial.setOutputSoapObject(soapObject);
                soapserial.dotNet = true;

                try {
                    // A transport or XML parse failure is only printed, and execution continues to
                    // getResponse.
                    httpSE.call(soapAction, soapserial);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                String result = null;
                try {
                    // On a SOAP fault result stays null, and null is what gets posted to the
                    // handler, which then leaves the screen as it is.
                    result = soapserial.getResponse().toString();
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                }

                // The message comes from the Handler's pool, and handler is read from the fragment
                // field here, at send time.
                Message msg = handler.obtainMessage();
                msg.obj = result;
                // Queues the result for the Handler's thread, so JSON parsing and view updates run
                // on the main thread rather than on this worker.
                handler.sendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
