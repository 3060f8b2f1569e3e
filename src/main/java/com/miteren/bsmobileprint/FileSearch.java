package com.miteren.bsmobileprint;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the folders of the device's storage. A tapped folder is entered, ".." or Back goes up,
 * and a tapped file is returned as the result's data (a file Uri). Back at the storage root
 * cancels.
 */
public class FileSearch extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private File root = Environment.getExternalStorageDirectory();
	private File current;
	private List<File> entries = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_search);
		getSupportActionBar().setTitle(R.string.btnTextPrint);
		((ListView) findViewById(R.id.fileList)).setOnItemClickListener(this);
		showFolder(root);
	}

	// Lists a folder sorted by name, with ".." (its parent) first below the storage root.
	private void showFolder(File folder) {
		current = folder;
		entries.clear();
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			entries.addAll(Arrays.asList(files));
		}
		List<String> names = new ArrayList<String>();
		for (File f : entries) {
			names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		if (!folder.equals(root)) {
			entries.add(0, folder.getParentFile());
			names.add(0, "..");
		}
		((TextView) findViewById(R.id.currentPath)).setText(folder.getAbsolutePath());
		((ListView) findViewById(R.id.fileList)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = entries.get(position);
		if (file.isDirectory()) {
			showFolder(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (current.equals(root)) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			showFolder(current.getParentFile());
		}
	}
}
