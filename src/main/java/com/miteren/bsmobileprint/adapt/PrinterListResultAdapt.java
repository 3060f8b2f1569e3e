/*
 * Supplies rows for printers found by a search, read live from ResourceService's searchResultList.
 * Each row shows the printer name and host, and both text views take the entry's isSelected flag
 * as their selected state. That state is set on every bind, so recycled rows keep no old state.
 * Views come from search_result_listitem and are cached in a SearchResultListItem tag.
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
 * @ClassName PrinterListResultAdapt
 * @description 该类充当搜索到的打印机列表的适配器
 */
public class PrinterListResultAdapt extends BaseAdapter {

    private LayoutInflater mInflater;

    public PrinterListResultAdapt(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return ResourceService.getInstance().searchResultList.size();
    }

    @Override
    public Object getItem(int position) {
        return ResourceService.getInstance().searchResultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        SearchResultListItem item;

        // Views are looked up by id only on first inflation; a recycled view's tag must be a
        // SearchResultListItem from this adapter.
        if (view == null) {
            // 获得ViewHolder对象
            item = new SearchResultListItem();
            // 导入布局并赋值给convertview
            view = mInflater.inflate(R.layout.search_result_listitem, null);
            item.printerName = (TextView) view.findViewById(R.id.resultItemPrinterName);
            item.hostName = (TextView) view.findViewById(R.id.resultItemPrinterHost);
            // 为view设置标签
            view.setTag(item);
        } else {
            // 取出ViewHolder对象
            item = (SearchResultListItem) view.getTag();
        }
        item.printerName.setText(ResourceService.getInstance().searchResultList.get(position).printerName);
        item.hostName.setText(ResourceService.getInstance().searchResultList.get(position).hostName);
        item.printerName.setSelected(ResourceService.getInstance().searchResultList.get(position).isSelected);
        item.hostName.setSelected(ResourceService.getInstance().searchResultList.get(position).isSelected);
        return view;
    }

    /**
     * Its fields are set in getView right after inflation, not by a constructor.
     */
    public final class SearchResultListItem {
        public TextView printerName;
        public TextView hostName;
    }
}
