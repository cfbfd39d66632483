package com.ixvabex.android.lib.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * セクション見出し (スティッキーヘッダ) 付きリストのアダプター
 * <p>
 * 同じヘッダIDを返す連続した項目が一つのセクションになり、
 * リスト上端には先頭に見えている項目のセクション見出しが固定表示される。
 */
public interface StickyListHeadersAdapter extends ListAdapter {

	/**
	 * 指定位置の項目が属するセクションの見出しビューを返す。
	 *
	 * @param position		項目の位置
	 * @param convertView	再利用できる見出しビュー (無い場合は null)
	 * @param parent		親ビュー
	 * @return 見出しビュー
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * 指定位置の項目が属するセクションのID。
	 * 同じセクションの項目は同じ値を返す。
	 *
	 * @param position	項目の位置
	 * @return セクションID
	 */
	long getHeaderId(int position);
}
