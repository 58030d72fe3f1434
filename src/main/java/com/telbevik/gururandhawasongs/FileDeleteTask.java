package com.telbevik.gururandhawasongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onResult(boolean success);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; false when the file is absent or cannot be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Runs on the main thread.
		listener.onResult(success);
	}
}
