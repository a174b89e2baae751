/*
 * Keeps the bet-basket item in the main activity's toolbar menu badged with the current bet count.
 * A single lazily created instance registers itself on the EventBus, so each BetManagerEvent
 * re-runs update. initialise supplies the activity and menu and refreshes at once, and uninitalise
 * drops the menu so later updates do nothing.
 */
package com.welveren.accatracker.CustomViews;

import android.view.Menu;
import android.view.MenuItem;

import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.welveren.accatracker.Events.BetManagerEvent;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.betManager;

import de.greenrobot.event.EventBus;

public class toolbarCartHelper {
    private static toolbarCartHelper ourInstance = null;

    private Menu mMenu = null;
    private MainActivity mainActivity = null;

    /**
     * Registration happens only when the instance is created, so it receives events from the first
     * call onward.
     */
    public static toolbarCartHelper getInstance() {
        if(ourInstance==null) {
            ourInstance=new toolbarCartHelper();
            EventBus.getDefault().register(ourInstance);
        }
        return ourInstance;
    }

    public void initialise(MainActivity activity, Menu m) {
        mainActivity = activity;
        mMenu = m;
        update();
    }
    public void uninitalise() {
        // The activity reference is kept, but without a menu update does nothing until initialise
        // is called again.
        mMenu = null;
    }

    /**
     * Hides the badge at zero bets; otherwise draws a red badge with the count on the basket icon.
     * Does nothing without a menu, the basket item, the activity or its support action bar.
     */
    public void update() {
        if(mMenu!=null) {
            MenuItem mi = mMenu.findItem(R.id.action_betbasket);
            if(mi!=null) {
                if(mainActivity!=null) {
                    if(mainActivity.getSupportActionBar()!=null) {
                        if (betManager.getInstance().getBetCount() == 0) {
                            ActionItemBadge.hide(mi);
                        } else {
                            ActionItemBadge.update(mainActivity, mi, GoogleMaterial.Icon.gmd_shopping_basket, ActionItemBadge.BadgeStyles.RED, betManager.getInstance().getBetCount());
                        }
                    }
                }
            }
        }
    }
    public void onEvent(BetManagerEvent msg) {
        update();
    }
}
