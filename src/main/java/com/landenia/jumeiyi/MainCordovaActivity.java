/*
 * Checks a remote version descriptor at startup and, when it is newer, downloads the listed files
 * into an external-storage cache before loading the cached web page in the Cordova view. onCreate
 * binds the progress widgets, reads the stored version from the "version" preferences, and starts
 * the GetVersionInfo thread, which posts the fetched text to handlerGetVersionInfo on the main
 * thread. That handler parses the JSON into shared fields and either loads the cached page or
 * shows an update dialog. Accepting the dialog starts a download thread that calls download once
 * per file and reports progress through index and jj. The new version is stored only when progress
 * reaches 100%.
 */
package com.landenia.jumeiyi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landenia.jumeiyi.adapter.ViewPagerAdapter;
import com.landenia.jumeiyi.utils.FileHelper;
import com.landenia.jumeiyi.utils.HttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainCordovaActivity extends CordovaActivity  {
	private String url=launchUrl;
	private SharedPreferences sharedPreferences;
	private Handler handlerGetVersionInfo;
	private String versionLocation;
	private String stringGetVersionInfo;
	private long exitTime = 0;
	private Fragment currentfrag=null;
	private String version="";
	private String desc;
	
	private int[] randData=new int[100];
	
	/**
	 * Percentage of files finished. The download thread writes it as (jj + 1) * 100 /
	 * arr_path.length, and the progress handler copies it into mProgressStatus.
	 */
	private int index=0;  
	private int mProgressStatus=0;  //progressBar的进度


	/**
	 * 服务器地址
	 */
	private static String serverrootpath;
	/**
	 * 文件名称
	 */
	private String[] arr_name;
	
	/**
	 * 文件列表数据
	 */
	private String[] arr_path;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_cordova);


		loading_bar=(ImageView) this.findViewById(R.id.loading_bar);
		loading_bar_die=(ImageView) this.findViewById(R.id.loading_bar_die);
		loading_bar_die.setAlpha(200);
		bar_num_new=(TextView) this.findViewById(R.id.bar_num_new);

		bar=(ProgressBar) this.findViewById(R.id.bar);
		bar_num=(TextView) this.findViewById(R.id.bar_num);
		progressbar_background=(FrameLayout) this.findViewById(R.id.progressbar_background);
		file_num1=(TextView) findViewById(R.id.file_num1);
		file_line=(TextView) findViewById(R.id.file_line);
		file_num2=(TextView) findViewById(R.id.file_num2);
		sharedPreferences=getSharedPreferences("version",Context.MODE_PRIVATE);
		// The default "0" parses as 0.0, so on a first run any server version above 1.74 triggers
		// the update dialog.
		versionLocation=sharedPreferences.getString("version", "0");
		
		// The handler is created on the main thread, so handleMessage runs there. msg.obj is
		// either the fetched JSON text or null. A null comes from a failed fetch or from
		// sendEmptyMessage(0) after a failed download, and both fall back to the cached page.
		handlerGetVersionInfo=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// 请求失败时没有返回结果，加载本地已有的页面
				if (msg.obj == null) {
					loadUrl("file:///mnt/sdcard/jumi_cache/www/index.html");
					return;
				}
				try {
					stringGetVersionInfo=(String) msg.obj;
					// A missing key or malformed JSON throws here and jumps to the outer catch,
					// which only prints the stack trace, so no page is loaded.
					JSONObject versionInfo=new JSONObject(stringGetVersionInfo);
					desc=versionInfo.getString("desc");
					version=versionInfo.getString("version");
					serverrootpath=versionInfo.getString("serverrootpath");
					isforceupdate=versionInfo.getString("isforceupdate");
					JSONArray filelist=versionInfo.getJSONArray("filelist");
					// The two arrays are paired by index: arr_path[i] is downloaded and saved
					// under the name arr_name[i].
					arr_name=new String[filelist.length()];
					arr_path=new String[filelist.length()];
					for(int i=0;i<filelist.length();i++){
						arr_name[i]=filelist.getJSONObject(i).getString("name");
						arr_path[i]=filelist.getJSONObject(i).getString("path");
					}
					
					// A non-numeric version string throws NumberFormatException, which is handled
					// by the outer catch. Example: stored "1.8" and server "1.9" update. With
					// stored "0", a server "1.7" fails the 1.74 check, so the cached page loads.
					float LocaVersion=Float.parseFloat(versionLocation);
					float LineVersion=Float.parseFloat(version);
					if (LineVersion > LocaVersion && LineVersion>1.74) {
						// An exact string comparison: any other value, including "True" or
						// "false", takes the optional-update branch.
						if("true".equals(isforceupdate)){

							AlertDialog updateDialog = new AlertDialog.Builder(MainCordovaActivity.this).
									setTitle("     您有新的版本需要更新")
									.setMessage("       重大bug修改，页面体验优化\n                  建议立即更新！")
									.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											
											

											// Swaps loading_bar between the push_in and push_out
											// animations as the timer posts what values of 1 and
											// 2.
											Handler handler = new Handler() {
												@Override
												public void handleMessage(Message msg) {
													switch (msg.what) {
														case 1:
															loading_bar.clearAnimation();
															// 执行动画
															loading_bar.setAnimation(getLoad());
															break;
														case 2:
															loading_bar.clearAnimation();
															// 执行动画
															loading_bar.setAnimation(getOut());
															break;
													}
													super.handleMessage(msg);
												}
											};

											// A daemon timer ticks every 1500 ms. index1 runs 1,
											// 2, 1, 2 because it is reset to 0 on reaching 2 and
											// then incremented.
											timer = new Timer(true);
											TimerTask task = new TimerTask() {
												public void run() {
													if (isOpen) {
														if (index1 == 2)
															index1 = 0;
														index1++;
														Message message = new Message();
														message.what = index1;
														handler.sendMessage(message);
													}
												}
											};
											timer.schedule(task, 0, 1500);
											// Runs on the main thread and updates the bar, the
											// percentage texts and the "jj + 1 of arr_path.length"
											// file counter from the fields the download thread
											// writes.
											Handler mHandler = new Handler() {
												@Override
												public void handleMessage(Message msg) {
													super.handleMessage(msg);
													if (msg.what == 0x111) {
														bar_num_new.setText(""+mProgressStatus+"%");
														mProgressStatus=index;

														bar.setProgress(mProgressStatus);
														bar_num.setText("已经更新 "+mProgressStatus+"%");
														file_num1.setText(Integer.toString(jj + 1));
														file_num2.setText(Integer.toString(arr_path.length));
													}
													// Reached after the last file, because index becomes
													// arr_path.length * 100 / arr_path.length = 100.
													// With 3 files the values are 33, 66 and 100. With
													// an empty filelist no message is sent, so this
													// never runs.
													if(mProgressStatus == 100){
														loadUrl("file:///mnt/sdcard/jumi_cache/www/index.html");
														SharedPreferences mySharedPreferences=getSharedPreferences("version", MODE_PRIVATE);
														SharedPreferences.Editor editor = mySharedPreferences.edit();
														// The version is saved only after every file has
														// arrived, so a failed or interrupted run is offered
														// again on the next launch.
														editor.putString("version", version);
														editor.commit();
														final ProgressDialog pb= new ProgressDialog(MainCordovaActivity.this);
														pb.setMessage("正在加载");
														pb.show();
														Timer timer = new Timer();
														timer.schedule(new TimerTask() {
															public void run() {
																pb.dismiss();
															}
														}, 1500);
														Toast.makeText(MainCordovaActivity.this, "更新成功！", Toast.LENGTH_LONG).show();
													}
												}
											};

											// Files download one after another off the main
											// thread. jj is a field so mHandler can show the
											// current file number. The first exception ends the
											// loop and skips the remaining files.
											new Thread() {
												@Override
												public void run() {
													super.run();
													try {
														for (jj = 0; jj < arr_path.length; jj++) {
															download(getBaseContext(),arr_path[jj], arr_name[jj]);
															index = ((jj + 1) * 100) / arr_path.length;
															Message msg=new Message();
															msg.what=0x111;
															mHandler.sendMessage(msg);
														}
													} catch (Exception e) {
														e.printStackTrace();
														// 下载失败：不记新版本，加载本地已有的页面
														handlerGetVersionInfo.sendEmptyMessage(0);
													}


												}
											}.start();

											dialog.dismiss();
										}
									})
									.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int i) {
											// In the forced branch, declining closes the activity
											// instead of loading the cached page.
											MainCordovaActivity.this.finish();
										}
									}
									).create();
							// Touches outside the dialog do not dismiss it, so the user has to
							// choose a button.
							updateDialog.setCanceledOnTouchOutside(false);
							updateDialog.show();

						}
						else{
							// Follows the same download flow as the forced branch. Here the dialog
							// shows the server's desc text, and on completion it hides the
							// progress overlay instead of showing a loading dialog.
							AlertDialog updateDialog = new AlertDialog.Builder(MainCordovaActivity.this).
									setTitle("版本更新").setMessage(desc)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Handler handler = new Handler() {
												@Override
												public void handleMessage(Message msg) {
													switch (msg.what) {
														case 1:
															loading_bar.clearAnimation();
															// 执行动画
															loading_bar.setAnimation(getLoad());
															break;
														case 2:
															loading_bar.clearAnimation();
															// 执行动画
															loading_bar.setAnimation(getOut());
															break;
													}
													super.handleMessage(msg);
												}
											};

											timer = new Timer(true);
											TimerTask task = new TimerTask() {
												public void run() {
													if (isOpen) {
														if (index1 == 2)
															index1 = 0;
														index1++;
														Message message = new Message();
														message.what = index1;
														handler.sendMessage(message);
													}
												}
											};
											timer.schedule(task, 0, 1500);
											Handler mHandler = new Handler() {
												@Override
												public void handleMessage(Message msg) {
													super.handleMessage(msg);
													if (msg.what == 0x111) {
														bar_num_new.setText(""+mProgressStatus+"%");
														mProgressStatus=index;

														bar.setProgress(mProgressStatus);
														bar_num.setText("已经更新 "+mProgressStatus+"%");
														file_num1.setText(Integer.toString(jj + 1));
														file_num2.setText(Integer.toString(arr_path.length));
													}
													if(mProgressStatus == 100){
														loadUrl("file:///mnt/sdcard/jumi_cache/www/index.html");
														SharedPreferences mySharedPreferences=getSharedPreferences("version", MODE_PRIVATE);
														SharedPreferences.Editor editor = mySharedPreferences.edit();
														editor.putString("version",version);
														editor.commit();
														progressbar_background.setVisibility(View.GONE);
														Toast.makeText(MainCordovaActivity.this, "更新成功！", Toast.LENGTH_LONG).show();
													}
												}
											};

											new Thread() {
												@Override
												public void run() {
													super.run();
													try {
														for (jj = 0; jj < arr_path.length; jj++) {
															download(getBaseContext(),arr_path[jj], arr_name[jj]);
															index = ((jj + 1) * 100) / arr_path.length;
															Message msg=new Message();
															msg.what=0x111;
															mHandler.sendMessage(msg);
														}
													} catch (Exception e) {
														e.printStackTrace();
														// 下载失败：不记新版本，加载本地已有的页面
														handlerGetVersionInfo.sendEmptyMessage(0);
													}


												}
											}.start();

											dialog.dismiss();
										}
									})
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int i) {
											// Declining an optional update keeps the stored
											// version and shows the existing cached page.
											loadUrl("file:///mnt/sdcard/jumi_cache/www/index.html");
										}
									}

									).create();
							updateDialog.setCanceledOnTouchOutside(false);
							updateDialog.show();
						}
					}else{
						// No update is needed: the cached page loads and a "loading" dialog
						// appears. A one-shot Timer dismisses it from the timer thread after 1500
						// ms.
						loadUrl("file:///mnt/sdcard/jumi_cache/www/index.html");
						final ProgressDialog pb= new ProgressDialog(MainCordovaActivity.this);
						pb.setMessage("正在加载");
						pb.show();
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								pb.dismiss();
							}
						}, 1500);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		GetVersionInfo(handlerGetVersionInfo);

	}
	private ImageView loading_bar ;
	private ImageView loading_bar_die ;
	private TextView bar_num;
	private TextView bar_num_new;
	private ProgressBar bar;
	private FrameLayout progressbar_background;
	private Timer timer;
	private List<View> views;
	private ImageView[] dots;
	private AlphaAnimation aa;
	private AlphaAnimation aaa;
	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;
	public static final int ANIMATION_TIME = 2000;
	private int currentIndex;
	private TextView file_num1;
	private TextView file_line;
	private TextView file_num2;

	private Animation getLoad() {
		return AnimationUtils.loadAnimation(this, R.anim.push_in);
	}

	private Animation getOut() {
		return AnimationUtils.loadAnimation(this, R.anim.push_out);
	}
	/**
	 * 循环次数，标识当前下载的文件
	 */
	private int jj;
	private boolean isOpen = true; // 是否开始动画
	private int index1 = 0; // 下一个将要显示


	private Boolean isFirst;
	/**
	 * Reassigns the same handler onCreate built and starts the fetch thread. Its reply arrives
	 * later via handleMessage.
	 */
	private void GetVersionInfo(Handler handlerGetVersionInfo){
		this.handlerGetVersionInfo=handlerGetVersionInfo;
		new GetVersionInfo().start();
	}
	private String isforceupdate;
	/**
	 * Fetches the descriptor off the main thread. Any exception leaves resMessage null, and
	 * exactly one message is posted either way, so the handler always runs once per fetch.
	 */
	private class GetVersionInfo extends Thread{
		public GetVersionInfo(){
			
		}
		public void run(){
			super.run();
			String resMessage=null;
			try {
				resMessage=HttpClient.get("https://update.example/appfile/AppAndroid/version_android.json");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg=handlerGetVersionInfo.obtainMessage();
			msg.obj=resMessage;
			handlerGetVersionInfo.sendMessage(msg);
		}
	}
	/**文件下载根目录**/
	protected void onCreateDirect(){
		String reslove="/jumi_cache/www";
		String loadPlace=Environment.getExternalStorageDirectory().getAbsolutePath();
		String resl=loadPlace+reslove;
		File resolve = new File(resl);
		if (resolve.exists())
			resolve.delete();
		else
			resolve.mkdirs();
	}
	/**
	 * Walks an assets folder recursively. isFileByName decides whether an entry is copied as a
	 * file, or created as a directory and descended into. An IOException is printed and ends the
	 * walk at that level.
	 */
	public static void copyFolderFromAssets(Context context, String rootDirFullPath, String targetDirFullPath) {
		try {
			String[] files = context.getAssets().list(rootDirFullPath);
			for (String name : files) {
				if (isFileByName(name)) {
					copyFileFromAssets(context, rootDirFullPath + "/" + name, targetDirFullPath + "/" + name);
				} else {
					String childRootDirFullPath = rootDirFullPath + "/" + name;
					String childTargetDirFullPath = targetDirFullPath + "/" + name;
					File dir = new File(childTargetDirFullPath);
					dir.mkdirs();
					copyFolderFromAssets(context, childRootDirFullPath, childTargetDirFullPath);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void copyFileFromAssets(Context context, String assetsFilePath, String targetFileFullPath) {
		try {
			InputStream assestsFileImputStream = context.getAssets().open(assetsFilePath);
			FileHelper.copyFile(assestsFileImputStream, targetFileFullPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A name with a dot counts as a file. Names containing the listed Cordova plugin prefixes or
	 * "js.Util" are treated as folders even though they contain dots.
	 */
	private static boolean isFileByName(String name) {
		return !name.contains("org.apache.cordova.file")
				&& !name.contains("org.apache.cordova.file-transfer")
				&& !name.contains("js.Util")
				&& name.contains(".");
	}

	/**
	 *
	 * @description 文件下载的具体实现
	 */
	public static String download(Context context,String docUrl,String name) throws Exception {
		String location=Environment.getExternalStorageDirectory()+"/jumi_cache/www";
		File f = new File(location);

		if (!f.exists()) {
			f.mkdirs();
		}
		String[] urlParts=docUrl.split(serverrootpath);
		String filePath=urlParts[urlParts.length-1];
		filePath=(location + filePath);
		URL url = null;
		InputStream is = null;
		OutputStream os = null;
		// When the target does not exist, mkdirs creates an empty directory at the file's own
		// path. The delete before writing removes it again, because it is empty.
		f = new File(filePath);
		if (f.exists())
			f.delete();
		else
			f.mkdirs();
		// Takes the text before the first match of name as the parent directory. For ".../js/a.js"
		// with name "a.js" that is ".../js/", which is then created if missing.
		String pathParts[]=filePath.split(name);

		f = new File(pathParts[0]);
		if (f.exists())
			;
		else
			f.mkdirs();
		int length = 0;
		byte[] buf = new byte[2048];
		try {
			// 文件经 https 下载，途中不能被改
			url = new URL(docUrl.replaceFirst("^http://", "https://"));
			try {
				f = new File(filePath);
				if (f.exists())
					f.delete();
				is = url.openStream();
				os = new FileOutputStream(f);
				// Copies in 2048-byte chunks until read returns -1 at end of stream.
				while ((length = is.read(buf)) != -1) {
					os.write(buf, 0, length);
				}
				/**
				 * 关闭输出流，并且写入缓存，最后也得到写入文件。
				 */
				os.close();
				is.close();
				is = null;
				os = null;
			} catch (FileNotFoundException e) {
				System.out.println("无法加载文件");
				throw e;
			} catch (IOException e) {
				System.out.println("获取连接失败");
				throw e;
			}
		} catch (MalformedURLException e) {
			System.out.println("创建URL对象失败");
			throw e;
		}
		// Returns the part of the URL after serverrootpath, the same relative path appended to the
		// cache root.
		return urlParts[urlParts.length-1];
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press shows a toast and records the time. A second press within 2000
			// ms finishes the activity and ends the process with System.exit.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(),
						"再点击一次返回键，退出程序", Toast.LENGTH_SHORT).show();

				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}

		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}





}
