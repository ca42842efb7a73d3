/*
 * Activity that only shows the more_beauti_log layout and handles no input.
 */
package com.landenia.jumeiyi.more;

import android.app.Activity;
import android.os.Bundle;

import com.landenia.jumeiyi.R;

public class MoreExit extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_beauti_log);
    }
}
