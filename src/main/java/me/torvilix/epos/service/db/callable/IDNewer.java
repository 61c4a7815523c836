/*
 * Hands out the next value of an IDType counter through SPIDUtils by reading the counter, adding
 * one and writing it back.
 */
package me.torvilix.epos.service.db.callable;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;

public class IDNewer implements IDBCallable<IDType, Long> {


	private IDType idType;

	public IDNewer() {

	}

	@Override
	public DBServiceType getType() {
		return DBServiceType.NEW_GENERIC_SP_ID;
	}


	@Override
	public void setInput(IDType param) {
		this.idType = param;
	}

	@Override
	public Long call() {
		long current = SPIDUtils.getInstance().getIDForTag(idType.getTag());
		long newid = current + 1;
		SPIDUtils.getInstance().setIDForTag(idType.getTag(), newid);
		// Z numbers are returned raw; every other type is offset by BASE_ID. For example, a stored
		// 6 saves 7 and returns 7 + BASE_ID.
		if(idType == IDType.Z) {
			return newid ;
		}
		return newid + ePOSApplication.BASE_ID;
	}
}
