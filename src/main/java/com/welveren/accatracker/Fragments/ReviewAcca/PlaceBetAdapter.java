/*
 * Shows a stake header card followed by one card per bookmaker odds entry, or a single empty card
 * when the fetched container holds no entries. The adapter takes the odds container from the
 * owning fragment inside getItemCount and keeps the current stake and the last computed returns.
 * The header's stake field is parsed through getStakeFromEditStake, and the whole list is then
 * rebound so that each row recomputes its returns as stake times decimal_total. Releasing a row's
 * place-bet button stores that row's returns and passes its odds to the fragment's saveAcca with
 * placeBet true.
 */
package com.welveren.accatracker.Fragments.ReviewAcca;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.bookieOdds;
import com.welveren.accatracker.model.bookieOddsContainer;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class PlaceBetAdapter extends RecyclerView.Adapter<PlaceBetAdapter.ViewHolder> {

    /**
     * Owning fragment; it receives row taps and place-bet requests, and it supplies the odds
     * container.
     */
    protected PlaceBetFragment mFragment;
    /**
     * Stake in pounds, 10.00 until the user enters one; every bind multiplies it by an entry's
     * decimal_total, and unparsable input resets it to 0.
     */
    protected Float mStake = 10.00f;
    /**
     * Each header bind overwrites this with the first entry's returns, and releasing a row's
     * button overwrites it with that row's returns; the fragment reads it through getReturns.
     */
    protected Float mReturns = 0.0f;

    public static final String BOOKIE_IMAGE_URL = "http://static.sample-host.example/odds/bookmaker/";

    /**
     * Taken from the fragment in getItemCount only while still null; once a container is held,
     * later calls keep using it.
     */
    private bookieOddsContainer mBookieOddsContainer = null;

    /**
     * One holder class serves all three card kinds; type records which layout was inflated so
     * onBindViewHolder can branch on it, and adapter must be assigned before any tap reaches
     * onClick.
     */
    static public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public int type;
        public PlaceBetAdapter adapter;
        public View mMatchCardView;

        public ViewHolder(View v) {
            super(v);
            mMatchCardView = v;
            v.setOnClickListener(this);
        }
        public View getView(){
            return mMatchCardView;
        }

        @Override
        public void onClick(View view) {
            // The position passed on includes the header at 0, so the first bookmaker row arrives
            // as 1.
            adapter.mFragment.didTapRow(getPosition());
        }
    }

    public PlaceBetAdapter(PlaceBetFragment fragment) {
        super();
        mFragment = fragment;
    }

    static final int VIEWTYPE_BOOKIE = 1;
    static final int VIEWTYPE_EMPTY = 2;
    static final int VIEWTYPE_HEADER = 3;

    /**
     * Position 0 is always the header; every later position is the empty card when there are no
     * entries, otherwise a bookmaker row, so with 3 entries positions 1 to 3 are rows.
     */
    @Override
    public int getItemViewType(int position) {
        int vType = VIEWTYPE_BOOKIE;

        if (position == 0) {
            vType = VIEWTYPE_HEADER;
        }else{
            int size = mBookieOddsContainer.getBookieOddsArray().size();
            if (mBookieOddsContainer == null || size == 0) {
                vType = VIEWTYPE_EMPTY;
            }else{
                vType = VIEWTYPE_BOOKIE;
            }
        }
        return vType;
    }

    /**
     * The editor listener is attached only to header holders, and only once at creation rather
     * than on each bind.
     */
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // create a new view
        ViewHolder vh = null;

        if (viewType == VIEWTYPE_EMPTY) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_empty, parent, false);
            vh = new ViewHolder(v);
            vh.type = VIEWTYPE_EMPTY;
            vh.adapter = this;
        }else
        if (viewType == VIEWTYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_placebet_header, parent, false);
            vh = new ViewHolder(v);
            vh.type = VIEWTYPE_HEADER;
            vh.adapter = this;

            final EditText et = (EditText) vh.itemView.findViewById(R.id.editStake);
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // A hardware Enter is matched on ACTION_DOWN only, so one key press is handled
                    // once and not again on key up.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        // Shift+Enter is left unhandled, and the field's default handling applies.
                        if (event == null || !event.isShiftPressed()) {
                            // the user is done typing.

                            getStakeFromEditStake(et);

                            // Rebinding the header rewrites the field as "£%.2f" and updates the
                            // header returns; rebinding the rows recomputes each row's returns
                            // from the new stake.
                            notifyDataSetChanged();
                            et.clearFocus();

                            // Needs the fragment attached to an activity to reach the input method
                            // service and hide the keyboard.
                            InputMethodManager imm = (InputMethodManager)mFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                            // Returning true consumes the action; for other actions false lets the
                            // EditText apply its own behaviour.
                            handled = true; // consume.
                        }
                    }

                    return handled;
                }
            });

        }else
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_placebet_row, parent, false);
            vh = new ViewHolder(v);
            vh.type = VIEWTYPE_BOOKIE;
            vh.adapter = this;
        }
        return vh;
    }

    public float getStake(){
        return mStake;
    }
    public float getReturns(){
        return mReturns;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (holder.type == VIEWTYPE_EMPTY) {
            TextView lblMessage = (TextView) holder.itemView.findViewById(R.id.empty_message);
            lblMessage.setText("No Odds Available");

        }else
        if (holder.type == VIEWTYPE_HEADER) {

            final EditText et = (EditText) holder.itemView.findViewById(R.id.editStake);
            final TextView tv = (TextView) holder.itemView.findViewById(R.id.textReturns);
            final TextView tvR = (TextView) holder.itemView.findViewById(R.id.textReturnsDescription);
            // The pound sign written back here makes a later unedited submit take the UK currency
            // parsing branch of getStakeFromEditStake.
            et.setText(String.format("£%.2f",mStake));

            // The header shows returns for the first entry only; for example, a stake of 10.00
            // with decimal_total 2.5 shows £25.00, and the same value is stored in mReturns.
            if (mBookieOddsContainer != null && mBookieOddsContainer.getBookieOddsArray() != null && mBookieOddsContainer.getBookieOddsArray().size() != 0) {
                bookieOdds bo = mBookieOddsContainer.getBookieOddsArray().get(0);
                mReturns = mStake.floatValue() * bo.decimal_total;
                tv.setText(String.format("£%.2f", mReturns));
                String sDesc = String.format("For a £%.2f stake, estimated returns are:",mStake.floatValue());
                tvR.setText(sDesc);
            } else {
                tv.setText("");
                tvR.setText("");
            }
        }else
        if (holder.type == VIEWTYPE_BOOKIE){
            // Minus one because the header occupies position 0.
            final bookieOdds bo = mBookieOddsContainer.getBookieOddsArray().get(position-1);
            final SimpleDraweeView iv = (SimpleDraweeView) holder.itemView.findViewById(R.id.bookielogo);
            final TextView tv = (TextView) holder.itemView.findViewById(R.id.textReturns);
            final Button b = (Button) holder.itemView.findViewById(R.id.placeBetButton);

            // The logo file name is the bookmaker name lowercased with spaces turned into
            // underscores, so "Some Book" loads some_book.png from BOOKIE_IMAGE_URL.
            String bookMakerName = bo.bookmaker.bookmaker_name;
            bookMakerName = bookMakerName.toLowerCase();
            bookMakerName = bookMakerName.replace(" ","_");
            String imageURL = String.format("%s%s.png", BOOKIE_IMAGE_URL, bookMakerName);
            Uri uri = Uri.parse(imageURL);
            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
            iv.setController(controller);

            // Captured at bind time, so the touch handler stores the returns for the stake that
            // was current when this row was last bound.
            final Float fReturns = mStake.floatValue() * bo.decimal_total;
            tv.setText(String.format("£%.2f", fReturns));

            final Integer iPosition = position - 1;
            final PlaceBetAdapter adapter = this;

            // Only ACTION_UP saves; returning true for every action consumes down and move events
            // as well, so the button's own click handling does not run.
            b.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                        adapter.mReturns = fReturns;
                        adapter.mFragment.saveAcca(true,bo);
                    }
                    return true; // indicate event was handled
                }
            });
        }
    }

    /**
     * Resets the stake to 0 first, so text that fails to parse leaves a stake of 0. Text
     * containing "£" is parsed as UK currency, for example "£12.50" gives 12.5; other text uses
     * the default-locale number format, for example "7" gives 7.0, and an empty field gives 0.
     */
    float getStakeFromEditStake(EditText et){
        String s = et.getText().toString();

        mStake = 0.0f;

        if (s.contains("£")) {
            try {
                Number f = NumberFormat.getCurrencyInstance(Locale.UK).parse(s);
                mStake = f.floatValue();
            } catch (ParseException e) {
                Log.d("", "err");
            }
        }else{
            try {
                Number f = NumberFormat.getNumberInstance().parse(s);
                mStake = f.floatValue();
            } catch (ParseException e) {
                Log.d("", "err");
            }
        }
        return mStake;
    }

    /**
     * Counts the header plus one card per entry: a null container gives 1 (header only), an empty
     * one gives 2 (header and empty card), and 3 entries give 4.
     */
    @Override
    public int getItemCount() {
        if (mBookieOddsContainer == null) {
            mBookieOddsContainer = mFragment.getBookieOddsContainer();
        }
        if (mBookieOddsContainer == null){
            return 1;
        }else {
            int size = mBookieOddsContainer.getBookieOddsArray().size();
            if (size == 0){
                return 2;
            }
            return size + 1;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
