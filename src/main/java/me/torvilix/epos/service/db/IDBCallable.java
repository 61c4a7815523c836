/*
 * Unit of database work: setInput supplies the input, then call runs it.
 */
package me.torvilix.epos.service.db;

import java.util.concurrent.Callable;

public interface IDBCallable<I, T> extends Callable {
	public void setInput(I param);
	public T call() throws Exception;
	public DBServiceType getType();

}
