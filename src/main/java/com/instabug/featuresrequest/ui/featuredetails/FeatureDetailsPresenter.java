/*
 * Carries out the details screen's actions. loadTimeline fetches on an IO thread through
 * FeatureTimelineRepository, and onSuccess posts a FeatureTimelineRunnable that updates the view
 * on the main thread. toggleVote flips the feature's voted flag and count in memory, saves it to
 * the cache, starts FeatureSyncService, posts it on FeatureEventBus, and then tells the view. The
 * view is read once from the base presenter's reference in the constructor.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.cache.FeatureRequestCache;
import com.instabug.featuresrequest.eventbus.FeatureEventBus;
import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.featuresrequest.models.FeaturesResult;
import com.instabug.featuresrequest.models.VoteAction;
import com.instabug.featuresrequest.network.service.FeatureSyncService;
import com.instabug.featuresrequest.network.timelinerepository.FeatureTimelineCallback;
import com.instabug.featuresrequest.network.timelinerepository.FeatureTimelineRepository;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONException;

public class FeatureDetailsPresenter extends BasePresenter implements FeatureTimelineCallback {

    @Nullable
    final FeatureDetailsView view;
    @Nullable
    private FeatureTimelineRepository timelineRepository;

    public FeatureDetailsPresenter(FeatureDetailsView view) {
        super(view);
        this.view = (FeatureDetailsView) super.view.get();
        // The repository is obtained only when the view's fragment already has a context at
        // construction time; otherwise fetchTimeline does nothing and no timeline is ever shown
        // for this presenter.
        if (view.getViewContext() != null && ((Fragment) view.getViewContext()).getContext() != null) {
            timelineRepository = FeatureTimelineRepository.getInstance();
        }

    }

    private void startFeatureSync() {
        if (view == null) return;
        //start feature sync
        if (((Fragment) view.getViewContext()).getContext() != null) {
            FeatureSyncService.getInstance().start();
        }
    }

    private void fetchTimeline(long id) {
        if (timelineRepository != null)
            timelineRepository.fetch(id, this);
    }

    /**
     * Go back to the previous screen
     */
    public void goBack() {
        if (view != null) {
            view.goBack();
        }
    }

    /**
     * Load the time line of a feature
     *
     * @param id the feature id to load it's timeline
     */
    public void loadTimeline(long id) {
        // The fetch runs on an IO thread, and the result comes back through onSuccess or onError.
        PoolProvider.postIOTask(() -> fetchTimeline(id));
    }

    /**
     * Vote or un-vote feature based on current voting state
     *
     * @param feature the feature to vote/un-vote
     */
    public void toggleVote(FeatureRequestUser feature) {
        // Example: voted with 10 votes becomes unvoted with 9 and state USER_UN_VOTED; unvoted
        // with 10 becomes voted with 11 and state USER_VOTED_UP. The view is told after the cache
        // save and the bus post.
        if (feature.isVoted()) {
            feature.setVoted(false);
            feature.setVoteCount(feature.getVoteCount() - 1);
            undoVote(feature);
        } else {
            feature.setVoted(true);
            feature.setVoteCount(feature.getVoteCount() + 1);
            applyVote(feature);
        }
        if (view != null) {
            view.onVoteChanged(feature);
        }
    }

    private void applyVote(FeatureRequestUser feature) {
        feature.setVoteState(VoteAction.USER_VOTED_UP);

        // A JSONException from the cache save is swallowed; sync and the bus post still run, so
        // the in-memory vote change stands either way.
        try {
            FeatureRequestCache.save(feature);
        } catch (JSONException ignored) {
        }
        startFeatureSync();
        FeatureEventBus.getInstance().post(feature);
    }

    private void undoVote(FeatureRequestUser feature) {
        feature.setVoteState(VoteAction.USER_UN_VOTED);
        try {
            FeatureRequestCache.save(feature);
        } catch (JSONException ignored) {
        }
        startFeatureSync();
        FeatureEventBus.getInstance().post(feature);
    }

    public void onTimelineLoaded(FeaturesResult timeline) {
        // View updates are handed to the main thread through PoolProvider.
        PoolProvider.postMainThreadTask(new FeatureTimelineRunnable(this, timeline));
    }

    @Override
    public void onSuccess(Object result) {
        onTimelineLoaded((FeaturesResult) result);
    }

    @Override
    public void onError(Throwable error) {
        // Errors are only printed; the view is not told, so the no-comments layout keeps its
        // starting visibility.
        error.printStackTrace();
    }

}
