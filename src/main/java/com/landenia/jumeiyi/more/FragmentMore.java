/*
 * Shows the "more" menu tab. Four entries open other screens: a doctor data screen, a care screen,
 * feedback and special offers. A fifth entry signs the user out. The user counts as logged in only
 * when both "type" and "sno" in the "userInfo" preferences are non-empty. onCreateView sets the
 * sign-out entry's first visibility from that rule, and onResume checks it again each time the tab
 * returns, so login changes made on other screens show up. Signing out blanks those keys and opens
 * MainActivity.
 */
package com.landenia.jumeiyi.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landenia.jumeiyi.MainActivity;
import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.udoctor.DoctorDataEdit;
import com.landenia.jumeiyi.udoctor.DoctorCare;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FragmentMore extends Fragment implements View.OnClickListener{

    /**
     * Reused by every navigation tap; only the most recent Intent is kept.
     */
    private Intent intent;
    private TextView more_data,more_integral,feedText,specialText,exitText;
    /**
     * Assigned in onCreateView and again in onResume. The sign-out handler and getSpValueSize read
     * it, so both depend on onCreateView having run first.
     */
    private SharedPreferences shared;

    private TextView login_wechat2,login_doctor1;
    private LinearLayout linearLayout,careLayout,messageLayout,shareLayout,custonerLayout;
    private LinearLayout doctorLayout,orderLayout,reviewLayout,customerLayout,timeLayout,dataLayout,loginLayout,login_code_layout;

    /**
     * Only forwards the transition to the Fragment implementation.
     */
    @Override
    public void setSharedElementEnterTransition(Object transition) {
        super.setSharedElementEnterTransition(transition);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.more,container,false);
        more_data = (TextView) view.findViewById(R.id.more_data);
        more_integral = (TextView) view.findViewById(R.id.more_integral);
        feedText = (TextView) view.findViewById(R.id.more_feed_back);
        specialText = (TextView) view.findViewById(R.id.more_special_activ);
        exitText = (TextView) view.findViewById(R.id.more_exit);

        more_data.setOnClickListener(this);
        more_integral.setOnClickListener(this);
        feedText.setOnClickListener(this);
        specialText.setOnClickListener(this);
        exitText.setOnClickListener(this);

        // ************************* 隐藏数据 ************************
        // 登录和退出登录
        loginLayout = (LinearLayout) view.findViewById(R.id.login_layout);
        login_code_layout = (LinearLayout) view.findViewById(R.id.login_code_layout);


        login_wechat2 = (TextView) view.findViewById(R.id.login_wechat2);
        login_doctor1 = (TextView) view.findViewById(R.id.login_doctor1);

        // 判断用户是否登录
        shared = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The empty-string defaults make a missing key and a blank value count the same, as logged
        // out.
        String type = shared.getString("type", "");
        String sno = shared.getString("sno", "");

        // 未登录时隐藏退出
        if("".equals(type) || "".equals(sno)){
            exitText.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 判断用户是否登录
        shared = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String type = shared.getString("type", "");
        String sno = shared.getString("sno", "");

        // 已登录时显示退出
        if(!"".equals(type) && !"".equals(sno)){
            exitText.setVisibility(View.VISIBLE);
        }else{
            exitText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id. Each navigation case starts a new screen and leaves
        // this tab underneath it.
        switch (v.getId()){
            case R.id.more_data:
                intent = new Intent(getActivity(),DoctorDataEdit.class);
                startActivity(intent);
                break;
            case R.id.more_integral:
                intent = new Intent(getActivity(), DoctorCare.class);
                startActivity(intent);
                break;
            case R.id.more_feed_back:
                intent = new Intent(getActivity(), MoreFeedBack.class);
                startActivity(intent);
                break;
            case R.id.more_special_activ:
                intent = new Intent(getActivity(), MoreSpecialActiv.class);
                startActivity(intent);
                break;
            // Asks for confirmation first. The dialog is made non-cancelable below, so back and
            // outside taps do nothing and one of the two buttons must be chosen.
            case R.id.more_exit:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); //先得到构造器
                builder.setTitle("提示"); //设置标题
                builder.setMessage("您确定要退出吗？"); //设置内容
                //设置确定按钮
                builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank strings are written instead of removing the keys, which the login
                        // checks above treat as logged out. commit writes synchronously, so the
                        // change is stored before MainActivity starts.
                        SharedPreferences.Editor e = shared.edit(); //获取编辑器
                        e.putString("phone","");
                        e.putString("type","");
                        e.putString("sno","");
                        e.commit();
                        dialog.dismiss(); //关闭dialog
                        Toast.makeText(getActivity(),"您已退出登录",Toast.LENGTH_SHORT).show();

                        // 跳转登录页面
                        Intent intent = new Intent();
                        // Starts MainActivity on top; the fragment's own activity is not finished
                        // here.
                        intent.setClass(getActivity(), MainActivity.class);
                        startActivity(intent);
                    }
                });
                //设置取消按钮
                builder.setPositiveButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); //关闭dialog
                    }
                });
                //参数都设置完成了，创建并显示出来
                builder.setCancelable(false);
                builder.create();
                builder.show();
                break;
            default:
                break;
        }
    }

    // 统计SharedPreferences中所有条目的字节数
    public long getSpValueSize(){

        // Sums the byte length of each preference entry's string form in the platform default
        // charset. A standard map entry prints as key=value, so "type" holding "1" gives "type=1"
        // and adds 6 bytes. Returns 0 before onCreateView has set shared, and 0 for an empty
        // preference file.
        long leng = 0;

        if(shared == null){
            return 0;
        }

        Map<String, ?> map = shared.getAll();
        Set dataSet = map.entrySet();

        for(Iterator iter = dataSet.iterator(); iter.hasNext();){
            String k = iter.next().toString().substring(0);
            leng += k.getBytes().length;
        }

        return leng;
    }
}
