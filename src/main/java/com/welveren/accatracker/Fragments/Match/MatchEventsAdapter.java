/*
 * Turns a match's event list into timeline cards. setEventsArray adopts the match's list and
 * inserts marker rows for kickoff, full time and the end of a penalty shootout. getItemViewType
 * picks a home, away, substitution or marker card from each entry's type and team, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder fills in team, player, minute
 * and icon. Each ViewHolder keeps a reference to the adapter so a tap can reach the owning
 * EventsListFragment.
 */
package com.welveren.accatracker.Fragments.Match;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.event;
import com.welveren.accatracker.model.event_card;
import com.welveren.accatracker.model.event_goal;
import com.welveren.accatracker.model.event_penaltyshootout;
import com.welveren.accatracker.model.event_substitution;
import com.welveren.accatracker.model.match;

import java.util.ArrayList;

public class MatchEventsAdapter extends RecyclerView.Adapter<MatchEventsAdapter.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    static final int VIEWTYPE_EMPTY = 8;
    static final int VIEWTYPE_SUB_HOME = 5;
    static final int VIEWTYPE_SUB_AWAY = 7;
    static final int VIEWTYPE_EVENT_HOME = 4;
    static final int VIEWTYPE_EVENT_AWAY = 6;

    static final int VIEWTYPE_START = 2;
    static final int VIEWTYPE_END = 1;
    static final int VIEWTYPE_PENALTYSHOOTOUT = 3;

    /**
     * Same list object as the match's match_events, not a copy, so the markers setEventsArray
     * inserts also land in the match.
     */
    private ArrayList<event> mMatch_events = null;
    public EventsListFragment mFragment;
    public match mMatch;

    public MatchEventsAdapter(match aMatch, EventsListFragment eventsFragment) {
        mFragment = eventsFragment;
        mMatch = aMatch;
        // setEventsArray runs here, so constructing the adapter already inserts the marker rows
        // into aMatch.match_events.
        setEventsArray(aMatch.match_events);
    }

    /**
     * A null list is ignored and the previous list stays in place.
     */
    public void setEventsArray(ArrayList<event> events) {
        if (events != null) {
            mMatch_events = events;

            /* Loop through array of events to ensure we have our other events */
            boolean addInfoEvents = true;
            // An existing "start" entry means the markers are already present, so a second call
            // with the same list adds no second set.
            for (int i = 0; i < mMatch_events.size(); i++) {
                event e = mMatch_events.get(i);
                if (e.type.equals("start")) {
                    addInfoEvents = false;
                    break;
                }
            }

            if (addInfoEvents) {
                event e = new event();
                e.type = "start";
                // Kickoff goes at the end of the list; for a played match, full time goes at index
                // 0.
                mMatch_events.add(e);

                // Reading mMatch.status needs mMatch, which the constructor sets before calling
                // this method.
                if (mMatch.status.equals("Played")) {
                    event ei = new event();
                    ei.type = "end";
                    mMatch_events.add(0, ei);
                }

                // Inserts "psinfo" at the first entry that follows a run of shootout entries;
                // index always equals i. For [end, ps, ps, goal, start] the goal is at 3, so the
                // list becomes [end, ps, ps, psinfo, goal, start]. Because "start" was just
                // appended last, any shootout entry is followed by another entry, so the marker is
                // always added when a shootout exists.
                int index = 0;
                boolean ps = false;
                for (int i = 0; i < mMatch_events.size(); i++) {
                    event eh = mMatch_events.get(i);
                    if (eh.type.equals("penalty-shootout"))
                        ps = true;

                    else if (ps) {
                        event ep = new event();
                        ep.type = "psinfo";
                        mMatch_events.add(index, ep);
                        break;
                    }
                    index++;
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // VIEWTYPE_EMPTY is also the result for a null entry or for a type not matched below.
        int viewType = VIEWTYPE_EMPTY; // If no events
        if (mMatch_events != null) {
            if (mMatch_events.size() != 0) {
                event e = mMatch_events.get(position);
                if (e != null) {
                    // A null team_id counts as team B, placing the event on the away side.
                    boolean teamA = false;
                    if (e.team_id != null)
                        teamA = e.team_id.equals(mMatch.team_a.id);

                    // Own goals switch sides: an own goal by team A gets VIEWTYPE_EVENT_AWAY, and
                    // one by team B gets VIEWTYPE_EVENT_HOME. The direct cast needs the entry to
                    // be an actual event_goal instance.
                    if (e.type.equals("goal") && teamA) {
                        event_goal eg = (event_goal) e;
                        if (eg.own_goal)
                            viewType = VIEWTYPE_EVENT_AWAY;
                        else
                            viewType = VIEWTYPE_EVENT_HOME;
                    }

                    else if (e.type.equals("goal") && !teamA) {
                        event_goal eg = (event_goal) e;
                        if (eg.own_goal)
                            viewType = VIEWTYPE_EVENT_HOME;
                        else
                            viewType = VIEWTYPE_EVENT_AWAY;
                    }

                    else if (e.type.equals("card") && teamA)
                        viewType = VIEWTYPE_EVENT_HOME;

                    else if (e.type.equals("card") && !teamA)
                        viewType = VIEWTYPE_EVENT_AWAY;

                    else if (e.type.equals("penalty-shootout") && teamA)
                        viewType = VIEWTYPE_EVENT_HOME;

                    else if (e.type.equals("penalty-shootout") && !teamA)
                        viewType = VIEWTYPE_EVENT_AWAY;

                    else if (e.type.equals("substitution") && teamA)
                        viewType = VIEWTYPE_SUB_HOME;

                    else if (e.type.equals("substitution") && !teamA)
                        viewType = VIEWTYPE_SUB_AWAY;

                    else if (e.type.equals("start"))
                        viewType = VIEWTYPE_START;

                    else if (e.type.equals("end"))
                        viewType = VIEWTYPE_END;

                    else if (e.type.equals("psinfo"))
                        viewType = VIEWTYPE_PENALTYSHOOTOUT;
                }
            }
        }

        return viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type has its own layout, and the type is stored in the holder because
        // onBindViewHolder switches on holder.viewType, not on the event.
        ViewHolder vh = null;

        if (viewType == VIEWTYPE_EMPTY) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_empty, parent, false);

            vh = new ViewHolder(v, VIEWTYPE_EMPTY);
        }

        else if (viewType == VIEWTYPE_START) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_event_kickoff, parent, false);

            vh = new ViewHolder(v, VIEWTYPE_START);
        }
        else if (viewType == VIEWTYPE_END) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_event_fulltime, parent, false);

            vh = new ViewHolder(v, VIEWTYPE_END);
        }
        else if (viewType == VIEWTYPE_PENALTYSHOOTOUT) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_event_penaltyshootout, parent, false);
            vh = new ViewHolder(v, VIEWTYPE_PENALTYSHOOTOUT);
        }
        else if (viewType == VIEWTYPE_EVENT_HOME) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_event_home, parent, false);

            vh = new ViewHolder(v, VIEWTYPE_EVENT_HOME);
        }
        else if (viewType == VIEWTYPE_EVENT_AWAY) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_event_away, parent, false);

            vh = new ViewHolder(v, VIEWTYPE_EVENT_AWAY);
        }
        else if (viewType == VIEWTYPE_SUB_HOME) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_event_sub_home, parent, false);

            vh = new ViewHolder(v, VIEWTYPE_SUB_HOME);
        }
        else if (viewType == VIEWTYPE_SUB_AWAY) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_event_sub_away, parent, false);

            vh = new ViewHolder(v, VIEWTYPE_SUB_AWAY);
        }

        // Set after construction; ViewHolder.onClick uses it to reach mFragment.
        vh.adapter = this;

        return vh;
    }

    /**
     * Marker cards are left as inflated, event cards get team, player, minute and icon, and
     * substitution cards get both player names.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The empty message is set only where the bound layout has an empty_message view.
        if (mMatch_events == null || mMatch_events.size() == 0) {
            TextView msg = (TextView) holder.mCardView.findViewById(R.id.empty_message);
            if (msg != null)
                msg.setText("No events available");
        }

        /* handle regular match events */
        event e = mMatch_events.get(position);

        // Kickoff, full-time and shootout-summary cards have nothing to fill.
        if (holder.viewType == VIEWTYPE_START || holder.viewType == VIEWTYPE_END) {
        }

        else if (holder.viewType == VIEWTYPE_PENALTYSHOOTOUT) {
        }

        else if (holder.viewType == VIEWTYPE_EVENT_HOME || holder.viewType == VIEWTYPE_EVENT_AWAY) {
            SimpleDraweeView image = (SimpleDraweeView) holder.getView().findViewById(R.id.team_image);
            TextView tvPlayer = (TextView) holder.getView().findViewById(R.id.player_name);
            TextView tvTeam = (TextView) holder.getView().findViewById(R.id.team_name);
            ImageView eventImage = (ImageView) holder.getView().findViewById(R.id.event_image);

            int displayImageID = R.drawable.ball;

            // The team shown comes from team_id, not from the view type, so an own goal by team A
            // sits on an away card but shows team A's name and image.
            boolean teamA = false;
            if (e.team_id != null)
                teamA = e.team_id.equals(mMatch.team_a.id);

            if (teamA) {
                // Only the image view is null-checked, so home and away layouts may omit
                // team_image but need team_name, player_name and event_image.
                if (image != null) {
                    Uri uri = Uri.parse(mMatch.team_a.image_url);
                    DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
                    image.setController(controller);
                }
                tvTeam.setText(mMatch.team_a.name);
            }
            else {
                if (image != null) {
                    Uri uri = Uri.parse(mMatch.team_b.image_url);
                    DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
                    image.setController(controller);
                }
                tvTeam.setText(mMatch.team_b.name);
            }


            String time;
            // Minute text: minute 45 with extra null or 0 gives "45'", and with extra 2 gives
            // "45+2'".
            if (e.minute_extra == null || e.minute_extra == 0)
                time = String.format("%d'", e.minute);
            else
                time = String.format("%d+%d'", e.minute, e.minute_extra);

            if (e.type.equals("penalty-shootout")) {
                event_penaltyshootout ep = (event_penaltyshootout) event_penaltyshootout.objectifyFromEvent(e);
                // A missed kick shows ball_miss, and a scored one the plain ball.
                if (ep.missed)
                    displayImageID = R.drawable.ball_miss;
                else
                    displayImageID = R.drawable.ball;
                eventImage.setImageResource(displayImageID);
                tvPlayer.setText(String.format("%s (%s)", ep.person_name, time));
            }

            else if (e.type.equals("goal")) {
                event_goal eg = (event_goal) event_goal.objectifyFromEvent(e);
                if (eg.own_goal)
                    displayImageID = R.drawable.ball_og;
                else
                    displayImageID = R.drawable.ball;
                eventImage.setImageResource(displayImageID);
                tvPlayer.setText(String.format("%s (%s)", eg.person_name, time));

                // A non-empty assist is appended to the team text set above, giving "<team>
                // (asst:<assist>)".
                if (eg.assist_name != null && eg.assist_name.length() > 0) {
                    String t = tvTeam.getText().toString();
                    tvTeam.setText(String.format("%s (asst:%s)", t, eg.assist_name));
                }
            }
            else if (e.type.equals("card")) {
                event_card ec = (event_card) event_card.objectifyFromEvent(e);
                // An unknown card code leaves the event image untouched
                if (ec.cardcode.equals("RC"))
                    eventImage.setImageResource(R.drawable.redcard_round);
                else if (ec.cardcode.equals("YC"))
                    eventImage.setImageResource(R.drawable.yellowcard_round);
                else if (ec.cardcode.equals("Y2C"))
                    eventImage.setImageResource(R.drawable.yellowcard2_round);
                tvPlayer.setText(String.format("%s (%s)", ec.person_name, time));
            }
        }

        else if (holder.viewType == VIEWTYPE_SUB_AWAY || holder.viewType == VIEWTYPE_SUB_HOME) {
            // Substitution cards use the same team and minute rules as the event cards, with the
            // minute repeated on both the incoming and the outgoing player's line.
            event_substitution es = (event_substitution) event_substitution.objectifyFromEvent(e);
            SimpleDraweeView image = (SimpleDraweeView) holder.getView().findViewById(R.id.team_image);
            TextView tvPlayerOn = (TextView) holder.getView().findViewById(R.id.player_name_on);
            TextView tvPlayerOff = (TextView) holder.getView().findViewById(R.id.player_name_off);
            TextView tvTeam = (TextView) holder.getView().findViewById(R.id.team_name);
            boolean teamA = false;
            if (e.team_id != null)
                teamA = e.team_id.equals(mMatch.team_a.id);

            if (teamA) {
                if (image != null) {
                    Uri uri = Uri.parse(mMatch.team_a.image_url);
                    DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
                    image.setController(controller);
                }
                tvTeam.setText(mMatch.team_a.name);
            }
            else {
                if (image != null) {
                    Uri uri = Uri.parse(mMatch.team_b.image_url);
                    DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
                    image.setController(controller);
                }
                tvTeam.setText(mMatch.team_b.name);
            }

            String time;
            if (e.minute_extra == null || e.minute_extra == 0)
                time = String.format("%d'", e.minute);
            else
                time = String.format("%d+%d'", e.minute, e.minute_extra);

            tvPlayerOn.setText(String.format("%s (%s)", es.player_on, time));
            tvPlayerOff.setText(String.format("%s (%s)", es.player_off, time));
        }
    }

    @Override
    public int getItemCount() {
        // Null and empty lists both give 0 rows.
        if (mMatch_events == null)
            return 0;

        if (mMatch_events.size() == 0)
            return 0;

        return mMatch_events.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * View Holder with on click listener
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View mCardView;
        /**
         * Not set by the constructor; onCreateViewHolder assigns it before returning the holder,
         * and onClick depends on it.
         */
        public MatchEventsAdapter adapter;
        /**
         * The code the holder was inflated for, read by onBindViewHolder to choose what to fill.
         */
        public int viewType;

        public ViewHolder(View v, int viewType) {
            super(v);
            mCardView = v;
            this.viewType = viewType;
            // The whole card is the click target.
            v.setOnClickListener(this);
        }

        public View getView() {
            return mCardView;
        }

        @Override
        public void onClick(View view) {
            // getPosition gives the holder's position, which is forwarded as the row to the
            // fragment's didTapRow.
            this.adapter.mFragment.didTapRow(this.getPosition());
        }
    }
}
