/*
 * Extends MaterialViewPager with a match header that expands behind the tab strip, plus a shadow
 * beneath the strip. onFinishInflate installs this pager's own animator for the context, sizes the
 * toolbar, inflates the header and adds it and the shadow to the tab strip's parent. setMatch may
 * come before or after inflation, because the header is filled by whichever of the two runs once
 * both a match and a header exist. Filling writes title, time and score text, then checks each
 * team badge and venue URL through ImageRedirectHelper and loads the result, or a generic image
 * when redirected, with Fresco.
 */
package com.welveren.accatracker.Fragments.Match;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.welveren.accatracker.CustomViews.SizeAdjustingTextView;
import com.welveren.accatracker.Helpers.ImageRedirectHelper;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.score;

import java.util.Date;

public class ATMaterialViewPager extends MaterialViewPager {

    /**
     * Context from the constructor, used for resources and for inflating the header.
     */
    public Context mATContext = null;
    public Toolbar mTransparentToolbar = null;
    public ViewGroup mTabStrip;
    public ImageView mShadow;
    /**
     * Created in onFinishInflate, except in edit mode; scrollToTop and onSaveInstanceState use it.
     */
    protected ATMaterialViewPagerAnimator mAnimator;
    /**
     * Null until onFinishInflate inflates it, and updateMatchDetails does nothing while it is
     * null.
     */
    protected RelativeLayout mExpandingHeaderView = null;
    /**
     * Fallback images, used when a URL is missing or ImageRedirectHelper reports it as redirected.
     */
    private static final String TEAM_BADGE_GENERIC = "http://images.example/opta/teams/generic.png";
    private static final String VENUE_GENERIC = "http://images.example/opta/venues/generic.jpg";

    /**
     * Request IDs sent with each image lookup and handed back in the callback, so the result
     * reaches the right team badge or the venue image.
     */
    static final Integer TEAM_A = 1;
    static final Integer TEAM_B = 2;
    static final Integer VENUE = 0;

    /**
     * The match on display; updateMatchDetails writes fallback URLs back into its team and venue
     * fields.
     */
    public match mTheMatch = null;


    /**
     * @see MaterialViewPager
     */
    public ATMaterialViewPager() {
        super(null);
    }

    /**
     * @see MaterialViewPager
     */
    public ATMaterialViewPager(Context context) {
        super(context);
        mATContext = context;
    }

    /**
     * @see MaterialViewPager
     */
    public ATMaterialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mATContext = context;
    }

    /**
     * @see MaterialViewPager
     */
    public ATMaterialViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mATContext = context;
    }

    /**
     * @see MaterialViewPager
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ATMaterialViewPager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mATContext = context;
    }

    /**
     * Reports a scroll offset of 0 for the given source to the animator; needs onFinishInflate to
     * have created the animator.
     */
    public void scrollToTop(Object source) {
        mAnimator.onMaterialScrolled(source, 0f);
    }

    public void setMatch(match m) {
        if(m!=null) {
            mTheMatch = m;
            updateMatchDetails();
        }
    }
    /**
     * Reads the platform's status_bar_height dimension in pixels; getIdentifier returns 0 when
     * that resource is missing, and the height is then 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Unregistering first lets the context map to this pager's animator instead of one left by
        // an earlier pager.
        if (!isInEditMode()) {
            MaterialViewPagerHelper.unregister(this.getContext());
            mAnimator = new ATMaterialViewPagerAnimator(this);
            MaterialViewPagerHelper.register(this.getContext(), this.mAnimator);
        }


        // The toolbar gets the minimum header height, with top padding equal to the status bar
        // height so its content starts below that band.
        mTabStrip = (ViewGroup)findViewById(R.id.pagerTitleStripContainer);
        mTransparentToolbar = (Toolbar)findViewById(R.id.toolbar);

        mTransparentToolbar.setTitleTextColor(Color.WHITE);
        RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams)mTransparentToolbar.getLayoutParams();

        tlp.height = (int)mATContext.getResources().getDimension(R.dimen.match_header_min_height);
        mTransparentToolbar.setLayoutParams(tlp);
        mTransparentToolbar.setPadding(0,getStatusBarHeight(),0,0);

        RelativeLayout.LayoutParams tabStripParams = (RelativeLayout.LayoutParams)mTabStrip.getLayoutParams();

        // Header height is where the tab strip ends: toolbar top plus strip translation, top
        // margin and height, with the float translation truncated by the compound assignment.
        // Example: top 0, translation 0, margin 200, height 48 gives a 248-pixel header.
        int h = mTransparentToolbar.getTop();
        h+=mTabStrip.getTranslationY();
        h+=tabStripParams.topMargin;
        h+=tabStripParams.height;

        // Inflated without a parent, so layout params are set explicitly: full width and the
        // height just computed.
        mExpandingHeaderView = (RelativeLayout)LayoutInflater.from(mATContext).inflate(R.layout.header_match, null,false);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,h);
        mExpandingHeaderView.setLayoutParams(rlp);

        RelativeLayout o = (RelativeLayout)(mTabStrip.getParent());
        // Index 0 puts the header first among the parent's children, so it draws underneath them.
        o.addView(mExpandingHeaderView, 0);
        o.setClickable(false);

        // Covers setMatch having been called before inflation, when the header did not exist yet.
        if(mTheMatch!=null) {
            updateMatchDetails();
        }


        mShadow = new ImageView(this.getContext());
        mShadow.setImageResource(R.drawable.rowshadow);
        mShadow.setScaleType(ImageView.ScaleType.FIT_XY);
        int height = (int)this.getResources().getDimension(R.dimen.shadow_height);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        // Anchored below the tab strip by its id, full width, at half opacity.
        lp.addRule(RelativeLayout.BELOW,mTabStrip.getId());
        mShadow.setLayoutParams(lp);
        mShadow.setAlpha(0.5f);
        o.addView(mShadow);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Before state is saved, the animator is registered again if the helper no longer holds
        // one for this context.
        if (MaterialViewPagerHelper.getAnimator(this.getContext()) == null) {
            MaterialViewPagerHelper.register(this.getContext(), mAnimator);
        }
        return super.onSaveInstanceState();
    }

    /**
     * The header text is set first; each image result then arrives later through the listener, not
     * as a return value.
     */
    protected void updateMatchDetails() {
        if(mExpandingHeaderView!=null) {
            setHeaderText();
            // Null badge URLs are replaced in the match object itself, so the fallback is what
            // gets checked and stays on the match.
            if (this.mTheMatch.team_a.image_url == null) {
                this.mTheMatch.team_a.image_url = TEAM_BADGE_GENERIC;
            }
            if (this.mTheMatch.team_b.image_url == null) {
                this.mTheMatch.team_b.image_url = TEAM_BADGE_GENERIC;
            }
            ImageRedirectHelper ird = ImageRedirectHelper.getInstance(mATContext);
            ird.setOnImageTestedListener(new ImageRedirectHelper.OnImageTestedListener() {
                public void onImageTested(boolean bRedirected, int ID, String url) {
                    // ID is an int, so TEAM_A and TEAM_B are unboxed and compared by value; any
                    // other ID is treated as the venue.
                    if((ID==TEAM_A)||(ID==TEAM_B)) {
                        if(bRedirected==true) {
                            loadTeamBadge(ID==TEAM_A,TEAM_BADGE_GENERIC);
                        }
                        else {
                            loadTeamBadge(ID==TEAM_A,url);
                        }
                    }
                    else {
                        if(bRedirected==true) {
                            loadVenueImage(VENUE_GENERIC);
                        }
                        else {
                            loadVenueImage(url);
                        }
                    }
                }
            });
            ird.lookupImageRedirectState(this.mTheMatch.team_a.image_url, TEAM_A);
            ird.lookupImageRedirectState(this.mTheMatch.team_b.image_url, TEAM_B);
            // The venue image is looked up only when match_info exists; both team badges are
            // always looked up.
            if(this.mTheMatch.match_info!=null) {

                if(this.mTheMatch.match_info.venue_image_url==null) {
                    this.mTheMatch.match_info.venue_image_url = VENUE_GENERIC;
                }
                ird.lookupImageRedirectState(this.mTheMatch.match_info.venue_image_url, VENUE);
            }
        }
    }

    /**
     * Builds a Fresco controller for the URL and attaches it to the venue view, which then loads
     * and shows the image.
     */
    protected void loadVenueImage(String url) {
        SimpleDraweeView image;
        image = (SimpleDraweeView)mExpandingHeaderView.findViewById(R.id.venueImage);
        Uri uri = Uri.parse(url);
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .build();
        image.setController(controller);
    }

    /**
     * true selects the team A logo view, otherwise team B; loading works as for the venue.
     */
    protected void loadTeamBadge(boolean teamA, String url) {
        SimpleDraweeView image;
        if(teamA==true) {
            image = (SimpleDraweeView)mExpandingHeaderView.findViewById(R.id.teamALogo);
        }
        else {
            image = (SimpleDraweeView)mExpandingHeaderView.findViewById(R.id.teamBLogo);
        }

        Uri uri = Uri.parse(url);
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .build();
        image.setController(controller);


    }

    /**
     * Writes title, time label and score according to the match status; requires the header, and
     * status must be non-null whenever match_info exists.
     */
    protected void setHeaderText() {
        SizeAdjustingTextView tvTitle = (SizeAdjustingTextView)mExpandingHeaderView.findViewById(R.id.matchTitle);
        TextView tvTime = (TextView)mExpandingHeaderView.findViewById(R.id.matchTime);
        TextView tvScore = (TextView)mExpandingHeaderView.findViewById(R.id.matchScore);

        // Cleared first so a status that sets neither leaves them blank instead of keeping an
        // earlier match's text; the title is kept when the new match has none.
        tvTime.setText("");
        tvScore.setText("");

        if(this.mTheMatch.title!=null) {
            tvTitle.setText(this.mTheMatch.title);
        }


        // Without match_info the time and score stay blank.
        if(this.mTheMatch.match_info!=null) {
            score et = this.mTheMatch.match_info.extra_time;
            score ft = this.mTheMatch.match_info.full_time;
            score ps = this.mTheMatch.match_info.penalty_shootout;

            if(this.mTheMatch.status.equals("Played") || this.mTheMatch.status.equals("Playing")) {
                String matchState = "";
                boolean extraTimeOccurred = false;

                // Full-time score by default. An extra-time score, and then a penalty score,
                // replaces it when each side is at least its full-time value and both sides are
                // non-zero, so a qualifying penalty score wins. Example: full time 1-1, extra time
                // 2-1 selects 2-1 and marks extra time.
                score showScore = ft;


                if(et!=null&&ft!=null&&et.team_a>=ft.team_a&&et.team_b>=ft.team_b&&( (et.team_a!=0) && (et.team_b!=0)) ) {
                    extraTimeOccurred = true;
                    showScore = et;
                }
                if(ps!=null&&ft!=null&&ps.team_a>=ft.team_a&&ps.team_b>=ft.team_b&&( (ps.team_a!=0) && (ps.team_b!=0)) ) {
                    extraTimeOccurred = true;
                    showScore = ps;
                }
                // The AET layout is also used when play went past the 90th minute, even if no
                // extra-time score qualified. Stoppage minutes (minute_extra) alone do not count.
                // With no full-time score yet there is no score to show.
                if((extraTimeOccurred == true) || (this.mTheMatch.match_info.minute>90 && showScore != null)) {

                    matchState = "AET";
                    tvTime.setText(matchState);
                    // The label is AET, or PS when the penalty score was chosen.
                    if(showScore.equals(ps)) {
                        tvTime.setText("PS");
                    }

                    String s;
                    // Played prefixes the label and shows both scores, Playing shows only the
                    // scores. Example with full time 1-1, extra time 2-1: Played gives "AET
                    // \n1(2)-1(1)", Playing "1(2)-1(1)"; with only full time past minute 90,
                    // Played gives "AET \n(Full Time 1 - 1)".
                    if(this.mTheMatch.status.equals("Played")) {
                        if(showScore.equals(ft)) {
                            s = String.format("%s \n(Full Time %d - %d)", matchState, showScore.team_a, showScore.team_b);
                        }
                        else {
                            s = String.format("%s \n%d(%d)-%d(%d)", matchState, ft.team_a, showScore.team_a, ft.team_b, showScore.team_b);
                        }
                    }
                    else {
                        if(showScore.equals(ft)) {
                            s = String.format("%d - %d",showScore.team_a, showScore.team_b);
                        }
                        else {
                            s = String.format("%d(%d)-%d(%d)", ft.team_a, showScore.team_a, ft.team_b, showScore.team_b);
                        }
                    }
                    tvScore.setText(s);
                }
                else {
                    // Neither extra time nor minute over 90: a plain Full Time label and score, or
                    // an empty score when there is no full-time score.
                    matchState = "Full Time";
                    String s = showScore == null ? "" : String.format("%d - %d", showScore.team_a, showScore.team_b);
                    tvScore.setText(s);
                    tvTime.setText(matchState);
                }

                // For Playing, the label set above is always overwritten with the period or
                // minute, so AET, PS and Full Time remain only for Played; period must be
                // non-null. Example: minute 45, minute_extra 2 shows 45+2'.
                if(this.mTheMatch.status.equals("Playing")) {
                    if(this.mTheMatch.match_info.period.equals("ET")) {
                        matchState = "Extra Time";
                        tvTime.setText(matchState);
                    }
                    else if(this.mTheMatch.match_info.period.equals("HT")) {
                        matchState = "Half Time";
                        tvTime.setText(matchState);
                    }
                    else {
                        if(this.mTheMatch.match_info.minute_extra>0) {
                            tvTime.setText(String.format("%d+%d'", this.mTheMatch.match_info.minute, this.mTheMatch.match_info.minute_extra));
                        }
                        else {
                            tvTime.setText(String.format("%d'", this.mTheMatch.match_info.minute));
                        }
                    }
                }
            }
            else if(this.mTheMatch.status.equals("Fixture")) {
                // Fixture shows the time remaining until date_iso.
                tvTime.setText(getTimeToDate(this.mTheMatch.date_iso));
            }
            else if(this.mTheMatch.status.equals("Cancelled")) {
                tvTime.setText("Cancelled");
            }
            else if(this.mTheMatch.status.equals("Postponed")) {
                tvTime.setText("Postponed");
            }
            else if(this.mTheMatch.status.equals("Suspended")) {
                tvTime.setText("Suspended");
            }


            // Played and Playing keep the score written above; Cancelled, Postponed and Suspended
            // show one letter; any other status leaves the score blank.
            if(this.mTheMatch.status.equals("Playing") || this.mTheMatch.status.equals("Played")) {

            }
            else if(this.mTheMatch.status.equals("Cancelled")) {
                tvScore.setText("C");
            }
            else if(this.mTheMatch.status.equals("Postponed")) {
                tvScore.setText("P");
            }
            else if(this.mTheMatch.status.equals("Suspended")) {
                tvScore.setText("S");
            }
        }

    }
    /**
     * Splits the gap from now to dateTo into whole days, hours and minutes by division and
     * remainder, dropping seconds. Example: 98,400,000 ms ahead is 1 day, 3 hours and 20 minutes,
     * shown as "1 days, 3 hours"; under a day it shows hours and minutes instead.
     */
    private String getTimeToDate(Date dateTo) {

        Time now = new Time();
        now.setToNow();

        long different = dateTo.getTime() - now.toMillis(false);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        // Java's % keeps the dividend's sign, so for a date in the past the hours or minutes
        // mostly come out negative, and an empty string is returned.
        if((elapsedHours<0) || (elapsedMinutes<0)) {
            return "";
        }
        else {
            if(elapsedDays>0) {
                return String.format("%d days, %d hours", elapsedDays, elapsedHours);
                }
            else {
                return String.format("%d hours, %d minutes", elapsedHours, elapsedMinutes);
                }
        }
    }

}
