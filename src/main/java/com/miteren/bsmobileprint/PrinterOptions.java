/*
 * Edits the print settings held in the ResourceService singleton. These are four spinners (color,
 * duplex, paper size, timeout), a copy counter, a collate checkbox and a row that opens
 * UserAuthority. Each widget change writes straight into a current* field of the service. drawData
 * pushes those fields back into the widgets on create and whenever a launched activity returns.
 * The fields, together with the copy count, printer and user auth, are saved to the
 * MiterenMobilePrint preferences only when the screen is left by home or back.
 */
package com.miteren.bsmobileprint;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miteren.bsmobileprint.service.ResourceService;

/**
 * 列印設定
 * @ClassName : PrinterOptions
 *
 */
public class PrinterOptions extends ActionBarActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener {

	private ActionBar actionBar;
	public ProgressDialog pBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_options);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true); // 設置返回鍵顯示
		actionBar.setTitle(R.string.print_config);

		// 色彩
		Spinner dropdownColor = (Spinner) findViewById(R.id.dropdownColor);
		// Each spinner's entries come from a string-array resource. The stored setting is the text
		// of the chosen entry, and drawData later selects the position the service returns for the
		// current value.
		ArrayAdapter<CharSequence> adapterColor = ArrayAdapter
				.createFromResource(this, R.array.colorEntries,
						R.layout.custom_simple_spinner);
		adapterColor
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdownColor.setAdapter(adapterColor);
		dropdownColor.setOnItemSelectedListener(this);

		// 單雙面
		Spinner dropdownDuplex = (Spinner) findViewById(R.id.dropdownDuplex);
		ArrayAdapter<CharSequence> adapterDuplex = ArrayAdapter
				.createFromResource(this, R.array.duplexEntries,
						R.layout.custom_simple_spinner);
		adapterDuplex
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdownDuplex.setAdapter(adapterDuplex);
		dropdownDuplex.setOnItemSelectedListener(this);

		// 紙張大小
		Spinner dropdownPaperSize = (Spinner) findViewById(R.id.dropdownPaperSize);
		ArrayAdapter<CharSequence> adapterPaperSize = ArrayAdapter
				.createFromResource(this, R.array.paperSizeEntries,
						R.layout.custom_simple_spinner);
		adapterPaperSize
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdownPaperSize.setAdapter(adapterPaperSize);
		dropdownPaperSize.setOnItemSelectedListener(this);

		// 超時時間
		Spinner dropdownTimeout = (Spinner) findViewById(R.id.dropdownTimeOut);
		ArrayAdapter<CharSequence> adapterTimeOut = ArrayAdapter
				.createFromResource(this, R.array.timeOutEntries,
						R.layout.custom_simple_spinner);
		adapterTimeOut
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdownTimeout.setAdapter(adapterTimeOut);
		dropdownTimeout.setOnItemSelectedListener(this);

		// 使用者驗證
		LinearLayout layoutAuth = (LinearLayout) findViewById(R.id.Auth);
		layoutAuth.setOnClickListener(this);

		// 列印張數(按鈕事件)
		ImageView plus = (ImageView) findViewById(R.id.plus);
		plus.setOnClickListener(this);
		ImageView minus = (ImageView) findViewById(R.id.minus);
		minus.setOnClickListener(this);
		TextView txtCopies = (TextView) findViewById(R.id.txtCopies);
		txtCopies.setText(String.valueOf(ResourceService.getInstance().currentCopy));

		// 校對
		CompoundButton chkCollate = (CompoundButton) findViewById(R.id.chkCollate);
		chkCollate.setOnCheckedChangeListener(this);
		// The listeners are attached before drawData applies the stored values, so drawData's
		// setSelection and setChecked calls can also run the listeners, which write the same
		// values back.
		drawData();
	}

	// ==========按下left-->back==========
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Saves before finishing, so the preferences hold the latest choices.
			submitResource();
			finish();
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// ==========按下back==========
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed() finishes the activity, but the save still runs because finishing
		// only takes effect after this method returns.
		submitResource();
	}

	// ==========Spinner改變值監聽==========
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The selected entry's text, not its position, is stored in the service field that matches
		// the spinner's id. Selections made by drawData arrive here too.
		Spinner dropdown = (Spinner) findViewById(parent.getId());
		switch (parent.getId()) {
		case R.id.dropdownColor: {
			ResourceService.getInstance().currentColor = dropdown
					.getSelectedItem().toString();
			break;
		}
		case R.id.dropdownPaperSize: {
			ResourceService.getInstance().currentPaperSize = dropdown
					.getSelectedItem().toString();
			break;
		}
		case R.id.dropdownDuplex: {
			ResourceService.getInstance().currentDuplex = dropdown
					.getSelectedItem().toString();
			break;
		}
		case R.id.dropdownTimeOut: {
			ResourceService.getInstance().currentTimeOut = dropdown
					.getSelectedItem().toString();
			break;
		}
		}

	}

	// ==========畫設定資料==========
	private void drawData() {
		// 色彩
		Spinner dropdownColor = (Spinner) findViewById(R.id.dropdownColor);
		dropdownColor.setSelection(ResourceService.getInstance()
				.getCurrentColorPosition(this));

		// 單雙面
		Spinner dropdownDuplex = (Spinner) findViewById(R.id.dropdownDuplex);
		dropdownDuplex.setSelection(ResourceService.getInstance()
				.getCurrentDuplexPosition(this));

		// 紙張大小
		Spinner dropdownPaperSize = (Spinner) findViewById(R.id.dropdownPaperSize);
		dropdownPaperSize.setSelection(ResourceService.getInstance()
				.getCurrentPaperSizePosition(this));

		// 超時時間
		Spinner dropdownTimeOut = (Spinner) findViewById(R.id.dropdownTimeOut);
		dropdownTimeOut.setSelection(ResourceService.getInstance()
				.getCurrentTimeOutPosition(this));

		// 校對
		CompoundButton chkCollate = (CompoundButton) findViewById(R.id.chkCollate);
		// Only the string "1" (compared ignoring case) checks the box; any other value, such as
		// "0", unchecks it.
		if (ResourceService.getInstance().currentCollate.compareToIgnoreCase(
				"1") == 0) {
			chkCollate.setChecked(true);
		} else {
			chkCollate.setChecked(false);
		}

		// 使用者驗證
		TextView CurrentAuthority = (TextView) findViewById(R.id.CurrentAuthority);
		// When userAuth is "YES" in any case, the row shows the user name, or the userauthority
		// prompt if the name's text is empty. Otherwise it shows the releasecodeprint text.
		if (ResourceService.getInstance().userAuth
				.compareToIgnoreCase("YES") == 0) {
			if ("".equals(String.valueOf(ResourceService.getInstance().userName))) {
				CurrentAuthority.setText(getResources().getString(
						R.string.userauthority));
			} else {
				CurrentAuthority.setText(String.valueOf(ResourceService.getInstance().userName));
			}
		} else {
			CurrentAuthority.setText(R.string.releasecodeprint);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		try {
			// Redraws all settings after any launched activity returns. An exception from the
			// redraw is caught and only a short toast is shown.
			drawData();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "xxx", Toast.LENGTH_SHORT)
					.show();
		}

		// Request code 0 is the one onClick uses for UserAuthority; this branch sets the authority
		// text again by the same rules as drawData.
		switch (requestCode) {
		case 0:
			TextView CurrentAuthority = (TextView) findViewById(R.id.CurrentAuthority);
			if (ResourceService.getInstance().userAuth
					.compareToIgnoreCase("YES") == 0) {
				if ("".equals(String.valueOf(ResourceService.getInstance().userName))) {
					CurrentAuthority.setText(getResources().getString(
							R.string.userauthority));
				} else {
					CurrentAuthority.setText(String.valueOf(ResourceService.getInstance().userName));
				}
			} else {
				CurrentAuthority.setText(R.string.releasecodeprint);
			}
			break;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// When nothing is selected, the spinner is cleared and its service field is set to null.
		// submitResource then passes that null to putString, which removes that preference key.
		Spinner dropdown = (Spinner) findViewById(parent.getId());
		dropdown.setSelection(-1);
		switch (parent.getId()) {
		case R.id.dropdownColor: {
			ResourceService.getInstance().currentColor = null;
			break;
		}
		case R.id.dropdownPaperSize: {
			ResourceService.getInstance().currentPaperSize = null;
			break;
		}
		case R.id.dropdownDuplex: {
			ResourceService.getInstance().currentDuplex = null;
			break;
		}
		case R.id.dropdownTimeOut: {
			ResourceService.getInstance().currentTimeOut = null;
			break;
		}
		}
	}

	// ==========儲存設定==========
	private void submitResource() {
		TextView view = (TextView) findViewById(R.id.txtCopies);
		// Copies fall back to 1 when the text is not an integer.
		int copy = 1;
		try {
			copy = Integer.parseInt(view.getText().toString());
		} catch (NumberFormatException e) {
			// do nothing.
		}
		// The parsed count goes to the service as well as to preferences, so the next time this
		// screen opens, txtCopies starts from it.
		ResourceService.getInstance().currentCopy = copy;

		// All keys go into one editor and are stored together by the single commit below.
		SharedPreferences storage = getSharedPreferences("MiterenMobilePrint",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();

		editor.putString("DEFAULT_COPY", String.valueOf(copy));
		editor.putString("DEFAULT_COLOR",
				ResourceService.getInstance().currentColor);
		editor.putString("DEFAULT_DUPLEX",
				ResourceService.getInstance().currentDuplex);
		editor.putString("DEFAULT_TIMEOUT",
				ResourceService.getInstance().currentTimeOut);
		editor.putString("DEFAULT_PAPERSIZE",
				ResourceService.getInstance().currentPaperSize);
		editor.putString("DEFAULT_PRINTER",
				ResourceService.getInstance().currentPrinter);
		editor.putString("USER_AUTH",
				ResourceService.getInstance().userAuth);
		editor.putString("DEFAULT_COLLATE",
				ResourceService.getInstance().currentCollate);
		editor.commit();
	}

	// ==========按鈕事件==========
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.minus: {
			TextView txtCopy2 = (TextView) findViewById(R.id.txtCopies);
			// Minus never goes below 1: 3 becomes 2, and 1 stays 1. Both buttons parse the current
			// text, so it must hold an integer.
			int copies = Integer.parseInt(txtCopy2.getText().toString());
			if (copies > 1) {
				copies -= 1;
			}
			txtCopy2.setText(String.valueOf(copies));
			break;
		}
		case R.id.plus: {
			TextView txtCopy = (TextView) findViewById(R.id.txtCopies);
			int copies = Integer.parseInt(txtCopy.getText().toString());
			// Plus has no upper limit: 5 becomes 6.
			txtCopy.setText(String.valueOf(copies + 1));
			break;
		}
		case R.id.Auth: {
			Intent intent = new Intent();
			intent.setClass(this, UserAuthority.class);
			// Started for a result with request code 0, so onActivityResult refreshes the
			// authority text when UserAuthority returns.
			startActivityForResult(intent, 0);
			break;
		}
		}
	}

	// ==========CheckBox事件==========
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.chkCollate: {
			// Collate is kept in the service as "1" or "0", the form that drawData reads and
			// submitResource saves.
			ResourceService.getInstance().currentCollate = isChecked ? "1"
					: "0";
			break;
		}
		}
	}
}
