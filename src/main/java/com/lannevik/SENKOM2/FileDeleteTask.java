package com.lannevik.SENKOM2;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells its DeleteCallback whether
 * the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback) {

		this.callback = callback;

	}

	@Override
	protected Boolean doInBackground(String... paths) {

		return new File(paths[0]).delete();

	}

	@Override
	protected void onPostExecute(Boolean deleted) {

		callback.onDeleted(deleted);

	}

}
