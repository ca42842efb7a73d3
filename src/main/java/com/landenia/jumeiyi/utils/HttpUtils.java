/*
 * Calls two SOAP 1.1 operations on a web service, each on a new background thread, and hands the
 * response text to a caller-supplied Handler. A public method stores the handler in the shared
 * field and starts a thread. The thread builds the request, calls the service, turns the response
 * into a string and posts it as Message.obj. Failures while calling or reading the response are
 * printed and leave obj null, so the handler must accept null. Both methods write the same field,
 * which each thread reads only when it finishes, so a second request started early sends both
 * results to the newer handler.
 */
package com.landenia.jumeiyi.utils;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.Objects;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class HttpUtils
{
	/**
	 * Set by each public method and read by the running thread when it posts its result.
	 */
	private Handler handler;

	/**
	 * 获取项目产品页面的数据
	 */
	
	public void getProjectData(Handler his_handler)
	{
		handler = his_handler;
		new ProjectDataThread().start();	//启动项目页面请求数据线程
	}
	
	private class ProjectDataThread extends Thread
	{
		public ProjectDataThread()
		{
			
		}
		
		@Override
		public void run()
		{
			super.run();
			try
			{
				String sreviceUrl = "https://jk.clinic-portal.example/" + HttpUrls.SERVER_URL_FOOT;
				String spaceName = HttpUrls.SERVER_SPACE_NAME;
				// With the namespace "Doc" the action becomes "Doc/GetProTypePageData".
				String soapAction = spaceName +"/GetProTypePageData";
				String methodName = "GetProTypePageData";
				
				HttpTransportSE httpSE = null;
				SoapObject soapObject = null;
				SoapSerializationEnvelope soapserial = null;
				httpSE = new HttpTransportSE(sreviceUrl);
				soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				// Sets the envelope to encode the request in the form a .NET service expects.
				soapserial.dotNet=true;
				
			    //调用webservice
				try
				{
					// Errors here are only printed, and execution still goes on to the response
					// step.
					httpSE.call(soapAction, soapserial);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
				}
				
				//接收请求数据
				String result = null;
				try
				{
					// 请求失败时没有返回结果，把空结果交给handler
					result = Objects.toString(soapserial.getResponse(), null);
				}
				catch (SoapFault e)
				{
					e.printStackTrace();
				}
				// sendMessage queues the result to run on the handler's thread, off this worker
				// thread.
				Message msg = handler.obtainMessage();
				msg.obj = result;
				handler.sendMessage(msg);
			}
			catch(Exception e)
			{
				// A null handler also ends up here, and then no message is sent.
				e.printStackTrace();
			}
			
		}
	}
	
	
	/**
	 * 美肤日志数据请求
	 */
	public void BeautifyLogData(Handler his_handler)
	{
		handler = his_handler;
		// Each call starts a new thread, so repeated calls run concurrently.
		new BeautifyLogData().start();	//启动美肤日志请求数据线程
	}
	
	private class BeautifyLogData extends Thread
	{
		public BeautifyLogData()
		{
			
		}
		
		@Override
		public void run()
		{
			super.run();
			try
			{
				String sreviceUrl = "https://jk.clinic-portal.example/" + HttpUrls.SERVER_URL_FOOT;
				String spaceName = HttpUrls.SERVER_SPACE_NAME;
				// With the namespace "Doc" the action becomes "Doc/GetCustomerBeautifyLogData".
				String soapAction = spaceName +"/GetCustomerBeautifyLogData";
				String methodName = "GetCustomerBeautifyLogData";
				
				HttpTransportSE httpSE = null;
				SoapObject soapObject = null;
				SoapSerializationEnvelope soapserial = null;
				httpSE = new HttpTransportSE(sreviceUrl);
				soapObject = new SoapObject(spaceName, methodName);
				soapObject.addProperty("uid", "YOUR_UID");
				soapObject.addProperty("pwd", "YOUR_PASSWORD");
				soapObject.addProperty("customerSno", "");
				soapObject.addProperty("strPageindex", "");
				soapObject.addProperty("strPagesize", "");
				soapserial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapserial.setOutputSoapObject(soapObject);
				soapserial.dotNet=true;
				
			    //调用webservice
				try
				{
					httpSE.call(soapAction, soapserial);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
				}
				
				//接收请求数据
				String result = null;
				try
				{
					// 请求失败时没有返回结果，把空结果交给handler
					result = Objects.toString(soapserial.getResponse(), null);
				}
				catch (SoapFault e)
				{
					e.printStackTrace();
				}
				// The same delivery path as the project request, so its handler also gets null
				// when reading the response fails.
				Message msg = handler.obtainMessage();
				msg.obj = result;
				handler.sendMessage(msg);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
	}
}
