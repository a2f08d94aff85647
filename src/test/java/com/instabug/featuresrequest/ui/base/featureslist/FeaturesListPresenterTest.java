/*
 * Runs the features-list presenter against a real feature-requests activity. Twelve feature
 * requests are added through the service, a stub list screen is attached as a fragment, and the
 * presenter's paging, voting, refresh and teardown are checked. Each step lets the SDK's threads
 * settle before the checks. The stub counts notifyDataChanged calls, so the test can see that the
 * presenter redrew the list.
 */
package com.instabug.featuresrequest.ui.base.featureslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.instabug.IbgTestSdk;
import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.featuresrequest.network.service.FeatureRequestService;
import com.instabug.featuresrequest.ui.FeaturesRequestActivity;
import com.instabug.featuresrequest.ui.base.FeaturesListModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The features list paged and voted, with the SDK's list screen (a fragment of the feature-requests activity). */
@RunWith(RobolectricTestRunner.class)
public class FeaturesListPresenterTest {

    /** The SDK's list screen: only the parts the presenter drives. */
    public static class ListScreen extends Fragment implements FeaturesListView {
        /**
         * Counts notifyDataChanged calls; read at the end to show the list was redrawn at least
         * once.
         */
        int changes;
        /**
         * Returns the fragment as the view context. The fragment is added to the activity before
         * the presenter is built, so it already has a host.
         */
        public Object getViewContext() { return this; }
        public void setLoadingVisible(boolean visible) { }
        public void resetItems() { }
        public void clearItems() { }
        public void showEmptyView() { }
        public void showListView() { }
        public void showNoFeatures() { }
        public void showCachedFeatures() { }
        public void showRefreshing() { }
        public void showLoadMore() { }
        public void hideLoadMore() { }
        public void showLoadMoreFailed() { }
        public void showErrorMessage(int message) { }
        public void notifyDataChanged() { changes++; }
        public void showFeature(FeatureRequestUser feature) { }
        public void openAddFeature() { }
        /**
         * Always true, so every load the presenter makes is a forced refresh.
         */
        public boolean isForceRefresh() { return true; }
    }

    @Test
    public void featuresPagedAndVoted() throws Exception {
        IbgTestSdk.start();
        // Twelve requests are more than the first page of 10 holds, so a second page exists.
        for (int i = 1; i <= 12; i++) {
            FeatureRequestUser feature = new FeatureRequestUser("Ann", "ann@example.com", null);
            feature.setTitle("Feature " + i);
            FeatureRequestService.getInstance().addFeatureRequest(feature, new FeatureRequestService.Callback() {
                public void onSuccess(Object result) { }
                public void onError(Throwable error) { }
            });
        }
        FeaturesRequestActivity activity = Robolectric.buildActivity(FeaturesRequestActivity.class).setup().get();
        ListScreen screen = new ListScreen();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.instabug_fragment_container, screen).commitNow();
        FeaturesListModel model = new FeaturesListModel();
        // An empty anonymous subclass of BaseFeaturesListPresenter, wired to the stub screen and
        // the shared model.
        FeaturesListPresenter presenter = new BaseFeaturesListPresenter(screen, model, true) { };
        IbgTestSdk.settle();

        assertEquals(10, presenter.getItemCount());
        assertTrue(presenter.hasMorePages());
        // The newest request, Feature 12, comes first, so the list is in reverse order of adding.
        assertEquals("Feature 12", model.getFeatureAt(0).getTitle());
        presenter.loadMore();
        IbgTestSdk.settle();
        // Loading the next page adds requests beyond the first 10.
        assertTrue(presenter.getItemCount() > 10);

        presenter.onVoteUp(model.getFeatureAt(0));
        IbgTestSdk.settle();
        presenter.refreshList();
        IbgTestSdk.settle();
        // The vote is visible after the refresh: the first feature has one vote and is marked as
        // voted.
        assertEquals(1, model.getFeatureAt(0).getVoteCount());
        assertTrue(model.getFeatureAt(0).isVoted());
        assertTrue(screen.changes > 0);
        presenter.onDestroy();
        // After onDestroy, the presenter no longer reports more pages and a non-empty list at the
        // same time.
        assertFalse(presenter.hasMorePages() && presenter.getItemCount() > 0);
    }
}
