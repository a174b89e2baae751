/*
 * Lists tips as cards, each either collapsed or expanded, and shows a single empty card when there
 * are no tips. The expanded state is a list of row positions. Tapping a card toggles its position
 * and asks the owning OffersFragment, on the UI thread, to update that row. getItemViewType then
 * picks the other layout, and onBindViewHolder fills the card. An expanded card shows the teams
 * and the price, grows its height with the number of teams, and has a button that opens the tip's
 * link in a browser and logs an analytics event.
 */
package com.welveren.accatracker.Fragments.Offers;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welveren.accatracker.AnalyticsApplication;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.tip;
import com.welveren.accatracker.model.tipContainer;

import java.util.ArrayList;

public class TipsAdapter extends RecyclerView.Adapter<TipsAdapter.ViewHolder> {

    /**
     * Used for the activity, for startActivity and for updateAdapter, so it must be set and
     * attached before any card is tapped.
     */
    public OffersFragment mFragment = null;

    /**
     * View type codes; only their distinctness matters.
     */
    static final int VIEWTYPE_OFFER_TIP_EXPANDED = 5;
    static final int VIEWTYPE_OFFER_TIP = 3;
    static final int VIEWTYPE_EMPTY = 7;

    // Base URL of the bookmaker logo images
    private static final String kLogoImageUrl = "http://static.betting-host.example/logos/bookmaker/";

    private tipContainer mTips = null;
    private ArrayList<tip> mTipList = null;
    /**
     * Holds row positions, not tip objects, so loading a new container resets it.
     */
    private ArrayList<Integer> mTipsExpanded = new ArrayList<>();

    public Integer       mMatchID;

    public TipsAdapter(Integer matchID, tipContainer tc, OffersFragment of) {
        this.mFragment = of;
        this.mMatchID = matchID;
        setTipContainer(tc);
    }

    private void didTapRow(Integer position) {
        final Integer inPosition = position;

        // position is an Integer, so remove picks List.remove(Object) and deletes that value
        // rather than the element at that index.
        if (mTipsExpanded.contains(position)) {
            // Unexpand the row
            mTipsExpanded.remove(position);
        } else {
            // Expand this row
            mTipsExpanded.add(position);
        }

        // getActivity must be non-null here, which means the fragment must still be attached when
        // the tap happens.
        mFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.updateAdapter(inPosition);
            }
        });
    }

    /**
     * A null container is ignored and the previous data is kept; a new container leaves only the
     * first row expanded.
     */
    public void setTipContainer(tipContainer tips) {
        if(tips != null) {
            mTips = tips;
            mTipList = mTips.getTipList();
            mTipsExpanded = new ArrayList<Integer>();
            mTipsExpanded.add(0);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(mTips == null || mTips.getTipCount() == 0) {
            return VIEWTYPE_EMPTY;
        }
        else if (mTipsExpanded.contains(position)) {
            return VIEWTYPE_OFFER_TIP_EXPANDED;
        }
        else {
            return VIEWTYPE_OFFER_TIP;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;

        // The holder records its view type so that onBindViewHolder knows whether to bind a tip.
        // It also gets a back-reference to this adapter so a click can reach didTapRow.
        if(viewType == VIEWTYPE_EMPTY) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_empty, parent, false);
            vh =  new ViewHolder(v, VIEWTYPE_EMPTY);
        }
        else if (viewType == VIEWTYPE_OFFER_TIP) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_tip_min, parent, false);

            vh =  new ViewHolder(v, viewType);
        }
        else if (viewType == VIEWTYPE_OFFER_TIP_EXPANDED) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_tip_max, parent, false);

            vh =  new ViewHolder(v, viewType);
        }
        vh.adapter = this;

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With no tips, the only row is the empty card, and it shows a fixed message.
        if(mTips == null || mTips.getTipCount() == 0) {
            TextView msg = (TextView) holder.mCardView.findViewById(R.id.empty_message);
            if (msg != null) {
                msg.setText("No tips available");
            }
        }

        // A tip row binds the tip at the same index, expanded when that index is in mTipsExpanded.
        if (holder.viewType == VIEWTYPE_OFFER_TIP || holder.viewType == VIEWTYPE_OFFER_TIP_EXPANDED) {
            tip o = mTipList.get(position);
            setupTipView(mTipsExpanded.contains(position), holder.mCardView, o);
        }
    }

    void setupTipView(boolean maximised, View v, tip o) {
        SimpleDraweeView iv = (SimpleDraweeView) v.findViewById(R.id.bookielogo);
        
        TextView tv = (TextView) v.findViewById(R.id.tip_title);
        tv.setText(o.title);

        // The logo file name is the bookmaker name in lower case with spaces changed to
        // underscores, so "Some Bookie" loads kLogoImageUrl + "some_bookie.png".
        if(o.bookmaker_name != null) {
            String bookmakerImageName = o.bookmaker_name.toLowerCase();
            bookmakerImageName = bookmakerImageName.replace(" ", "_");

            String sURL = String.format("%s%s.png", kLogoImageUrl, bookmakerImageName);

            Uri uri = Uri.parse(sURL);
            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
            iv.setController(controller);
        }
        
        if(maximised) {
            TextView tvDesc = (TextView) v.findViewById(R.id.tip_text);
            // Teams are joined one per line, each followed by a newline; for three teams the text
            // is "A\nB\nC\n".
            String mainText = "";
            int teamCount = 0;
            if(o.teams != null) {
                teamCount = o.teams.size();
                for(int i = 0; i < teamCount; i ++ ) {
                    mainText += o.teams.get(i);
                    mainText += "\n";
                }
            }
            
            TextView tvOdds = (TextView) v.findViewById(R.id.tip_odds);
            if(o.price != null) {
                tvOdds.setText(o.price);
            }

            Button b = (Button)v.findViewById(R.id.redeem);
            b.setTag(o.url);

                final String _url = o.url;
                final String _bookmaker = o.bookmaker_name;

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // _url is appended straight after the host, so it is expected to start
                        // with a path.
                        String s = String.format("http://www.tips-host.example%s", _url);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                        mFragment.startActivity(browserIntent);

                        final AnalyticsApplication application = (AnalyticsApplication) mFragment.getActivity().getApplication();
                        Tracker mTracker = application.getDefaultTracker();
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Tips")
                                .setAction("tip_tapped")
                                .setLabel(_bookmaker)
                                .setValue(0)
                                .build());
                    }
                });

            tvDesc.setText(mainText);

            int difference = 0;

            // The expanded section needs 1.5 button heights for each whole pair of teams, using
            // integer division. For 5 teams and a 48 px minimum button height, that gives 2 × 72 =
            // 144 px.
            int heightOfButton = (int)(b.getMinHeight() * 1.5);
            int minHeight = (teamCount / 2) * heightOfButton;

            RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.expandedSection);
            ViewGroup.LayoutParams lp = rl.getLayoutParams();
            int curMinHeight = lp.height;

            // The section only grows, never shrinks. The outer container grows by the same
            // difference so the larger section still fits inside the card.
            if(minHeight > curMinHeight) {
                lp.height = minHeight;
                difference = minHeight - curMinHeight;
            }
            rl.setLayoutParams(lp);

            if(difference > 0) {
                rl= (RelativeLayout)v.findViewById(R.id.container);
                lp = rl.getLayoutParams();
                lp.height += difference;
                rl.setLayoutParams(lp);
            }
        }
    }

    public void openURL(View v) {
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // no tips still have their one empty card
        if(mTips == null || mTips.getTipCount() == 0) {
            // Keeps one row so the empty card, with its message, is displayed.
            return 1;
        }
        else {
            return mTipList.size();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View mCardView;
        public TipsAdapter adapter;
        public int viewType;
        
        public ViewHolder(View v, int ViewType) {
            super(v);
            mCardView = v;
            viewType = ViewType;
            // Attach a click listener to the card
            v.setOnClickListener(this);
        }

        public View getView() {
            return mCardView;
        }
        
        @Override
        public void onClick(View view) {
            // getPosition gives the holder's current row, which is what didTapRow toggles in the
            // expanded list.
            adapter.didTapRow(getPosition());
        }
    }
}
