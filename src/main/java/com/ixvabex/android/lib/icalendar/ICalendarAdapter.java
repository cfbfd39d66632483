/*
 * Shows the stored calendar events of one source in an AdapterView. The constructor opens a cursor
 * over that source's events and keeps the shared ICalendarData for the same source. newView
 * inflates the given layout and caches its optional field views in a ViewHolder tag. bindView then
 * walks the cursor columns, giving each matched view to the overridable BindFieldView hook before
 * falling back to plain text or formatted dates. Registering a list observer also hooks this
 * adapter into ICalendarData, so a later notifyChange there requeries the cursor and refreshes the
 * list.
 */
package com.ixvabex.android.lib.icalendar;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.mk_group.mkportal.R;

public class ICalendarAdapter extends CursorAdapter {

	// iCalender Data
	private final ICalendarData _iCalendarData;

	// DisplayField ReferenceHolder
	private class ViewHolder {
		/**
		 * Any of these may be null when the layout has no view with the matching id; bindView then
		 * skips that column.
		 */
		View viewUid;
		View viewCreateDateTime;
		View viewStartDateTime;
		View viewEndDateTime;
		View viewSummary;
		View viewDescription;
		View viewLocation;
	}

	// Layout
	private final int _layout;

	// DateFormat
	private final SimpleDateFormat _dateFormat;

	// Obsorver
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		// Runs on the main thread, because ICalendarData.notifyChange posts it through a
		// main-looper Handler.
		@Override
		public void onChanged() {
			Cursor cursor = getCursor();
			// The cursor is requeried before notifying, so rebinding views sees the rows just
			// inserted or updated.
			cursor.requery();
			notifyDataSetChanged();
		}
	};

	/**
	 * コンストラクタ
	 * @param context Context
	 */
	public ICalendarAdapter(Context context, int layout, String source, SimpleDateFormat dateFormat) {
		// The range 0 to Long.MAX_VALUE matches every event whose end_datetime is at least 0,
		// newest start first. getInstance is called again below and returns the same cached
		// instance unless its soft reference was cleared in between.
		super(context, ICalendarData.getInstance(context, source).select(0, Long.MAX_VALUE), 0);
		_layout = layout;
		_dateFormat = dateFormat;
		// Kept only so that observer registration can reach the data source this cursor came from.
		_iCalendarData = ICalendarData.getInstance(context, source);
	}

    /**
     * 新しく View を構築します. もし AdapterView が View を新しく構築する必要がある場合に呼び出されます.<br>
     * バインドする項目や内容はデータセットからのデータに依存します.<br>
     * @param context Context
     * @param cursor 項目の位置にあるカーソル. この位置のカーソルに適切なデータがあるものとします.<br>
     * この位置を変更しないでください.
     * @param parent アタッチ後に新しい View の親となる View<br>
     * @return item で指定された場所において、データセットに対応する新たにインフレートされた View
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// attachToRoot is false because the AdapterView attaches the returned view itself.
    	View view = inflater.inflate(_layout, parent, false);
    	ViewHolder holder = new ViewHolder();
    	// findViewById returns null for ids missing from the layout, so a layout can show any
    	// subset of the fields.
    	holder.viewUid              = view.findViewById(R.id.icalendar_uid);
    	holder.viewCreateDateTime   = view.findViewById(R.id.icalendar_create_datetime);
    	holder.viewStartDateTime    = view.findViewById(R.id.icalendar_start_datetime);
    	holder.viewEndDateTime      = view.findViewById(R.id.icalendar_end_datetime);
    	holder.viewSummary          = view.findViewById(R.id.icalendar_summary);
    	holder.viewDescription      = view.findViewById(R.id.icalendar_description);
    	holder.viewLocation         = view.findViewById(R.id.icalendar_location);
    	// The holder travels with the view so that bindView can reuse it without repeating the id
    	// lookups.
    	view.setTag(holder);
    	return view;
    }

    /**
     * AdapterView の呼び出し元View アイテムおよび AdapterView と結びついた Context と この AdapterView 内のインデックス位置 に対応した場所のデータセットから、
     * ビューにデータをバインドします.
     * @param view 指定した場所に存在している既存の再利用できる View<br>
     * 場合によっては (null かもしれません)
     * @param context Context<br>
     * @param cursor データを持つカーソル<br>
     */
    @Override
    public final void bindView(View view, Context context, Cursor cursor) {

    	// ViewHolder取得
    	ViewHolder holder = (ViewHolder)view.getTag();

    	// Columns are matched by name, so their order in the query does not matter; _id, source_id
    	// and is_dateformat have no view and fall through every branch.
    	for (int i = 0; i < cursor.getColumnCount(); i++) {
    		String fieldName = cursor.getColumnName(i);
    		if (holder.viewUid != null && fieldName.equals(ICalendarData.Field.uid.getName())) {
    			// BindFieldView gets the first chance; only when it returns false is the default
    			// text binding applied.
    			if (!BindFieldView(holder.viewUid, cursor, i) && holder.viewUid instanceof TextView) {
    				((TextView)holder.viewUid).setText(cursor.getString(i));
    			}
    		} else if (holder.viewCreateDateTime != null && fieldName.equals(ICalendarData.Field.create_datetime.getName())) {
    			// Date columns hold epoch milliseconds; with no _dateFormat and no hook binding,
    			// the view keeps whatever text it had before.
    			if (!BindFieldView(holder.viewCreateDateTime, cursor, i) && _dateFormat != null && holder.viewCreateDateTime instanceof TextView) {
        			// An event stored without a CREATED property has 0 here, which formats as the
        			// epoch instant in the formatter's time zone.
        			Date date = new Date(cursor.getLong(i));
        			((TextView)holder.viewCreateDateTime).setText(_dateFormat.format(date));
    			}
    		} else if (holder.viewStartDateTime != null && fieldName.equals(ICalendarData.Field.start_datetime.getName())) {
    			if (!BindFieldView(holder.viewStartDateTime, cursor, i) && _dateFormat != null && holder.viewStartDateTime instanceof TextView) {
    				Date date = new Date(cursor.getLong(i));
    				((TextView)holder.viewStartDateTime).setText(_dateFormat.format(date));
    			}
    		} else if (holder.viewEndDateTime != null && fieldName.equals(ICalendarData.Field.end_datetime.getName())) {
    			if (!BindFieldView(holder.viewEndDateTime, cursor, i) && _dateFormat != null && holder.viewEndDateTime instanceof TextView) {
    				Date date = new Date(cursor.getLong(i));
    				((TextView)holder.viewEndDateTime).setText(_dateFormat.format(date));
    			}
    		} else if (holder.viewSummary != null && fieldName.equals(ICalendarData.Field.summary.getName())) {
    			if (!BindFieldView(holder.viewSummary, cursor, i) && holder.viewSummary instanceof TextView) {
    				((TextView)holder.viewSummary).setText(cursor.getString(i));
    			}
    		} else if (holder.viewDescription != null && fieldName.equals(ICalendarData.Field.description.getName())) {
    			if (!BindFieldView(holder.viewDescription, cursor, i) && holder.viewDescription instanceof TextView) {
    				((TextView)holder.viewDescription).setText(cursor.getString(i));
    			}
    		} else if (holder.viewLocation != null && fieldName.equals(ICalendarData.Field.location.getName())) {
    			if (!BindFieldView(holder.viewLocation, cursor, i) && holder.viewLocation instanceof TextView) {
    				((TextView)holder.viewLocation).setText(cursor.getString(i));
    			}
    		}
    	}
    }

    /**
     * 単一のフィールドViewと結び付けする
     * @param view 単一のフィールド
     * @param cursor カーソル
     * @param columnIndex カラムインデックス
     * @return 結び付いた場合はtrue | false
     */
    public boolean BindFieldView(View view, Cursor cursor, int columnIndex) {
    	// Override用メソッド. 必要な場合にのみ処理を実装すること.
    	return false;
    }

    /**
     * 指定したポジションのデータを返す
     * @return 対応した場所のデータ<br>
     */
    @Override
    public final Object getItem(int position) {
    	// The shared adapter cursor itself is returned, moved to the position, so a later getItem
    	// or bind moves the object an earlier caller holds.
    	Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor;
    }

	/**
	 * 指定したオブサーバーを登録する.
	 * @param observer オブサーバー
	 */
	@Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Each call adds the inner observer to ICalendarData once more, since its list accepts
        // duplicates.
        super.registerDataSetObserver(observer);
        _iCalendarData.registerDataSetObserver(_dataSetObserver);
    }

	/**
	 * 指定したオブサーバーを購読中から削除する.
	 * @param observer オブサーバー
	 */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // Removes one registration of the inner observer, so register and unregister calls need to
        // pair up.
        _iCalendarData.unregisterDataSetObserver(_dataSetObserver);
    }
}
