/*
 * Blocking HTTP helpers that return a whole response body as one string; get only reads, while
 * post first writes an argument line into the request body. Both read the body only on status 200
 * and throw a plain Exception for any other status. An IOException is printed and the method
 * returns null, so callers must handle both a thrown Exception and a null result.
 */
package com.landenia.jumeiyi.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient
{	
	/**
	 * 通过http协议的get方式请求数据
	 * @param httpURL
	 * @return
	 * @throws Exception
	 */
	public static String get(String httpURL) throws Exception
	{
		HttpURLConnection httpConn = null;
		BufferedReader bufferedReader = null;
		
		try
		{
			URL url = new URL(httpURL);
			
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.getResponseCode();
			
			// Only 200 counts as success, so any other status, including other 2xx codes, is
			// thrown.
			if(httpConn.getResponseCode() == 200)
			{
				StringBuffer respose = new StringBuffer();
				bufferedReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
				//循环读取
				String tempStr = null;
				// readLine drops line terminators, so a body of "a\nb" comes back as "ab".
				while((tempStr = bufferedReader.readLine()) != null)
				{
					respose.append(tempStr);
				}
				
				return respose.toString();
			}
			else
			{
				throw new Exception("请求出现了问题!");
			}
		}
		catch(IOException e)
		{
			// The Exception thrown for a bad status is not an IOException, so it skips this catch
			// and reaches the caller.
			e.printStackTrace();
		}
		finally
		{
			// Closing can itself throw an IOException, which the method declares and passes on.
			if(bufferedReader != null)
			{
				bufferedReader.close();
			}
			if(httpConn != null)
			{
				httpConn.disconnect();
			}
		}
		return null;
	}
	
	
	/**
	 * 通过http协议的post方式请求数据
	 * @param httpURL
	 * @param httpArg
	 * @return
	 * @throws Exception
	 */
	public static String post(String httpURL, String httpArg) throws Exception
	{
		HttpURLConnection httpConn = null;
		PrintWriter printWriter = null;
		BufferedReader bufferedReader = null;
		
		try
		{
			URL url = new URL(httpURL);
			
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("POST");
			//设置是否向HttpURLConnection输出，post请求，参数要放在http正文内，因此需设置为true
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			
			printWriter = new PrintWriter(httpConn.getOutputStream());
			// println writes a line separator after the argument, so the body is httpArg followed
			// by a newline.
			printWriter.println(httpArg);
			printWriter.flush(); //刷新
			
			// The status is read only after the body has been flushed, so the request is complete
			// when this call waits for the reply.
			if(httpConn.getResponseCode() == 200)
			{
				StringBuffer respose = new StringBuffer();
				bufferedReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
				//循环读取
				String tempStr = null;
				while((tempStr = bufferedReader.readLine()) != null)
				{
					respose.append(tempStr);
				}
				
				return respose.toString();
			}
			else
			{
				throw new Exception("请求出现了问题!");
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(bufferedReader != null)
			{
				bufferedReader.close();
			}
			if(printWriter != null)
			{
				printWriter.close();
			}
			if(httpConn != null)
			{
				httpConn.disconnect();
			}
		}
		return null;
	}

}
