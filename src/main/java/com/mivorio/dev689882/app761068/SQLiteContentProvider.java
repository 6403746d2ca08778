/*
 * Abstract ContentProvider base that keeps a per-thread Boolean in a ThreadLocal.
 */
package com.mivorio.dev689882.app761068;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> inTransaction=new ThreadLocal<Boolean>();
}
