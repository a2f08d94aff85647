/*
 * Runs the feature-details screen under Robolectric against the shared FeatureRequestService
 * singleton. setUp stores one feature request and one comment on it through the service and keeps
 * the stored feature from the success callback. open() builds a FeaturesRequestActivity, adds a
 * FeatureDetailsFragment for that feature to the activity's fragment container and returns the
 * fragment's view, so open() needs setUp's feature. One test checks the title, owner line, comment
 * count and a toolbar vote; the other marks the feature Completed before opening and expects the
 * add-comment area hidden.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.instabug.IbgTestSdk;
import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.featuresrequest.models.FeatureStatus;
import com.instabug.featuresrequest.network.service.FeatureRequestService;
import com.instabug.featuresrequest.ui.FeaturesRequestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A feature's details and timeline, opened from the list as the SDK does. */
@RunWith(RobolectricTestRunner.class)
public class FeatureDetailsFragmentTest {

    private final FeatureRequestService service = FeatureRequestService.getInstance();
    private FeatureRequestUser feature;

    @Before
    public void setUp() {
        IbgTestSdk.start();
        FeatureRequestUser request = new FeatureRequestUser("Ann", "ann@example.com", null);
        request.setTitle("Offline map");
        // The next line reads feature right away, so setUp depends on onSuccess having run before
        // addFeatureRequest returns; if onError runs instead, feature stays null and setUp fails
        // with a NullPointerException.
        service.addFeatureRequest(request, new FeatureRequestService.Callback() {
            public void onSuccess(Object result) { feature = (FeatureRequestUser) result; }
            public void onError(Throwable error) { }
        });
        service.addComment(feature.getId(), "Bob", "Yes please");
    }

    private View open() throws Exception {
        FeaturesRequestActivity activity = Robolectric.buildActivity(FeaturesRequestActivity.class).setup().get();
        // The second argument is a no-op lambda, so nothing the fragment hands back to its opener
        // is checked here.
        FeatureDetailsFragment details = FeatureDetailsFragment.newInstance(feature, () -> { });
        // commitNow attaches the fragment synchronously, which lets requireView succeed right
        // after.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.instabug_fragment_container, details).commitNow();
        IbgTestSdk.settle();
        return details.requireView();
    }

    @Test
    public void detailsAndTimelineShownAndVoted() throws Exception {
        View root = open();
        assertEquals("Offline map", ((TextView) root.findViewById(R.id.ib_fr_details_title)).getText().toString());
        // The owner line is built from the name given to FeatureRequestUser in setUp, after the
        // "Posted by" prefix.
        assertEquals("Posted by Ann", ((TextView) root.findViewById(R.id.ib_txt_feature_request_owner)).getText().toString());
        // setUp added exactly one comment, so the comments list adapter is expected to hold one
        // row.
        assertEquals(1, ((ListView) root.findViewById(R.id.instabug_feature_details_comments_list)).getAdapter().getCount());

        // The vote action sits in the toolbar outside the fragment's own view, so it is looked up
        // from the container that holds that view.
        View vote = ((View) root.getParent()).findViewById(R.id.ib_feature_request_toolbar_vote_action_layout);
        vote.performClick();
        IbgTestSdk.settle();
        // The feature starts with no votes, so one click is expected to show a count of "1".
        assertEquals("1", ((TextView) vote.findViewById(R.id.ib_toolbar_vote_count)).getText().toString());
    }

    @Test
    public void completedAsLastTimelineItemClosesComments() throws Exception {
        // The status is changed in the service before open(), so the details screen loads an
        // already completed feature on its first display.
        service.setStatus(feature.getId(), FeatureStatus.Completed);
        View root = open();
        assertEquals(View.GONE, root.findViewById(R.id.addCommentLayoutContainer).getVisibility());
    }
}
