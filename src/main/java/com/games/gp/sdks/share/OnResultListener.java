/*
 * Callback reporting whether an operation succeeded, along with a result string.
 */
package com.games.gp.sdks.share;

/**
 * 结果回调
 */
public interface OnResultListener {
	void OnResult(boolean isSuccess, String result);
}
