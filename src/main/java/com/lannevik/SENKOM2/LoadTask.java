package com.lannevik.SENKOM2;

import android.os.AsyncTask;

/**
 * The players' cancellable track info task: a stream's status page, or the tags of an asset or URL
 * track. The players keep the running one to cancel it.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
