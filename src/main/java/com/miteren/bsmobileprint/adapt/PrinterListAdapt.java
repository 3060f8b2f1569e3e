/*
 * Supplies printer rows from ResourceService's printerList, showing each printer's name and host.
 * Both text views take the entry's isSelected flag as their selected state. The row whose
 * printerName equals ResourceService's currentPrinter gets the right drawable as its background,
 * and every other row gets a transparent one. Rows are inflated from printerlistitem1 and keep
 * their views in a PrinterListItem tag.
 */
package com.miteren.bsmobileprint.adapt;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miteren.bsmobileprint.R;
import com.miteren.bsmobileprint.service.ResourceService;

/**
 * @ClassName PrinterListAdapt
 * @description 该类充当打印机列表的适配器
 */
public class PrinterListAdapt extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;

    public PrinterListAdapt(Context c) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return ResourceService.getInstance().printerList.size();
    }

    @Override
    public Object getItem(int position) {
        return ResourceService.getInstance().printerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        PrinterListItem item;

        // A row is inflated only when no view is passed in; a recycled view's tag must be a
        // PrinterListItem.
        if (view == null) {
            view = mInflater.inflate(R.layout.printerlistitem1, null);
            item = new PrinterListItem(view);
            view.setTag(item);
            this.notifyDataSetChanged();
        } else {
            item = (PrinterListItem) view.getTag();
        }
        item.printerName.setText(ResourceService.getInstance().printerList.get(position).printerName);
        item.hostName.setText(ResourceService.getInstance().printerList.get(position).hostName);
        // Selected state is set on every bind, so a recycled row does not keep the state of the
        // entry it showed before.
        item.printerName.setSelected(ResourceService.getInstance().printerList.get(position).isSelected);
        item.hostName.setSelected(ResourceService.getInstance().printerList.get(position).isSelected);

        // The match is exact and case-sensitive, and a null currentPrinter matches nothing. The
        // else branch clears any highlight a recycled row still carries.
        if (ResourceService.getInstance().printerList.get(position).printerName
                .equals(ResourceService.getInstance().currentPrinter)) {
            view.setBackgroundResource(R.drawable.right);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
    }

    public final class PrinterListItem {
        public TextView hostName;
        public TextView printerName;

        PrinterListItem(View view) {
            this.printerName = (TextView) view.findViewById(R.id.itemPrinterName);
            this.hostName = (TextView) view.findViewById(R.id.itemPrinterHost);
        }

    }
}
