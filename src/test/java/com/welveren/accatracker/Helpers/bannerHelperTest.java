package com.welveren.accatracker.Helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.TestSupport;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rotating banner at the foot of the matches screen (the stub server hands out its banners in turn). */
@RunWith(RobolectricTestRunner.class)
public class bannerHelperTest {

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    @Test
    public void bannerShowsIsRefetchedOpensItsLinkAndStopsWhenTheScreenIsLeft() {
        TestSupport.startServer();
        ActivityController<MainActivity> controller = TestSupport.setup(MainActivity.class, null);
        MainActivity activity = controller.get();
        View banner = activity.findViewById(R.id.banner_container);
        View image = banner.findViewById(R.id.full_image);
        TextView title = (TextView) banner.findViewById(R.id.text_title);
        TestSupport.idleUntil(() -> banner.getVisibility() == View.VISIBLE);

        // first banner: image style, the list above makes room for it
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.INVISIBLE, banner.findViewById(R.id.texttype_container).getVisibility());
        assertEquals(62, ((ViewGroup.MarginLayoutParams) activity.findViewById(R.id.pager).getLayoutParams()).bottomMargin);
        image.performClick();
        assertEquals("http://v4.betsapp.example/offer/1", shadowOf(activity).getNextStartedActivity().getDataString());

        // fetched again after its 30 s: the next one is a text banner in its bookmaker's branding
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSupport.idleUntil(() -> image.getVisibility() == View.INVISIBLE);
        assertEquals("Acca insurance", title.getText().toString());
        assertEquals("ALL CUSTOMERS", ((TextView) banner.findViewById(R.id.text_type)).getText().toString());
        assertEquals(Color.rgb(200, 16, 46), ((ColorDrawable) banner.getBackground()).getColor());
        banner.findViewById(R.id.button_redeem).performClick();
        assertEquals("http://v4.betsapp.example/offer/2", shadowOf(activity).getNextStartedActivity().getDataString());

        // left (paused) past its 20 s: nothing is fetched, so coming back gets the third banner
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        TestSupport.awaitRequests();
        assertEquals("Acca insurance", title.getText().toString());
        controller.resume();
        TestSupport.idleUntil(() -> banner.getVisibility() == View.VISIBLE && "Price boosts".equals(title.getText().toString()));
    }
}
