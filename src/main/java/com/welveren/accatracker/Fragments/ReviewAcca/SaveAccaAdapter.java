/*
 * Shows a single header card for saving an accumulator, with the expected returns, a bookmaker
 * logo loaded through Fresco, and two tappable name suggestions above an editable name field.
 * onBindViewHolder keeps the bound widgets in adapter fields, so the owning SaveAccaFragment can
 * read the typed name through getAccaName. Taps on the card go back to that fragment through the
 * holder's adapter reference. The bet count and any stored basket name come from the betManager
 * singleton.
 */
package com.welveren.accatracker.Fragments.ReviewAcca;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.bet;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.bookieOdds;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveAccaAdapter extends RecyclerView.Adapter<SaveAccaAdapter.ViewHolder> {
    public static final String BOOKIE_IMAGE_URL = "http://static.betapp.example/tracker/bookmaker/";

    static final int VIEWTYPE_HEADER = 1;

    /**
     * onCreateViewHolder must set adapter before the card can be clicked, because onClick reaches
     * the fragment through it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public int type;
        public SaveAccaAdapter adapter;

        public View mMatchCardView;

        public ViewHolder(View v) {
            super(v);
            mMatchCardView = v;
            v.setOnClickListener(this);
        }

        public View getView() {
            return mMatchCardView;
        }

        @Override
        public void onClick(View view) {
            // Forwards the row position to the fragment's didTapRow.
            adapter.mFragment.didTapRow(getPosition());
        }
    }
    @Override
    public int getItemViewType(int position) {
        // Every position reports the header type, which matches the single row from getItemCount.
        return VIEWTYPE_HEADER;
    }

    protected Float mReturns = 0.0f;
    protected bookieOdds mBookieOdds = null;
    /**
     * Bound in onBindViewHolder and null until the first bind, which getAccaName treats as no
     * name.
     */
    protected EditText mEditAccaName;
    protected TextView mtvSuggestion1, mtvSuggestion2;
    protected SaveAccaFragment mFragment;

    public SaveAccaAdapter(SaveAccaFragment fragment, bookieOdds theBookieOdds, Float returns) {
        mReturns = returns;
        mBookieOdds = theBookieOdds;
        mFragment = fragment;
    }

    public String getAccaName()
    {
        // Before any bind this returns "NoName", which has six characters and so passes the
        // fragment's three-character name check.
        return mEditAccaName == null ? "NoName" : mEditAccaName.getText().toString();
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_saveacca_header, parent, false);

        ViewHolder vh = new ViewHolder(v);
        vh.type = VIEWTYPE_HEADER;
        vh.adapter = this;

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The views are looked up on each bind and kept in fields, so the touch listeners and
        // getAccaName always refer to the card's current widgets.
        TextView tvReturns = (TextView)holder.itemView.findViewById(R.id.returns);
        mtvSuggestion1 = (TextView)holder.itemView.findViewById(R.id.textSuggestion1);
        mtvSuggestion2 = (TextView)holder.itemView.findViewById(R.id.textSuggestion2);
        mEditAccaName = (EditText)holder.itemView.findViewById(R.id.editAccaName);

        SimpleDraweeView iv = (SimpleDraweeView)  holder.itemView.findViewById(R.id.bookielogo);
        String imageURL = "";

        //suggestion 1 is just the date
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd");
        String dateString = sdf.format(new Date());
        mtvSuggestion1.setText(dateString);

        //suggestion 2 - the match title if single, otherwise "Double",
        //"Treble" or "<count>x" followed by the date
        if (betManager.getInstance().getBetCount() == 1)
        {
            bet b = betManager.getInstance().getBet(0);
            mtvSuggestion2.setText(b.match_title);
        }
        else
        {
            String betDesc;
            // With 2 bets this gives "Double " plus the date and with 3 "Treble " plus the date,
            // while 5 bets fall through to the count format and give "5x " plus the date.
            if (betManager.getInstance().getBetCount() == 2)
                betDesc = "Double";
            else if (betManager.getInstance().getBetCount() == 3)
                betDesc = "Treble";
            else
                betDesc = String.format("%dx", betManager.getInstance().getBetCount());

            String s = String.format("%s %s", betDesc, dateString);
            mtvSuggestion2.setText(s);
        }

        // Two decimals after a pound sign, so 12.5 is shown as £12.50.
        tvReturns.setText(String.format("£%.2f", mReturns));

        //build the bookmaker logo url from the bookmaker name
        if (mBookieOdds != null)
        {
            // A name such as "Some Bookie" becomes some_bookie, giving some_bookie.png after the
            // base path. Without odds, imageURL stays empty and an empty Uri is given to the
            // controller.
            String bookMakerName = mBookieOdds.bookmaker.bookmaker_name;
            bookMakerName = bookMakerName.toLowerCase();
            bookMakerName = bookMakerName.replace(" ", "_");
            imageURL = String.format("%s%s.png", BOOKIE_IMAGE_URL, bookMakerName);
        }

        Uri uri = Uri.parse(imageURL);
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .build();
        iv.setController(controller);

        //assign touch listener to suggestion
        //when the touch is released, copy the suggestion into the acca name
        mtvSuggestion1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release copies the suggestion into the name field, and returning true
                // consumes every touch event on the suggestion.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    TextView tv = (TextView) v;
                    mEditAccaName.setText(tv.getText());
                }

                return true;
            }
        });

        mtvSuggestion2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    TextView tv = (TextView) v;
                    mEditAccaName.setText(tv.getText());
                }

                return true;
            }
        });


        // This runs after the suggestions are set, so a stored basket name replaces whatever the
        // name field held.
        if (betManager.getInstance().getBasketName() != null)
        {
            //there is a basket name - use it!
            mEditAccaName.setText(betManager.getInstance().getBasketName());

        }

    }
    @Override
    public int getItemCount() {
        // There is only ever one card, so every bind works with position 0.
        return 1;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }


}
