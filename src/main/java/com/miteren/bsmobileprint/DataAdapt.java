/*
 * Backs a list view of print jobs by reading the shared ResourceService job list on every call, so
 * count, items and rows follow whatever that singleton holds at the time. Rows are inflated once
 * and then recycled, with their child widgets cached in a ViewListItem tag. Each row shows the
 * selection state, the print time with duplex and surface counts, a possibly shortened document
 * name and, unless iszero() is true, the price.
 */
package com.miteren.bsmobileprint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miteren.bsmobileprint.service.ResourceService;

public class DataAdapt extends BaseAdapter {

	private LayoutInflater mInflater;

	public DataAdapt(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return ResourceService.getInstance().jobList.size();
	}

	@Override
	public Object getItem(int position) {
		return ResourceService.getInstance().jobList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows can only be told apart by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewListItem listItem = null;
		// Inflates only when there is no view to reuse, so findViewById runs once per inflated
		// view and later calls fetch the widgets from the tag.
		if (convertView == null) {
			listItem = new ViewListItem();
			convertView = mInflater.inflate(R.layout.print_listitem, null);

			listItem.selection = (CheckBox) convertView
					.findViewById(R.id.selection);
			listItem.printTime = (TextView) convertView
					.findViewById(R.id.printTime);
			listItem.title = (TextView) convertView.findViewById(R.id.title);
			listItem.printPrice = (TextView) convertView
					.findViewById(R.id.printPrice);

			convertView.setTag(listItem);
		} else {
			listItem = (ViewListItem) convertView.getTag();
		}

		listItem.selection.setChecked(ResourceService.getInstance().jobList
				.get(position).isSelected);

		String isDuplexString = "";
		// Only the value "2", compared ignoring case, counts as duplex; any other value, including
		// null, shows the single-sided string.
		if ("2".equalsIgnoreCase(ResourceService.getInstance().jobList
				.get(position).isDuplex)) {
			isDuplexString = ResourceService.getInstance().duplexString;
		} else {
			isDuplexString = ResourceService.getInstance().singleString;
		}

		listItem.printTime
				.setText(ResourceService.getInstance().jobList.get(position).printTime
						+ "\n"
						+ isDuplexString
						+ "   "
						+ ResourceService.getInstance().colorSurfaceString
						+ ResourceService.getInstance().jobList
								.get(position).colorSurface
						+ "/"
						+ ResourceService.getInstance().totalSurfaceString
						+ ResourceService.getInstance().jobList
								.get(position).totalSurface);

		// Names longer than 34 characters show a prefix plus their last 28 characters: a
		// 40-character name shows characters 12 through 39.
		if (ResourceService.getInstance().jobList.get(position).docName
				.length() > 34) {
			listItem.title.setText("······"
					+ ResourceService.getInstance().jobList.get(position).docName
							.substring(
									ResourceService.getInstance().jobList
											.get(position).docName.length() - 28,
									ResourceService.getInstance().jobList
											.get(position).docName.length()));
		} else {
			listItem.title
					.setText(ResourceService.getInstance().jobList.get(position).docName);
		}

		// When iszero() is true the price text is not set in this call.
		if (!ResourceService.getInstance().iszero()) {
			listItem.printPrice
					.setText(ResourceService.getInstance().yuan
							+ ResourceService.getInstance().jobList
									.get(position).payprice);
		}

		return convertView;
	}

	/**
	 * Holds a row's widgets so a recycled view needs no new lookups.
	 */
	public final class ViewListItem {
		public CheckBox selection;
		public TextView printTime;
		public TextView title;
		public TextView printPrice;
	}
}
