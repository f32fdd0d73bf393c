// Stand-in for the 360 (Qihoo) payment SDK's Matrix. invokeActivity opens the pay UI and the
// answer reaches the callback later, posted to the main thread. A payment answers as failed (not
// paid) unless a test set it paid or cancelled with answerNextPayment.
package com.qihoopay.insdk.matrix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoopay.sdk.protocols.IDispatcherCallback;

public final class Matrix {
	/** Answers the pay UI gives in "error_code". */
	public static final int PAID = 0;
	public static final int NOT_PAID = 1;
	public static final int CANCELLED = -1;

	private static int sNextAnswer = NOT_PAID;

	private Matrix() {
	}

	public static synchronized void invokeActivity(Context context, Intent intent, final IDispatcherCallback callback) {
		context.startActivity(intent);
		final String answer = "{\"error_code\": " + sNextAnswer + ", \"error_msg\": \""
				+ (sNextAnswer == NOT_PAID ? "payment not completed" : "") + "\"}";
		sNextAnswer = NOT_PAID;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFinished(answer);
			}
		});
	}

	/** Test call: the next payment answers PAID or CANCELLED. */
	public static synchronized void answerNextPayment(int errorCode) {
		sNextAnswer = errorCode;
	}
}
