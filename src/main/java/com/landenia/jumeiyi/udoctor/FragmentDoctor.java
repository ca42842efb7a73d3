/*
 * Builds the doctor view of the personal center, where each of eight rows opens its own doctor
 * activity. onCreateView inflates the layout, looks up each row by id and registers the fragment
 * itself as the one click listener shared by all rows. onClick then maps the id of the tapped view
 * to an activity class and starts it. Clicks can only arrive after onCreateView has bound the
 * rows, so that method must run first.
 */
package com.landenia.jumeiyi.udoctor;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.landenia.jumeiyi.R;

/**
 * 个人中心中的医生切换视图
 * */

public class FragmentDoctor extends Fragment implements View.OnClickListener
{
	/**
	 * Assigned only in onCreateView; each row is found by its own id in center_doctor.
	 */
	private LinearLayout timeLayout, dataLayout, shareLayout, orderLayout, customerLayout, messageLayout,
	careLayout, reviewLayout;					//八个点击按钮对象
	
	/**
	 * Shared by all click cases and overwritten on every tap, so it holds only the intent most
	 * recently started.
	 */
	private Intent intent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		// Passing false for attachToRoot leaves the inflated view unattached, because the returned
		// view is added to the container by the fragment framework.
		View view = inflater.inflate(R.layout.center_doctor, container, false);
		
		timeLayout = (LinearLayout) view.findViewById(R.id.doctor_time);
		dataLayout = (LinearLayout) view.findViewById(R.id.doctor_data);
		shareLayout = (LinearLayout) view.findViewById(R.id.doctor_share);
		orderLayout = (LinearLayout) view.findViewById(R.id.doctor_order);
		customerLayout = (LinearLayout) view.findViewById(R.id.doctor_customer);
		messageLayout = (LinearLayout) view.findViewById(R.id.doctor_message);
		careLayout = (LinearLayout) view.findViewById(R.id.doctor_care);
		reviewLayout = (LinearLayout) view.findViewById(R.id.doctor_reviews);
		
		// All eight rows share this listener, so onClick must tell them apart by view id.
		timeLayout.setOnClickListener(this);
		dataLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		orderLayout.setOnClickListener(this);
		customerLayout.setOnClickListener(this);
		messageLayout.setOnClickListener(this);
		careLayout.setOnClickListener(this);
		reviewLayout.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v)
	{
		// An id with no matching case reaches default and does nothing.
		switch (v.getId())
		{
			case R.id.doctor_time:
				intent = new Intent(getActivity(), DoctorTime.class);
				startActivity(intent);
				break;
				
			case R.id.doctor_data:
				intent = new Intent(getActivity(), DoctorData.class);
				startActivity(intent);
				break;
				
			case R.id.doctor_share:
				intent = new Intent(getActivity(), DoctorShare.class);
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
				intent = new Intent(getActivity(), DoctorReviews.class);
				startActivity(intent);
				break;	
				
			default:
				break;
		}
	}
	

}
