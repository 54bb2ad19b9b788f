/*
 * Backs an expandable list with ChapterGroup objects. Each group row shows "number. name" and the
 * translation, and each child row shows "verse. text" at the font size stored in PrayerTimes.
 * Group and child ids are the chapter and verse numbers. Colours and size are read again on every
 * bind, so a changed theme or font size shows as rows are redrawn, without a new adapter.
 */
package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalbevex.android.quran.R;

import java.util.List;

/**
 * Chapters as groups (name and translation) with their verses as children, at the stored font size.
 */
public class ChapterAdapter extends BaseExpandableListAdapter {
	private final Context context;
	private final List<ChapterGroup> chapters;

	public ChapterAdapter(Context context, List<ChapterGroup> chapters) {
		this.context = context;
		this.chapters = chapters;
	}

	@Override
	public int getGroupCount() {
		return chapters.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count is the chapter's own verse list, so a group whose list was never filled
		// expands to nothing.
		return chapters.get(groupPosition).getVerses().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return chapters.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return chapters.get(groupPosition).getVerses().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return chapters.get(groupPosition).getChapterId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return ((FavoriteVerse) getChild(groupPosition, childPosition)).getVerseId();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only its texts and the name colour are set again.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.elementogrupo, parent, false);
		ChapterGroup chapter = chapters.get(groupPosition);
		TextView name = (TextView) view.findViewById(R.id.textoNombreCapitulo);
		name.setText(chapter.getChapterId() + ". " + chapter.getName());
		name.setTextColor(ThemeColors.getColor(context, R.color.color_versiculos));
		((TextView) view.findViewById(R.id.textoTraduccionCapitulo)).setText(chapter.getTranslation());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The verse layout's root must be a TextView, because the inflated or recycled view is
		// cast to one.
		TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.elementoversiculo, parent, false));
		FavoriteVerse verse = (FavoriteVerse) getChild(groupPosition, childPosition);
		view.setText(verse.getVerseId() + ". " + verse.getText());
		// The size is read from preferences for each row, so a change made with setFontSize
		// applies as rows are redrawn.
		view.setTextSize(PrayerTimes.getFontSize(context));
		view.setTextColor(ThemeColors.getColor(context, R.color.color_versiculos));
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
