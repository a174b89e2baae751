package com.welveren.accatracker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.welveren.accatracker.Fragments.ReviewAcca.PlaceBetFragment;
import com.welveren.accatracker.Fragments.ReviewAcca.ReviewAccaFragment;
import com.welveren.accatracker.Fragments.ReviewAcca.SaveAccaFragment;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.bookieOdds;
import com.welveren.accatracker.model.bookmaker;

/**
 * The bet slip, started from the basket item: its own toolbar as the action bar and one screen at
 * a time in R.id.container, the review list first, then placing and saving the bet on the back
 * stack.
 */
public class ReviewAccaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_acca);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ReviewAccaFragment.newInstance())
                    .commit();
        }
    }

    public void openSaveAccaFragment(PlaceBetFragment fragment, bookieOdds selected, boolean noBookie, Float returns, boolean placeBet, float stake) {
        // With no bookmaker chosen the acca is saved against "Others" at the slip's own odds.
        if (selected == null) {
            selected = new bookieOdds();
            selected.bookmaker = new bookmaker();
            selected.bookmaker.bookmaker_id = bookmaker.OTHER_BOOKMAKER_ID;
            selected.bookmaker.bookmaker_name = bookmaker.OTHER_BOOKMAKER_NAME;
            selected.odds = betManager.getInstance().getOddsList();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SaveAccaFragment.newInstance(selected, noBookie, returns, placeBet, stake))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Opens the saved acca's bet slip link, then closes the bet slip.
     */
    public void finish(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        finish();
    }
}
