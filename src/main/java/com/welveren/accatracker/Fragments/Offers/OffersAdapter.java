/*
 * Feeds a RecyclerView with offer cards from an offerContainer, showing either the new-customer or
 * the existing-customer list chosen at construction. Each mode keeps its own set of expanded
 * positions. A tap toggles the position in the current mode's set and asks the fragment to redraw
 * that item, so getItemViewType picks an expanded or collapsed type, which selects the
 * card_offer_max or card_offer_min layout. With no container, or one reporting zero offers, a
 * single empty card is shown. Expanded cards also bind a description and a redeem button that
 * opens the offer's URL in a browser.
 */
package com.welveren.accatracker.Fragments.Offers;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.offer;
import com.welveren.accatracker.model.offerContainer;

import java.util.ArrayList;

public class OffersAdapter  extends RecyclerView.Adapter<OffersAdapter.ViewHolder> {

    // the holder for each view.
    // For each item in the list, we need to make an associated view item
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View mCardView;
        public int viewType;
        public OffersAdapter adapter;

        public ViewHolder(View v, int viewType) {
            super(v);
            mCardView = v;
            this.viewType = viewType;
            v.setOnClickListener(this);
        }

        public View getView() {
            return mCardView;
        }


        @Override
        public void onClick(View view) {
            adapter.didTapRow(getPosition());
        }

    }

    public OffersFragment mFragment;

    public Integer mMatchID;
    private offerContainer mOffers = null;
    private ArrayList<offer> mExistingOffers = null;
    private ArrayList<offer> mNewOffers = null;
    /**
     * Positions currently expanded, one list per mode, so switching mode does not share expansion
     * state.
     */
    private ArrayList<Integer> mOffersNewExpanded = new ArrayList<Integer>();
    private ArrayList<Integer> mOffersExistingExpanded = new ArrayList<Integer>();
    private boolean mNewOffersMode = true;

    static final int VIEWTYPE_OFFER_NEW = 3;
    static final int VIEWTYPE_OFFER_EXISTING = 4;
    static final int VIEWTYPE_OFFER_NEW_EXPANDED = 5;
    static final int VIEWTYPE_OFFER_EXISTING_EXPANDED = 6;
    static final int VIEWTYPE_EMPTY = 7;


    /**
     * Toggles the tapped position in the current mode's expanded set, then redraws that single
     * row.
     */
    private void didTapRow(Integer position)
    {
        final Integer inPosition = position;
        if (mNewOffersMode)
        {
            if (mOffersNewExpanded.contains(position))
            {
                // The argument is an Integer, so remove(Object) deletes the value, not the index;
                // with [0, 5], tapping 5 leaves [0].
                mOffersNewExpanded.remove(position);

            } else {
                mOffersNewExpanded.add(position);
            }
        } else {
            if (mOffersExistingExpanded.contains(position))
            {
                mOffersExistingExpanded.remove(position);

            } else {
                mOffersExistingExpanded.add(position);
            }
        }

        // The redraw is posted to the UI thread through the fragment's activity; updateAdapter
        // calls notifyItemChanged, which re-queries the view type so the card can switch layout.
        mFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.updateAdapter(inPosition);
            }
        });
    }

    /**
     * A null argument leaves the previous container and expansion state unchanged.
     */
    public void setOfferContainer(offerContainer offers)
    {
        if (offers != null) {
            mOffers = offers;
            mExistingOffers = mOffers.getOffersForExistingCustomers();
            mNewOffers = mOffers.getOffersForNewCustomers();
            // Expansion sets are rebuilt so positions from an earlier container do not carry over;
            // each mode starts with only position 0 expanded.
            mOffersNewExpanded = new ArrayList<Integer>();
            mOffersExistingExpanded = new ArrayList<Integer>();
            mOffersNewExpanded.add(0); // only the first element should be expanded to begin with
            mOffersExistingExpanded.add(0); // only the first element should be expanded to begin with

        }

    }
    public OffersAdapter(Integer matchID, offerContainer oc, OffersFragment offersFragment, boolean newOffers) {
        this.mFragment = offersFragment;
        mNewOffersMode = newOffers;
        mMatchID = matchID;
        setOfferContainer(oc);

    }

    @Override
    public int getItemViewType(int offerPosition)
    {
        // Emptiness is judged on the container's total offer count, not on the list for the
        // current mode.
        if (mOffers != null && mOffers.getOfferCount() != 0) {

            if (mNewOffersMode) {
                if (mOffersNewExpanded.contains(offerPosition)) {
                    return VIEWTYPE_OFFER_NEW_EXPANDED;
                } else {
                    return VIEWTYPE_OFFER_NEW;
                }
            } else {
                if (mOffersExistingExpanded.contains(offerPosition)) {
                    return VIEWTYPE_OFFER_EXISTING_EXPANDED;
                } else {
                    return VIEWTYPE_OFFER_EXISTING;
                }
            }
        } else {
            return VIEWTYPE_EMPTY;
        }

    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                           int viewType) {
        // create a new view
        View v = null;
        ViewHolder vh = null;
        if (viewType == VIEWTYPE_EMPTY) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_empty, parent, false);
            vh = new ViewHolder(v, VIEWTYPE_EMPTY);
        } else if (viewType == VIEWTYPE_OFFER_NEW || viewType == VIEWTYPE_OFFER_EXISTING)
        {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_offer_min, parent, false);
            vh = new ViewHolder(v, viewType);
        } else if (viewType == VIEWTYPE_OFFER_EXISTING_EXPANDED ||
                viewType == VIEWTYPE_OFFER_NEW_EXPANDED )
        {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_offer_max, parent, false);
            vh = new ViewHolder(v, viewType);
        }
        // The holder needs the adapter reference before any click reaches onClick.
        vh.adapter = this;
        return vh;

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (mOffers == null || mOffers.getOfferCount() == 0) {
            TextView msg = (TextView)holder.mCardView.findViewById(R.id.empty_message);
            if (msg != null) {
                msg.setText("No offers available");
            }
        }


        // The list to read is chosen by the holder's view type, while expansion is re-read from
        // the set.
        if (holder.viewType == VIEWTYPE_OFFER_NEW || holder.viewType == VIEWTYPE_OFFER_NEW_EXPANDED)
        {
            offer o = mNewOffers.get(position);

            setupOfferView(mOffersNewExpanded.contains(position), holder.mCardView, o);
        } else if (holder.viewType == VIEWTYPE_OFFER_EXISTING || holder.viewType == VIEWTYPE_OFFER_EXISTING_EXPANDED)
        {
            offer o = mExistingOffers.get(position);

            setupOfferView(mOffersExistingExpanded.contains(position), holder.mCardView, o);
        }
    }

    // setup the appearance of the view depending on whether it's maximised
    void setupOfferView(boolean maximised, View v, offer o)
    {
        // Sets the title and logo for any card, and the description and redeem button only when
        // maximised.
        SimpleDraweeView iv =  (SimpleDraweeView) v.findViewById(R.id.bookielogo);
        TextView tv =  (TextView) v.findViewById(R.id.offer_title);
        tv.setText(o.title);




        if (o.bookmaker_name != null) {

            // The logo file name is the bookmaker name lowercased with spaces turned into
            // underscores; "Some Book" gives some_book.png under the fixed base.
            String bookmakerImageName = o.bookmaker_name.toLowerCase();
            bookmakerImageName = bookmakerImageName.replace(" ", "_" );

            String sURL = String.format("%s%s.png", "http://static.offers-cdn.example/accatracker/bookmaker/", bookmakerImageName);

            Uri uri = Uri.parse(sURL);
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .build();
            iv.setController(controller);
        } else {
            // a recycled card must not keep the previous offer's logo
            iv.setController(null);
        }


        if (maximised)
        {
            TextView tvDesc =  (TextView) v.findViewById(R.id.offer_text);
            tvDesc.setText(o.description);

            Button b =  (Button) v.findViewById(R.id.redeem);
            // The URL is stored on the button as a tag so openURL can read it back from the
            // clicked view.
            b.setTag(o.url);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) { openURL(view); }
            });
        }

    }

    /**
     * Reads the URL from the view's tag and starts an ACTION_VIEW intent through the fragment.
     */
    public void openURL(View v) {
        String url = (String)v.getTag();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mFragment.startActivity(browserIntent);
    }



    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // no offers still have their one empty card
        if ((mOffers==null) || (mOffers.getOfferCount()==0)) {return 1;}
        // The count itself comes from the list for the current mode.
        return mNewOffersMode ? mNewOffers.size() : mExistingOffers.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
    }



}
