/*
 * Shows the scenes of a purchased pack as a list of names, one TextView per row, taking the "ja"
 * name only under the ja_JP locale. The given list goes straight to ArrayAdapter, so row positions
 * follow its order.
 */
package jp.co.vellato.android.mangagenerator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import jp.co.vellato.android.mangagenerator.model.SceneData;

/**
 * 購入済みパックのシーン一覧の Adapter。シーン名 (日本語ロケールでは "ja" の名前) を表示します。
 * 並びは商品のアイテムの順で、タップされた位置がそのままアイテムの位置になります。
 */
public class SceneDataListAdapter extends ArrayAdapter<SceneData> {

	private final LayoutInflater mInflater;

	public SceneDataListAdapter(Context context, List<SceneData> scenes) {
		// Resource id 0 is never used for inflating, because getView inflates cell_scene itself.
		super(context, 0, scenes);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The root of cell_scene must be a TextView, because both the recycled view and the
		// inflated view are cast to one.
		TextView view = (TextView) (convertView != null ? convertView
				: mInflater.inflate(R.layout.cell_scene, parent, false));
		SceneData scene = getItem(position);
		view.setText(Locale.getDefault().equals(Locale.JAPAN) ? scene.getName("ja") : scene.getName());
		return view;
	}
}
