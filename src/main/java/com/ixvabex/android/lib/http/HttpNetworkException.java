package com.ixvabex.android.lib.http;

/**
 * HTTP通信の失敗を表す例外<br>
 * サーバーが2xx以外のステータスを返した場合、または通信自体(接続・読み込み)が失敗した場合に送出される。
 */
public class HttpNetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	/** 通信自体が失敗し、ステータスコードが無い場合の値 */
	public static final int NO_STATUS = -1;

	private final int _statusCode;

	/**
	 * コンストラクタ<br>
	 * サーバーが失敗のステータスを返した場合
	 * @param statusCode HTTPステータスコード
	 * @param message メッセージ
	 */
	public HttpNetworkException(int statusCode, String message) {
		super(message);
		_statusCode = statusCode;
	}

	/**
	 * コンストラクタ<br>
	 * 通信自体が失敗した場合
	 * @param message メッセージ
	 * @param cause 原因
	 */
	public HttpNetworkException(String message, Throwable cause) {
		super(message, cause);
		_statusCode = NO_STATUS;
	}

	/**
	 * HTTPステータスコード
	 * @return ステータスコード ( 通信自体が失敗した場合は {@link #NO_STATUS} )
	 */
	public int getStatusCode() {
		return _statusCode;
	}
}
