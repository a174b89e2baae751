/*
 * Shows one day's matches in a swipe-to-refresh list and loads them through an ApiQueueService
 * that exists only between onResume and onPause. reloadData queues the matches call for
 * mCalendardate, plus a live-matches call when mToday is set, and the service reports each result
 * to dataLoaded. The first matches result goes through setMatchesContainer, which a second later
 * builds a MatchesAdapter, attaches it with sticky headers, hides the spinner and resumes the
 * queue. Later results swap containers in the existing adapter. Live mode shows the live container
 * and force-reloads every minute, while popup events are handled only on the visible page.
 */
package com.welveren.accatracker.Fragments.Matches;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.AnalyticsApplication;
import com.welveren.accatracker.Events.BetManagerEvent;
import com.welveren.accatracker.Events.ShowMatchEvent;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.matchesContainer;
import com.welveren.accatracker.model.oddsTypeContainer;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import de.greenrobot.event.EventBus;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MatchesListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MatchesListFragment extends Fragment implements Animation.AnimationListener, ApiQueueService.ApiQueueServiceEvent {
	/**
	 * Created in every onResume and ended and cleared in onPause, so dataLoaded ignores any result
	 * that arrives while paused, and reloadData does nothing then.
	 */
	private ApiQueueService apiQueueService = null;
	private String mCalendardate = null;
	private MatchesAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private View mView = null;
	private RecyclerView.LayoutManager mLayoutManager;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private matchesContainer mMatchesContainer;
	/**
	 * Filled only by the live-matches call, which reloadData queues only when mToday is true.
	 */
	private matchesContainer mLiveMatchesContainer = null;
	private boolean mLiveMode = false;
	/**
	 * Both timer fields are non-null while the live refresh timer is scheduled and null otherwise;
	 * setUpdateTimer keeps them in step.
	 */
	private Handler mTimerHandler;
	private Runnable mTimerRunnable;
	private PopupOddsRecyclerAdapter mPopupOddsAdapter = null;
	private MaterialDialog mPopupOddsDialog = null;
	/**
	 * Pending first adapter build; onPause cancels it if it has not run yet.
	 */
	private Handler mDelayedLoader = null;
	private Runnable mDelayedLoaderRunnable = null;
	/**
	 * Every instance is registered on the default EventBus, so this flag, set by
	 * setUserVisibleHint, limits event handling to the page the user is looking at.
	 */
	private boolean m_iAmVisible = false;
	private boolean mToday = false;
	public Integer index;

	/**
	 * The arguments Bundle stays empty; date, today flag, index and live mode are set through the
	 * setters after creation.
	 */
	public static MatchesListFragment newInstance(String pageIndex) {
		MatchesListFragment fragment = new MatchesListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public MatchesListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lasts until onDetach unregisters, so events still arrive while the fragment
		// is paused.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		apiQueueService = new ApiQueueService(getContext());
		// false lets the service answer from its cache; only the swipe refresh and the live timer
		// force a network load.
		reloadData(false);
		setUpdateTimer(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (apiQueueService != null) {
			apiQueueService.endRestQueueing();
			apiQueueService = null;
		}
		if (mDelayedLoader != null) {
			// Cancelling the pending build stops an adapter from being made after pause; if this
			// was the first load, mMatchesContainer is still null, so the next onResume load goes
			// through setMatchesContainer again.
			mDelayedLoader.removeCallbacks(mDelayedLoaderRunnable);
		}
		setUpdateTimer(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// mToday is the only state kept across recreation; onActivityCreated reads it back
			// with false as default.
			outState.putBoolean("mToday", mToday);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			mToday = savedInstanceState.getBoolean("mToday", false);
		}
	}

	/**
	 * A bet change closes the quick-odds popup on every page, but only the visible page redraws
	 * its rows.
	 */
	public void onEvent(BetManagerEvent event) {
		if (mPopupOddsDialog != null) {
			mPopupOddsDialog.hide();
			mPopupOddsDialog = null;
		}
		if (m_iAmVisible) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each page closes its popup, and only the visible one asks MainActivity to show the match, so
	 * one event opens the match once.
	 */
	public void onEvent(ShowMatchEvent event) {
		if (mPopupOddsDialog != null) {
			mPopupOddsDialog.hide();
			mPopupOddsDialog = null;
		}
		if (m_iAmVisible) {
			MainActivity ma = (MainActivity)getActivity();
			ma.showMatch(event.mMatch, event.mMatchID);
		}
	}

	public void setToday(boolean today) {
		mToday = today;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		m_iAmVisible = isVisibleToUser;
	}

	public void setIndex(Integer i) {
		index = i;
	}

	public void setCalendarDate(String date) {
		mCalendardate = date;
	}

	/**
	 * Without an adapter this only records the flag, and the delayed build in setMatchesContainer
	 * calls back here once the list is bound. With an adapter, live mode shows the live container
	 * if it has loaded and normal mode shows the day's container; otherwise the rows stay as they
	 * are. The live timer is then started or stopped to match.
	 */
	public void setLiveMode(boolean liveMode) {
		mLiveMode = liveMode;
		if (mAdapter != null) {
			// Points mAdapter at the adapter actually attached to the list. A list whose view was
			// made again has none until its reload lands, and mAdapter stays as it is.
			if (mRecyclerView.getAdapter() != null)
				mAdapter = ((MatchesAdapter)mRecyclerView.getAdapter());
			if ((liveMode) && (mLiveMatchesContainer != null)) {
				mAdapter.swapArray(mLiveMatchesContainer);
			} else if ((mMatchesContainer != null) && (!liveMode)) {
				mAdapter.swapArray(mMatchesContainer);
			}
			mAdapter.notifyDataSetChanged();
			setUpdateTimer(mLiveMode);
		}
	}

	/**
	 * Stopping removes the pending run and clears both fields. Starting does nothing unless live
	 * mode is on and no timer exists, so repeated starts never stack timers. The first reload runs
	 * after 1 ms and each run schedules the next one 60000 ms later.
	 */
	void setUpdateTimer(boolean start) {

		if (!start) {
			if ((mTimerHandler != null) && (mTimerRunnable != null)) {
				mTimerHandler.removeCallbacks(mTimerRunnable);
				mTimerHandler = null;
				mTimerRunnable = null;
			}
		} else {
			if ((mTimerHandler == null) && mLiveMode) {
				mTimerHandler = new Handler();
				mTimerRunnable = new Runnable() {
					@Override
					public void run() {
						reloadData(true);
						mTimerHandler.postDelayed(mTimerRunnable, 60000);
					}
				};

				mTimerHandler.postDelayed(mTimerRunnable, 1);
			}
		}
	}

	/**
	 * Skipped while paused or while the service is still processing, so a swipe or timer tick
	 * during a load is dropped, not queued twice. forceLoad true makes the service ignore its
	 * cache for this batch.
	 */
	private void reloadData(boolean forceLoad) {
		if ((apiQueueService != null) && (!apiQueueService.isProcessing())) {
			apiQueueService.setLoadRegardlessOfCache(forceLoad);
			apiQueueService.addToWaitingQueue(ApiManager.savedCall.eLoadMatches, mCalendardate, null);
			if (mToday) {
				apiQueueService.addToWaitingQueue(ApiManager.savedCall.eLoadLiveMatches, null, null);
			}
			// Results come back one item at a time through dataLoaded, dataLoadedWithError or
			// dataFailed on this fragment.
			apiQueueService.beginRestQueueing(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_matches_list, container, false);
		mView = v;
		FragmentActivity c = getActivity();

		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);

		mSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A pull to refresh always bypasses the cache.
						reloadData(true);
					}
				}
		);

		mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(c);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		return v;
	}

	/**
	 * Builds the adapter 1000 ms after the data arrives. The runnable first resumes the queue,
	 * which dataLoaded left waiting, so with mToday set the live-matches call starts only after
	 * this delay. A list that already has an adapter keeps it, and in live mode setLiveMode then
	 * points mAdapter at that attached adapter.
	 */
	public void setMatchesContainer(matchesContainer mc) {
		final matchesContainer _mc = mc;
		mDelayedLoader = new Handler();
		final MatchesListFragment fragment = this;

		mDelayedLoaderRunnable = new Runnable() {
			@Override
			public void run() {
				if (apiQueueService != null) {
					apiQueueService.continueRestQueuing();
				}
				mDelayedLoaderRunnable = null;
				mMatchesContainer = _mc;
				mAdapter = new MatchesAdapter(mMatchesContainer, fragment);
				getArguments();
				if (mRecyclerView != null) {
					// The adapter, sticky headers and observer are attached only to a list that
					// has no adapter yet: on the first load, or after the view is made again.
					if (mRecyclerView.getAdapter() == null) {
						mRecyclerView.setAdapter(mAdapter);
						final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
						mRecyclerView.addItemDecoration(headersDecor);


						// The decoration caches its sticky headers, so each full data change must
						// invalidate them or the headers would show the old grouping.
						mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
							@Override
							public void onChanged() {
								headersDecor.invalidateHeaders();
							}
						});
					} else {
						if (!mLiveMode) {
							mAdapter.swapArray(mMatchesContainer);
						}
					}

					if (mLiveMode) {
						setLiveMode(mLiveMode);
					} else {
						mAdapter.notifyDataSetChanged();
					}
					// Hides the loading spinner once rows are bound; nothing here shows it again.
					mView.findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
			};
		}
		};
		mDelayedLoader.postDelayed(mDelayedLoaderRunnable, 1000);
	}


	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Reads from the live container when live mode is on and that container has loaded, otherwise
	 * from the day's container; a row with no match does nothing.
	 */
	public void didTapRow(Integer row) {
		MainActivity ma = (MainActivity)getActivity();
		match m;
		if ((mLiveMode) && (mLiveMatchesContainer != null)) {
			m = mLiveMatchesContainer.getMatch(row);
		} else {
			m = mMatchesContainer.getMatch(row);
		}
		if (m != null) {
			ma.showMatch(m, m.match_id);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete) {
		if (apiQueueService != null) {
			if (rqi.callType.equals(ApiManager.savedCall.eLoadMatches)) {
				final matchesContainer mc = (matchesContainer) ro.decapsulate();
				// A list without an adapter (a first load, or a view made again) gets a new one
				if (mMatchesContainer == null || mRecyclerView.getAdapter() == null) {
					// the delayed loader continues the queue itself
					setMatchesContainer(mc);
					return;
				} else {
					// In live mode the new day's container is only stored; setLiveMode shows it
					// once live mode is switched off.
					mMatchesContainer = mc;
					if (!mLiveMode) {
						mAdapter.swapArray(mMatchesContainer);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			else if (rqi.callType.equals(ApiManager.savedCall.eLoadLiveMatches)) {
				mLiveMatchesContainer = (matchesContainer)ro.decapsulate();
				if ((mLiveMode) && (mAdapter != null)) {
					mAdapter.swapArray(mLiveMatchesContainer);
					mAdapter.notifyDataSetChanged();
				}
			}
			else if (rqi.callType.equals(ApiManager.savedCall.eGetOddsQuick)) {
				final oddsTypeContainer otc = (oddsTypeContainer) ro.decapsulate();
				// The popup adapter was created by prepareQuickBetDialog, which queued this call.
				mPopupOddsAdapter.setOddsTypeContainer(otc);
			}

			apiQueueService.continueRestQueuing();
			if (complete) {
				if (mSwipeRefreshLayout != null) {
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		}
	}

	@Override
	public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError) {
		if (getContext() != null) {
			Toast.makeText(getActivity(), "loaded with error", Toast.LENGTH_LONG).show();
		}
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage) {
		if (getContext() != null) {
			Toast t = Toast.makeText(getContext(), errorMessage,Toast.LENGTH_LONG);
			if (t != null) { t.show(); }
		}
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Opens at most one popup, so a call while one is showing is ignored. The dialog appears with
	 * a transparent window while the odds are still loading. An odds call for the match id is then
	 * queued, and its result reaches the popup adapter through dataLoaded. This needs a resumed
	 * fragment, because apiQueueService is null after onPause. A screen view is also recorded with
	 * the app's default tracker.
	 */
	void prepareQuickBetDialog(match m) {
		if ((mPopupOddsDialog == null) ||
				(!mPopupOddsDialog.isShowing())) {
			mPopupOddsAdapter = new PopupOddsRecyclerAdapter(getContext(), m);
			mPopupOddsDialog = new MaterialDialog.Builder(getContext())
					.adapter(mPopupOddsAdapter, null)
					.build();
			mPopupOddsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			mPopupOddsDialog.show();
			apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetOddsQuick, m.match_id.toString(), null);
			apiQueueService.beginRestQueueing(this);
			AnalyticsApplication application = (AnalyticsApplication)getActivity().getApplication();
			Tracker tracker = application.getDefaultTracker();
			tracker.setScreenName("Popup Odds View");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
}
