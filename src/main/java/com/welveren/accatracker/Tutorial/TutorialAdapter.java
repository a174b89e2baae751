/*
 * Binds one tutorial page's bookmaker list into RecyclerView rows, each with a logo loaded through
 * Fresco and a switch for whether the user has an account there. A tap on a row is passed back to
 * the owning TutorialFragment by row position. Flipping a switch updates the bookmaker object and
 * sends the new value to the API on a background thread. Rows exist only after setNode supplies a
 * page that has bookmakers.
 */
package com.welveren.accatracker.Tutorial;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.tutorialNode;
import com.welveren.accatracker.model.tutorialbookmaker;

public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.ViewHolder> {
    protected tutorialNode mTNode;
    protected TutorialFragment mFragment;
    static final int VIEWTYPE_BOOKMAKER = 1;

    @Override
    public int getItemViewType(int position) {
        // All rows of one page share a single type: VIEWTYPE_BOOKMAKER when the page has any
        // bookmakers, else 0. onCreateViewHolder inflates the same card either way.
        return ((mTNode!=null)&&(mTNode.bookmakers!=null)&&(mTNode.bookmakers.size()!=0)) ? VIEWTYPE_BOOKMAKER : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View mCardView;
        public TutorialAdapter adapter;

        public ViewHolder(View v) {
            super(v);
            mCardView = v;
            v.setOnClickListener(this);
        }

        public View getView() {
            return mCardView;
        }

        public void onClick(View view)
        {
            // adapter is set in onCreateViewHolder, so every holder made there can reach the
            // fragment.
            adapter.mFragment.didTapRow(getPosition());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_tutorial_bookmaker, parent, false);
        final ViewHolder vh =  new ViewHolder(v);
        vh.adapter=this;
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Skips binding for a position past the current list.
        if (position < mTNode.bookmakers.size()) {
            final tutorialbookmaker b = mTNode.bookmakers.get(position);

            SimpleDraweeView iv = (SimpleDraweeView) holder.itemView.findViewById(R.id.bookielogo);
            String bookMakerName = b.name;
            // The logo file name is the lower-cased name with spaces turned into underscores, e.g.
            // "Some Name" becomes some_name.png under the bookmaker image path.
            bookMakerName = bookMakerName.toLowerCase().replace(" ", "_");
            String imageURL = String.format("%s%s.png", "http://static.sample-host.example/bookmaker/", bookMakerName);
            final Uri uri = Uri.parse(imageURL);
            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
            iv.setController(controller);

            final Switch sw = (Switch)holder.itemView.findViewById(R.id.mySwitch);
            // drop the listener of a recycled row so setChecked doesn't report it
            sw.setOnCheckedChangeListener(null);
            sw.setChecked(b.has_account);

            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Kept on the bookmaker, so a rebound row shows the switch as it was left.
                    b.has_account = isChecked;

                    // The preference call runs on its own thread so the switch handler returns at
                    // once; on failure it only logs, and the local value stays as the user set it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ApiManager.ApiEndpoints ep = ApiManager.getService(mFragment.getContext());
                            String on = (isChecked) ? ("true") : ("false");
                            try {
                                ep.setTutorialBookmakerPrefBlocking(b.id.toString(), on);
                            }
                            catch (Exception e){
                                Log.d("", "");
                                return;
                            }
                            Log.d("", "");
                        }
                    }).start();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows when no page is set or the page has no bookmaker list.
        return (((mTNode==null)||(mTNode.bookmakers==null))?(0):(mTNode.bookmakers.size()));
    }

    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public TutorialAdapter(TutorialFragment fragment)
    {
        mFragment = fragment;
    }

    public void setNode(tutorialNode node)
    {
        mTNode = node;
    }
}
