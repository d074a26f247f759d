/*
 * Turns a SparseArray of side menu items into text rows with an icon and a highlight for the
 * selected id. Positions map to ids through the array's key order. Clicks reach onItemClick as
 * ids, and subclasses override it. setSelectedItem moves the highlight and redraws the rows.
 */
package common.lib.applib.menu;

import android.content.Context;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import common.lib.applib.R;

/**
 * Rows of the side menu, in the order of the item ids.
 */
public class MenuAdapter extends BaseAdapter {

	private final Context context;

	private final SparseArray<MenuItem> items;

	/**
	 * Id of the highlighted item, -1 for none.
	 */
	private int selectedId = -1;

	public MenuAdapter(Context context, SparseArray<MenuItem> items) {
		this.context = context;
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			if (items.valueAt(i).isSelectedByDefault()) {
				// The first item marked as default wins; with none, nothing is highlighted.
				selectedId = items.keyAt(i);
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return items.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return items.keyAt(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			// 16 dp converted to pixels for this screen, used for the padding and the gap before
			// the icon.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
					context.getResources().getDisplayMetrics());
			row = new TextView(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			row.setCompoundDrawablePadding(padding);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		// The id is read per bind, so a recycled row reports its new item's id.
		final int id = items.keyAt(position);
		MenuItem item = items.valueAt(position);
		row.setText(item.getTitle());
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
		// A recycled row keeps its old background, so unselected rows must set 0 (transparent).
		row.setBackgroundColor(id == selectedId
				? ContextCompat.getColor(context, R.color.applib_menu_selected)
				: 0);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(id);
			}
		});
		return row;
	}

	/**
	 * Called when the row of the item with this id is clicked.
	 */
	public void onItemClick(int id) {
	}

	/**
	 * Highlights the item with this id.
	 */
	public void setSelectedItem(int id) {
		selectedId = id;
		notifyDataSetChanged();
	}
}
