/*
 * Writes everything from an input stream to a file path, creating missing parent folders first;
 * once the target file is opened, both streams are closed whether the copy finishes or fails.
 */
package com.landenia.jumeiyi.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper
{
	/**
	 * 把输入流写入文件，文件夹不存在时创建
	 */
	public static void copyFile(InputStream in, String targetFileFullPath) throws IOException
	{
		File target = new File(targetFileFullPath);
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(target);
		try
		{
			byte[] buf = new byte[2048];
			int length;
			while ((length = in.read(buf)) != -1)
				out.write(buf, 0, length);
		}
		finally
		{
			out.close();
			in.close();
		}
	}
}
