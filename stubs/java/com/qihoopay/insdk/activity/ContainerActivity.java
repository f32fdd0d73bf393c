// Stand-in for the 360 (Qihoo) payment SDK's ContainerActivity, the activity that shows the pay UI.
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
