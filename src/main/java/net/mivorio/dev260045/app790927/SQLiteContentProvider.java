/*
 * Abstract ContentProvider base holding one Boolean transaction flag per thread.
 */
package net.mivorio.dev260045.app790927;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
