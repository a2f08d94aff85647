package com.instabug.featuresrequest.ui.base.featureslist;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.cache.FeatureRequestCache;
import com.instabug.featuresrequest.eventbus.FeatureEventBus;
import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.featuresrequest.models.VoteAction;
import com.instabug.featuresrequest.network.service.FeatureRequestService;
import com.instabug.featuresrequest.network.service.FeatureSyncService;
import com.instabug.featuresrequest.settings.FeatureRequestSettings;
import com.instabug.featuresrequest.ui.base.FeaturesListModel;
import com.instabug.featuresrequest.utils.FeatureRequestUtils;
import com.instabug.library.Instabug;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.util.threading.PoolProvider;

import io.reactivexport.disposables.CompositeDisposable;

import org.json.JSONException;

/**
 * Generic implementation of a paginated features list presenter
 */
public abstract class FeaturesListPresenter extends BasePresenter {

    /**
     * Captured once from the base presenter's weak reference at construction, so it is null for
     * the presenter's whole life if the view was already gone; every use checks it.
     */
    final
    @Nullable
    FeaturesListView view;
    /**
     * A model that holds all the data associated with the list
     */
    FeaturesListModel model;
    /**
     * Holds the vote-bus subscription; created lazily and disposed in onDestroy.
     */
    private CompositeDisposable disposables;

    /**
     * Initialize the presenter
     *
     * @param view            View UI that uses the presenter
     * @param model           An implementation of {@link FeaturesListModel} that is used to hold data
     * @param forceNetFetches should always fetch from network
     */
    public FeaturesListPresenter(FeaturesListView view, FeaturesListModel model, boolean forceNetFetches) {
        super(view);
        this.view = (FeaturesListView) super.view.get();

        this.model = model;

        // Starts the first page load from the constructor, before subscribeToVotes runs; the load
        // only queues an IO task, so no result can arrive before the subscription exists on this
        // thread.
        loadPage(model, model.getPage(), false, FeatureRequestSettings.isCacheEnabled(), forceNetFetches, true);
        subscribeToVotes();
    }

    private void showLoadingIndicator() {
        if (view != null) view.setLoadingVisible(true);
    }

    /**
     * Initiate a new load of a page
     *
     * @param model               the model
     * @param pageToLoad          page to load number
     * @param clearPrevious       should clear previous results
     * @param cacheAvailable      is cache enabled
     * @param fetchFromService    should fetch from net
     * @param onLoadingIndicators should give indicators to the view
     */
    @SuppressWarnings("SameParameterValue")
    public void loadPage(FeaturesListModel model, final int pageToLoad,
                         final boolean clearPrevious, boolean cacheAvailable, boolean fetchFromService, boolean onLoadingIndicators) {
        // All fetching runs on an IO thread; results come back through FetchCallback or a
        // main-thread post, never synchronously.
        PoolProvider.postIOTask(() -> fetchFeatures(pageToLoad, clearPrevious, cacheAvailable, fetchFromService, onLoadingIndicators, model));
    }

    /**
     * Refresh the {@link #view} list
     */
    public void reload() {
        if (view != null) {
            view.resetItems();
        }
    }

    /**
     * Fetch new data from network
     *
     * @param startPage          page to load
     * @param clearPrevious      should clear previous results
     * @param cacheAvailable     is cache enabled
     * @param fetchFromService   should fetch from net
     * @param onLoadingIndicator should give indicators to the view
     * @param model              the model
     */
    @SuppressWarnings("SameParameterValue")
    private void fetchFeatures(final int startPage,
                               final boolean clearPrevious, boolean cacheAvailable, boolean fetchFromService, boolean onLoadingIndicator, FeaturesListModel model) {
        // When fetching is not allowed or there is no application context, no request is made and
        // the view is only switched between empty and list state from what the model already
        // holds.
        if (FeatureRequestUtils.canFetch() && Instabug.getApplicationContext() != null) {
            // Only the first page shows the full loading indicator; later pages rely on the
            // load-more footer shown by loadMore.
            if (startPage == 1) {
                PoolProvider.postMainThreadTask(this::showLoadingIndicator);
            }
            FeatureRequestService.getInstance().fetchFeatures(startPage, clearPrevious, cacheAvailable, fetchFromService, new FetchCallback(this, onLoadingIndicator, model));
        } else {
            PoolProvider.postMainThreadTask(() -> handleFetchResult(model));
        }
    }

    /**
     * Runs on the main thread; a model with zero items shows the empty view, anything else shows
     * the list.
     */
    private void handleFetchResult(FeaturesListModel model) {
        if (view == null) return;

        if (model.getCount() == 0) {
            view.showEmptyView();
        } else {
            view.showListView();
        }
    }

    /**
     * The cast assumes the view's context object is a Fragment; sync starts only while that
     * fragment is attached to a context.
     */
    private void startSync() {
        //start feature sync
        if (view != null && ((Fragment) view.getViewContext()).getContext() != null) {
            FeatureSyncService.getInstance().start();
        }
    }

    /**
     * Get the size of the list
     *
     * @return Size of the list
     */
    public int getItemCount() {
        return model.getCount();
    }

    /**
     * Determine if there are more items to load
     *
     * @return true if there are more items else otherwise
     */
    public boolean hasMorePages() {
        return model.hasMore();
    }

    /**
     * Register an event listener to vote events,
     */
    private void subscribeToVotes() {
        // Recreates the container if it was disposed, because a disposed CompositeDisposable
        // disposes anything added to it immediately.
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        disposables.add(
                FeatureEventBus.getInstance()
                        .subscribe(new VoteEventSubscriber(this))
        );

    }

    /**
     * Handle Voting up for a feature
     *
     * @param feature The feature to vote for
     */
    public void onVoteUp(FeatureRequestUser feature) {
        // The vote state is set on the shared object first so the cache, the sync service and bus
        // subscribers all see the new state.
        feature.setVoteState(VoteAction.USER_VOTED_UP);

        // A serialization failure is ignored; the vote still goes to sync and the bus, but the
        // cached copy stays stale.
        try {
            FeatureRequestCache.save(feature);
        } catch (JSONException ignored) {
        }
        startSync();
        FeatureEventBus.getInstance().post(feature);
        if (view != null) {
            view.notifyDataChanged();
        }
    }

    /**
     * Handle Voting down for a feature
     *
     * @param feature The feature to vote for
     */
    public void onVoteDown(FeatureRequestUser feature) {
        // Mirrors onVoteUp with the un-voted state; vote counts are not changed here.
        feature.setVoteState(VoteAction.USER_UN_VOTED);
        try {
            FeatureRequestCache.save(feature);
        } catch (JSONException ignored) {
        }
        startSync();
        FeatureEventBus.getInstance().post(feature);
        if (view != null) {
            view.notifyDataChanged();
        }
    }

    /**
     * Open the details of a feature given its position in the list
     *
     * @param position position in the list of the suggested feature
     */
    public void showFeatureAt(int position) {
        if (view != null) {
            view.showFeature(model.getFeatureAt(position));
        }
    }

    /**
     * Bind a feature to View
     *
     * @param position    - position of the feature in the view
     * @param itemRowView - view to be bound
     */
    public void bindItem(int position, FeatureItemView itemRowView) {
        // Assumes position is within the model's bounds; the model decides what happens otherwise.
        FeatureRequestUser feature = model.getFeatureAt(position);
        itemRowView.setTitle(feature.getTitle());
        itemRowView.setFeature(feature);
        itemRowView.setCommentCount(feature.getCommentCount());
        itemRowView.setVoteCount(feature.getVoteCount());
        itemRowView.setDate(feature.getDate());
        itemRowView.setVoted(feature.isVoted());
        itemRowView.bindVote(feature);
    }

    /**
     * Open the screen for adding a new feature
     */
    public void onAddClicked() {
        if (view != null) {
            view.openAddFeature();
        }
    }

    /**
     * Handle action on refresh
     */
    public void refreshList() {
        if (view != null) {
            view.showRefreshing();
            fetchFirstPage();
        }

    }

    /**
     * Handle loading more items when the list view reaches it's end
     */
    public void loadMore() {

        // Page 1 means the first page has not finished loading yet, so scrolling to the end must
        // not start a second overlapping load.
        if (view == null || model.getPage() == 1) {
            return;
        }

        if (model.hasMore()) {
            view.showLoadMore();
            // Reloads the page number the model currently holds, which is expected to be the next
            // page after a successful load, without indicators.
            loadPage(model, model.getPage(), false, FeatureRequestSettings.isCacheEnabled(), view.isForceRefresh(), false);
        } else {
            view.hideLoadMore();
        }
    }

    /**
     * fetch first page
     */
    public void fetchFirstPage() {
        // Loading is flagged even when no view is attached and nothing gets fetched.
        model.setLoading(true);
        if (view != null && Instabug.getApplicationContext() != null) {
            if (NetworkManager.isOnline()) {
                // Items are cleared only when online, so going offline keeps cached features
                // visible.
                view.clearItems();
                view.showRefreshing();
                loadPage(model, 1, false, FeatureRequestSettings.isCacheEnabled(), view.isForceRefresh(), true);
            } else {
                // Inside the offline branch isOnline is re-checked; with no cached items the empty
                // view is shown.
                if (model.getCount() == 0) {
                    //if offline and there's no feature in cache, then show no network strips empty feature state/view.
                    if (NetworkManager.isOnline())
                        view.showNoFeatures();
                     else{
                        view.showEmptyView();
                    }

                } else {
                    view.showCachedFeatures();
                    view.hideLoadMore();
                }
            }
        }
    }

    /**
     * Handle retrying fetching data if fetch failed
     */
    @SuppressWarnings("JavadocReference")
    protected void retryFetch() {
        // Both isAdded and a non-null context are required so view updates never reach a detached
        // fragment.
        if (view != null && ((Fragment) view.getViewContext()).isAdded() && ((Fragment) view.getViewContext()).getContext() != null) {
            view.setLoadingVisible(false);
            // With no items the whole screen shows a state; with items only the load-more footer
            // reports the failure so loaded rows stay visible.
            if (getItemCount() == 0) {
                if (NetworkManager.isOnline()) {
                    view.showNoFeatures();
                } else {
                    view.showEmptyView();
                }
            } else {
                view.showLoadMoreFailed();
            }
        }
    }

    /**
     * Show an error on the UI, this method is used to show errors on a failed request a page load
     */
    protected void showError() {
        if (view == null) return;
        view.setLoadingVisible(false);
        //Show empty page if there are no items or show error and old items if there are items
        if (getItemCount() == 0) {
            view.showEmptyView();
        } else {
            // Keeps the previously loaded items on screen beneath the error message.
            view.showErrorMessage(R.string.feature_requests_error_state_title);
            view.showListView();
        }
    }

    /**
     * Handle action on retry
     */
    public void onRetry() {
        fetchFirstPage();
    }


    /**
     * Dispose the vote subscriptions and clear the model
     */
    @Override
    public void onDestroy() {
        // Stops vote events before clearing the model, so no subscriber acts on a cleared model.
        if (disposables != null) disposables.dispose();
        model.clear();
    }
}
