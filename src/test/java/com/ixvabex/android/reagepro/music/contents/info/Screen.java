package com.ixvabex.android.reagepro.music.contents.info;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Reading and tapping the lists a screen shows, as a user would see them. */
public final class Screen {

	/**
	 * Only static helpers, so it is never instantiated.
	 */
	private Screen() {
	}

	/** The list views under the view, in layout order. */
	public static List<ListView> lists(View view) {
		List<ListView> found = new ArrayList<ListView>();
		for (View list : all(view, ListView.class)) {
			found.add((ListView) list);
		}
		return found;
	}

	/** The first view of the class under the view. */
	public static View find(View view, Class<?> type) {
		List<View> found = all(view, type);
		// Returns null when nothing under the view matches, so callers must check before use.
		return found.isEmpty() ? null : found.get(0);
	}

	/** The views of the class under the view, in layout order. */
	public static List<View> all(View view, Class<?> type) {
		List<View> found = new ArrayList<View>();
		collect(view, type, found);
		return found;
	}

	private static void collect(View view, Class<?> type, List<View> found) {
		// The starting view counts too, and a parent is added before its children. That
		// depth-first order is the layout order that lists and all promise.
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/** The first list the fragment shows, once it holds at least min rows with the text view textId. */
	public static ListView list(final Fragment fragment, final int textId, final int min) throws Exception {
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The fragment's view is looked up again on every poll. A min of 0 still waits
				// until at least one list exists.
				return !lists(fragment.getView()).isEmpty() && texts(lists(fragment.getView()).get(0), textId).size() >= min;
			}
		});
		// Read again after the wait, so the list returned is the one the condition just saw.
		return lists(fragment.getView()).get(0);
	}

	/** The text each row shows in the text view textId (the full text where the row keeps it as its tag). */
	public static List<String> texts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < count(list); i++) {
			// Rows without a textId view are skipped, so the result can be shorter than the row
			// count.
			TextView text = (TextView) row(list, i).findViewById(textId);
			if (text != null) {
				texts.add(shown(text));
			}
		}
		return texts;
	}

	private static String shown(TextView text) {
		// A String tag wins over the displayed text, so matching uses the full text even where the
		// view shows less.
		return text.getTag() instanceof String ? (String) text.getTag() : text.getText().toString();
	}

	/** The texts of the visible TextViews under the view, in order, each in brackets. */
	public static String text(View view) {
		// INVISIBLE and GONE both count as hidden here, and the children of a hidden group are not
		// visited. For visible children "a" and "b" the result is "[a][b]".
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	public static View row(ListView list, int position) {
		// With no convertView, every call builds a fresh row from the adapter instead of reusing
		// the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static int count(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// A list with no adapter yet has 0 rows, so texts returns an empty list and click fails.
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Taps the row showing the text in the text view textId. */
	public static void click(ListView list, int textId, String text) {
		for (int i = 0; i < count(list); i++) {
			View row = row(list, i);
			TextView view = (TextView) row.findViewById(textId);
			// The first row whose shown text matches is tapped, and later duplicates are ignored.
			if (view != null && text.equals(shown(view))) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Taps the row showing the text in the text view textId, and returns the screen shown next. */
	public static Fragment tap(final BaseActivity base, ListView list, int textId, String text) throws Exception {
		// Captured before the tap, so the wait can tell when a different fragment becomes the
		// content.
		final Fragment before = Host.content(base);
		click(list, textId, text);
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Host.content(base) != before;
			}
		});
		return Host.content(base);
	}
}
