/*
 * Hosts a bottom tab bar whose nine tab views each switch the main_content container to one page.
 * onCreate wires every tab to onClick, then fires onClick on the new-home tab so a page shows at
 * start. onClick keeps one fragment per tab, found again by a tag made from the tab's view id. It
 * detaches the page on screen and attaches the chosen one, or creates and adds it on its first
 * click, then marks the chosen tab as selected.
 */
package com.landenia.jumeiyi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.landenia.jumeiyi.doctors.FragmentDoctors;
import com.landenia.jumeiyi.home.FragmentHome;
import com.landenia.jumeiyi.home.FragmentNewHome;
import com.landenia.jumeiyi.message.FragmentMessage;
import com.landenia.jumeiyi.mine.FragmentMine;
import com.landenia.jumeiyi.more.FragmentMore;
import com.landenia.jumeiyi.udoctor.FragmentDoctor;
import com.landenia.jumeiyi.project.FragmentProject;
import com.landenia.jumeiyi.ucustomer.FragmentCustomer;

/**
 * 主界面：底部标签栏切换各页面，医生专用的标签在医生登录后显示
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener
{
	/**
	 * Root of the tab views; select walks it recursively, so tabs may sit inside nested layouts.
	 */
	private ViewGroup tabs;
	/**
	 * Only looked up and handed out through getDoctorTabs; this class never changes its
	 * visibility.
	 */
	private View doctorTabs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		tabs = (ViewGroup) findViewById(R.id.main_tabs);
		doctorTabs = findViewById(R.id.main_doctor_tabs);
		findViewById(R.id.tab_new_home).setOnClickListener(this);
		findViewById(R.id.tab_home).setOnClickListener(this);
		findViewById(R.id.tab_doctors).setOnClickListener(this);
		findViewById(R.id.tab_project).setOnClickListener(this);
		findViewById(R.id.tab_customer).setOnClickListener(this);
		findViewById(R.id.tab_mine).setOnClickListener(this);
		findViewById(R.id.tab_more).setOnClickListener(this);
		findViewById(R.id.tab_message).setOnClickListener(this);
		findViewById(R.id.tab_doctor).setOnClickListener(this);
		// The first page is shown by simulating a click; this must come after tabs is assigned,
		// because onClick calls select on it.
		onClick(findViewById(R.id.tab_new_home));
	}

	/** 医生专用的标签，医生登录后显示 */
	public View getDoctorTabs()
	{
		return doctorTabs;
	}

	@Override
	public void onClick(View v)
	{
		// 每个标签一个页面：切换时分离当前页面，附加（首次则添加）点中的页面
		FragmentManager manager = getSupportFragmentManager();
		// The tag is the tab's id as text, so each tab maps to exactly one fragment and later
		// clicks on the same tab find that fragment again instead of creating a new one.
		String tag = String.valueOf(v.getId());
		Fragment shown = manager.findFragmentById(R.id.main_content);
		Fragment fragment = manager.findFragmentByTag(tag);
		FragmentTransaction transaction = manager.beginTransaction();
		// Re-clicking the tab already on screen finds shown == fragment, so it is neither detached
		// nor re-added, only re-attached.
		if (shown != null && shown != fragment)
			transaction.detach(shown);
		if (fragment != null)
			transaction.attach(fragment);
		else switch (v.getId())
		{
		case R.id.tab_new_home:
			fragment = new FragmentNewHome();
			break;
		case R.id.tab_home:
			fragment = new FragmentHome();
			break;
		case R.id.tab_doctors:
			fragment = new FragmentDoctors();
			break;
		case R.id.tab_project:
			fragment = new FragmentProject();
			break;
		case R.id.tab_customer:
			fragment = new FragmentCustomer();
			break;
		case R.id.tab_mine:
			fragment = new FragmentMine();
			break;
		case R.id.tab_more:
			fragment = new FragmentMore();
			break;
		case R.id.tab_message:
			fragment = new FragmentMessage();
			break;
		case R.id.tab_doctor:
			fragment = new FragmentDoctor();
			break;
		}
		// A fragment found by tag already has a tag and is only attached; a newly created one has
		// none and is added under the tab's tag. Every wired tab has its own case in the switch
		// above.
		if (fragment.getTag() == null)
			transaction.add(R.id.main_content, fragment, tag);
		// Selection runs before the commit, so the tab highlight changes even while the
		// transaction is still pending.
		select(tabs, v);
		// commitNow applies the change at once, so the next click's findFragmentById sees this
		// page as the one on screen.
		transaction.commitNow();
	}

	/**
	 * Marks only the leaf view that is the clicked tab as selected and clears every other leaf,
	 * descending into nested groups; group views themselves are never marked.
	 */
	private static void select(ViewGroup group, View tab)
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup)
				select((ViewGroup) child, tab);
			else
				child.setSelected(child == tab);
		}
	}
}
