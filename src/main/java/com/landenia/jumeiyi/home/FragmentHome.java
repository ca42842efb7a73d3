/*
 * Builds the home screen: a pull-to-refresh list whose header holds a self-advancing image pager
 * with a radio-dot indicator and a grid of featured items. A background thread calls a SOAP web
 * service, and its JSON reply comes back through a Handler on the main thread. There it is split
 * into three lists (feed entries, pager slides, grid items), which the three inner adapters read
 * directly from the fragment's fields. A location client fills in the city name, which is stored
 * globally and sent with the next request. A second thread posts a tick every two seconds to
 * advance the pager until the fragment is destroyed.
 */
package com.landenia.jumeiyi.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.landenia.jumeiyi.ProjectWebView;
import com.landenia.jumeiyi.R;
import com.landenia.jumeiyi.utils.DropDownListView;
import com.landenia.jumeiyi.utils.DropDownListView.OnDropDownListener;
import com.landenia.jumeiyi.utils.GlobalApplication;
import com.landenia.jumeiyi.utils.TestNetWork;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class FragmentHome extends Fragment implements OnDropDownListener,OnPageChangeListener, OnClickListener {
	public Boolean isNet;
	private Intent intent;
	private DropDownListView listView;
	private ViewPager viewPager;
	private RadioGroup radioGroup;
	private GridView gridView;
	private HomeListAdapter listAdapter;
	private HomeViewPagerAdapter pagerAdapter;
	private HomeGridViewAdapter gridAdapter;
	private Handler handlerGetCustomerDefaultPageData3;
	private List<Map<String,String>> listData,pagerData,gridData;
	private LocationClient locationClient;
	private TextView city;
	private Time time;
	private SharedPreferences shared;
	private boolean paging = true;
	private int count = 1;
	private PagerThread pagerThread = new PagerThread();
	/**
	 * Runs on the main thread for each tick from PagerThread. It shows page count and then
	 * advances count through 1, 2, 3, 4, 0, 1, …: after page 4 is shown, count becomes 5, which is
	 * above 4, so it resets to 0.
	 */
	private Handler pagerhandler = new Handler(){
		public void handleMessage(Message msg) {
				viewPager.setCurrentItem(count);
				count++;
				if(count>4){
					count =0;
				} 
		};
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home,container,false);
		View listhead = getActivity().getLayoutInflater().inflate(R.layout.hom_head_item,null);
		listView = (DropDownListView) view.findViewById(R.id.home_listview);
		viewPager = (ViewPager) listhead.findViewById(R.id.home_head_toppager);
		radioGroup = (RadioGroup)	listhead.findViewById(R.id.home_radiogroup);
		gridView = (GridView) listhead.findViewById(R.id.home_gridView);
		
		city = (TextView)view.findViewById(R.id.city);
		
		listView.setAutoLoadOnBottom(true);
		listView.setDropDownStyle(true);
		listView.setOnDropDownListener(this);
		viewPager.setOnPageChangeListener(this);
		
		// Starts the indicator on the first dot. onPageSelected later moves it to the dot whose
		// index matches the page.
		radioGroup.check(radioGroup.getChildAt(0).getId());
		
		
		shared = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		shared.getString("phone", "");
		String type = shared.getString("type", "");
		String sno = shared.getString("sno", "");
		// Both the type and the sno value must be non-empty before they are copied into the global
		// session fields. Otherwise the globals keep whatever they already held.
		if(!"".equals(type)&&!"".equals(sno)){
			GlobalApplication.Sno =  sno;
			GlobalApplication.Type = type;
		}

		// The header is added before any adapter is set. The real adapter is only attached later,
		// when the first reply arrives in the handler.
		listView.addHeaderView(listhead);
		
		// 判断网络是否连接
				isNet = new TestNetWork().isNetworkAvailable(getActivity());
				if (isNet) {//有网络连接
					// The client must be built by getCityByLocation before start and
					// requestLocation are called on it. The first data request below is sent right
					// away, so it may go out before any city has been received.
					getCityByLocation();
					locationClient.start();
					locationClient.requestLocation();
				} else {
					Toast.makeText(getActivity(), "无网络连接", Toast.LENGTH_SHORT).show();
				}
				
				// Reads the JSON text produced by the request thread. Each reply replaces all
				// three lists with new ones and builds new adapters, so the screen always shows
				// only the latest reply.
				handlerGetCustomerDefaultPageData3 = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// 页面已离开（Activity已销毁）时不再显示
						if (getActivity() == null) {
							return;
						}
						// If any of the three arrays or any listed key is missing, getString or
						// getJSONArray throws. The rest of the parse is skipped and the old
						// adapters stay in place. An empty reply string fails the same way.
						try {
							JSONObject jsonObject = new JSONObject((String)msg.obj);
							Log.e("DefaultData",(String)msg.obj);
							//pushLogData (列表数据)
							listData = new ArrayList<Map<String,String>>();
							//focusData (顶部轮播图数据)
							pagerData = new ArrayList<Map<String,String>>();
							//proTopData (GridView数据)
							gridData = new ArrayList<Map<String,String>>();
							//pushLogData (列表数据)
							JSONArray listArray = jsonObject.getJSONArray("pushLogData");
							for(int i= 0;i<listArray.length();i++){
								JSONObject jsonItem = listArray.getJSONObject(i);
								Map<String,String> map = new HashMap<String, String>();
								map.put("CityName", jsonItem.getString("CityName"));
								map.put("ClickCount", jsonItem.getString("ClickCount"));
								map.put("Contents", jsonItem.getString("Contents"));
								map.put("DiscussCount", jsonItem.getString("DiscussCount"));
								map.put("DoctorName", jsonItem.getString("DoctorName"));
								map.put("HospitalName", jsonItem.getString("HospitalName"));
								map.put("OwnSno", jsonItem.getString("OwnSno"));
								map.put("PicSrc", jsonItem.getString("PicSrc"));
								map.put("PicSrc2", jsonItem.getString("PicSrc2"));
								map.put("ProDescription", jsonItem.getString("ProDescription"));
								map.put("ProName", jsonItem.getString("ProName"));
								map.put("Sno", jsonItem.getString("Sno"));
								map.put("TrueName", jsonItem.getString("TrueName"));
								map.put("UserPicSrc", jsonItem.getString("UserPicSrc"));
								
								listData.add(map);
							}
							
							//focusData (顶部轮播图数据)
							JSONArray pagerArray = jsonObject.getJSONArray("focusData");
							for(int i= 0;i<pagerArray.length();i++){
								JSONObject jsonItem = pagerArray.getJSONObject(i);
								Map<String,String> map = new HashMap<String, String>();
								map.put("PicSrc", jsonItem.getString("PicSrc"));
								map.put("DireUrl", jsonItem.getString("DireUrl"));
								pagerData.add(map);
							}
							//proTopData (GridView数据)
							JSONArray gridArray = jsonObject.getJSONArray("proTopData");
							for(int i= 0;i<gridArray.length();i++){
								JSONObject jsonItem = gridArray.getJSONObject(i);
								Map<String,String> map = new HashMap<String, String>();
								map.put("PicSrc", jsonItem.getString("PicSrc"));
								map.put("InfoSno", jsonItem.getString("InfoSno"));
								map.put("Title", jsonItem.getString("Title"));
								gridData.add(map);
							}
							
							// 数据适配
							listAdapter = new HomeListAdapter(getActivity());
							listView.setAdapter(listAdapter);
							
							pagerAdapter = new HomeViewPagerAdapter(getActivity().getSupportFragmentManager());
							viewPager.setAdapter(pagerAdapter);
							
							gridAdapter = new HomeGridViewAdapter(getActivity());
							gridView.setAdapter(gridAdapter);
							
						} catch (JSONException e) {
							Log.e("error",e.getMessage());
						}
					}
				};
				// The request is sent here and again from onStart, so opening the screen for the
				// first time sends two requests.
				GetCustomerDefaultPageData3(handlerGetCustomerDefaultPageData3);
				
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						intent = new Intent(getActivity(), HomeCustomerLog.class);
						// The list's position counts the rows above the data, so two is subtracted
						// to get the listData index. For example, a tap at position 2 opens the
						// first entry's owner.
						intent.putExtra("Sno", listData.get(position - 2).get("OwnSno"));
						intent.putExtra("Name", listData.get(position - 2).get("TrueName"));
						startActivity(intent);
					}
				});
				
				gridView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						intent = new Intent(getActivity(), ProjectWebView.class);
						intent.putExtra("Title", gridData.get(position).get("Title"));
						// The web page is chosen by the tapped item's InfoSno. The grid has no
						// header rows, so the grid position is used directly as the gridData
						// index.
						intent.putExtra("webViewUrl", "http://cs.clinic.example/Front/TextPage/MrTextPage.aspx?productSno="+gridData.get(position).get("InfoSno"));
						startActivity(intent);
					}
				} );
				// A Java Thread can be started only once. The state check keeps a rebuilt view
				// from calling start again on the same PagerThread.
				if (pagerThread.getState() == Thread.State.NEW) pagerThread.start();
		return view;
	}

	@Override
	public void onDropDown() {
		// Triggered by the list's pull-down gesture. GetDataTask with true re-sends the web
		// request and stamps the refresh time.
		new GetDataTask(true).execute();
	}

	/**
	 * 首页数据请求web调用
	 * 
	 * @param handlerGetCustomerDefaultPageData3 接收请求结果的Handler
	 */
	public void GetCustomerDefaultPageData3(Handler handlerGetCustomerDefaultPageData3) {
		// Stores the handler in the field that the request thread reads when it posts its result,
		// then starts a new request thread on each call.
		this.handlerGetCustomerDefaultPageData3 = handlerGetCustomerDefaultPageData3;
		new GetCustomerDefaultPageData3().start();
		
	}
	
	
	/**
	 * Feed adapter. The row count equals listData.size(), and each row is filled from the map at
	 * the same index.
	 */
	private class HomeListAdapter extends BaseAdapter{

		private Context context;
		private LayoutInflater inflater = null;
		public HomeListAdapter(Context context) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(context);
		}		
		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holder pattern: a row is inflated and its views are looked up only on first use.
			// Recycled rows reuse the views cached in the tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.home_item, null);
				holder = new ViewHolder();
				holder.cityname = (TextView) convertView.findViewById(R.id.home_item_cityname);
				holder.clickcount = (TextView) convertView.findViewById(R.id.home_item_clickcount);
				holder.contents = (TextView) convertView.findViewById(R.id.home_item_contents);
				holder.discusscount = (TextView) convertView.findViewById(R.id.home_item_discusscount);
				holder.doctorname = (TextView) convertView.findViewById(R.id.home_item_doctorname);
				holder.hospitalname = (TextView) convertView.findViewById(R.id.home_item_hospitalname);
				holder.proname = (TextView) convertView.findViewById(R.id.home_item_proname);
				holder.truename = (TextView) convertView.findViewById(R.id.home_item_truename);
				holder.userpic = (ImageView) convertView.findViewById(R.id.home_item_userpic);
				holder.pic = (ImageView) convertView.findViewById(R.id.home_item_pic);
				holder.pic2 = (ImageView) convertView.findViewById(R.id.home_item_pic2);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			//获取数据
			holder.cityname.setText(listData.get(position).get("CityName"));
			// An empty CityName falls back to the text "城市", so the row never shows a blank city.
			if(!"".equals(listData.get(position).get("CityName"))){
				holder.cityname.setText(listData.get(position).get("CityName"));
			}else{
				holder.cityname.setText("城市");
			}
			holder.clickcount.setText(listData.get(position).get("ClickCount"));
			holder.contents.setText(listData.get(position).get("Contents"));
			holder.discusscount.setText(listData.get(position).get("DiscussCount"));
			holder.doctorname.setText(listData.get(position).get("DoctorName"));
			holder.hospitalname.setText(listData.get(position).get("HospitalName"));
			holder.proname.setText(listData.get(position).get("ProName"));
			holder.truename.setText(listData.get(position).get("TrueName"));
			//展示头像
			ImageLoader.getInstance().displayImage(listData.get(position).get("UserPicSrc"), holder.userpic,GlobalApplication.options);
			//展示图片
			ImageLoader.getInstance().displayImage(listData.get(position).get("PicSrc2"), holder.pic,GlobalApplication.options);
			//展示其他图标
			ImageLoader.getInstance().displayImage(listData.get(position).get("PicSrc"), holder.pic2,GlobalApplication.options);
			
			return convertView;
		}
		class ViewHolder{
			TextView cityname,clickcount,discusscount,truename,proname,hospitalname,doctorname,contents;
			ImageView userpic,pic,pic2;
		}
	}
	
	
	/**
	 * Pager adapter over pagerData. Each page is a new HomeVPFragment that receives its image and
	 * link through its arguments bundle.
	 */
	private class HomeViewPagerAdapter extends FragmentStatePagerAdapter{

		private LayoutInflater inflater = null;
		/**
		 * The list argument is ignored. Data always comes from the pagerData field.
		 */
		public HomeViewPagerAdapter(FragmentManager fm, List<Map<String, String>> list) {
			super(fm);					
		}
		public HomeViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			HomeVPFragment vPFragment = new HomeVPFragment();
			Bundle bundle = new Bundle();
			bundle.putString("PicSrc", pagerData.get(position).get("PicSrc"));
			bundle.putString("DireUrl", pagerData.get(position).get("DireUrl"));
			vPFragment.setArguments(bundle);
			return vPFragment;
		}
		@Override
		public int getCount() {
			return pagerData.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		/**
		 * The body is empty and does not call the superclass, so pages moved off screen are not
		 * removed through this adapter.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
		}
		
	}

	
	/**
	 * Grid adapter. Each cell only shows the PicSrc image of the gridData entry at the same index.
	 * The title and InfoSno are used only by the grid click listener.
	 */
	private class HomeGridViewAdapter extends BaseAdapter{
		
		private Context context;
		private LayoutInflater inflater = null;
		public HomeGridViewAdapter(Context context) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return gridData.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.home_grideview_item, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.gridview_image);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			//获取数据
			ImageLoader.getInstance().displayImage(gridData.get(position).get("PicSrc"), holder.image,GlobalApplication.options);
		
			return convertView;
		}
		class ViewHolder{
			ImageView image;
		}
	}
	
	
	/**
	 * Finishes the list's refresh gestures. The background step waits one second and returns
	 * listData unchanged. The actual reload, when there is one, goes through the SOAP thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<Map<String,String>>> {
		private boolean isDropDown;
		public GetDataTask(boolean isDropDown) {
			this.isDropDown = isDropDown;
		}
		@Override
		protected List<Map<String, String>> doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return listData;
		}
		
		@Override
		protected void onPostExecute(List<Map<String, String>> result) {
			// For a pull-down, it re-sends the request and shows an "updated at" label in
			// month-day hour:minute:second form. Otherwise it redraws the current rows, finishes
			// the bottom load at once and clears the drop-down state one second later.
			if(isDropDown){
				GetCustomerDefaultPageData3(handlerGetCustomerDefaultPageData3);
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
				listView.onDropDownComplete(getString(R.string.update_at)+sdf.format(new Date()));
			}else {
				listAdapter.notifyDataSetChanged();
				new Handler().postDelayed(new Thread(){
					@Override
					public void run() {
						super.run();
						listView.onDropDownComplete();
					}
				}, 1000);
				listView.onBottomComplete();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Sends one pager tick every two seconds for as long as paging is true. Clearing paging in
	 * onDestroy ends the loop after the current sleep finishes.
	 */
	private class PagerThread extends Thread{

		@Override
		public void run() {
			super.run();
			while(paging){
				try {
					Thread.sleep(2000);
					pagerhandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Sets up the location client for high-accuracy mode with bd09ll coordinates and address
	 * lookup. Without address lookup, getCity would have nothing to return.
	 */
	public void getCityByLocation() {
		
		locationClient = new LocationClient(getActivity());
		LocationClientOption option = new LocationClientOption();
		
		option.setLocationMode(LocationMode.Hight_Accuracy);//高精度定位模式
		option.setCoorType("bd09ll");//返回的定位结果坐标系
		option.setIsNeedAddress(true);//需要地址信息
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation location) {
				// The city is written to both the label and GlobalApplication.city. The global
				// value is sent as cityName by later requests.
				if (location != null) {
					city.setText(location.getCity());
					GlobalApplication.city = location.getCity();
					Log.e("city", String.valueOf(location.getCity()));
				}
			}
		});
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		paging = false;
		// The client is stopped only if it was created and started. It is not created at all when
		// there was no network in onCreateView.
		if(locationClient != null && locationClient.isStarted()){
			locationClient.stop();
			locationClient = null;
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// Re-sends the request each time the fragment becomes visible, using the handler created
		// in onCreateView.
		GetCustomerDefaultPageData3(handlerGetCustomerDefaultPageData3);
	}
	@Override
	public void onClick(View v) {
		new GetDataTask(false).execute();
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	@Override
	public void onPageSelected(int position) {
		// Keeps the auto-advance counter in step with manual swipes, so the next tick goes on from
		// the page the user chose. The indicator needs one radio child for each page index.
		count = position;
		radioGroup.check(radioGroup.getChildAt(position).getId());
	}
	
	
	/**
	 * webservice请求返回结果线程
	 */
	private class GetCustomerDefaultPageData3 extends Thread {
		public GetCustomerDefaultPageData3() {
		}

		public void run() {
			super.run();
			SoapSerializationEnvelope soapserial;
			String result = "";
			try {
				String methodName = "GetCustomerDefaultPageData3";
				String sreviceUrl = "https://cs.clinic.example/WebService/DocService.asmx";
				String spaceName = "Doc";
				String soapAction = spaceName + "/" + methodName;
				// 创建HttpTransportSE对象，指定WebService的URL
				HttpTransportSE httpSE = new HttpTransportSE(sreviceUrl);
				// 创建SoapObject对象，指定命名空间和方法名
				SoapObject soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				soapObject.addProperty("cityName", GlobalApplication.city);
				// The request sends a fixed city type code and asks for city data. Only cityName
				// depends on the location result.
				soapObject.addProperty("cityTypeNo", "Shi_ShenZhen");
				soapObject.addProperty("isGetCityData", "1");

				// 用于创建SoapSerializationEnvelope对象
				soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// 使用setOutputSoapObject方法来对SoapSerializationEnvelope对象进行赋值
				soapserial.setOutputSoapObject(soapObject);
				// Marks the envelope for a .NET-style service, which ksoap2 serializes differently
				// from a plain SOAP endpoint.
				soapserial.dotNet = true;
				
				try {
					httpSE.call(soapAction, soapserial);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				// If the call throws an IO or parse error, the error is printed and execution goes
				// on to read the response. If getResponse reports a SoapFault, result stays empty
				// and an empty string is still posted.
				try {
					result = soapserial.getResponse().toString();
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				// The message is taken from the handler that is stored in the field at send time,
				// so the handler code runs on that handler's thread, not on this background
				// thread.
				Message msg = handlerGetCustomerDefaultPageData3
						.obtainMessage();
				msg.obj = result;
				handlerGetCustomerDefaultPageData3.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
}
