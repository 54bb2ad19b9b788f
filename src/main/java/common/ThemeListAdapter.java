/*
 * Adapts ThemeItem rows to TextViews inflated from R.layout.elementotema. The length of each
 * item's code decides whether a row is shown as a header or as a theme. The text size comes from
 * PrayerTimes.getFontSize, and the colour comes from ThemeColors.
 */
package common;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbevex.android.quran.R;

import java.util.List;

/**
 * The themes list: letter headers in bold, themes at the stored font size.
 */
public class ThemeListAdapter extends BaseAdapter {
	private final Context context;
	private final List<ThemeItem> themes;

	public ThemeListAdapter(Context context, List<ThemeItem> themes) {
		this.context = context;
		this.themes = themes;
	}

	@Override
	public int getCount() {
		return themes.size();
	}

	@Override
	public Object getItem(int position) {
		return themes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Items have no ids of their own, so the position is used.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast requires the layout's root view to be a TextView.
		TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.elementotema, parent, false));
		ThemeItem theme = themes.get(position);
		// An empty code also counts as a header, and a null code throws a NullPointerException
		// here.
		boolean header = theme.getCode().length() <= 1;
		view.setText(theme.getName());
		// The style is set on every bind because a recycled view may last have shown a header.
		view.setTypeface(Typeface.SERIF, header ? Typeface.BOLD : Typeface.NORMAL);
		// Headers are four sizes larger. For example, a stored size of 30 gives 34 for a header
		// and 30 for a theme.
		view.setTextSize(header ? PrayerTimes.getFontSize(context) + 4 : PrayerTimes.getFontSize(context));
		view.setTextColor(ThemeColors.getColor(context, R.color.color_versiculos));
		return view;
	}
}
