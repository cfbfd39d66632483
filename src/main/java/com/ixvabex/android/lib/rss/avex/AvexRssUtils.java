package com.ixvabex.android.lib.rss.avex;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * avex スケジュール RSS の共通定義
 */
public class AvexRssUtils {

	/**
	 * avex スケジュール RSS のフィードURL (パスに "schedule" を含むもの)。
	 * スケジュール画面のデータソースのフィードがこれに当たり、カテゴリを "/" で分けない
	 * (LIVE/EVENT, MOVIE/STAGE がひとつのカテゴリ)。
	 */
	public static final Pattern PATTERN_AVEX_SCHEDULE = Pattern.compile(
			"^https?://[^/?#]+/[^?#]*schedule",
			Pattern.CASE_INSENSITIVE);

	/**
	 * スケジュールのカテゴリ (RSS の category 値)。
	 * 並びは設定キー schedule_category_* の並びに対応する。
	 * ここに無いカテゴリは OTHERS として扱う。
	 */
	public static final String[] ORIGINAL_CATEGORIES = {
		"ALL",
		"LIVE/EVENT",
		"TV",
		"RADIO",
		"MAGAZINE",
		"MOVIE/STAGE",
		"WEB",
		"MOBILE",
		"TOUR",
		"RELEASE",
		"OTHERS",
	};

	/**
	 * カテゴリ見出しに表示するアイコンのリソース名 (drawable)
	 *
	 * @param category カテゴリ
	 * @return リソース名 (例: "LIVE/EVENT" → "icon_white_live_event")
	 */
	public static String getScheduleCategoryHeaderIconResName(String category) {
		if (category == null) {
			category = "OTHERS";
		}
		return String.format("icon_white_%s", category.replaceAll("/", "_").toLowerCase(Locale.US));
	}
}
