/*
 * Abstract ContentProvider base whose only own member is a per-thread Boolean, inTransaction.
 */
package com.fenvanix.mississippiusa;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
