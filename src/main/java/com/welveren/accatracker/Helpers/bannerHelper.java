/*
 * Shows a promotional banner at the bottom of a fragment's layout and refreshes it on a timer.
 * start hides the banner container, queues a banner request on a new ApiQueueService and listens
 * for the result. dataLoaded passes the decoded banner to showBannerView. That method makes room
 * by setting a bottom margin on a second view, fills an image or a branded text layout, and
 * schedules the next request after the banner's interval. stop cancels the pending timer and ends
 * the queue, and dataLoaded then ignores late results.
 */
package com.welveren.accatracker.Helpers;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.banner;

import java.util.ArrayList;

public class bannerHelper implements ApiQueueService.ApiQueueServiceEvent {

    /**
     * Converted to pixels for the bottom margin that the shrinking view gets while the banner
     * shows.
     */
    public static final int BANNER_HEIGHT_DP = 62;
    static final String BOOKIE_IMAGE_URL = "http://static.sportsapp.example/tracker/bookmaker/";

    Fragment mFragment=null;
    private ApiQueueService apiQueueService=null;

    /**
     * These hold the next scheduled refresh; stop removes the callback so no request fires
     * afterwards.
     */
    private Handler mTimerHandler;
    private Runnable mTimerRunnable;
    private View mGroupView;
    private View mShrinkingView;

    public void stop(){
        if (mTimerHandler != null && mTimerRunnable != null) {
            mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerHandler = null;
            mTimerRunnable=null;
        }
        if (apiQueueService != null) {
            apiQueueService.endRestQueueing();
            apiQueueService = null;
        }
    }

    public void start(View groupView, View shrinkingView, Fragment fragment){
        mFragment = fragment;
        mGroupView = groupView;
        mShrinkingView = shrinkingView;

        apiQueueService = new ApiQueueService(mFragment.getContext());

        // The banner starts hidden, with a margin of 0, until the first result arrives.
        showBannerView(false, null);

        apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetBanner, null, null);
        apiQueueService.beginRestQueueing(this);
    }

    public void showBannerView(boolean show, final banner aBanner){

        // Only views whose layout params carry margins are resized; for others, only the banner's
        // visibility changes.
        if (mShrinkingView != null && mShrinkingView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mShrinkingView.getLayoutParams();
            if (p == null) return;
            int bottom = p.bottomMargin;
            // At a display density of 2.0, 62 dp becomes 124 px.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP, mFragment.getResources().getDisplayMetrics());

            // When showing, the margin is only raised, so a margin already larger than the banner
            // is kept. Hiding resets it to 0.
            if (bottom < px && show) {
                bottom = (int) px;
            } else if (!show) {
                bottom = 0;
            }
            p.bottomMargin = bottom;
            mShrinkingView.requestLayout();
        }

        RelativeLayout rlBanner = (RelativeLayout) mGroupView.findViewById(R.id.banner_container);

        if (show) {
            rlBanner.setVisibility(View.VISIBLE);
            // Showing with a null banner reveals the container without filling it or scheduling a
            // refresh.
            if (aBanner==null) return;

            // Any style other than "text" is treated as an image banner.
            if (!aBanner.style.equals("text"))
                initImageBanner(rlBanner, aBanner);
            else initTextBanner(rlBanner, aBanner);
        } else rlBanner.setVisibility(View.INVISIBLE);

        // Each loaded banner schedules one more request, and its result comes back through
        // dataLoaded to here, forming the refresh loop. An interval of 30 posts the runnable 30000
        // ms later.
        if (aBanner != null) {
            // A fresh Handler bound to the calling thread's looper replaces the previous one on
            // every load.
            mTimerHandler = new Handler();
            final bannerHelper helper = this;
            mTimerRunnable = new Runnable() {
                @Override
                public void run() {
                    // The refresh is skipped after stop or while a request is still running, and
                    // in that case nothing new is scheduled.
                    if (bannerHelper.this.apiQueueService != null && !bannerHelper.this.apiQueueService.isProcessing()) {
                        bannerHelper.this.apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetBanner, null, null);
                        bannerHelper.this.apiQueueService.beginRestQueueing(helper);
                    }
                }
            };
            mTimerHandler.postDelayed(mTimerRunnable, aBanner.interval*1000);
        }
    }

    void initImageBanner(RelativeLayout rlBanner, final banner aBanner){
        SimpleDraweeView iv = (SimpleDraweeView) rlBanner.findViewById(R.id.full_image);
        RelativeLayout rlText = (RelativeLayout) rlBanner.findViewById(R.id.texttype_container);

        iv.setVisibility(View.VISIBLE);
        rlText.setVisibility(View.INVISIBLE);

        Uri uri = Uri.parse(aBanner.image_url);
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
        iv.setController(controller);
        // Clearing first means one listener replaces the old one. A tap prefixes the banner's url
        // with a fixed host and opens it in a browser activity.
        iv.setOnClickListener(null);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = String.format("%s%s", "http://v4.betsapp.example", aBanner.url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mFragment.startActivity(browserIntent);
            }
        });
    }

    void initTextBanner(RelativeLayout rlBanner, final banner aBanner){
        SimpleDraweeView iv = (SimpleDraweeView) rlBanner.findViewById(R.id.full_image);
        RelativeLayout rlText = (RelativeLayout) rlBanner.findViewById(R.id.texttype_container);

        iv.setVisibility(View.INVISIBLE);
        rlText.setVisibility(View.VISIBLE);

        TextView tvTitle = (TextView) rlBanner.findViewById(R.id.text_title);
        tvTitle.setText(aBanner.title);
        // Branding colours arrive as [r, g, b] float lists; see colorFromArray.
        tvTitle.setTextColor(colorFromArray(aBanner.bookmaker.branding.text));
        tvTitle.setBackgroundColor(colorFromArray(aBanner.bookmaker.branding.secondary));
        rlBanner.setBackgroundColor(colorFromArray(aBanner.bookmaker.branding.primary));

        TextView tvType = (TextView) rlBanner.findViewById(R.id.text_type);
        tvType.setTextColor(colorFromArray(aBanner.bookmaker.branding.text));
        // "new" and "both" get their own labels, and any other type is shown as existing
        // customers.
        if (aBanner.type.equals("new")) tvType.setText("NEW CUSTOMERS");
        else if (aBanner.type.equals("both")) tvType.setText("ALL CUSTOMERS");
        else tvType.setText("EXISTING CUSTOMERS");

        Uri uri = Uri.parse(aBanner.bookmaker.branding.logo);
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
        SimpleDraweeView ivBookie = (SimpleDraweeView) rlBanner.findViewById(R.id.bookielogo);
        ivBookie.setController(controller);

        TextView tvDescription = (TextView) rlBanner.findViewById(R.id.text_description);
        tvDescription.setTextColor(colorFromArray(aBanner.bookmaker.branding.text));
        tvDescription.setText(aBanner.description);

        Button btnRedeem = (Button) rlBanner.findViewById(R.id.button_redeem);
        btnRedeem.setTextColor(colorFromArray(aBanner.bookmaker.branding.button.text));
        btnRedeem.setBackgroundColor(colorFromArray(aBanner.bookmaker.branding.button.primary));

        btnRedeem.setOnClickListener(null);
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = String.format("%s%s", "http://v4.betsapp.example", aBanner.url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mFragment.startActivity(browserIntent);
            }
        });
        // The whole banner opens the same link as the redeem button.
        rlBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = String.format("%s%s", "http://v4.betsapp.example", aBanner.url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mFragment.startActivity(browserIntent);
            }
        });
    }

    /**
     * Uses the first three values as 0–255 channels, truncating fractions, and leaves the colour
     * fully opaque. For example, [255.0, 128.7, 0.0] gives rgb(255, 128, 0).
     */
    int colorFromArray(ArrayList<Float> colourArray){

        Integer r = (int)colourArray.get(0).floatValue();
        Integer g = (int)colourArray.get(1).floatValue();
        Integer b = (int)colourArray.get(2).floatValue();

        return Color.rgb(r,g,b);
    }

    @Override
    public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete) {
        // stop nulls the queue, so results that arrive later touch no views.
        if (apiQueueService == null) return;

        // Only banner results are handled, since this helper queues no other call.
        if (rqi.callType.equals(ApiManager.savedCall.eGetBanner)) {
            final banner aBanner = (banner)ro.decapsulate();
            Log.d("","");

            showBannerView(true, aBanner);
        }
    }

    /**
     * An error or failure leaves the banner as it is and schedules no further refresh.
     */
    @Override
    public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError) {

    }

    @Override
    public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage) {

    }
}
