package com.lordavia.videomp3converter.image;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: doInBackground runs off the UI thread and onPostExecute
 * gets its result on the UI thread. execute runs tasks one after another, so results arrive in
 * the order the tasks were started.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
