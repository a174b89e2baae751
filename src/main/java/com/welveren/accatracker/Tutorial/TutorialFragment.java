/*
 * Shows one tutorial page, picked by index from a tutorialContainer. Both are passed through
 * setters after newInstance rather than as arguments, so setIndex and setTutorialContainer must be
 * called before onCreateView. onCreateView fills the title and text from the page node and gives
 * the node to a TutorialAdapter for the bookmaker rows. The previous and next buttons ask the
 * hosting TutorialActivity to move, and didTapRow flips the switch in the tapped row.
 */
package com.welveren.accatracker.Tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.welveren.accatracker.R;
import com.welveren.accatracker.model.tutorialContainer;
import com.welveren.accatracker.model.tutorialNode;

/**
 * One tutorial page: its title and text, the page's bookmakers (if any) each with its account
 * switch, and previous/next buttons that move the activity's pager.
 */
public class TutorialFragment extends Fragment {
    /**
     * Position of this page in mTutorialContainer.getPages(); it defaults to the first page.
     */
    private int mIndex = 0;
    private tutorialContainer mTutorialContainer = null;
    private RecyclerView mRecyclerView;

    public static TutorialFragment newInstance() {
        return new TutorialFragment();
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setTutorialContainer(tutorialContainer container) {
        mTutorialContainer = container;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial, container, false);
        // mIndex must be within the page list, or get throws IndexOutOfBoundsException.
        tutorialNode node = mTutorialContainer.getPages().get(mIndex);
        ((TextView) v.findViewById(R.id.title)).setText(node.title);
        ((TextView) v.findViewById(R.id.text_description)).setText(node.text);

        TutorialAdapter adapter = new TutorialAdapter(this);
        adapter.setNode(node);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(adapter);

        v.findViewById(R.id.button_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TutorialActivity) getActivity()).showPreviousFragment();
            }
        });
        v.findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TutorialActivity) getActivity()).showNextFragment();
            }
        });
        return v;
    }

    /**
     * A tap on a bookmaker's row flips its switch, as a tap on the switch does.
     */
    public void didTapRow(Integer position) {
        // findViewByPosition gives the row's current view by adapter position, or null if the row
        // is not laid out. toggle goes through setChecked, so any checked-change listener on the
        // switch runs as it would for a tap on the switch.
        View row = mRecyclerView.getLayoutManager().findViewByPosition(position);
        ((Switch) row.findViewById(R.id.mySwitch)).toggle();
    }
}
