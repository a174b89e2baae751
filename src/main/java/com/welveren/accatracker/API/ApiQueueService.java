/*
 * Runs the app's REST requests one at a time and reports each result to a single delegate. Callers
 * add items to the waiting queue, then call beginRestQueueing. Each item handled is moved to the
 * processing queue and given a ticket. It is then either answered at once from AppManagerCache, if
 * that entry has not timed out, or sent through the Retrofit endpoints. Both paths end in
 * restQueueItemloaded or restQueueItemloadFailed. These clear the processing queue and notify the
 * delegate, and fresh network results for selected call types are written to the cache. The next
 * item is sent only when continueRestQueuing is called; the callbacks never send it.
 */
package com.welveren.accatracker.API;

import android.content.Context;
import android.provider.Settings;

import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.acca;
import com.welveren.accatracker.model.accasContainer;
import com.welveren.accatracker.model.banner;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.bookieOddsContainer;
import com.welveren.accatracker.model.calendar;
import com.welveren.accatracker.model.day;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.matchesContainer;
import com.welveren.accatracker.model.matchesSearchContainer;
import com.welveren.accatracker.model.oddsTypeContainer;
import com.welveren.accatracker.model.offerContainer;
import com.welveren.accatracker.model.settings;
import com.welveren.accatracker.model.status;
import com.welveren.accatracker.model.tipContainer;
import com.welveren.accatracker.model.tutorialContainer;
import com.welveren.accatracker.model.user;
import com.welveren.accatracker.utilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApiQueueService {

    // Tickets from this base upward mark items answered from the cache rather than the network
    public static final Integer kRESTTICKET_CACHE_BASE = 9000000;
    /**
     * Static counter shared by every instance. Each cache hit takes its next value as the item's
     * ticket, so the first cached item gets 9000000 and the next gets 9000001. restQueueItemloaded
     * uses this to tell cached results from network ones.
     */
    public static Integer rtCached = kRESTTICKET_CACHE_BASE;
    /**
     * Set by beginRestQueueing and nulled by endRestQueueing. While null, results are dropped, and
     * the waiting queue is not cleared on success, failure or API error.
     */
    private ApiQueueServiceEvent eventDelegate;
    /**
     * Items added by addToWaitingQueue that have not been sent yet, in FIFO order.
     */
    private Queue<restQueueItem> restQueueWaiting = new LinkedList<restQueueItem>();
    /**
     * Holds the item in flight. handleRestQueueItem adds to it, and both result callbacks clear it
     * as a whole rather than polling one item.
     */
    private Queue<restQueueItem> restQueueProcessing = new LinkedList<restQueueItem>();
    /**
     * Per-instance ticket counter starting at 0. Every handled item takes a value here first,
     * including items that are then answered from the cache and renumbered from rtCached.
     */
    private Integer restTicketInst = 0;
    /**
     * When true, handleRestQueueItem sets retrieveFromCacheRegardless on every item it handles.
     * continueRestQueuing resets it to false once the waiting queue runs out.
     */
    private boolean mLoadRegardlessOfCache = false;
    private Context context;

    /**
     * The context is used for cache access, the device id, the stored user and the online check.
     */
    public ApiQueueService(Context _context)
    {
        this.context = _context;
    }

    /**
     * True while anything is in flight or still waiting. For example, with an empty processing
     * queue and two waiting items it returns true.
     */
    public Boolean isProcessing()
    {
        return ((restQueueProcessing.size() == 0) && (restQueueWaiting.size() == 0)) ? false : true;
    }

    /**
     * Only enqueues the item; nothing is sent until beginRestQueueing or continueRestQueuing.
     */
    public void addToWaitingQueue(ApiManager.savedCall _callType, String _param, String _option)
    {
        restQueueItem rQi = new restQueueItem();
        rQi.option = _option;
        rQi.param = _param;
        rQi.callType = _callType;
        this.restQueueWaiting.offer(rQi);
    }

    /**
     * The delegate is stored even when the waiting queue is empty. The first item is sent only
     * when the processing queue is empty, so a second call while a request is in flight just
     * replaces the delegate.
     */
    public void beginRestQueueing(ApiQueueServiceEvent delegate)
    {
        this.eventDelegate = delegate;

        if (this.restQueueWaiting.size() == 0) return;

        if (this.restQueueProcessing.size() <= 0) {
            this.handleRestQueueItem(this.restQueueWaiting.poll());
        }
    }

    /**
     * Responses that arrive after this are dropped. The item in flight still leaves the processing
     * queue when its response arrives, so a later beginRestQueueing can send the next item.
     */
    public void endRestQueueing()
    {
        this.eventDelegate = null;
    }

    public void setLoadRegardlessOfCache(boolean loadRegardless)
    {
        mLoadRegardlessOfCache = loadRegardless;
    }

    /**
     * Returns false and resets the load-regardless flag when nothing waits; otherwise it sends the
     * next item and returns true. A cached item is delivered to the delegate before this method
     * returns.
     */
    public Boolean continueRestQueuing()
    {
        Boolean hasMore = true;
        if (this.restQueueWaiting.size() == 0) {
            setLoadRegardlessOfCache(false);
            hasMore = false; } else { this.handleRestQueueItem(this.restQueueWaiting.poll()); }

        return hasMore;
    }

    /**
     * Asks the shared cache whether the stored entry for this call type and parameter has passed
     * its timeout.
     */
    public boolean cacheTimedOut(ApiManager.savedCall savedCall, Object param)
    {
        return AppManagerCache.getInstance(context).cacheTimedOut(savedCall, param);
    }

    /**
     * Returns the same endpoint service that handleRestQueueItem uses.
     */
    public ApiManager.ApiEndpoints getAPIManager()
    {
        return ApiManager.getService(context);
    }

    /**
     * Returns true once a request is sent or a cached result is delivered, and false only for a
     * search whose query is null or cannot be encoded. When the device is offline or the
     * load-regardless flag is set, retrieveFromCacheRegardless is set on the item. Every case
     * below that tests that flag then skips its cache lookup.
     */
    Boolean handleRestQueueItem(final restQueueItem rQi)
    {
        if (!utilities.isOnline(this.context) || this.mLoadRegardlessOfCache == true)
            rQi.retrieveFromCacheRegardless = true;

        final ApiManager.ApiEndpoints ep = ApiManager.getService(context);
        final AppManagerCache appCache = AppManagerCache.getInstance(context);

        // The ticket is assigned and the item queued before any cache check. A cached answer
        // therefore still passes through the processing queue, which restQueueItemloaded then
        // clears.
        rQi.rt = this.restTicketInst++;
        this.restQueueProcessing.offer(rQi);

        switch (rQi.callType) {
            case eLoginBasic:
                // The device's ANDROID_ID serves as the username, and its first 12 characters
                // serve as the password. substring throws StringIndexOutOfBoundsException if the
                // id is shorter than 12 characters.
                String android_id = Settings.Secure.getString(this.context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                final String username = android_id;
                String password = android_id.substring(0, 12);
                ep.loginBasic(username, password, new Callback<user>() {
                    @Override
                    public void success(user ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eLoginManual:
                // Credentials come from the user stored on the device by user.loadMe, not from the
                // queue item.
                user aUser = user.loadMe(context);
                ep.loginNormal(aUser.email, aUser.password, new Callback<user>() {
                    @Override
                    public void success(user ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eRegisterUser:
                // Registration sends the stored user's email, password and username; param and
                // option are not used.
                user newUser = user.loadMe(context);
                ep.register(newUser.email, newUser.password, newUser.username, new Callback<user>() {
                    @Override
                    public void success(user ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            // Unlike the later cases, this check does not test retrieveFromCacheRegardless. A
            // tutorial entry that has not timed out is therefore returned even when offline or
            // when loading is forced.
            case eGetTutorial:
                if (cacheTimedOut(rQi.callType, rQi.param) == false) {
                    tutorialContainer tc = (tutorialContainer) appCache.retrieveCall(rQi.callType, rQi.param);
                    if (tc != null) {
                        // A cached result gets a ticket at or above kRESTTICKET_CACHE_BASE and a
                        // null Response. This stops restQueueItemloaded from writing the same
                        // object back into the cache.
                        rQi.rt = this.rtCached++;
                        this.restQueueItemloaded(rQi, tc, null);
                        return true;
                    }
                }

                ep.loadTutorial(new Callback<tutorialContainer>() {
                    @Override
                    public void success(tutorialContainer ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eLoadCalendar:
                // The cache is used only when loading is not forced, the entry has not timed out,
                // and retrieveCall returns a non-null object. Otherwise it falls through to the
                // network call.
                if (rQi.retrieveFromCacheRegardless == false && cacheTimedOut(ApiManager.savedCall.eLoadCalendar, rQi.param) == false) {
                    calendar m = (calendar) appCache.retrieveCall(rQi.callType, rQi.param);
                    if (m != null) {
                        rQi.rt = this.rtCached++;
                        this.restQueueItemloaded(rQi, m, null);
                        return true;
                    }
                }

                ep.loadCalendar(new Callback<calendar>() {
                    @Override
                    public void success(calendar ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eLoadMatches:
                // With a null param, daysDiff stays 0, so the plain eLoadMatches timeout applies.
                long daysDiff = 0;
                boolean cacheTimedOut;

                if (rQi.param != null)
                    daysDiff = day.getDaysDiff(rQi.param);

                if (rQi.retrieveFromCacheRegardless == false) {
                    // The sign of the day difference picks which timeout class is checked. For
                    // example, -3 checks eLoadMatchesPast, 2 checks eLoadMatchesFuture and 0
                    // checks eLoadMatches. The lookup itself is still keyed by eLoadMatches and
                    // the param.
                    if (daysDiff < 0)
                        cacheTimedOut = cacheTimedOut(ApiManager.savedCall.eLoadMatchesPast, rQi.param);
                    else if (daysDiff > 0)
                        cacheTimedOut = cacheTimedOut(ApiManager.savedCall.eLoadMatchesFuture, rQi.param);
                    else
                        cacheTimedOut = cacheTimedOut(rQi.callType, rQi.param);

                    if (cacheTimedOut == false) {
                        matchesContainer m = (matchesContainer) appCache.retrieveCall(rQi.callType, rQi.param);
                        if (m != null) {
                            rQi.rt = this.rtCached++;
                            this.restQueueItemloaded(rQi, m, null);
                            return true;
                        }
                    }
                }

                // param is passed as given, including null when no day was supplied.
                ep.loadMatches(rQi.param, new Callback<matchesContainer>() {
                    @Override
                    public void success(matchesContainer ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eLoadLiveMatches:
                if (rQi.retrieveFromCacheRegardless == false && cacheTimedOut(rQi.callType, rQi.param) == false) {
                    matchesContainer m = (matchesContainer) appCache.retrieveCall(rQi.callType, rQi.param);
                    if (m != null) {
                        rQi.rt = this.rtCached++;
                        this.restQueueItemloaded(rQi, m, null);
                        return true;
                    }
                }

                ep.loadLiveMatches(new Callback<matchesContainer>() {
                    @Override
                    public void success(matchesContainer ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eLoadMatch:
                if (rQi.retrieveFromCacheRegardless == false && cacheTimedOut(ApiManager.savedCall.eLoadMatch, rQi.param) == false) {
                    match m = (match) appCache.retrieveCall(rQi.callType, rQi.param);
                    if (m != null) {
                        rQi.rt = this.rtCached++;
                        this.restQueueItemloaded(rQi, m, null);
                        return true;
                    }
                }

                // param must be a decimal integer string. A null or non-numeric value makes
                // parseInt throw NumberFormatException out of this method after the item has been
                // queued as processing.
                ep.loadMatch(Integer.parseInt(rQi.param), new Callback<match>() {
                    @Override
                    public void success(match ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eLoadStatus:
                // Status has no cache check, and cacheSavedCall does not list it, so it always
                // goes to the network.
                ep.loadStatus(new Callback<status>() {
                    @Override
                    public void success(status ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eGetBanner:
                if (rQi.param != null) {
                    // Parsing and re-printing normalises the number, so "007" is sent as "7". A
                    // non-numeric param throws NumberFormatException here.
                    ep.getBanner(Integer.valueOf(Integer.parseInt(rQi.param)).toString(), new Callback<banner>() {
                        @Override
                        public void success(banner ro, Response response) {
                            restQueueItemloaded(rQi, ro, response);
                        }
                        @Override
                        public void failure(RetrofitError error) {
                            restQueueItemloadFailed(rQi, error);
                        }
                    });
                } else {
                    ep.getBanner(new Callback<banner>() {
                        @Override
                        public void success(banner ro, Response response) {
                            restQueueItemloaded(rQi, ro, response);
                        }
                        @Override
                        public void failure(RetrofitError error) {
                            restQueueItemloadFailed(rQi, error);
                        }
                    });
                }

                break;

            case eGetOddsComparison:
                // The body sent is a map with the single key "selections", holding the bet
                // manager's current selection list.
                HashMap<String, ArrayList<betManager.selection>> hm = new HashMap<String, ArrayList<betManager.selection>>();
                hm.put("selections", betManager.getInstance().getBetSelection());
                ep.getOddsComparison(hm, new Callback<bookieOddsContainer>() {
                    @Override
                    public void success(bookieOddsContainer ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eGetAccas:
                // A null param fetches every acca. Any other value is treated as one acca's id and
                // fetched alone.
                if (rQi.param == null) {
                    ep.getAccas(new Callback<accasContainer>() {
                        @Override
                        public void success(accasContainer ro, Response response) {
                            restQueueItemloaded(rQi, ro, response);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            restQueueItemloadFailed(rQi, error);
                        }
                    });
                } else
                {
                    ep.getAcca(rQi.param, new Callback<acca>() {
                        @Override
                        public void success(acca ro, Response response) {
                            restQueueItemloaded(rQi, ro, response);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            restQueueItemloadFailed(rQi, error);
                        }
                    });
                }

                break;

            case eGetOddsQuick:
                if (rQi.retrieveFromCacheRegardless == false && cacheTimedOut(ApiManager.savedCall.eGetOddsQuick, rQi.param) == false) {
                    oddsTypeContainer o = (oddsTypeContainer) appCache.retrieveCall(rQi.callType, rQi.param);
                    if (o != null) {
                        rQi.rt = this.rtCached++;
                        this.restQueueItemloaded(rQi, o, null);
                        return true;
                    }
                }

                // Like eLoadMatch, the param is parsed as an integer id, so a cache miss with a
                // null or non-numeric param throws before any request is made.
                ep.loadOddsQuick(Integer.parseInt(rQi.param), new Callback<oddsTypeContainer>() {
                    @Override
                    public void success(oddsTypeContainer ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eGetOdds:
                if (rQi.retrieveFromCacheRegardless == false && cacheTimedOut(ApiManager.savedCall.eGetOdds, rQi.param) == false) {
                    oddsTypeContainer o = (oddsTypeContainer) appCache.retrieveCall(rQi.callType, rQi.param);
                    if (o != null) {
                        rQi.rt = this.rtCached++;
                        this.restQueueItemloaded(rQi, o, null);
                        return true;
                    }
                }

                ep.loadOdds(Integer.parseInt(rQi.param), new Callback<oddsTypeContainer>() {
                    @Override
                    public void success(oddsTypeContainer ro, Response response) {
                        oddsTypeContainer container = (oddsTypeContainer) ro.decapsulate();

                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eGetOffers:
                // The cache key includes the param, so the offer list for an id and the one for a
                // null param are stored separately.
                if (rQi.retrieveFromCacheRegardless == false && cacheTimedOut(ApiManager.savedCall.eGetOffers, rQi.param) == false) {
                    offerContainer o = (offerContainer) appCache.retrieveCall(rQi.callType, rQi.param);
                    if (o != null) {
                        rQi.rt = this.rtCached++;
                        this.restQueueItemloaded(rQi, o, null);
                        return true;
                    }
                }

                // With a param, offers are loaded for that integer id; without one, the id-less
                // endpoint is used.
                if (rQi.param != null) {
                    ep.loadOffers(Integer.parseInt(rQi.param), new Callback<offerContainer>() {
                        @Override
                        public void success(offerContainer ro, Response response) {
                            offerContainer container = (offerContainer) ro.decapsulate();

                            restQueueItemloaded(rQi, ro, response);
                        }
                        @Override
                        public void failure(RetrofitError error) {
                            restQueueItemloadFailed(rQi, error);
                        }
                    });
                } else
                {
                    ep.loadOffers(new Callback<offerContainer>() {
                        @Override
                        public void success(offerContainer ro, Response response) {
                            offerContainer container = (offerContainer) ro.decapsulate();
                            restQueueItemloaded(rQi, ro, response);
                        }
                        @Override
                        public void failure(RetrofitError error) {
                            restQueueItemloadFailed(rQi, error);
                        }
                    });
                }
                break;

            case eGetTips:
                if (rQi.retrieveFromCacheRegardless == false && cacheTimedOut(ApiManager.savedCall.eGetTips, rQi.param) == false) {
                    tipContainer o = (tipContainer) appCache.retrieveCall(rQi.callType, rQi.param);
                    if (o != null) {
                        rQi.rt = this.rtCached++;
                        this.restQueueItemloaded(rQi, o, null);
                        return true;
                    }
                }

                ep.loadTips(new Callback<tipContainer>() {
                    @Override
                    public void success(tipContainer ro, Response response) {
                        tipContainer container = (tipContainer) ro.decapsulate();

                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eDeleteAcca:
                // Deletion has no cache step; the param is passed to the endpoint unchanged.
                ep.deleteAcca(rQi.param, new Callback<RestObject>() {
                    @Override
                    public void success(RestObject ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eChangeSettingsValue:
                // param and option are passed as the endpoint's two arguments in that order. This
                // is the only case that reads option.
                ep.setUserSetting(rQi.param, rQi.option, new Callback<RestObject>() {
                    @Override
                    public void success(RestObject ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eLoadSettings:
                ep.getSettings(new Callback<settings>() {
                    @Override
                    public void success(settings ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eRequestPasswordReset:
                user theUser = user.loadMe(this.context);

                // Only param is sent to the endpoint.
                ep.requestResetPassword(rQi.param, new Callback<RestObject>() {
                    @Override
                    public void success(RestObject ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;

            case eResetPassword:
                user storedUser = user.loadMe(this.context);
                // Combines the param with the reset_code and password of the user saved on the
                // device, so those must be stored before this item runs.
                ep.resetPassword(rQi.param, storedUser.reset_code, storedUser.password, new Callback<RestObject>() {
                    @Override
                    public void success(RestObject ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;
            case eGetSearchResults:
                String query = rQi.param;
                // A null query returns false without a request, leaving the item in the processing
                // queue with no callback.
                if (query == null) return false;

                String encodedquery;
                try {
                    // The query is URL-encoded as UTF-8 before sending, so "man utd" becomes
                    // "man+utd". An encoding exception returns false like a null query.
                    encodedquery = URLEncoder.encode(query, "UTF-8");
                } catch (Exception e)
                {
                    return false;
                }

                ep.getSearchResults(encodedquery, new Callback<matchesSearchContainer>() {
                    @Override
                    public void success(matchesSearchContainer ro, Response response) {
                        restQueueItemloaded(rQi, ro, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        restQueueItemloadFailed(rQi, error);
                    }
                });
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * One queued request. callType chooses the branch in handleRestQueueItem, param is its main
     * argument and cache key, and option is read only by eChangeSettingsValue.
     */
    public class restQueueItem {
        public ApiManager.savedCall callType;
        public String param;
        public String option;
        /**
         * Ticket set by handleRestQueueItem: below kRESTTICKET_CACHE_BASE for network results, and
         * at or above it for cache hits.
         */
        public Integer rt = 0;
        /**
         * When true, the cases that test it skip the cache lookup and call the network.
         */
        public Boolean retrieveFromCacheRegardless = false;
    }

    /**
     * dataLoaded gets successful results with a flag for an empty waiting queue.
     * dataLoadedWithError gets replies whose HTTP or API code is not OK. dataFailed gets transport
     * failures as a readable message.
     */
    public interface ApiQueueServiceEvent {
        public void dataLoaded(restQueueItem queueItem, RestObject ro, Boolean queueEmpty);
        public void dataLoadedWithError(restQueueItem queueItem, RestObject ro);
        public void dataFailed(restQueueItem queueItem, String errorMessage);
    }

    /**
     * The processing queue is cleared first, so isProcessing then depends only on waiting items.
     * If the delegate is null, the result is dropped and the waiting queue does not change.
     */
    void restQueueItemloaded(restQueueItem rQi, RestObject ro, Response response) {
        restQueueProcessing.clear();
        if (eventDelegate != null) {

            // The status check runs only when the object has an HTTP code. An object without one
            // is treated as a success and may be cached.
            if (ro.getHttp_code() != null) {
                // Either a non-OK HTTP code or a non-OK API code counts as an error. The waiting
                // items are dropped and nothing is cached, so the rest of the batch is abandoned.
                if (!ro.getHttp_code().equals(ApiManager.kHTTP_OK) || !ro.getCode().equals(ApiManager.kAPI_CODE_OK)) {
                    eventDelegate.dataLoadedWithError(rQi, ro);
                    restQueueWaiting.clear();
                    return;
                }
            }

            // Only network results (tickets below the base) for the call types in cacheSavedCall
            // are stored. For example, eLoadMatch with ticket 5 is stored, the same call answered
            // from cache with ticket 9000002 is not, and eLoadStatus is never stored.
            if (rQi.rt < kRESTTICKET_CACHE_BASE && cacheSavedCall(rQi.callType)) {
                AppManagerCache appCache = AppManagerCache.getInstance(this.context);
                appCache.cacheCall(ro, rQi.callType, rQi.param);
                // The cache is saved right after each insert, so a stored result persists even if
                // later items fail.
                appCache.save();
            }

            // queueEmpty is true when nothing is left waiting. The next item is not sent here; the
            // caller must call continueRestQueuing.
            eventDelegate.dataLoaded(rQi, ro, restQueueWaiting.size() == 0);
        }
    }

    /**
     * Any transport failure clears both queues, so the rest of the batch is abandoned. Without a
     * delegate only the failed item leaves the processing queue.
     */
    void restQueueItemloadFailed(restQueueItem rQi, RetrofitError error) {
        restQueueProcessing.clear();
        if (eventDelegate != null) {
            restQueueWaiting.clear();

            if (error != null) {
                String errorMessage = "A problem occurred ";
                Integer i;
                String savedCallName = rQi.callType.name();

                // Builds the message from the failure kind. CONVERSION on eLoadMatch gives "A
                // problem occurred - data conversion error: eLoadMatch". NETWORK gives the
                // check-your-connection text.
                if (error.getKind() == RetrofitError.Kind.CONVERSION) {
                    errorMessage += "- data conversion error: ";
                    errorMessage += savedCallName;
                } else
                if (error.getKind() == RetrofitError.Kind.NETWORK)
                    errorMessage = "Could not connect to server, please check your connection";
                else
                    if (error.getKind() == RetrofitError.Kind.HTTP) {
                        // HTTP failures append the status code, so a 500 reply reads "A problem
                        // occurred - the server returned an error (500)". Any other kind gets the
                        // try-again-later text.
                        errorMessage += "- the server returned an error (";
                        i = error.getResponse().getStatus();
                        errorMessage += i.toString();
                        errorMessage += ")";
                    } else
                        errorMessage = "Could not connect to server, please try again later";

                eventDelegate.dataFailed(rQi, errorMessage);
            } else
                eventDelegate.dataFailed(rQi, "no error available");
        }
    }

    /**
     * Lists the call types whose network results restQueueItemloaded writes to the cache. Every
     * other call type returns false and is never stored.
     */
    boolean cacheSavedCall(ApiManager.savedCall callType)
    {
        boolean cached = false;
        switch (callType)
        {
            case eGetTutorial:
            case eLoadCalendar:
            case eLoadMatches:
            case eLoadLiveMatches:
            case eLoadMatch:
            case eGetBanner:
            case eGetOddsQuick:
            case eGetOdds:
            case eGetOffers:

                cached = true;
                break;

            default:
                break;
        }

        return cached;
    }
}
