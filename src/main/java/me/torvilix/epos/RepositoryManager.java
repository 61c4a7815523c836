/*
 * Keeps one lazily created shared instance that holds an Activity.
 */
package me.torvilix.epos;

import android.app.Activity;

import me.torvilix.epos.data.Order;

public class RepositoryManager {
	
	private static RepositoryManager instance;
	
	/**
	 * Only the first call's Activity is kept; later calls ignore their argument.
	 */
	public static RepositoryManager getInstance(Activity context){
		if(instance==null) instance = new RepositoryManager(context);
		return instance;
	}
	
	private Activity context;
	
	public RepositoryManager(Activity context){
		this.context = context;
	}

	public void saveDB(final Order order) {
	}

	public void saveOrder(final Order order) {

	}

}
