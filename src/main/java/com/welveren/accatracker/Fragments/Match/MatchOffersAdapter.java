/*
 * Lists a match's bookmaker offers in a RecyclerView in two sections, offers for new customers and
 * then for existing customers, each preceded by a header row only when it has offers. Positions
 * map to list indexes arithmetically: new offers occupy rows 1..N and existing offers follow their
 * own header at N+1. A tap toggles an index in that section's expanded list and then calls the
 * fragment's updateAdapter with the tapped position. Rows whose index is in an expanded list get
 * the card_offer_max layout, which adds the description and a redeem button that opens the offer's
 * URL.
 */
package com.welveren.accatracker.Fragments.Match;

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

public class MatchOffersAdapter extends RecyclerView.Adapter<MatchOffersAdapter.ViewHolder> {





    /**
     * Expanded variants have their own codes because they use a different layout, so RecyclerView
     * never reuses a collapsed card for an expanded row.
     */
    static final int VIEWTYPE_HEADER_NEW = 1;
    static final int VIEWTYPE_HEADER_EXISTING = 2;
    static final int VIEWTYPE_OFFER_NEW = 3;
    static final int VIEWTYPE_OFFER_EXISTING = 4;
    static final int VIEWTYPE_OFFER_NEW_EXPANDED = 5;
    static final int VIEWTYPE_OFFER_EXISTING_EXPANDED = 6;

    static final int VIEWTYPE_EMPTY = 7;
    public OffersListFragment mFragment;
    public Integer mMatchID;

    /**
     * The two lists come from this container and are read by size throughout; they stay null until
     * a non-null container arrives, and getItemCount returns 0 until then, so no rows are
     * requested.
     */
    private offerContainer mOffers = null;
    private ArrayList<offer> mExistingOffers = null;
    private ArrayList<offer> mNewOffers = null;

    /**
     * Section-relative indexes of expanded offers, held as Integer objects; setting a new
     * container does not clear them.
     */
    private ArrayList<Integer> mOffersNewExpanded = new ArrayList<>();
    private ArrayList<Integer> mOffersExistingExpanded = new ArrayList<>();

    private void didTapRow(Integer position) {


        Integer inPosition = position;
        Integer offerPosition = position;
        offerPosition--;
        if (offerPosition == getPositionOfHeaderNew() || offerPosition == getPositionOfHeaderExisting()) {
            return;
        }
        if (mNewOffers.size() > 0 && offerPosition <= mNewOffers.size()) {
            offerPosition--;
            if (mOffersNewExpanded.contains(offerPosition)) {
                // offerPosition is an Integer, so this calls List.remove(Object) and removes the
                // matching value, not the element at that index.
                mOffersNewExpanded.remove(offerPosition);
            } else {
                mOffersNewExpanded.add(offerPosition);
            }
        } else {
            offerPosition -= getPositionOfHeaderExisting() + 1;
            if (mOffersExistingExpanded.contains(offerPosition)) {
                mOffersExistingExpanded.remove(offerPosition);
            } else {
                mOffersExistingExpanded.add(offerPosition);
            }
        }

        // The refresh is posted to the UI thread with inPosition, which keeps the tapped position
        // because offerPosition has been adjusted by then.
        mFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.updateAdapter(inPosition);
            }
        });

    }

    /**
     * Holds one card and its view type; clicks go to the adapter's didTapRow rather than straight
     * to the fragment.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View mCardView;
        public MatchOffersAdapter adapter;
        public int viewType;


        public ViewHolder(View v, int viewType) {
            super(v);
            mCardView = v;
            this.viewType = viewType;
            v.setOnClickListener(this);

        }

        public View getView() {
            return this.mCardView;
        }

        @Override
        public void onClick(View view) {
            adapter.didTapRow(getPosition());
        }
    }


    public MatchOffersAdapter(Integer matchID, offerContainer oc, OffersListFragment offersFragment) {
        mFragment = offersFragment;
        mMatchID = matchID;

        setOfferContainer(oc);


    }

    /**
     * A null container is ignored, leaving the previous offers in place; a non-null one replaces
     * both section lists.
     */
    public void setOfferContainer(offerContainer oc) {
        if (oc != null) {
            this.mOffers = oc;
            mExistingOffers = mOffers.getOffersForExistingCustomers();
            mNewOffers = mOffers.getOffersForNewCustomers();

        }
    }

    /**
     * Every position is the empty type when there are no offers; otherwise the two headers are
     * matched by computed position, then each offer row is collapsed or expanded according to
     * whether its section index is in the matching expanded list.
     */
    @Override
    public int getItemViewType(int position) {
        Integer offerPosition = position;
        if (offerPosition == getPositionOfHeaderNew() || offerPosition == getPositionOfHeaderExisting()) {
            offerPosition = -1;
        } else {
            // New-offer rows map to index position - 1, and existing-offer rows to the rows after
            // their header: position - (N + 2), or position - 1 with no new offers. E.g. position 4
            // with N=2 gives 0. Header rows get -1.
            if (mNewOffers.size() > 0 && position <= mNewOffers.size()) {
                offerPosition--;
            } else {
                offerPosition -= getPositionOfHeaderExisting() + 1;
            }
        }

        int viewType = 0;
        if (mOffers == null || mOffers.getOfferCount() == 0) {
            viewType = VIEWTYPE_EMPTY;
        } else {
            if (position == getPositionOfHeaderNew()) {
                viewType = VIEWTYPE_HEADER_NEW;
            } else if (position == getPositionOfHeaderExisting()) {
                viewType = VIEWTYPE_HEADER_EXISTING;
            } else if (mNewOffers.size() > 0 && position <= mNewOffers.size()) {
                if (mOffersNewExpanded.contains(offerPosition)) {
                    viewType = VIEWTYPE_OFFER_NEW_EXPANDED;
                } else {
                    viewType = VIEWTYPE_OFFER_NEW;
                }
            } else {
                if (mOffersExistingExpanded.contains(offerPosition)) {
                    viewType = VIEWTYPE_OFFER_EXISTING_EXPANDED;
                } else {
                    viewType = VIEWTYPE_OFFER_EXISTING;
                }
            }
        }
        return viewType;
    }



    //--- Header position is dependent on the existance of either section. Hence the two seperate functions
    int getPositionOfHeaderNew() {
        // Row 0 whenever new offers exist; -1 otherwise, which never equals a real position.
        return mNewOffers.size() > 0 ? 0 : -1;
    }

    int getPositionOfHeaderExisting() {
        // With new offers present, the existing header follows them at N + 1, e.g. N=2 puts it at
        // 3. Without them it is the first row.
        return mExistingOffers.size() == 0 ? -1 : mNewOffers.size() > 0 ? mNewOffers.size() + 1 : 0;
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = null;
        // Both headers share one layout and both sections share the min and max cards; the stored
        // viewType later tells onBindViewHolder which text and list to use.
        ViewHolder vh = null;
        if (viewType == VIEWTYPE_EMPTY) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_empty, parent, false);
            vh = new ViewHolder(v, VIEWTYPE_EMPTY);
        } else if (viewType == VIEWTYPE_HEADER_NEW || viewType == VIEWTYPE_HEADER_EXISTING) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_offer_header, parent, false);
            vh = new ViewHolder(v, viewType);
        } else if (viewType == VIEWTYPE_OFFER_EXISTING || viewType == VIEWTYPE_OFFER_NEW) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_offer_min, parent, false);
            vh = new ViewHolder(v, viewType);
        } else if (viewType == VIEWTYPE_OFFER_EXISTING_EXPANDED || viewType == VIEWTYPE_OFFER_NEW_EXPANDED) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_offer_max, parent, false);
            vh = new ViewHolder(v, viewType);
        }

        vh.adapter = this;


        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (mOffers == null || mOffers.getOfferCount() == 0) {
            TextView msg = (TextView) holder.mCardView.findViewById(R.id.empty_message);
            if (msg != null) {
                msg.setText("No offers available");
            }
        }



        // Existing rows subtract the new section (N offers plus its header) and then their own
        // header, e.g. with no new offers position 1 maps to index 0; the expanded flag comes from
        // mOffersExistingExpanded.
        if (holder.viewType == VIEWTYPE_OFFER_EXISTING_EXPANDED || holder.viewType == VIEWTYPE_OFFER_EXISTING) {
            Integer offerPosition = position;
            if (mNewOffers.size() > 0) {
                offerPosition -= (mNewOffers.size() + 1);
            }
            offerPosition--;
            offer o = mExistingOffers.get(offerPosition);


            setupOfferView(mOffersExistingExpanded.contains(offerPosition), holder.mCardView, o);
        } else if (holder.viewType == VIEWTYPE_OFFER_NEW_EXPANDED || holder.viewType == VIEWTYPE_OFFER_NEW) {
            // New offers start after header 0, so position 1 is index 0.
            Integer offerPosition = position;
            offerPosition--;
            offer o = mNewOffers.get(offerPosition);


            setupOfferView(mOffersNewExpanded.contains(offerPosition), holder.mCardView, o);
        } else if (holder.viewType == VIEWTYPE_HEADER_EXISTING) {


            TextView tv = (TextView) holder.mCardView.findViewById(R.id.header_title);
            tv.setText("Offers for Existing Customers");

        } else if (holder.viewType == VIEWTYPE_HEADER_NEW) {

            TextView tv = (TextView) holder.mCardView.findViewById(R.id.header_title);
            tv.setText("Offers for New Customers");
        }
    }

    /**
     * Always sets the title and the bookmaker logo; only an expanded card also gets the
     * description and the redeem button.
     */
    void setupOfferView(boolean maximised, View v, offer o) {
        SimpleDraweeView iv = (SimpleDraweeView) v.findViewById(R.id.bookielogo);
        TextView tv;

        tv = (TextView) v.findViewById(R.id.offer_title);
        tv.setText(o.title);
        // Without a bookmaker name the logo is cleared, so a recycled view does not keep the
        // previous offer's logo.
        if (o.bookmaker_name != null) {
            // The logo file name is the bookmaker name lower-cased with spaces turned into
            // underscores, e.g. "Some Bookie" becomes some_bookie.png under the fixed image base.
            String bookmakerImageName = o.bookmaker_name.toLowerCase();
            bookmakerImageName = bookmakerImageName.replace(" ", "_");


            String sURL = String.format("%s%s.png", "http://static.example/bookmaker/", bookmakerImageName);
            Uri uri = Uri.parse(sURL);

            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
            iv.setController(controller);
        } else {
            iv.setImageURI(null);
        }


        if (maximised) {
            tv = (TextView) v.findViewById(R.id.offer_text);
            tv.setText(o.description);
            Button b = (Button) v.findViewById(R.id.redeem);


            // The URL travels in the button's tag so the one openURL handler serves every card.
            b.setTag(o.url);
            b.setOnClickListener(this::openURL);
        }

    }

    /**
     * Reads the URL back from the tapped view's tag and opens it with an ACTION_VIEW intent
     * started from the fragment.
     */
    public void openURL(View v) {
        String url = (String) v.getTag();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mFragment.startActivity(browserIntent);
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // No offers means no rows at all, not a placeholder row.
        if (mOffers == null || mOffers.getOfferCount() == 0) {
            return 0;
        }
        int noOfElements = 0;
        // Each non-empty section adds its offers plus one header, e.g. 2 new and 3 existing offers
        // give 7 rows.
        if (mExistingOffers.size() > 0) {
            noOfElements = noOfElements + mExistingOffers.size() + 1;
        }
        if (mNewOffers.size() > 0) {
            noOfElements = noOfElements + mNewOffers.size() + 1;
        }
        return noOfElements;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }


}
