/*
 * Binds rows of parsed iCalendar events into the schedule list layout, styling each row from a
 * parameter Bundle that the constructor reads once through ConfigurationManager. newView builds
 * each row, caches its three date TextViews in a ViewHolder tagged on the start-datetime view, and
 * applies the configured backgrounds and colours. BindFieldView later reads that tag back, so
 * newView must have run on the row first. Description, location and start-datetime fields are
 * rendered entirely here, while summary and creation-time fields only get a colour before the base
 * adapter binds them.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.lib.icalendar.ICalendarAdapter;
import com.ixvabex.android.lib.icalendar.ICalendarData;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class CustomICalendarAdapter extends ICalendarAdapter {
    /**
     * Caches the two halves of the date badge and the start/end line, so binding the
     * start-datetime field does not search the row again.
     */
    private class ViewHolder {
        TextView viewDateUpper;
        TextView viewDateLower;
        TextView viewStartEnd;
    }

    /**
     * Default-locale formats that build the start/end line: full date with year, month/day only
     * for an end in the same year, and hour:minute. Each pattern ends in a space that separates
     * the pieces.
     */
    private SimpleDateFormat _dateFormatYear;
    private SimpleDateFormat _dateFormatMonth;
    private SimpleDateFormat _timeFormat;
    /**
     * Formats for the upper and lower halves of the date badge, built with the locale chosen from
     * the params.
     */
    private SimpleDateFormat _dateUpperFormat;
    private SimpleDateFormat _dateLowerFormat;
    private int _dateUpperTextColor;
    private int _dateLowerTextColor;
    private Drawable _dateUpperBackground;
    private Drawable _dateLowerBackground;
    private final Context _context;
    /**
     * Per-field colour arrays indexed by row position modulo their length, so several entries
     * alternate across rows.
     */
    private final Integer[] _summaryTextColor;
    private final Integer[] _termTextColor;
    private final Integer[] _locationTextColor;
    private final Integer[] _descriptionTextColor;
    private final Integer[] _createDateTimeTextColor;

    public CustomICalendarAdapter(final Context context, DataSourceManager.ICalendarDataSourceInfo info, final Bundle params) {
        // The adapter's base date format is year/month/day; the formats built below are separate
        // from it.
        super(context, R.layout.contents_info_item_schedule, info.getUrl(), new SimpleDateFormat("yyyy/M/d"));

        _context = context;
        _dateFormatYear = new SimpleDateFormat("yyyy/M/d ");
        _dateFormatMonth = new SimpleDateFormat("M/d ");
        _timeFormat = new SimpleDateFormat("H:mm ");

        ConfigurationManager manager = ConfigurationManager.getInstance(_context);
        String locale = params.getString("icalendar_date_locale");
        Locale l;
        // Only the exact value "ja" selects Japanese; a missing or any other value falls back to
        // English. This changes the month names that the default "MMM" upper pattern produces.
        if (locale == null || !locale.equals("ja")) {
            l = Locale.ENGLISH;
        } else {
            l = Locale.JAPANESE;
        }
        String upperFormat = params.getString("icalendar_upper_date_format");
        // Without explicit patterns the badge shows the abbreviated month above and the day of
        // month below.
        if (upperFormat == null) {
            upperFormat = "MMM";
        }
        _dateUpperFormat = new SimpleDateFormat(upperFormat, l);
        String lowerFormat = params.getString("icalendar_lower_date_format");
        if (lowerFormat == null) {
            lowerFormat = "d";
        }
        _dateLowerFormat = new SimpleDateFormat(lowerFormat, l);

        // Badge colours default to black; a null background drawable is allowed and is handled in
        // newView.
        _dateUpperTextColor = manager.getColor(params, "icalendar_upper_date_color", Color.BLACK);
        _dateLowerTextColor = manager.getColor(params, "icalendar_lower_date_color", Color.BLACK);
        _dateUpperBackground = manager.getDrawable(params, "icalendar_upper_background");
        _dateLowerBackground = manager.getDrawable(params, "icalendar_lower_background");

        // Shared fallback colour for every per-field colour array that the params do not set.
        int default_text_color = manager.getColor(params, "text_color", Color.BLACK);
        _summaryTextColor = manager.getColors(params, "icalendar_summary_text_color", default_text_color);
        _termTextColor = manager.getColors(params, "icalendar_term_text_color", default_text_color);
        _locationTextColor = manager.getColors(params, "icalendar_location_text_color", default_text_color);
        _descriptionTextColor = manager.getColors(params, "icalendar_description_text_color", default_text_color);
        _createDateTimeTextColor = manager.getColors(params, "icalendar_create_datetime_text_color", default_text_color);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.viewDateUpper = (TextView) view.findViewById(R.id.start_date_upper);
        holder.viewDateLower = (TextView) view.findViewById(R.id.start_date_lower);
        holder.viewStartEnd = (TextView) view.findViewById(R.id.start_end_datetime);
        // The holder is tagged on the start-datetime view rather than the row root, because
        // BindFieldView receives that child view when it binds this field.
        view.findViewById(R.id.icalendar_start_datetime).setTag(holder);

        int dateWidth = _context.getResources().getDimensionPixelSize(
                R.dimen.default_schedule_date_width);

        holder.viewDateUpper.setBackgroundDrawable(_dateUpperBackground);
        // A badge half gets the dimension-based minimum width only when it has no background, or
        // when the background has no intrinsic width to size it.
        if (_dateUpperBackground == null || _dateUpperBackground.getIntrinsicWidth() <= 0) {
            holder.viewDateUpper.setMinWidth(dateWidth);
        }
        holder.viewDateUpper.setTextColor(_dateUpperTextColor);
        holder.viewDateLower.setBackgroundDrawable(_dateLowerBackground);
        if (_dateLowerBackground == null || _dateLowerBackground.getIntrinsicWidth() <= 0) {
            holder.viewDateLower.setMinWidth(dateWidth);
        }
        holder.viewDateLower.setTextColor(_dateLowerTextColor);

        return view;
    }

    @Override
    public boolean BindFieldView(View view, Cursor cursor, int columnIndex) {
        // Returning true means this method bound the view completely; the summary and
        // creation-time cases break out instead and still let the base adapter bind them.
        switch (view.getId()) {
        case R.id.icalendar_description:
            final String description = cursor.getString(columnIndex);
            // A null or empty description hides the view with GONE so it takes no space. VISIBLE
            // is set again on each bind because rows are reused.
            if (description != null && description.length() > 0) {
                view.setVisibility(View.VISIBLE);
                final TextView viewDescription = (TextView) view;
                viewDescription.setText(description);
                // The colour cycles by row: with a two-entry array, rows 0, 2 and 4 use the first
                // colour and rows 1 and 3 the second.
                viewDescription.setTextColor(_descriptionTextColor[cursor.getPosition()
                        % _descriptionTextColor.length]);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        case R.id.icalendar_location:
            final String location = cursor.getString(columnIndex);
            if (location != null && location.length() > 0) {
                view.setVisibility(View.VISIBLE);
                final TextView viewLocation = (TextView) view;
                // The location text is shown after a fixed label prefix.
                viewLocation.setText("場所：" + location);
                viewLocation.setTextColor(_locationTextColor[cursor.getPosition()
                        % _locationTextColor.length]);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        case R.id.icalendar_start_datetime:
            ViewHolder holder = (ViewHolder) view.getTag();
            // The column holds epoch milliseconds.
            Date startDatetime = new Date(cursor.getLong(columnIndex));
            holder.viewDateUpper.setText(_dateUpperFormat.format(startDatetime));
            holder.viewDateLower.setText(_dateLowerFormat.format(startDatetime));

            // The is_dateformat flag, read by column name, equals 1 for all-day events; any other
            // value is treated as a timed event.
            boolean isDateFormat = cursor.getInt(cursor.getColumnIndex(ICalendarData.Field.is_dateformat
                    .getName())) == 1;
            StringBuffer startEnd = new StringBuffer();
            startEnd.append(_dateFormatYear.format(startDatetime));
            Date endDatetime = null;
            // For all-day events one day (86,400,000 ms) is subtracted, so an event whose stored
            // end is midnight after its single day ends on the same calendar day as its start. The
            // time parts are omitted below.
            if (isDateFormat) {
                // all-day events end at midnight of the following day
                endDatetime = new Date(
                        cursor.getLong(cursor.getColumnIndex(ICalendarData.Field.end_datetime.getName())) - 24 * 60
                                * 60 * 1000);
            } else {
                endDatetime = new Date(cursor.getLong(cursor.getColumnIndex(ICalendarData.Field.end_datetime
                        .getName())));
                // Timed events show the start time right after the start date.
                startEnd.append(_timeFormat.format(startDatetime));
            }
            // There are three layouts: same calendar day, same year but a different day, and
            // different years. The comparisons use the deprecated Date getters, which follow the
            // default time zone.
            if (startDatetime.getYear() == endDatetime.getYear()) {
                if (startDatetime.getMonth() == endDatetime.getMonth()
                        && startDatetime.getDate() == endDatetime.getDate()) {
                    // A same-day all-day event shows one date after the date label. A same-day
                    // timed event shows the start time and a tilde, and the end time is appended
                    // below.
                    if (isDateFormat) {
                        startEnd.insert(0, "日付：");
                    } else {
                        startEnd.insert(0, "日時：");
                        startEnd.append("～ ");
                    }
                } else {
                    // An end on a different day in the same year is shown as month/day only, after
                    // a tilde that follows the full start date.
                    startEnd.insert(0, "期間：");
                    startEnd.append(String.format("～ %s", _dateFormatMonth.format(endDatetime)));
                }
            } else {
                // When the event crosses a year boundary, the end date repeats the year.
                startEnd.insert(0, "期間：");
                startEnd.append(String.format("～ %s", _dateFormatYear.format(endDatetime)));
            }
            // The end time is appended for every timed event, after whichever form of end date was
            // chosen.
            if (!isDateFormat) {
                startEnd.append(_timeFormat.format(endDatetime));
            }
            holder.viewStartEnd.setText(startEnd.toString());
            holder.viewStartEnd.setTextColor(_termTextColor[cursor.getPosition()
                    % _termTextColor.length]);
            return true;
        case R.id.icalendar_summary:
            final TextView viewSummary = (TextView) view;
            viewSummary.setTextColor(_summaryTextColor[cursor.getPosition()
                    % _summaryTextColor.length]);
            break;
        case R.id.icalendar_create_datetime:
            final TextView viewCreateDatetime = (TextView) view;
            viewCreateDatetime.setTextColor(_createDateTimeTextColor[cursor.getPosition()
                    % _createDateTimeTextColor.length]);
            break;
        }
        // All other view ids, and the summary and creation-time views after colouring, go to the
        // base adapter.
        return super.BindFieldView(view, cursor, columnIndex);
    }
}
