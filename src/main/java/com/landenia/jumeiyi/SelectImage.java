/*
 * Opens the system content picker for any image type as soon as it is created. When it returns, it
 * copies the picked image into a new file in the cache directory and returns that file's absolute
 * path in the extra "photopath" with RESULT_OK. On cancel, missing data or a failed copy it
 * returns RESULT_CANCELED, and it finishes in every case.
 */
package com.landenia.jumeiyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.landenia.jumeiyi.utils.FileHelper;
import com.landenia.jumeiyi.utils.Utils;

import java.io.File;

/**
 * 选择图片：用系统图片选择器选一张图片，复制到应用自己的文件里，返回其路径（"photopath"）
 */
public class SelectImage extends Activity
{
	private static final int PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The picker is launched only on first creation; after the activity is recreated its
		// result still arrives through onActivityResult, so launching again would open a second
		// picker.
		if (savedInstanceState == null)
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Set first as the default, so every path that does not reach the success branch reports
		// cancelled.
		setResult(RESULT_CANCELED);
		if (requestCode == PICK && resultCode == RESULT_OK && data != null && data.getData() != null)
		{
			try
			{
				// The millisecond timestamp in the name keeps a new pick from overwriting the file
				// of an earlier one.
				File file = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
				FileHelper.copyFile(getContentResolver().openInputStream(data.getData()), file.getAbsolutePath());
				setResult(RESULT_OK, new Intent().putExtra("photopath", file.getAbsolutePath()));
			}
			catch (Exception e)
			{
				// After a failed read or copy the result stays RESULT_CANCELED and the toast is
				// the only sign of the error.
				Utils.shortToast(this, "图片读取失败");
			}
		}
		finish();
	}
}
