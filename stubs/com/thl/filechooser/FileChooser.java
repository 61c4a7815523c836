// Stand-in for the thl FileChooser (not served on Maven Central): a dialog listing the folders
// (and, when asked, the files of the chosen type) under external storage; a tap on a folder opens
// it, the done button (or a tap on a file) hands the chosen path to the listener.
package com.thl.filechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooser {
	public interface FileChoosenListener {
		void onFileChoosen(String choosenFile);
	}

	private final Activity activity;
	private FileChoosenListener listener;
	private String title = "";
	private String doneText = "OK";
	private String chooseType = "type_folder";
	private boolean showFile;

	public FileChooser(Activity activity, FileChoosenListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void setBackIconRes(int res) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDoneText(String doneText) {
		this.doneText = doneText;
	}

	public void setFileChoosenListener(FileChoosenListener listener) {
		this.listener = listener;
	}

	public void setChooseType(String chooseType) {
		this.chooseType = chooseType;
	}

	public void showFile(boolean showFile) {
		this.showFile = showFile;
	}

	public void open() {
		show(Environment.getExternalStorageDirectory());
	}

	private void show(final File dir) {
		File[] all = dir.listFiles();
		final List<File> entries = new ArrayList<>();
		if (all != null) {
			Arrays.sort(all);
			for (File f : all) {
				if (f.isDirectory() || (showFile && matches(f))) entries.add(f);
			}
		}
		String[] names = new String[entries.size()];
		for (int i = 0; i < names.length; i++) names[i] = entries.get(i).getName();
		AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title + "\n" + dir.getAbsolutePath())
				.setItems(names, (d, which) -> {
					File f = entries.get(which);
					if (f.isDirectory()) show(f);
					else listener.onFileChoosen(f.getAbsolutePath());
				});
		if (chooseType.equals("type_folder")) {
			b.setPositiveButton(doneText, (d, w) -> listener.onFileChoosen(dir.getAbsolutePath()));
		}
		b.setNegativeButton("Cancel", null).show();
	}

	private boolean matches(File f) {
		return !chooseType.startsWith("type_") || chooseType.equals("type_folder")
				|| f.getName().toLowerCase().endsWith("." + chooseType.substring(5));
	}
}
