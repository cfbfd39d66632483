/*
 * Callback for SDK requests: success delivers a typed result, and failure delivers an error code
 * and message; codes 901–904 are defined here.
 */
package jp.co.garvebex.sdk.push;

public interface PushSdkResponseHandler<T> {
	public static final int ERR_NOT_ENOUGH_PERMISSION       = 901;
	public static final int ERR_NO_NETWORK                  = 902;
	public static final int ERR_BAD_REQUEST                 = 903;
	public static final int ERR_MISSING_SETTING_PARAMTER    = 904;
	
	public void onResponseSuccess(T sdkResponseDto);
	public void onResponseError(int errCode, String message);
}
