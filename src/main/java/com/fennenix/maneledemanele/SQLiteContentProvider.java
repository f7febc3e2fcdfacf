/*
 * Abstract ContentProvider base whose only member is a per-thread Boolean flag.
 */
package com.fennenix.maneledemanele;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
