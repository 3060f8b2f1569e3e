/*
 * Supplies rows for the printed-document history in ResourceService's historyDocList, reading that
 * shared list on every call. The constructor decodes four file-type icons once, and all rows share
 * those bitmaps. For each position getView reuses or inflates a printed_listitem row, caches its
 * views in a PrintedListItem tag, then shows the name after the last slash, the printed time, and
 * an icon chosen by the file's extension.
 */
package com.miteren.bsmobileprint.adapt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miteren.bsmobileprint.R;
import com.miteren.bsmobileprint.service.ResourceService;

/**
 * @ClassName PrintedListAdapt
 * @description 该类充当已打印文件列表的适配器
 */
public class PrintedListAdapt extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Each icon is decoded once in the constructor and shared by all rows: .doc and .docx use the
     * doc icon, .xls and .xlsx the xls icon, .png and .jpg the picture icon, and .pdf the pdf
     * icon.
     */
    private Bitmap icon_doc;
    private Bitmap icon_xls;
    private Bitmap icon_pic;
    private Bitmap icon_pdf;

    public PrintedListAdapt(Context c) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        icon_doc = BitmapFactory.decodeResource(c.getResources(), R.drawable.icon_doc);
        icon_xls = BitmapFactory.decodeResource(c.getResources(), R.drawable.icon_xls);
        icon_pic = BitmapFactory.decodeResource(c.getResources(), R.drawable.icon_pic);
        icon_pdf = BitmapFactory.decodeResource(c.getResources(), R.drawable.icon_pdf);
    }

    @Override
    public int getCount() {
        return ResourceService.getInstance().historyDocList.size();
    }

    @Override
    public Object getItem(int position) {
        return ResourceService.getInstance().historyDocList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        PrintedListItem item;

        // A new row is inflated and tagged only when no view is passed in; a recycled view's tag
        // must be a PrintedListItem from this adapter.
        if (view == null) {
            view = mInflater.inflate(R.layout.printed_listitem, null);
            item = new PrintedListItem(view);
            view.setTag(item);
            this.notifyDataSetChanged();
        } else {
            item = (PrintedListItem) view.getTag();
        }

        // lastIndexOf gives -1 when there is no slash, so +1 yields 0 and the whole name shows;
        // "/sdcard/docs/report.pdf" shows "report.pdf".
        item.printedName.setText(ResourceService.getInstance().historyDocList.get(position).printedName
                .substring(ResourceService.getInstance().historyDocList.get(position).printedName.lastIndexOf("/") + 1));
        item.printedTime.setText(ResourceService.getInstance().historyDocList.get(position).printedTime);

        // Lower-casing makes the extension checks ignore case, so "SCAN.JPG" gets the picture icon
        // while ".jpeg" gets none.
        String filename = ResourceService.getInstance().historyDocList.get(position).printedName.toLowerCase();
        // A name with none of these endings shows no icon, also in a recycled row.
        item.icon.setImageBitmap(null);
        // These are separate ifs rather than else-if, but no two endings can match one name
        // (".doc" does not match "x.docx"), so at most one sets the icon.
        if (filename.endsWith(".doc")) {
            item.icon.setImageBitmap(icon_doc);
        }
        if (filename.endsWith(".docx")) {
            item.icon.setImageBitmap(icon_doc);
        }
        if (filename.endsWith(".xls")) {
            item.icon.setImageBitmap(icon_xls);
        }
        if (filename.endsWith(".xlsx")) {
            item.icon.setImageBitmap(icon_xls);
        }
        if (filename.endsWith(".png")) {
            item.icon.setImageBitmap(icon_pic);
        }
        if (filename.endsWith(".jpg")) {
            item.icon.setImageBitmap(icon_pic);
        }
        if (filename.endsWith(".pdf")) {
            item.icon.setImageBitmap(icon_pdf);
        }

        return view;
    }

    /**
     * Looks up the icon and both text views by id once per inflated row; getView then reads them
     * back from the tag.
     */
    public final class PrintedListItem {
        public ImageView icon;
        public TextView printedName;
        public TextView printedTime;

        PrintedListItem(View view) {
            this.icon = (ImageView) view.findViewById(R.id.printedFilePicture);
            this.printedName = (TextView) view.findViewById(R.id.PrintedItemDocname);
            this.printedTime = (TextView) view.findViewById(R.id.PrintedItemText);
        }
    }
}
