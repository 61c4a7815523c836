/*
 * Opens modifier editing from whichever activity is current. From ScreenShowActivity it starts
 * ModActivity. When ModActivity is already showing, it refreshes that activity in place instead of
 * starting another. Any other activity is left as it is.
 */
package me.torvilix.epos.modifier;

import android.content.Context;
import android.content.Intent;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.ModActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class ModUI {
	private static ModUI instance;
	public static ModUI getInstance(){
		if(instance==null)
			instance = new ModUI();
		return instance;
	}
	
	public void showMod(){
		BaseActivity ba = ePOSApplication.currentActivity;
		if(ba instanceof ScreenShowActivity){
			ScreenShowActivity ssa = (ScreenShowActivity) ba; 
			Intent popup = new Intent(ssa, ModActivity.class);
			ssa.startActivity(popup);
		}else if(ba instanceof ModActivity){
			((ModActivity)ba).updateMods();
		}
	}
}
