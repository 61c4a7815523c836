/*
 * Opens the system airplane mode settings screen and keeps the back key usable while it is open,
 * on a device whose navigation keys and bar are driven through IDAL. onCreate saves the current
 * key and bar state with tempEnableNavBar, enables back and shows the bar. It then starts the
 * settings screen for result with request code 1. When that screen returns, onActivityResult calls
 * resetNavBar to restore the saved state and closes the activity.
 */
package eft.com.eftservicelib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pax.dal.IDAL;
import com.pax.dal.entity.ENavigationKey;
import com.pax.neptunelite.api.NeptuneLiteUser;

public class AirplaneActivity extends Activity {

    public boolean airplaneModeEnabled=false;
    /**
     * Snapshot taken by tempEnableNavBar and replayed by resetNavBar; these stay false until the
     * snapshot is taken.
     */
    private boolean backEnabled=false;
    private boolean homeEnabled=false;
    private boolean recentEnabled=false;
    private boolean navBarVisible=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            IDAL dal = NeptuneLiteUser.getInstance().getDal(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        tempEnableNavBar(true, false, false);

        Intent intent = new Intent (android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 is the value onActivityResult checks before restoring the navigation
        // state.
        startActivityForResult(intent,1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code leaves the navigation state as changed and the activity open.
        if (requestCode==1){
            resetNavBar();
            finish();
        }

    }

    /**
     * Reports false when the DAL call throws, so a snapshot taken then would make resetNavBar turn
     * that key off.
     */
    private boolean checkNavigationKey(ENavigationKey key){
        boolean keyEnabled=false;
        try {
            IDAL dal = NeptuneLiteUser.getInstance().getDal(this);
            if (dal.checkNavigationKeyEnabled(key))
                keyEnabled=true;

        }catch (Exception e){
            e.printStackTrace();
        }
        return keyEnabled;
    }

    /**
     * Returns false only when getting the DAL or changing the key throws; the callers here ignore
     * the result.
     */
    private boolean enableNavigationKey(ENavigationKey key, boolean enable){
        boolean result=true;

        try {
            IDAL dal = NeptuneLiteUser.getInstance().getDal(this);
            dal.enableNavigationKey(key, enable);
        }catch (Exception e){

            e.printStackTrace();
            result=false;
        }
        return result;

    }

    public boolean showNavigationBar(){
        boolean result=true;
        try {
            IDAL dal = NeptuneLiteUser.getInstance().getDal(this);
            dal.showNavigationBar();
        }catch (Exception e){
            result=false;
        }
        return result;
    }

    public boolean hideNavigationBar(){
        boolean result=true;

        try {
            IDAL dal = NeptuneLiteUser.getInstance().getDal(this);
            dal.hideNavigationBar();
        }catch (Exception e){
            e.printStackTrace();
            result=false;
        }
        return result;
    }

    private boolean checkNavigationBar(){
        boolean result=false;

        try {
            IDAL dal = NeptuneLiteUser.getInstance().getDal(this);
            result = dal.checkNavigationBarVisible();
        }catch (Exception e){
            e.printStackTrace();
            result=false;
        }
        return result;
    }

    /**
     * Must run before resetNavBar, because it records the state that resetNavBar restores. Keys
     * not requested keep their current setting rather than being disabled. The bar is shown when
     * at least one key is requested and hidden otherwise; for example, (true, false, false)
     * enables back and shows the bar.
     */
    public boolean tempEnableNavBar(boolean backKey, boolean homeKey, boolean recentKey){
        //save current settings
        backEnabled = checkNavigationKey(ENavigationKey.BACK);
        homeEnabled = checkNavigationKey(ENavigationKey.HOME);
        recentEnabled = checkNavigationKey(ENavigationKey.RECENT);
        navBarVisible= checkNavigationBar();

        //set new
        if (backKey)
            enableNavigationKey(ENavigationKey.BACK, true);
        if (homeKey)
            enableNavigationKey(ENavigationKey.HOME, true);
        if (recentKey)
            enableNavigationKey(ENavigationKey.RECENT, true);
        if (backKey|homeKey|recentKey)
            showNavigationBar();
        else
            hideNavigationBar();

        return true;
    }

    /**
     * Returns true even when a DAL call fails. Called without a prior tempEnableNavBar, it
     * disables all three keys and hides the bar.
     */
    public boolean resetNavBar(){
            //restore old settings
            enableNavigationKey(ENavigationKey.BACK, backEnabled);
            enableNavigationKey(ENavigationKey.HOME, homeEnabled);
            enableNavigationKey(ENavigationKey.RECENT, recentEnabled);
            if (navBarVisible)
                showNavigationBar();
            else
                hideNavigationBar();
            return true;

    }
}
