/*
 * Fetches the signed-in doctor's customers from the server, shows them in a ListView grouped under
 * initial-letter headers, and lets the user tick customers to return to the caller. onCreate reads
 * the extras and calls GetCustomer. The response handler rebuilds listData, alphaIndexer and
 * sections, then attaches a new ListAdapter. getView uses customers (members already in the group)
 * and customers_sno (ticks made here) to set each row's checkbox. Each tick or untick updates
 * three parallel comma-separated strings, customers_sno, truename and picsrc, which the confirm
 * button puts into the result intent.
 */
package com.landenia.jumeiyi.udoctor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landenia.jumeiyi.R;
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
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorManage extends Activity implements View.OnClickListener {
    /**
     * One map per customer in server order; replaced on each successful response, and the adapter
     * reads it by position.
     */
    private List<Map<String,String>> listData;
    private ListView listview_manage;
    private ListAdapter listAdapter;
    /**
     * Maps an uppercase initial to the loop index of the first entry that has it.
     */
    private HashMap<String,Integer> alphaIndexer;
    /**
     * Comma-separated sno values passed in by the caller; matching rows are drawn as fixed members
     * instead of selectable ones.
     */
    private String customers;
    /**
     * Comma-separated sno values ticked on this screen, starting empty; kept in step with truename
     * and picsrc, which get one entry per tick.
     */
    private String customers_sno = "",customers_sno_back;
    private TextView bt_confirm;
    private ImageView bt_cancel;
    /**
     * Sized to the response; only indices where a new initial begins are filled, the rest stay
     * null.
     */
    private String[] sections;
    private String truename = "";
    private String picsrc = "";

    protected void onCreate(Bundle paramBundle)
    {
        setContentView(R.layout.doctor_manage);
        super.onCreate(paramBundle);

        listview_manage=(ListView)findViewById(R.id.listview_manage);
        bt_confirm=(TextView) findViewById(R.id.bt_confirm);
        bt_cancel=(ImageView) findViewById(R.id.bt_cancel);
        customers=getIntent().getStringExtra("customers");
        customers_sno_back=getIntent().getStringExtra("customers_sno_back");

        bt_confirm.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
        // The initial load passes empty type and condition, so neither querytype nor cond is sent.
        GetCustomer("serviced","","");
    }

    private void GetCustomer(String group,String type,String condition) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("docsno", GlobalApplication.Sno);
        params.put("group", group);
        // Any non-empty type sends querytype "name"; the value of type itself is not used.
        if(!"".equals(type)){
            params.put("querytype",  "name");
        }
        if(!"".equals(condition)){
            params.put("cond", condition);
        }
        client.post("http://api.clinic-service.example/doctor.customerlist.go", params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String content = new String(responseBody);
                try {
                    JSONObject json=new JSONObject(content);
                    // A non-empty ErrorCode is only logged; the list and adapter stay as they
                    // were.
                    if(!"".equals(json.getString("ErrorCode"))){
                        Log.e("Error", json.getString("ErrorCode") + "," + json.getString("ErrorMessage"));
                    }else{
                        JSONObject oContent=json.getJSONObject("Content");
                        // State "0" means the server returned a message instead of data, shown as
                        // a toast.
                        if("0".equals(oContent.getString("state")))
                        {
                            Utils.longToast(DoctorManage.this,oContent.getString("msg"));
                        }else{
                            JSONArray data=oContent.getJSONArray("data");
                            listData=new ArrayList<Map<String, String>>();
                            alphaIndexer = new HashMap<String, Integer>();
                            sections = new String[data.length()];
                            for(int i=0;i<data.length();i++) {
                                try {
                                    JSONObject obj = data.getJSONObject(i);
                                    // An empty initial becomes "#" and is then uppercased, so "a"
                                    // and "A" fall in the same section.
                                    String curr=obj.getString("firstsearchword");
                                    if("".equals(curr)){curr="#";}
                                    curr=curr.toUpperCase();
                                    Map<String,String> map = new HashMap<String,String>();
                                    map.put("sno",obj.getString("sno"));
                                    map.put("infoid",obj.getString("infoid"));
                                    // Falls back to nickname when truename is empty.
                                    map.put("truename","".equals(obj.getString("truename"))?obj.getString("nickname"):obj.getString("truename"));
                                    map.put("agecount",obj.getString("agecount"));
                                    map.put("birthday",obj.getString("birthday"));
                                    map.put("address",obj.getString("address"));
                                    map.put("sextype",obj.getString("sextype"));
                                    map.put("iscanuse",obj.getString("iscanuse"));
                                    map.put("remark",obj.getString("remark"));
                                    map.put("createdt",obj.getString("createdt"));
                                    map.put("createby",obj.getString("createby"));
                                    map.put("lastchangedt",obj.getString("lastchangedt"));
                                    map.put("lastchangeby",obj.getString("lastchangeby"));
                                    map.put("picsrc",obj.getString("picsrc"));
                                    map.put("levelsno",obj.getString("levelsno"));
                                    map.put("pointcount",obj.getString("pointcount"));
                                    map.put("firstsearchword",curr);
                                    map.put("doctorsno",obj.getString("doctorsno"));
                                    map.put("agetype",obj.getString("agetype"));
                                    map.put("iostoken",obj.getString("iostoken"));
                                    map.put("cellphone",obj.getString("cellphone"));
                                    map.put("buyproductnames",obj.getString("buyproductnames"));
                                    listData.add(map);
                                    // The previous entry's initial is normalized the same way as
                                    // curr so the two compare equally. Example: initials
                                    // "a","A","b" give sections at 0 and 2 only, alphaIndexer
                                    // {A:0, B:2}, sections [A, null, B].
                                    String prev="";
                                    if(i-1>=0){
                                        prev=data.getJSONObject(i-1).getString("firstsearchword");
                                        if("".equals(prev)){prev="#";}
                                        prev=prev.toUpperCase();
                                    }
                                    // first entry of a new initial letter starts a section
                                    if(!curr.equals(prev)){
                                        alphaIndexer.put(curr.toUpperCase(),i);
                                        sections[i]=curr;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // With no rows the adapter is not replaced, so any list already shown
                            // stays on screen.
                            if (listData.size() == 0) {
                                Utils.longToast(getBaseContext(), "没有数据！");
                            } else {
                                listAdapter = new ListAdapter(getBaseContext());
                                listview_manage.setAdapter(listAdapter);
                            }
                        }
                    }
                } catch (JSONException e1) {
                    Log.e("Json", e1.getMessage());
                    e1.printStackTrace();
                }
            }
            // Network or HTTP failures show only the throwable's message.
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Utils.longToast(getBaseContext(), e.getMessage());
            }
        });
    }

    /** the comma-separated list without the first entry equal to item, wherever it stands */
    private static String without(String list, String item) {
        // Wrapping the list in commas lets the first and last entries match a whole ",item,"
        // pattern, and Pattern.quote makes any regex characters in item literal. Example: "a,b,c"
        // without "b" becomes ",a,c," and then "a,c"; an item not present leaves the list
        // unchanged.
        String wrapped = ("," + list + ",").replaceFirst(Pattern.quote("," + item + ","), ",");
        // Removing the only entry leaves just "," (length 1), which must map to the empty string;
        // ",," from an empty list also yields "".
        return wrapped.length() < 2 ? "" : wrapped.substring(1, wrapped.length() - 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_confirm:
                // The three strings go back together; their entries line up by tick order.
                Intent intent = new Intent(this, DoctorGroupEdit.class);
                intent.putExtra("customers_sno", customers_sno);
                intent.putExtra("picsrc", picsrc);
                intent.putExtra("truename", truename);
                // The caller receives this intent through its activity-result callback.
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.bt_cancel:
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Serves rows straight from listData, using the position as the item id.
     */
    private class ListAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        public ListAdapter(Context context)
        {
            inflater=LayoutInflater.from(context);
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
            final ViewHolder holder;
            if(convertView == null){
                holder=new ViewHolder();
                convertView=inflater.inflate(R.layout.doctor_manage_item, null);
                holder.alpha=(TextView) convertView.findViewById(R.id.alpha);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.cb_member=(CheckBox) convertView.findViewById(R.id.cb_member);
                holder.cb_membere_checked=(TextView) convertView.findViewById(R.id.cb_membere_checked);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }

            holder.alpha.setText(listData.get(position).get("firstsearchword"));
            holder.name.setText(listData.get(position).get("truename"));
            String avatar = listData.get(position).get("picsrc");
            // Resetting first keeps a recycled row from showing the previous customer's tick or
            // fixed marker.
            holder.cb_member.setChecked(false);
            holder.cb_membere_checked.setVisibility(View.GONE);
            holder.cb_member.setVisibility(View.VISIBLE);
            // A row is ticked when its sno exactly equals one of the comma-separated entries, so
            // "1" does not match "12".
            if(!"".equals(customers_sno) && customers_sno!=null && !customers_sno.isEmpty()){
                String[] customer_sno_arr=customers_sno.split(",");
                for(int j=0;j<customer_sno_arr.length;j++){
                    if(listData.get(position).get("sno").equals(customer_sno_arr[j])){
                        holder.cb_member.setChecked(true);
                    }
                }
            }
            // customers already in the group are shown as fixed, not selectable
            if(!"".equals(customers) && customers!=null && !customers.isEmpty()){
                // This runs after the tick check, so a customer who is already in the group always
                // shows the fixed marker even if it was also ticked.
                String[] customer=customers.split(",");
                for(int j=0;j<customer.length;j++){
                    if(listData.get(position).get("sno").equals(customer[j])){
                        holder.cb_membere_checked.setVisibility(View.VISIBLE);
                        holder.cb_member.setVisibility(View.GONE);
                        holder.cb_member.setChecked(true);
                    }
                }
            }
            // The listener is re-attached on every bind so it captures this row's position. By the
            // time onClick runs, the CheckBox has already toggled, so isChecked gives the new
            // state.
            holder.cb_member.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(holder.cb_member.isChecked()){
                        // A comma is added only when the string already holds something. For
                        // example, ticking sno 12 and then 15 gives "12" and then "12,15".
                        customers_sno+=(("".equals(customers_sno)?"":",")+listData.get(position).get("sno"));
                        truename+=(("".equals(truename)?"":",")+listData.get(position).get("truename"));
                        picsrc+=(("".equals(picsrc)?"":",")+listData.get(position).get("picsrc"));
                    }else{
                        // Unticking removes the first equal entry from each of the three strings
                        // on its own, matching by value.
                        customers_sno = without(customers_sno, listData.get(position).get("sno"));
                        truename=without(truename, listData.get(position).get("truename"));
                        picsrc=without(picsrc, listData.get(position).get("picsrc"));
                    }
                }
            });
            if(!"".equals(avatar)){
                if (avatar.toLowerCase().indexOf("http://")!=0){
                    avatar = "http://api.clinic-service.example/" + avatar;
                }
                ImageLoader.getInstance().displayImage(avatar, holder.avatar, GlobalApplication.options);
            }

            String buyproductnamestr=listData.get(position).get("buyproductnames");
            String[] buyproductnames=buyproductnamestr.split(",");

            // The header shows only when the initial differs from the previous row's. Row 0 always
            // shows one, because prev stays "" while curr is never empty.
            String curr=listData.get(position).get("firstsearchword");
            if("".equals(curr)){curr="#";}
            String prev="";
            if(position-1>=0){
                prev=listData.get(position-1).get("firstsearchword");
                if("".equals(prev)){prev="#";}
            }
            if(!prev.equals(curr)){
                holder.alpha.setVisibility(View.VISIBLE);
                holder.alpha.setText(curr);
            }else{
                holder.alpha.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Holds the row's child views so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder{
            ImageView avatar;
            TextView name;
            TextView alpha;
            CheckBox cb_member;
            TextView cb_membere_checked;
        }
    }
}
