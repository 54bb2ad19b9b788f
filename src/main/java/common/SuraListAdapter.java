/*
 * Binds a list of ChapterGroup suras to rows inflated from R.layout.elementosura. Each call to
 * getView fills the number, the name with its translation in brackets, and a checkbox whose state
 * comes from PrayerTimes.isSuraDownloaded.
 */
package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalbevex.android.quran.R;

import java.util.List;

/**
 * One row per sura: number, name, and a checkbox checked when its recitation is downloaded. The
 * checkbox carries the sura number as text under R.id.TAG_SURA_MP3 for funcionClickCheckbox.
 */
public class SuraListAdapter extends BaseAdapter {
	private final Context context;
	private final List<ChapterGroup> suras;

	public SuraListAdapter(Context context, List<ChapterGroup> suras) {
		this.context = context;
		this.suras = suras;
	}

	@Override
	public int getCount() {
		return suras.size();
	}

	@Override
	public Object getItem(int position) {
		return suras.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are chapter numbers, not positions, so a row's id stays the same if the list is
		// reordered.
		return suras.get(position).getChapterId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still holds the previous sura's text, tag and check state, so every field
		// below is overwritten on each bind.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.elementosura, parent, false);
		ChapterGroup sura = suras.get(position);
		((TextView) view.findViewById(R.id.textoNumeroSura)).setText(Integer.toString(sura.getChapterId()));
		((TextView) view.findViewById(R.id.textoNombreSura)).setText(sura.getName() + " (" + sura.getTranslation() + ")");
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxSura);
		checkBox.setTag(R.id.TAG_SURA_MP3, Integer.toString(sura.getChapterId()));
		checkBox.setChecked(PrayerTimes.isSuraDownloaded(sura.getChapterId(), context));
		// Re-enabled on every bind, so a recycled row whose box was disabled elsewhere becomes
		// clickable again.
		checkBox.setEnabled(true);
		return view;
	}
}
