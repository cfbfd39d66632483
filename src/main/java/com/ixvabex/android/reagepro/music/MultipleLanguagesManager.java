/*
 * Chooses the app's display language from a raw JSON resource named "langconfig" and uses that
 * language's code as a suffix when looking up localized resources. getInstance lazily builds one
 * instance per process, and its constructor runs setupApplicationLanguage. On first run, with no
 * stored code, the OS locale is matched against each language's os_lang_cd list. Otherwise the
 * stored code is validated, and in both cases the entry whose default_lang is "1" is the fallback.
 * The chosen code is saved through ApplicationStateManager, and _languagesInfo holds the current
 * language for the suffix lookups; refresh drops the instance so the next getInstance reads
 * everything again.
 */
package com.ixvabex.android.reagepro.music;

import android.content.Context;

import com.ixvabex.android.lib.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多言語対応の親フレームワーククラス.
 * <br>
 * このクラスを利用すれば、アプリケーションのテキストのうち
 * リソースファイルに言語のサフィックスが付いたものを
 * 利用者の言語設定に応じて自動的に取得してくれます。
 *
 */

public class MultipleLanguagesManager {
	private static final String TAG = "MultipleLanguagesManager";
	
	/**
	 * 言語管理のインスタンス.<br>
	 * このクラスはシングルトンなので一つのアプリケーションにつき一つのインスタンスしか存在しない.
	 * 別プロセスで立ち上げられたサービス・アクティビティについては別のインスタンスが生成されるので注意.
	 */
	private static MultipleLanguagesManager _instance;
	
	/**
	 * 使用者の設定言語の情報を保持.
	 */
	private MultipleLanguages _languagesInfo = null;
	
	/**
	 * アクティビティまたはサービスのコンテキスト.
	 */
	private Context _context = null;

	/**
	 * The "default_lang" value that marks an entry as the default, compared as a string.
	 */
	private  final String IS_DEFAULT_LANGUAGE = "1";
	private String _defaultLanguagesSuffix;
	
	/**
	 * 言語設定ファイルの中身を格納する.
	 */
	private JSONObject _langJson = null;
	
	/**
	 * コンストラクタ.
	 * コンストラクタをプライベートにしてあるのはこのクラスがシングルトンだから。
	 */
	private MultipleLanguagesManager(Context context) {
		// The context is stored first because setupApplicationLanguage and readLangConfig both use
		// it; the context from the first getInstance call is kept for the instance's lifetime.
		_context = context;
		// 初期化
		setupApplicationLanguage();
	}
	
	
	/**
	 * インスタンスの取得.
	 */
	public static synchronized MultipleLanguagesManager getInstance(Context context) {
		// Synchronized so that concurrent first calls build only one instance; after that the
		// context argument is ignored.
		if(null == MultipleLanguagesManager._instance) {
			MultipleLanguagesManager._instance = new MultipleLanguagesManager(context);
		} else {
			return MultipleLanguagesManager._instance;
		}
		return MultipleLanguagesManager._instance;
	}
	
	
	/**
	 * インスタンスの削除.
	 * 
	 * このメソッドを呼ぶことで、アプリを終了しなくても言語設定を再度読み込みすることが可能になる。
	 */
	public static void refresh() {
		// The next getInstance creates a new instance, re-reading langconfig and the stored code.
		MultipleLanguagesManager._instance = null;
	}
	
	
	/**
	 * OSの国コードを返す.
	 */
	public String getOSLocaleCode() {
		// Locale.toString yields forms such as "ja_JP" or "en_US", and os_lang_cd entries must
		// match this exactly, case included.
		return Locale.getDefault().toString();
	}
	
	
	/**
	 * 言語の初期化メソッド.
	 * 
	 * 言語設定ファイルの読み込み・言語設定のセットアップを行う
	 * このフレームワークが使用される一番最初のものとなる
	 */
	private void setupApplicationLanguage() {
		// 既にアプリケーション内の言語情報が登録されているかチェック
		String languageCode = ApplicationStateManager.getInstance(_context).getApplicationLanguageCode();
		// JSONObject getters throw when a key is missing, so a malformed entry lands in the catch
		// and leaves _languagesInfo null.
		try {
			// 言語設定ファイルを読み込む
			readLangConfig();
			if(_langJson == null) {
				// If langconfig is absent or unparsable, no language is chosen or saved, and
				// getLanguagesSuffix returns null.
				return;
			}
			// 言語コードが未登録の場合
			if(languageCode == null) {
				// OS側の言語コードを取得
				String code = this.getOSLocaleCode();
				// langconfig定義の言語コードのループ
				JSONArray languages = _langJson.getJSONArray("languages");
				// Entries are scanned in file order and the first one listing the exact locale
				// wins; e.g. with locale "en_US", entry A ["ja_JP"] and entry B ["en_US","en_GB"],
				// B is chosen.
				for(int i=0; i<languages.length(); i++) {
					JSONObject lang = languages.getJSONObject(i);
					JSONArray osLangCode = lang.getJSONArray("os_lang_cd");
					// OS言語コードのループ
					for(int j=0; j<osLangCode.length(); j++) {
						// OSの言語にマッチするか判定
						if(code.equals(osLangCode.getString(j))) {
							_languagesInfo = new MultipleLanguages();
							_languagesInfo.setLangCd(lang.getString("lang_cd"));
							_languagesInfo.setLangName(lang.getString("lang_name"));
							_languagesInfo.setLangDispName(lang.getString("lang_disp_name"));
							String default_lang = lang.getString("default_lang");
							if(IS_DEFAULT_LANGUAGE.equals(default_lang)){
								_languagesInfo.setDefaultLang(true);
							} else {
								_languagesInfo.setDefaultLang(false);
							}
							// This break only leaves the inner loop; the check below then leaves
							// the outer one.
							break;
						}
					}
					// マッチしたらループから抜ける
					if(_languagesInfo != null) {
						break;
					}
				}
				// マッチするものがなければ、langconfigで設定されたdefault値を設定する
				if(_languagesInfo == null) {
					this.setDefaultLanguageInfo();
				}
			} else {
				// 登録されている言語がlangconfigに登録されているかをチェック
				boolean isExiExists = this.isValidLanguageCode(languageCode);
				// 登録されている言語コードがlangconfigには存在しない場合
				if(!isExiExists) {
					// データのクリーンアップ 問題あるデータを削除、無効化
					cleanupApplicationData();
					// langconfigで設定されたdefault値を設定する
					this.setDefaultLanguageInfo();
				}
			}
			// Saving the code means later launches take the stored-code branch instead of matching
			// the OS locale again.
			ApplicationStateManager.getInstance(_context).saveApplicationLanguageCode(_languagesInfo.langCd);
		} catch (JSONException e) {
			e.printStackTrace();
			_languagesInfo = null;
		}
	}
	
	
	/**
	 * 言語初期化時に、設定ファイルにdefault値として設定された値をセットするためのメソッド.
	 * 
	 * @throws JSONException
	 */
	private void setDefaultLanguageInfo() throws JSONException {
		// Without a break, the last entry flagged "1" wins if several are flagged; if none is,
		// _languagesInfo keeps its previous value.
		JSONArray languages = _langJson.getJSONArray("languages");
		for(int i=0; i<languages.length(); i++) {
			JSONObject lang = languages.getJSONObject(i);
			if(IS_DEFAULT_LANGUAGE.equals(lang.getString("default_lang"))) {
				_languagesInfo = new MultipleLanguages();
				_languagesInfo.setLangCd(lang.getString("lang_cd"));
				_languagesInfo.setLangName(lang.getString("lang_name"));
				_languagesInfo.setLangDispName(lang.getString("lang_disp_name"));
				_languagesInfo.setDefaultLang(true);
			}
		}
	}
	
	
	/**
	 * 言語コードを指定してdefault値をセットするためのメソッド.
	 * 
	 * @param langCode
	 * @throws JSONException
	 */
	public void setDefaultLanguageInfo(String langCode) throws JSONException {
		// Picks the entry by lang_cd, marks it as default whatever its flag says, and saves the
		// code; an unknown code changes nothing.
		JSONArray languages = _langJson.getJSONArray("languages");
		for(int i=0; i<languages.length(); i++) {
			JSONObject lang = languages.getJSONObject(i);
			if(lang.getString("lang_cd").equals(langCode)) {
				_languagesInfo = new MultipleLanguages();
				_languagesInfo.setLangCd(lang.getString("lang_cd"));
				_languagesInfo.setLangName(lang.getString("lang_name"));
				_languagesInfo.setLangDispName(lang.getString("lang_disp_name"));
				_languagesInfo.setDefaultLang(true);
				ApplicationStateManager.getInstance(_context).saveApplicationLanguageCode(langCode);
				return;
			}
		}
	}
	
	
	/**
	 * 言語コードが有効かどうかチェック
	 * @param languageCode
	 * @throws JSONException 
	 */
	private boolean isValidLanguageCode(String languageCode) throws JSONException {
		// Besides answering, fills _languagesInfo from the first entry whose lang_cd matches.
		JSONArray languages = _langJson.getJSONArray("languages");
		for(int i=0; i<languages.length(); i++) {
			JSONObject lang = languages.getJSONObject(i);
			if(lang.getString("lang_cd").equals(languageCode)) {
				_languagesInfo = new MultipleLanguages();
				_languagesInfo.setLangCd(lang.getString("lang_cd"));
				_languagesInfo.setLangName(lang.getString("lang_name"));
				_languagesInfo.setLangDispName(lang.getString("lang_disp_name"));
				String default_lang = lang.getString("default_lang");
				if(IS_DEFAULT_LANGUAGE.equals(default_lang)){
					_languagesInfo.setDefaultLang(true);
				} else {
					_languagesInfo.setDefaultLang(false);
				}
				return true;
			}
		}
		return false;
	}

	
	/**
	 * 言語コードが存在しなくなった時のクリーンアップ.
	 */
	private void cleanupApplicationData() {
	}
	
	
	/**
	 * 言語設定ファイルを読み込む.
	 */
	private void readLangConfig() {
		// getIdentifier returns 0 when res/raw/langconfig does not exist, so reading is skipped
		// and _langJson stays null.
		int configId = _context.getResources().getIdentifier("langconfig", "raw", _context.getPackageName());
		if (configId > 0) {
			InputStream is = _context.getResources().openRawResource(configId);
			try {
				// No charset is given, so the platform default is used, which is UTF-8 on Android.
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
					sb.append("\n");
				}
				// A parse failure is logged below and leaves _langJson null.
				_langJson = new JSONObject(sb.toString());
			} catch (IOException e) {
				Log.e(TAG, "error while reading langconfig", e);
			} catch (JSONException e) {
				Log.e(TAG, "error while reading langconfig", e);
			} finally {
				try {
					// Closed in finally so that the stream is released even after a read or parse
					// error.
					is.close();
				} catch (IOException ie) {
					// ignored.
				}
			}
		}
	}
	
	
	/**
	 * 言語指定情報を返す.
	 */
	public MultipleLanguages getLanguagesInfo() { 
		return _languagesInfo;
	}
	
	
	/**
	 * 言語のサフィックスを返す.
	 */
	public String getLanguagesSuffix() {
		if(getLanguagesInfo() == null){
			return null;
		} else {
			return getLanguagesInfo().getLangCd();
		}
	}
	
	/**
	 * Switches the current language to the default-flagged entry, saves it and returns its code,
	 * or null if the JSON cannot be read.
	 */
	public String getDefaultLanguagesSuffix(){
		try {
			this.setDefaultLanguageInfo();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		ApplicationStateManager.getInstance(_context).saveApplicationLanguageCode(getLanguagesSuffix());
		return getLanguagesSuffix();
	}
	
	/**
	 * 設定可能な言語のリストを返す.
	 */
	public List<MultipleLanguages> getLanguagesInfoList() {
		// Builds fresh objects on every call; a JSON error returns an empty list rather than a
		// partial one.
		List<MultipleLanguages> info_list = new ArrayList<MultipleLanguages>();
		JSONArray languages;
		try {
			languages = _langJson.getJSONArray("languages");
			for(int i=0; i<languages.length(); i++) {
				MultipleLanguages info = new MultipleLanguages();
				JSONObject lang = languages.getJSONObject(i);
				info.setLangCd(lang.getString("lang_cd"));
				info.setLangName(lang.getString("lang_name"));
				info.setLangDispName(lang.getString("lang_disp_name"));
				String is_default = lang.getString("default_lang");
				if(IS_DEFAULT_LANGUAGE.equals(is_default)){
					info.setDefaultLang(true);
				} else {
					info.setDefaultLang(false);
				}
				info_list.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return new ArrayList<MultipleLanguages>();
		}
		return info_list;
	}
	
	
	/**
	 * プログラム中で使用するテキストのリソースを検索し返す.
	 * 指定されたリソース名に言語サフィックスを付けたものが指定された使用言語のリソースとなる。
	 * 
	 * 例)
	 * 言語指定が「JPN」の場合「hoge」が指定されると「hoge_JPN」を返す。
	 * 言語指定が「ENG」の場合「hoge」が指定されると「hoge_ENG」を返す。
	 * 
	 * @param resourceName 検索するリソースの名前
	 */
	public String getMessageResource(String resourceName) {
		// With name "hoge" and code "JPN" this looks up the string "hoge_JPN"; a missing name
		// yields id 0, which getString rejects with Resources.NotFoundException.
		String strSearchId = resourceName + "_" + _languagesInfo.getLangCd();
		int id = _context.getResources().getIdentifier(strSearchId, "string", _context.getPackageName());
		return _context.getResources().getString(id);
	}

	
	/**
	 * プログラムで使用するリソースがドローアブルだった場合のためのヒンター.
	 */
	public int getDrawableResourceIdentifier(String resourceName) {
		return getResourceIdentifier(resourceName, "drawable");
	}
	
	
	/**
	 * プログラム中で使用するリソースのリソース名検索メソッド.
	 * 
	 * @param resourceName リソース名
	 * @param defType リソースの種類
	 */
	public int getResourceIdentifier(String resourceName, String defType) {
		// Returns 0 when no resource of that type has the suffixed name, so callers must check the
		// result.
		String strSearchId = resourceName + "_" + _languagesInfo.getLangCd();
		return _context.getResources().getIdentifier(strSearchId, defType, _context.getPackageName());
	}
	
	
	/**
	 * 言語の国コードなどを保持するためのデータモデルクラス.
	 */
	public class MultipleLanguages {
		/** 言語の国コード */
		private String langCd = null;
		/** 言語の名前 */
		private String langName = null;
		/** 言語の表示上での表記 */
		private String langDispName = null;
		/** デフォルトの言語とするかどうか */
		private boolean isDefaultLang = false;
		
		public String getLangCd() {
			return langCd;
		}
		
		public void setLangCd(String langCd) {
			this.langCd = langCd;
		}
		
		public String getLangName() {
			return langName;
		}
		
		public void setLangName(String langName) {
			this.langName = langName;
		}
		
		public String getLangDispName() {
			return langDispName;
		}
		
		public void setLangDispName(String langDispName) {
			this.langDispName = langDispName;
		}
		
		public boolean isDefaultLang() {
			return isDefaultLang;
		}
		
		public void setDefaultLang(boolean isDefaultLang) {
			this.isDefaultLang = isDefaultLang;
		}
		
		public String toString(){	
			return "langCd:"+this.langCd+",langName:"+this.langName+",langDispName:"+this.langDispName+",isDefaultLang:"+this.isDefaultLang;
		}
	}
}
