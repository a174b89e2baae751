/*
 * Feeds the saved accas list from an accasContainer, showing one row per acca, a single empty card
 * or a loading card. The view type depends only on the fragment's isLoading flag and on whether
 * the container has any accas, so every position shares one type at any moment. getItemCount pulls
 * the container from the fragment when none was set and reports at least one row, which gives the
 * empty or loading card a place. Row taps go to the fragment's didTapRow, and the row's image
 * button goes to deleteAcca, both with the adapter position.
 */
package com.welveren.accatracker.Fragments.MyAccas;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welveren.accatracker.R;
import com.welveren.accatracker.model.acca;
import com.welveren.accatracker.model.accasContainer;

public class MyAccasAdapter extends RecyclerView.Adapter<MyAccasAdapter.ViewHolder>  {
    static final int VIEWTYPE_ACCA = 1;
    static final int VIEWTYPE_EMPTY = 2;
    static final int VIEWTYPE_LOADING = 3;
    /**
     * Null until set by setAccasContainer or pulled from the fragment in getItemCount.
     */
    private accasContainer mAccasContainer = null;
    protected MyAccasFragment mFragment;
    public MyAccasAdapter(MyAccasFragment fragment) {
        this.mFragment = fragment;
    }


    @Override
    public int getItemViewType(int position) {
        // Loading is checked first, so it overrides both the empty card and acca rows whatever the
        // position.
        if(this.mFragment.isLoading()){
            return VIEWTYPE_LOADING;
        }
        else if(this.mAccasContainer == null || this.mAccasContainer.getAccasArray().size()==0){
            return VIEWTYPE_EMPTY;
        }

        return VIEWTYPE_ACCA;
    }

    /**
     * Inflates a layout per type and records the type on the holder; onBindViewHolder branches on
     * that stored type, not on position.
     */
    @Override
    public MyAccasAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;

        if(viewType == VIEWTYPE_EMPTY){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_empty, parent, false);

            vh = new ViewHolder(v);
            vh.type = VIEWTYPE_EMPTY;
            vh.adapter = this;
        } else if(viewType == VIEWTYPE_LOADING){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_loading, parent, false);

            vh = new ViewHolder(v);
            vh.type = VIEWTYPE_LOADING;
            vh.adapter = this;

        } else {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_myacca_row, parent, false);

            vh = new ViewHolder(v);
            vh.type = VIEWTYPE_ACCA;
            vh.adapter = this;
        }

        return vh;
    }

    /**
     * Does not notify the list; the caller must trigger a redraw.
     */
    public void setAccasContainer(accasContainer accas){
        mAccasContainer = accas;
    }

    @Override
    public void onBindViewHolder(final MyAccasAdapter.ViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if(holder.type==VIEWTYPE_EMPTY){
            TextView emptyMessage = (TextView) holder.itemView.findViewById(R.id.empty_message);
            emptyMessage.setText("No Accas have been saved");

        } else if(holder.type ==VIEWTYPE_ACCA) {
            if(mAccasContainer != null) {
                acca accaItem = mAccasContainer.getAccasArray().get(position);

                TextView tvName = (TextView) holder.itemView.findViewById(R.id.accaName);
                ImageView ivStatus = (ImageView) holder.itemView.findViewById(R.id.accaStatus);
                ImageView ivButton = (ImageView) holder.itemView.findViewById(R.id.imageButton);

                // The position is stored as a tag and read back on touch; since holders are
                // reused, it is rewritten on every bind.
                ivButton.setTag(position);
                // Deletes on ACTION_UP and returns true for every event, so touches on the button
                // are consumed there and not passed on to the row's click.
                ivButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            mFragment.deleteAcca((Integer) v.getTag());
                        }
                        return true;
                    }
                });

                tvName.setText(accaItem.name);

                // "winning" and "won" show the win icon, "losing" and "lose" show the lose icon,
                // and any other status, such as "pending", shows the unknown icon.
                if(accaItem.status.equals("winning") || accaItem.status.equals("won")) {
                    ivStatus.setImageResource(R.drawable.acca_status_win2);
                } else if(accaItem.status.equals("losing") || accaItem.status.equals("lose")) {
                    ivStatus.setImageResource(R.drawable.acca_status_lose2);
                }else{
                    ivStatus.setImageResource(R.drawable.acca_status_unknown2);
                }
            }

        }
    }

    @Override
    public int getItemCount() {

        // The container is fetched lazily from the fragment when none has been set.
        if(mAccasContainer == null){
            mAccasContainer = mFragment.getAccasContainer();
        }

        int size = 0;
        // A null container gives 1, an empty one gives 1 for the empty card, and four accas give
        // 4.
        if(mAccasContainer==null) {
            size = 1;
        }else{
            size = mAccasContainer.getAccasArray().size();
            if(size==0){
                size = 1;
            }
        }

        return size;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * The whole card view is the click target, and each click is passed to the fragment through
     * the adapter field.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

        public View mMatchCardView;

        public MyAccasAdapter adapter;
        public int type;

        public ViewHolder(View v) {
            super(v);
            mMatchCardView = v;

            // Set the onClickListener
            v.setOnClickListener(this);
        }

        public View getView(){
            return mMatchCardView;
        }
        /**
         * Uses the holder's current adapter position, so rows shifted by changes still report
         * where they now sit.
         */
        @Override
        public void onClick(View view) {
            // notify the fragment of the tapped row
            this.adapter.mFragment.didTapRow(this.getPosition());
        }

    }
}
