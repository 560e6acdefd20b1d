/*
 * Lets the user browse external storage and pick an image file, then reports the choice by
 * broadcast. onCreate sets up the screen and calls refreshList with null, which lists the external
 * storage root. refreshList filters, sorts and adds navigation rows, then installs a fresh
 * FileAdapter. onItemClick either calls refreshList again for a directory row or, for a file,
 * broadcasts the IMAGE_SELECTED action with the path in the imagePath extra and finishes. FileData
 * carries the label each row shows, and ViewWrapper caches a row's child views so reused rows skip
 * repeated lookups.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectIconFromSdActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	ListView list;

	Button btnOk,btnCancel;
	/**
	 * Holds the adapter built by the latest refreshList; onItemClick reads rows from it, so it
	 * must be replaced whenever the list view's adapter is.
	 */
	FileAdapter mAdapter;

	TextView lblTitle;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		setContentView(R.layout.filechoser);
		lblTitle=(TextView)findViewById(R.id.lblTitle);
		btnOk=(Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		btnCancel=(Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		list=(ListView)findViewById(R.id.list);
		list.setOnItemClickListener(this);

		lblTitle.setText("Select image:");

		// Only Cancel is handled in onClick, so OK is hidden and picking happens by tapping a file
		// row.
		btnOk.setVisibility(View.GONE);

		refreshList(null);
	}

	/**
	 * A null path means the external storage root, and a path that no longer exists falls back to
	 * that root as well.
	 */
	private void refreshList(String pathName) {
		if (pathName == null)
			pathName = Environment.getExternalStorageDirectory().getAbsolutePath();

		File pathF = new File(pathName);
		
		if (!pathF.exists())
			pathF = Environment.getExternalStorageDirectory();

		// Keeps directories and names ending in .jpg, .png or .bmp, compared in lowercase so
		// "PHOTO.JPG" passes; listFiles returns null when the path is not a readable directory,
		// which leaves only the navigation rows.
		File [] files = pathF.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				String fName = f.getName().toLowerCase();
				boolean accept = fName.endsWith(".jpg") || fName.endsWith(".png") || fName.endsWith(".bmp");
				accept = accept || f.isDirectory();
				return accept;
			}
		});

		ArrayList<FileData> items = new ArrayList<FileData>();

		if (files != null)
			for (File f : files)
				items.add(new FileData(f.getAbsolutePath()));

		// Directories sort before files, and within each group names compare case-insensitively: a
		// folder "b" with files "c.jpg" and "A.png" becomes b, A.png, c.jpg.
		Collections.sort(items, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if ((f1.isFile() && f2.isFile()) || (f1.isDirectory() && f2.isDirectory()))
					return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
				else if (f1.isDirectory())
					return -1;
				else
					return 1;
			}			
		});

		// Include parent dir if there is one...
		File parent = pathF.getParentFile();
		if (parent != null) {
			FileData p = new FileData(parent.getAbsolutePath(), "[Up]");
			items.add(0, p);
		}

		// Include root folder to top...
		if (!"/".equals(pathName)) {
			FileData p = new FileData("/", "[Root]");
			items.add(0, p);
		}

		mAdapter = new FileAdapter(this, R.layout.filechooser_row, items);

		list.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Navigation rows are FileData pointing at real directories, so [Root] and [Up] take the
		// same isDirectory path as ordinary folders.
		File file = mAdapter.getItem(pos);

		if (file.isDirectory())
			refreshList(file.getAbsolutePath());
		else {
			Intent res = new Intent("com.pelnevio.VisualShell.action.IMAGE_SELECTED");
			res.putExtra("imagePath", file.getAbsolutePath());
			sendBroadcast(res);
			SelectIconFromSdActivity.this.finish();
		}
	}	
	
	
	private class FileData extends File {
		/**
		 * Text shown for the row; for [Root] and [Up] it also selects the row's icon in getView.
		 */
		String displayName = null;

		public FileData(String path) {
			super(path);
			displayName = super.getName();
		}

		public FileData(String path, String displayName) {
			super(path);
			this.displayName = displayName;
		}
	}

	private class FileAdapter extends ArrayAdapter<FileData> {	
		int _layout;

		public FileAdapter(Context context, int textViewResourceId, List<FileData> objects) {
			super(context, textViewResourceId, objects);
			_layout = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileData f = getItem(position);
			String name = f.displayName;

			View row = convertView;
			ViewWrapper wrapper;

			// convertView is null until the list has a row to reuse; a new row stores its
			// ViewWrapper in the tag so later calls reuse the cached child views.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(_layout, null);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) row.getTag();
			}

			wrapper.txtFileName.setText(name);

			if (f.isDirectory()) {
				if (f.displayName.equals("[Root]"))
					wrapper.icon.setImageResource(R.drawable.ic_home);
				else if (f.displayName.equals("[Up]"))
					wrapper.icon.setImageResource(android.R.drawable.arrow_up_float);
				else
					wrapper.icon.setImageResource(android.R.drawable.toast_frame);
			} else {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// A sample size of 4 decodes at a quarter of the width and height, so a 1600x1200
				// photo becomes a 400x300 thumbnail; if decoding fails the decoder returns null
				// and the icon is cleared.
				opt.inSampleSize = 4;
				wrapper.icon.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath(), opt));
			}
						
			// Resource id 0 leaves the check image empty on every row.
			wrapper.chk.setImageResource(0);

			return row;
		}
	}

	private class ViewWrapper {
		public TextView txtFileName;
		public ImageView icon;
		public ImageView chk;

		public ViewWrapper(View parent) {
			if (txtFileName == null) txtFileName = (TextView)parent.findViewById(R.id.txtFileName);
			if (icon == null) icon = (ImageView)parent.findViewById(R.id.icon);
			if (chk == null) chk = (ImageView)parent.findViewById(R.id.imgChk);
		}
	}



	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btnCancel:
			finish();
			break;
		}		
	}	
}
