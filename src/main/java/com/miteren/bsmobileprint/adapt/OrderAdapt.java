/*
 * Supplies the rows of an order list from the shared ResourceService singleton's orderList, which
 * every count, item and row lookup reads live, so that list must be updated before the list view
 * redraws. getView inflates order_listitem only when no recycled row is passed in, and keeps its
 * two text views in a ViewListItem tag for reuse. Each row shows the document name, a duplex or
 * single label, colour and total surfaces, and the price.
 */
package com.miteren.bsmobileprint.adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miteren.bsmobileprint.R;
import com.miteren.bsmobileprint.service.ResourceService;

/**
 * @ClassName OrderAdapt
 * @description 该类充当被选中文件列表的适配器
 */
public class OrderAdapt extends BaseAdapter {

    private LayoutInflater mInflater;

    public OrderAdapt(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return ResourceService.getInstance().orderList.size();
    }

    @Override
    public Object getItem(int position) {
        return ResourceService.getInstance().orderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Together with isEnabled returning false for every position, this makes the list treat no
        // row as enabled or selectable.
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        return false;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewListItem item;
        // A null view means no row is available for reuse, so a new one is inflated and tagged;
        // otherwise the tag is cast back, which requires every recycled row to have come from this
        // adapter.
        if (view == null) {
            item = new ViewListItem();
            view = mInflater.inflate(R.layout.order_listitem, null);
            item.payprice = (TextView) view.findViewById(R.id.payprice);
            item.paytitle = (TextView) view.findViewById(R.id.paytitle);
            view.setTag(item);
        } else {
            item = (ViewListItem) view.getTag();
        }

        String strSuffix = "";
        // Only an isDuplex of "2", in any case, picks the duplex label; any other value, including
        // null, gives the single label.
        if ("2".equalsIgnoreCase(ResourceService.getInstance().orderList.get(position).isDuplex)) {
            strSuffix = ResourceService.getInstance().duplexString;
        } else {
            strSuffix = ResourceService.getInstance().singleString;
        }
        // The title has two lines; e.g. docName "a.pdf", colorSurface 3 and totalSurface 10 give
        // "a.pdf", then the label, three spaces, colorSurfaceString + "3/" + totalSurfaceString +
        // "10".
        item.paytitle.setText(ResourceService.getInstance().orderList.get(position).docName + "\n" + strSuffix + "   "
                + ResourceService.getInstance().colorSurfaceString
                + ResourceService.getInstance().orderList.get(position).colorSurface + "/"
                + ResourceService.getInstance().totalSurfaceString
                + ResourceService.getInstance().orderList.get(position).totalSurface);
        // The yuan prefix is followed by payprice exactly as stored, with no number formatting.
        item.payprice.setText(ResourceService.getInstance().yuan
                + ResourceService.getInstance().orderList.get(position).payprice);

        return view;
    }

    public final class ViewListItem {
        public TextView payprice;
        public TextView paytitle;
    }
}
