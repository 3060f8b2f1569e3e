/*
 * Lists the stored history codes and, when more than one is stored, rewrites the stored string so
 * that it keeps only the records still shown. ResourceService.historyCodes holds records separated
 * by '|', each split on ';' with title, expiry, print time and document name placed at indexes 0,
 * 1, 2 and 3. A record is shown when twoDateDistance(printTime, now, expiry) returns true or
 * throws ParseException. A record that fails in any other way, such as one with fewer than four
 * fields, is skipped without a message. An empty string gives one placeholder row.
 */
package com.miteren.bsmobileprint;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.miteren.bsmobileprint.service.ResourceService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class HistoryCode extends ActionBarActivity {

	private ActionBar actionBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_code);
		actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.btnHistoryCode);

		ListView list = (ListView) findViewById(R.id.HistoryCodeListView);
		ArrayList<HashMap<String, String>> codelist = new ArrayList<HashMap<String, String>>();

		String historyCodes = ResourceService.getInstance().historyCodes;
		// Codes that have not expired yet, kept for the next visit
		String keptHistoryCodes = "";
		if (historyCodes.compareTo("") != 0) {
			// With no '|' the whole string is one record, and this branch never rewrites
			// historyCodes, even when the record is not shown.
			if (historyCodes.indexOf("|") == -1) {
				// As below, a record with fewer than four fields is skipped.
				try {
				String[] arr = historyCodes.split(";");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ItemDocname", arr[3]);
				map.put("ItemTitle", arr[0]);
				String infoDetail = "";
				infoDetail += ""
						+ String.format(getString(R.string.info_print_time),
								arr[2]);
				infoDetail += ""
						+ String.format(getString(R.string.info_expire_time_),
								arr[1]);

				map.put("ItemText", infoDetail);
				// The current time uses the same pattern and is passed between the print time and
				// the expiry.
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String nowdate = sDateFormat.format(new Date());
				try {
					if (ResourceService.getInstance().twoDateDistance(arr[2],
							nowdate, arr[1])) {

						codelist.add(map);
					}
				} catch (ParseException e) {
					// A record whose dates cannot be parsed is still shown.
					e.printStackTrace();
					codelist.add(map);
				}
				} catch (Exception ex) {
					// bypass a bad historyCodes
				}

			} else {

				// split takes a regular expression, so the pipe has to be escaped; a bare "|"
				// would match the empty string.
				String[] catarr = historyCodes.split("\\|");

				for (int i = 0; i < catarr.length; i++) {
					try{

					String[] arr = catarr[i].split(";");
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ItemTitle", arr[0]);
					map.put("ItemDocname", arr[3]);

					String infoDetail = "";
					infoDetail += ""
							+ String.format(
									getString(R.string.info_print_time), arr[2]);
					infoDetail += ""
							+ String.format(
									getString(R.string.info_expire_time_),
									arr[1]);

					map.put("ItemText", infoDetail);
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String nowdate = sDateFormat.format(new Date());
					try {
						if (ResourceService.getInstance().twoDateDistance(
								arr[2], nowdate, arr[1])) {

							codelist.add(map);
						} else {
							// Blanking a record that is not shown keeps it out of keptHistoryCodes
							// below.
							catarr[i] = "";
						}

						// The reference comparison matches the literal assigned just above; an
						// empty record from split never gets here, because its arr[3] throws
						// first.
						if (catarr[i] != "") {
							// The first kept record gets no leading separator: keeping A and C out
							// of "A|B|C" gives "A|C".
							if (keptHistoryCodes.compareTo("") == 0) {
								keptHistoryCodes = catarr[i];
							} else {
								keptHistoryCodes = keptHistoryCodes + "|" + catarr[i];
							}
						}
						// The stored string becomes only the records kept so far. Records that hit
						// ParseException are shown but never appended to keptHistoryCodes.
						ResourceService.getInstance().historyCodes = keptHistoryCodes;

					} catch (ParseException e) {
						e.printStackTrace();
						codelist.add(map);
					}
					}catch(Exception ex){
						//bypass any bad historyCodes
					}

				}
			}
		} else {
			// A single placeholder row whose document and detail columns are empty.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ItemTitle", getString(R.string.info_history_code_empty));
			map.put("ItemDocname", "");
			map.put("ItemText", "");
			codelist.add(map);
		}

		// The key array and the view id array pair up by index, so their order has to match.
		SimpleAdapter mSchedule = new SimpleAdapter(this, codelist,
				R.layout.history_code_listitem, new String[] { "ItemTitle",
						"ItemDocname", "ItemText" }, new int[] {
						R.id.ItemTitle, R.id.ItemDocname, R.id.ItemText });
		list.setAdapter(mSchedule);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {

	    case android.R.id.home:
	    	// Up navigation closes this screen and returns to whatever is beneath it.
	    	this.finish();
			break;
	    default:
            break;
	    }

		
		return super.onOptionsItemSelected(item);
	} 	
}
