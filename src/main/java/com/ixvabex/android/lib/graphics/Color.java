package com.ixvabex.android.lib.graphics;

/**
 * 設定ファイルに書かれた色文字列の解析
 */
public class Color {

	/**
	 * 色文字列を ARGB 値に変換する。解析できない場合は既定値を返す。
	 * <p>
	 * "#RRGGBB" / "#AARRGGBB" / "#RGB" / "#ARGB"、先頭の "#" を省いた 16 進表記、
	 * および android.graphics.Color が解釈できる色名 ("red" など) を受け付ける。
	 * 前後の空白は無視する (カンマ区切りの色リストを分割した値をそのまま渡せる)。
	 *
	 * @param colorString	色文字列
	 * @param defaultColor	解析できなかった場合の色
	 * @return 色 (ARGB)
	 */
	public static int parserColorDefault(String colorString, int defaultColor) {
		if (colorString == null) {
			return defaultColor;
		}
		String value = colorString.trim();
		if (value.length() == 0) {
			return defaultColor;
		}

		String hex = value.startsWith("#") ? value.substring(1) : value;
		if (hex.matches("[0-9a-fA-F]+")) {
			switch (hex.length()) {
			case 3:		// RGB
			case 4:		// ARGB
				StringBuilder expanded = new StringBuilder();
				for (int i = 0; i < hex.length(); i++) {
					expanded.append(hex.charAt(i)).append(hex.charAt(i));
				}
				hex = expanded.toString();
				// fall through
			case 6:		// RRGGBB
			case 8:		// AARRGGBB
				long color = Long.parseLong(hex, 16);
				if (hex.length() == 6) {
					color |= 0x00000000ff000000L;
				}
				return (int) color;
			default:
				return defaultColor;
			}
		}

		try {
			return android.graphics.Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			return defaultColor;
		}
	}
}
