package com.fennenix.maneledemanele;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks, so a station keeps whichever one runs in one field and cancels it.
 * The parameter is a URL string or an AssetFileDescriptor, so it is typed Object. A cancelled
 * task tells its listener nothing.
 */
abstract class InfoTask extends AsyncTask<Object, Void, Object> {
}
