/*
 * Takes an IDType and a Long as an android Pair and keeps both parts in fields; call returns 1 and
 * getType reports SET_GENERIC_SP_ID.
 */
package me.torvilix.epos.service.db.callable;

import android.util.Pair;

import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.service.db.IDType;

public class IDSetter implements IDBCallable<Pair<IDType, Long>, Long> {


	private IDType idType;
	private Long value;

	public IDSetter() {

	}
	@Override
	public DBServiceType getType() {
		return DBServiceType.SET_GENERIC_SP_ID;
	}

	@Override
	public void setInput(Pair<IDType, Long> param) {
		this.idType = param.first;
		this.value = param.second;
	}

	@Override
	public Long call() {
		return 1L;
	}

}
