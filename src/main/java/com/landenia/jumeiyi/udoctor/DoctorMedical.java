/*
 * Shows the medical-history records that the signed-in doctor holds for one treatment detail
 * number, which arrives in the launching intent. onCreate wires the back and add buttons and calls
 * GetData. GetData posts to the server, turns each JSON record into a string map in listData,
 * marks every row in arrFill as having images and attaches a new ListAdapter. The adapter draws
 * each row's date, text and up to three thumbnails, and its delete, edit and image handlers find
 * their record through the row position stored in the tapped view's tag. Adding or editing opens
 * DoctorMedicalEdit, and an OK result from it makes GetData reload the whole list.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.photo.ImagePreview;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorMedical extends Activity implements View.OnClickListener{
    private TextView title;
    private ImageView back;
    private TextView addnew;
    private Intent intent;
    private ListView listView;
    private ListAdapter listAdapter;
    /**
     * One map per record, keyed by the names put in GetData; the adapter reads this field
     * directly, so replacing it changes what every later bind sees.
     */
    private List<Map<String,String>> listData;
    private String stringResult;
    private Handler handler;
    /**
     * Taken from the launching intent, sent with every list request and forwarded to the editor
     * for both new and existing records.
     */
    private String beautifydetailsno;
    /**
     * Only forwarded when adding a new record; editing an existing record forwards that row's own
     * customersno instead.
     */
    private String customersno;
    // "0" marks a row without images, "1" a row with images
    private String[] arrFill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.center_doctor_medical);

        back=(ImageView)findViewById(R.id.back);
        addnew=(TextView)findViewById(R.id.addnew);
        listView=(ListView)findViewById(R.id.listview);

        // getStringExtra returns null when the caller did not supply the extra.
        beautifydetailsno=getIntent().getStringExtra("beautifydetailsno");
        customersno=getIntent().getStringExtra("customersno");

        back.setOnClickListener(this);
        addnew.setOnClickListener(this);
        GetData();
    }

    /**
     * Posts the doctor's Sno and the treatment detail number, then on success rebuilds listData
     * and arrFill and sets a new adapter. Called at start-up, after an OK result from the editor
     * and after a successful delete.
     */
    private void GetData(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("doctorsno", GlobalApplication.Sno);
        params.put("beautitydetailsno",beautifydetailsno);
        // The response handler is created on the UI thread, so the callbacks below can update
        // views and show toasts directly.
        client.post("https://cs.medrecord.example/doctor.getmedicalhistorylist.go", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Decodes the body with the platform default charset.
                String s = new String(bytes);
                try {
                    JSONObject obj = new JSONObject(s);
                    // An empty ErrorCode means success; any other value is logged with its message
                    // and the activity is asked to close.
                    if(!"".equals(obj.getString("ErrorCode"))){
                        Log.e("Error",obj.getString("ErrorCode") + "," + obj.getString("ErrorMessage"));
                        finish();
                    }

                    JSONObject obj_content = obj.getJSONObject("Content");
                    JSONArray arr = null;

                    // A state of "0" means the server has nothing to list; its msg is shown and
                    // the current adapter is left in place.
                    if("0".equals(obj_content.getString("state"))){
                        Utils.longToast(DoctorMedical.this,obj_content.getString("msg"));
                    } else {
                        arr = obj_content.getJSONArray("data");

                        // A fresh list on every load, so a reload replaces the rows instead of
                        // appending to them.
                        listData=new ArrayList<Map<String, String>>();

                        for (int i2 = 0; i2 < arr.length(); i2++) {
                            // Each record is parsed in its own try, so a record missing a key is
                            // skipped while the others still load. For example, three records
                            // where the second lacks "imagelist" produce two rows.
                            try {
                                JSONObject obj_customer = arr.getJSONObject(i2);

                                Map<String, String> map = new HashMap<String, String>();

                                map.put("sno", obj_customer.getString("sno"));
                                map.put("infoid", obj_customer.getString("infoid"));
                                map.put("orderdetailsno", obj_customer.getString("orderdetailsno"));
                                // The server's cussno is stored under customersno, the key the
                                // edit handler reads.
                                map.put("customersno", obj_customer.getString("cussno"));
                                map.put("doctorsno", obj_customer.getString("doctorsno"));
                                map.put("content", obj_customer.getString("content"));
                                map.put("createdt", obj_customer.getString("createdt"));
                                map.put("imagelist",obj_customer.getString("imagelist"));
                                listData.add(map);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // With no usable records a toast is shown and the list view's adapter is
                        // not replaced.
                        if (listData.size() == 0) {
                            Utils.longToast(getBaseContext(), "没有数据！");
                        } else {

                            // Sized to listData so one position indexes both. Every row starts as
                            // "1", and getView switches a row to "0" once it finds the row's
                            // imagelist empty.
                            arrFill = new String[listData.size()];
                            for(int i3=0;i3 < listData.size(); i3++){
                                arrFill[i3] = "1";
                            }

                            // A new adapter is built for every load, so its getCount reflects the
                            // list just built.
                            listAdapter = new ListAdapter(getBaseContext());

                            listView.setAdapter(listAdapter);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Network or HTTP failures only show the throwable's message; the list is left
                // unchanged.
                Utils.longToast(getBaseContext(), throwable.getMessage());
            }
        });
        }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.addnew:
                intent=new Intent(DoctorMedical.this,DoctorMedicalEdit.class);
                intent.putExtra("beautifydetailsno",beautifydetailsno);
                intent.putExtra("customersno",customersno);
                // Request code 1, although onActivityResult only looks at the result code.
                startActivityForResult(intent,1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK, from either the add or the edit screen, reloads the whole list from the
        // server.
        switch (resultCode){
            case RESULT_OK:
                GetData();
                break;
        }
    }

    /**
     * Reads the outer listData and arrFill directly, and doubles as the click listener for each
     * row's edit button and thumbnails.
     */
    private class ListAdapter extends BaseAdapter implements View.OnClickListener{
        private Context context;
        private LayoutInflater inflater=null;

        public ListAdapter(Context context){
            this.context=context;

            inflater=LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();

                // Inflating with a null parent means the item layout's root layout parameters are
                // not applied.
                convertView=inflater.inflate(R.layout.doctor_medical_list_item,null);

                holder.date=(TextView)convertView.findViewById(R.id.date);
                holder.editing=(TextView)convertView.findViewById(R.id.editing);
                holder.delete=(TextView)convertView.findViewById(R.id.delete);
                holder.content=(TextView)convertView.findViewById(R.id.content);
                holder.imagelist=(LinearLayout)convertView.findViewById(R.id.imagelist);
                holder.image=(ImageView)convertView.findViewById(R.id.image);
                holder.image1=(ImageView)convertView.findViewById(R.id.image1);
                holder.image2=(ImageView)convertView.findViewById(R.id.image2);

                convertView.setTag(holder);
            } else {
                holder=(ViewHolder)convertView.getTag();
            }

            // The delete handler reads the row position back from this tag when it is tapped.
            holder.delete.setTag(position);
            // A new listener is attached on every bind and replaces the one left on a recycled
            // view.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.put("doctorsno",GlobalApplication.Sno);
                    final int pos=(int)v.getTag();
                    params.put("medicalhistorysno",listData.get(pos).get("sno"));

                    Log.i("deletemedicalhistory", "https://cs.medrecord.example/doctor.savecustomergroup.go?" + params.toString());

                    client.post("https://cs.medrecord.example/doctor.deletemedicalhistory.go", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            String s = new String(bytes);

                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(s);
                                JSONObject obj_content = obj.getJSONObject("Content");

                                // A state of "1" means the server deleted the record. The row is
                                // removed and the list redrawn at once, then GetData reloads the
                                // list from the server.
                                if ("1".equals(obj_content.getString("state"))) {
                                    // position is the value captured when this row was last bound.
                                    listData.remove(position);
                                    listAdapter.notifyDataSetChanged();

                                    GetData();
                                    Utils.longToast(getBaseContext(),"删除病历成功！");
                                } else {
                                    Utils.longToast(getBaseContext(),"删除病历失败，请重试！");
                                }
                            } catch (JSONException e) {
                                Utils.longToast(getBaseContext(),e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            Log.e("delete",throwable.getMessage());
                        }
                    });
                }
            });

            // Keeps only the text before the first space of createdt; a value with no space is
            // shown whole.
            String date=listData.get(position).get("createdt").split(" ")[0];
            holder.date.setText(date);
            holder.content.setText(listData.get(position).get("content"));

            // imagelist is a comma-separated list of paths. Only the first three entries are
            // shown, and any extra entries are ignored.
            String image_url = listData.get(position).get("imagelist");
            String arr_image[]=image_url.split(",");

            // For "a.jpg,b.jpg", image and image1 are loaded and image2 stays hidden. An empty
            // string splits to a single empty element, so this check is what detects a row without
            // images.
            if (!"".equals(image_url)){
                image_url=arr_image[0];
                if(image_url.toLowerCase().indexOf("http://") != 0)
                    image_url="http://cs.medrecord.example/"+image_url;
                ImageLoader.getInstance().displayImage(image_url, holder.image, GlobalApplication.options);

                // Hidden before the check so a recycled row does not keep the previous row's
                // second thumbnail; image2 below is handled the same way.
                holder.image1.setVisibility(View.GONE);
                if(arr_image.length > 1 && !"".equals(arr_image[1])) {
                    image_url=arr_image[1];
                    if(image_url.toLowerCase().indexOf("http://") != 0)
                        image_url="http://cs.medrecord.example/"+image_url;
                    ImageLoader.getInstance().displayImage(image_url, holder.image1, GlobalApplication.options);
                    holder.image1.setVisibility(View.VISIBLE);
                }
                holder.image2.setVisibility(View.GONE);
                if(arr_image.length > 2 && !"".equals(arr_image[2])) {
                    image_url=arr_image[2];
                    if(image_url.toLowerCase().indexOf("http://") != 0)
                        image_url="http://cs.medrecord.example/"+image_url;
                    ImageLoader.getInstance().displayImage(image_url, holder.image2, GlobalApplication.options);
                    holder.image2.setVisibility(View.VISIBLE);
                }
            } else {
                // A row without images shows blank drawables, and marking it "0" makes the
                // thumbnail taps below do nothing.
                holder.image.setImageResource(R.drawable.white_backgroud);
                holder.image1.setImageResource(R.drawable.white_backgroud);
                holder.image2.setImageResource(R.drawable.white_backgroud);
                arrFill[position] = "0";
            }

            // The shared onClick below finds the row through these tags.
            holder.editing.setTag(position);
            holder.image.setTag(position);
            holder.image1.setTag(position);
            holder.image2.setTag(position);
            holder.editing.setOnClickListener(this);
            holder.image.setOnClickListener(this);
            holder.image1.setOnClickListener(this);
            holder.image2.setOnClickListener(this);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.image:
                    int p=(int)v.getTag();
                    // Rows marked "0" in arrFill have no images to preview.
                    if (arrFill[p] != "0") {
                        String image_url=listData.get(p).get("imagelist");
                        String[] arr_image=image_url.split(",");
                        String url=arr_image[0];
                        if(url.toLowerCase().indexOf("http://") != 0)
                            url="http://cs.medrecord.example/"+url;
                        Intent intent=new Intent(getBaseContext(), ImagePreview.class);
                        // The first image's address goes to ImagePreview under the key "url".
                        intent.putExtra("url",url);
                        startActivity(intent);
                        Toast.makeText(getBaseContext(),"预览",Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.image1:
                    int p1=(int)v.getTag();
                    if (arrFill[p1] != "0") {
                        String image_url1=listData.get(p1).get("imagelist");
                        String[] arr_image1=image_url1.split(",");
                        // Index 1 exists only when the row had a second image, and image1 is only
                        // visible in that case.
                        String url1=arr_image1[1];
                        if(url1.toLowerCase().indexOf("http://") != 0)
                            url1="http://cs.medrecord.example/"+url1;
                        Intent intent1=new Intent(getBaseContext(), ImagePreview.class);
                        // The second and third images are passed under the key "url1".
                        intent1.putExtra("url1",url1);
                        startActivity(intent1);
                        Toast.makeText(getBaseContext(),"预览",Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.image2:
                    int p2=(int)v.getTag();
                    if (arrFill[p2] != "0") {
                        String image_url2=listData.get(p2).get("imagelist");
                        String[] arr_image2=image_url2.split(",");
                        String url2=arr_image2[2];
                        if(url2.toLowerCase().indexOf("http://") != 0)
                            url2="http://cs.medrecord.example/"+url2;
                        Intent intent2=new Intent(getBaseContext(), ImagePreview.class);
                        intent2.putExtra("url1",url2);
                        startActivity(intent2);
                        Toast.makeText(getBaseContext(),"预览",Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Edits the existing record. Its sno and its own customersno are forwarded, and
                // request code 1 makes an OK result reload the list.
                case  R.id.editing:
                    int p_edit=(int)v.getTag();
                    Intent intent_edit=new Intent(getBaseContext(),DoctorMedicalEdit.class);
                    intent_edit.putExtra("medicalhistorysno",listData.get(p_edit).get("sno"));
                    intent_edit.putExtra("beautifydetailsno",beautifydetailsno);
                    intent_edit.putExtra("customersno",listData.get(p_edit).get("customersno"));
                    startActivityForResult(intent_edit,1);
                    break;
            }
        }

        /**
         * Holds the row's views, found once at inflation, so rebinding a recycled row skips the
         * findViewById lookups.
         */
        private class ViewHolder{
            public TextView date;
            public TextView editing;
            public TextView delete;
            public TextView content;
            public LinearLayout imagelist;
            public ImageView image_fill;
            public ImageView image;
            public ImageView image1;
            public ImageView image2;
        }
    }
}
