// Stand-in for the 360 (Qihoo) payment SDK's IDispatcherCallback: receives the pay UI's answer as
// a JSON string with "error_code" (0 paid, 1 failed, -1 cancelled) and "error_msg".
package com.qihoopay.sdk.protocols;

public interface IDispatcherCallback {
	void onFinished(String data);
}
