/*
 * Exposes the server's REST API as a Retrofit 1 interface plus a factory that builds a client for
 * it. Methods that take a Callback run asynchronously and hand the JSON response, turned into the
 * model type, to that callback. The two methods without a Callback return their result directly
 * and block the calling thread. getService builds a new adapter on each call, and its interceptor
 * looks up the saved user afresh on every request.
 */
package com.welveren.accatracker.API;

import android.content.Context;

import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.acca;
import com.welveren.accatracker.model.accasContainer;
import com.welveren.accatracker.model.banner;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.bookieOddsContainer;
import com.welveren.accatracker.model.calendar;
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

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The REST endpoints, reached at the base URL of the setting R.string.api_base_url. Every
 * request names the saved user in the X-Username header, so the server knows whose accas and
 * settings it serves.
 */
public class ApiManager {

    public static final Integer kHTTP_OK = 200;
    public static final Integer kAPI_CODE_OK = 0;

    public enum savedCall {
        eLoginBasic, eLoginManual, eRegisterUser, eGetTutorial, eLoadCalendar, eLoadMatches,
        eLoadMatchesPast, eLoadMatchesFuture, eLoadLiveMatches, eLoadMatch, eLoadStatus, eGetBanner,
        eGetOddsComparison, eGetAccas, eGetOddsQuick, eGetOdds, eGetOffers, eGetTips, eDeleteAcca,
        eChangeSettingsValue, eLoadSettings, eRequestPasswordReset, eResetPassword, eGetSearchResults,
        ePostAcca, eGetAccaBets
    }

    public interface ApiEndpoints {
        /**
         * Form-encoded POST: the fields go in an application/x-www-form-urlencoded body, not in
         * the URL.
         */
        @FormUrlEncoded @POST("/login/basic")
        void loginBasic(@Field("username") String username, @Field("password") String password, Callback<user> cb);

        /**
         * Same response type as loginBasic, but it signs in by email rather than by username.
         */
        @FormUrlEncoded @POST("/login")
        void loginNormal(@Field("email") String email, @Field("password") String password, Callback<user> cb);

        @FormUrlEncoded @POST("/register")
        void register(@Field("email") String email, @Field("password") String password, @Field("username") String username, Callback<user> cb);

        @GET("/tutorial")
        void loadTutorial(Callback<tutorialContainer> cb);

        @GET("/calendar")
        void loadCalendar(Callback<calendar> cb);

        /**
         * shortDate is put into the path as given, so its format must be the one the server
         * expects.
         */
        @GET("/matches/{date}")
        void loadMatches(@Path("date") String shortDate, Callback<matchesContainer> cb);

        @GET("/matches/live")
        void loadLiveMatches(Callback<matchesContainer> cb);

        @GET("/match/{id}")
        void loadMatch(@Path("id") Integer matchId, Callback<match> cb);

        @GET("/status")
        void loadStatus(Callback<status> cb);

        /**
         * Both getBanner overloads share a name, and Retrofit picks the path from the one called:
         * this one asks for /banner/{id}, the other for /banner.
         */
        @GET("/banner/{id}")
        void getBanner(@Path("id") String bannerId, Callback<banner> cb);

        @GET("/banner")
        void getBanner(Callback<banner> cb);

        /**
         * The map is converted to a JSON object: each key becomes a top-level field holding an
         * array of the selections under that key.
         */
        @POST("/odds/compare")
        void getOddsComparison(@Body HashMap<String, ArrayList<betManager.selection>> body, Callback<bookieOddsContainer> cb);

        @GET("/accas")
        void getAccas(Callback<accasContainer> cb);

        @GET("/acca/{id}")
        void getAcca(@Path("id") String accaId, Callback<acca> cb);

        @GET("/match/{id}/odds/quick")
        void loadOddsQuick(@Path("id") Integer matchId, Callback<oddsTypeContainer> cb);

        @GET("/match/{id}/odds")
        void loadOdds(@Path("id") Integer matchId, Callback<oddsTypeContainer> cb);

        /**
         * Like getBanner, loadOffers is overloaded: this one asks for one match's offers, the
         * other for /offers with no id.
         */
        @GET("/offers/{id}")
        void loadOffers(@Path("id") Integer matchId, Callback<offerContainer> cb);

        @GET("/offers")
        void loadOffers(Callback<offerContainer> cb);

        @GET("/tips")
        void loadTips(Callback<tipContainer> cb);

        @DELETE("/acca/{id}")
        void deleteAcca(@Path("id") String accaId, Callback<RestObject> cb);

        /**
         * Each call sends one key and value pair, both as strings, so non-string settings must be
         * turned into text first.
         */
        @FormUrlEncoded @POST("/settings")
        void setUserSetting(@Field("key") String key, @Field("value") String value, Callback<RestObject> cb);

        @GET("/settings")
        void getSettings(Callback<settings> cb);

        @FormUrlEncoded @POST("/password/request")
        void requestResetPassword(@Field("email") String email, Callback<RestObject> cb);

        @FormUrlEncoded @POST("/password/reset")
        void resetPassword(@Field("email") String email, @Field("reset_code") String resetCode, @Field("password") String newPassword, Callback<RestObject> cb);

        // the query comes URL-encoded already
        @GET("/search")
        void getSearchResults(@Query(value = "q", encodeValue = false) String encodedQuery, Callback<matchesSearchContainer> cb);

        /**
         * Synchronous twin of getSearchResults, with the same rule that the query must already be
         * URL-encoded, e.g. "a b" passed as "a+b" or "a%20b". It blocks until the response comes,
         * so it must not run on the main thread.
         */
        @GET("/search")
        matchesSearchContainer getSearchResultsBlocking(@Query(value = "q", encodeValue = false) String encodedQuery);

        /**
         * Also synchronous. "on" is sent as a string field, so the caller chooses its text form.
         */
        @FormUrlEncoded @POST("/tutorial/bookmaker")
        RestObject setTutorialBookmakerPrefBlocking(@Field("bookmaker_id") String bookmakerId, @Field("on") String on);

        /**
         * Each map entry becomes a top-level field of the JSON body.
         */
        @POST("/acca")
        void postAcca(@Body HashMap<String, Object> body, Callback<acca> cb);

        /**
         * Takes the same kind of body as postAcca but posts it to a different path.
         */
        @POST("/acca/nobookmaker")
        void postAccaNoBookmakers(@Body HashMap<String, Object> body, Callback<acca> cb);
    }

    /**
     * Each call builds a new RestAdapter and proxy, so callers that reuse a service should keep
     * the returned object.
     */
    public static ApiEndpoints getService(Context context) {
        // The interceptor below outlives this call, so it keeps the application context and never
        // holds on to an Activity passed in.
        final Context appContext = context.getApplicationContext();
        // The base URL is read once here, when the adapter is built.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(appContext.getString(R.string.api_base_url))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The user is loaded on each request, so someone who logs in after the
                        // service was built is named on later requests too.
                        user me = user.loadMe(appContext);
                        // With no saved user or username, the request goes out without the header.
                        if (me != null && me.username != null)
                            request.addHeader("X-Username", me.username);
                    }
                })
                .build();
        return restAdapter.create(ApiEndpoints.class);
    }
}
