/*
 * Shows the details screen for one feature request: title, description with read-more, owner,
 * comment count, status, date, a toolbar vote button and a list of timeline items. onCreate reads
 * the feature from the arguments and creates the presenter. initViews looks up the views, binds
 * the feature and asks the presenter to load its timeline. The result comes back through
 * showComments or showNoCommentsLayout, followed by updateAddCommentVisibility. A vote click goes
 * to the presenter's toggleVote, which calls back onVoteChanged, and the button restyle is posted
 * to the vote container as a FeatureVoteUiUpdater.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.featuresrequest.models.FeatureStatus;
import com.instabug.featuresrequest.models.FeatureStatusChange;
import com.instabug.featuresrequest.models.FeatureTimelineItem;
import com.instabug.featuresrequest.models.FeaturesResult;
import com.instabug.featuresrequest.ui.addcomment.AddCommentFragment;
import com.instabug.featuresrequest.ui.base.featureslist.FeatureDetailsListener;
import com.instabug.featuresrequest.ui.custom.ActionButton;
import com.instabug.featuresrequest.ui.custom.ActionButtonType;
import com.instabug.featuresrequest.ui.custom.BaseFeatureRequestFragment;
import com.instabug.featuresrequest.utils.DateFormatter;
import com.instabug.featuresrequest.utils.FeatureStatusHelper;
import com.instabug.featuresrequest.utils.ListViewHelper;
import com.instabug.featuresrequest.utils.ReadMoreHelper;
import com.instabug.library.util.AttrResolver;

import java.util.ArrayList;

/**
 * Display details of a feature and load timeline of comments
 */
public class FeatureDetailsFragment extends BaseFeatureRequestFragment implements FeatureDetailsView {

    /**
     * These three toolbar vote views are package-private because FeatureVoteUiUpdater reads them
     * directly. initViews looks them up in the rootView field, so they stay null when that field
     * is null.
     */
    @Nullable
    TextView voteCountView;
    @Nullable
    ImageView voteIcon;
    @Nullable
    LinearLayout voteContainer;
    /**
     * Read-more state. bindFeature passes its negation to ReadMoreHelper.setupReadMore, so with
     * the starting value false that argument is true.
     */
    boolean expanded = false;

    @Nullable
    private TextView titleView;
    @Nullable
    private TextView descriptionView;
    @Nullable
    private TextView commentCountView;
    @Nullable
    private TextView ownerView;
    @Nullable
    private TextView dateView;
    @Nullable
    private TextView statusView;
    @Nullable
    private ListView commentsListView;
    /**
     * Raw list backing CommentsAdapter. showComments replaces both this list and the adapter
     * together, and updateAddCommentVisibility casts every element to FeatureTimelineItem.
     */
    @NonNull
    private ArrayList comments = new ArrayList<>();
    @Nullable
    private CommentsAdapter commentsAdapter;
    @Nullable
    private LinearLayout noCommentsLayout;
    @Nullable
    private LinearLayout addCommentContainer;

    /**
     * Set from the "key_feature" argument in onCreate and again by bindFeature. When it is null,
     * initViews binds nothing and loads no timeline, and the vote and add-comment handlers do
     * nothing.
     */
    @Nullable
    private FeatureRequestUser feature;
    /**
     * Set to true only in onVoteClicked; onDestroy notifies the listener only when it is true.
     */
    private boolean commentsLoaded = false;
    /**
     * Not stored in the arguments, so only an instance built through newInstance has a listener.
     */
    private FeatureDetailsListener listener;

    /**
     * creates new instance of {@link FeatureDetailsFragment}
     *
     * @param feature  the feature
     * @param listener the listener
     * @return instance of {@link FeatureDetailsFragment}
     */
    public static FeatureDetailsFragment newInstance(FeatureRequestUser feature, FeatureDetailsListener listener) {
        // The feature is serialized into the arguments under "key_feature", which onCreate reads
        // back, while the listener is set directly on the new instance.
        Bundle arguments = new Bundle();
        arguments.putSerializable("key_feature", feature);
        FeatureDetailsFragment fragment = new FeatureDetailsFragment();
        fragment.setListener(listener);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Posting to the vote container runs the restyle on the UI thread after pending view work.
     * Nothing happens when the container was not found.
     */
    private void postVoteUpdate(FeatureRequestUser feature) {
        if (voteContainer != null) {
            voteContainer.post(new FeatureVoteUiUpdater(this, feature));
        }
    }

    @Override
    public void onVoteChanged(FeatureRequestUser feature) {
        postVoteUpdate(feature);
    }

    @Override
    public void showNoCommentsLayout() {
        if (noCommentsLayout != null) {
            noCommentsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The presenter is the one created in onCreate; the cast exposes loadTimeline.
     */
    @Override
    protected void initViews(View rootView, @Nullable Bundle savedInstanceState) {
        //noinspection unchecked
        FeatureDetailsPresenter presenter = (FeatureDetailsPresenter) this.presenter;

        // The toolbar vote views come from the rootView field rather than the parameter; if that
        // field is null, FeatureVoteUiUpdater later returns early.
        if (this.rootView != null) {
            voteContainer = this.rootView.findViewById(R.id.ib_feature_request_toolbar_vote_action_layout);
            voteCountView = this.rootView.findViewById(R.id.ib_toolbar_vote_count);
            voteIcon = this.rootView.findViewById(R.id.ib_toolbar_vote_icon);
        }

        descriptionView = rootView.findViewById(R.id.ib_fr_tv_feature_details_desc);

        titleView = rootView.findViewById(R.id.ib_fr_details_title);
        statusView = rootView.findViewById(R.id.instabug_txt_feature_request_status);
        dateView = rootView.findViewById(R.id.ib_txt_feature_request_date);
        ownerView = rootView.findViewById(R.id.ib_txt_feature_request_owner);
        TextView addCommentView = rootView.findViewById(R.id.tv_add_comment);
        commentCountView = rootView.findViewById(R.id.ib_features_request_comment_count);
        noCommentsLayout = rootView.findViewById(R.id.ib_fr_details_no_comments_layout);
        ImageView noCommentsIcon = rootView.findViewById(R.id.ib_fr_details_no_comments_icon);
        commentsListView = rootView.findViewById(R.id.instabug_feature_details_comments_list);
        addCommentContainer = rootView.findViewById(R.id.addCommentLayoutContainer);

        // Tints the empty-state icon with the theme attribute; skipped without a context because
        // AttrResolver needs one.
        if (noCommentsIcon != null && getContext() != null) {
            noCommentsIcon.setColorFilter(AttrResolver.getColor(getContext(), R.attr.ib_fr_no_comments_icon_color));
        }

        if (addCommentView != null) {
            addCommentView.setOnClickListener(this);
        }

        // The adapter wraps the current comments list; showComments later swaps in a fresh list
        // and adapter.
        commentsAdapter = new CommentsAdapter(comments, this);
        if (commentsListView != null) {
            commentsListView.setAdapter(commentsAdapter);
        }

        // Binding comes first so the header shows before the IO-thread timeline fetch completes.
        if (presenter != null && feature != null) {
            bindFeature(feature);
            presenter.loadTimeline(feature.getId());
        }

    }

    /**
     * binds a feature to view
     *
     * @param feature the feature
     */
    public void bindFeature(FeatureRequestUser feature) {
        // The feature is stored so vote, add-comment and onVoteAdded all act on this same object.
        this.feature = feature;
        if (titleView != null) {
            titleView.setText(feature.getTitle());
        }

        if (descriptionView != null) {
            // The description is hidden when it is null, empty, or the literal text "null" in any
            // letter case.
            if (feature.getDescription() == null || feature.getDescription().equalsIgnoreCase("null") || TextUtils.isEmpty(feature.getDescription())) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                ReadMoreHelper.setupReadMore(descriptionView, feature.getDescription(),
                        getLocalizedString(R.string.feature_request_str_more),
                        getLocalizedString(R.string.feature_request_str_less),
                        !expanded, new ReadMoreListener(this));
            }
        }

        // A locked feature hides the add-comment area and disables voting. This is applied only
        // when both views exist, and updateAddCommentVisibility can override it once the timeline
        // loads.
        if (addCommentContainer != null && voteContainer != null) {
            if (feature.isLocked()) {
                addCommentContainer.setVisibility(View.GONE);
                voteContainer.setEnabled(false);
            } else {
                addCommentContainer.setVisibility(View.VISIBLE);
                voteContainer.setEnabled(true);
            }
        }
        // Everything after this point needs a context for localized strings, status binding and
        // date formatting, so the rest of the binding stops here without one.
        if (getContext() == null) return;
        // The owner name gets the same null, empty or "null" check as the description and falls
        // back to the anonymous string.
        if (ownerView != null)
            ownerView.setText(feature.getOwnerName() == null || feature.getOwnerName().equalsIgnoreCase("null") || TextUtils.isEmpty(feature.getOwnerName()) ? getLocalizedString(R.string.feature_request_owner_anonymous) : getLocalizedString(R.string.feature_request_owner, feature.getOwnerName()));
        if (commentCountView != null)
            commentCountView.setText(getLocalizedString(R.string.feature_request_comments_count, feature.getCommentCount()));
        FeatureStatusHelper.bindStatus(feature.getStatus(), feature.getType(), statusView, getContext());
        if (dateView != null)
            dateView.setText(DateFormatter.format(getContext(), feature.getDate()));

        // Refreshes the toolbar vote count and style for this feature.
        postVoteUpdate(feature);
    }

    /**
     * Each call builds a new list and adapter, so earlier items are replaced rather than appended.
     * The adapter is attached before the items are added and then notified, and nothing happens
     * when the list view is missing.
     */
    @Override
    public void showComments(FeaturesResult comments) {
        if (commentsListView != null) {
            this.comments = new ArrayList();
            commentsAdapter = null;
            commentsListView.setAdapter(commentsAdapter = new CommentsAdapter(this.comments, this));

            this.comments.addAll(comments.getFeatures());
            commentsAdapter.notifyDataSetChanged();
            if (noCommentsLayout != null) {
                noCommentsLayout.setVisibility(View.GONE);
            }
            commentsListView.invalidate();

            ListViewHelper.refresh(commentsListView);
        }
    }

    private void setListener(FeatureDetailsListener listener) {
        this.listener = listener;
    }

    /**
     * commentsLoaded is set before the null checks, so onDestroy notifies the listener even when
     * no vote was toggled.
     */
    private void onVoteClicked() {
        commentsLoaded = true;
        if (presenter == null || feature == null) return;
        ((FeatureDetailsPresenter) presenter).toggleVote(feature);
    }

    /**
     * Called by the back action built in createBackAction; it routes through the presenter, which
     * calls goBack here.
     */
    @SuppressWarnings("unused")
    private void onBackClicked() {
        if (presenter == null) return;
        ((FeatureDetailsPresenter) presenter).goBack();
    }

    /**
     * Delegates to the host activity's back press; does nothing if the fragment has no host
     * activity.
     */
    @Override
    public void goBack() {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    /**
     * Get layout resource ID
     *
     * @return resource id
     */
    @Override
    protected int getLayoutId() {
        return R.layout.ib_fr_features_details_fragment;
    }

    @Override
    protected String getTitle() {
        return getLocalizedString(R.string.feature_requests_details);
    }

    @Override
    protected ActionButton createBackAction() {
        return new ActionButton(R.drawable.ibg_core_ic_back, R.string.feature_request_go_back, this::onBackClicked, ActionButtonType.ICON);
    }

    /**
     * Increments the comment count, rebinds the feature and reloads its timeline
     */
    @SuppressWarnings("unused")
    public void onVoteAdded() {
        // Adds one to the comment count (4 becomes 5), rebinds so the count text updates, and
        // reloads the timeline on the IO thread.
        if (feature != null && presenter != null) {
            //noinspection unchecked
            FeatureDetailsPresenter featureDetailsPresenter = (FeatureDetailsPresenter) presenter;
            feature.setCommentCount(feature.getCommentCount() + 1);
            bindFeature(feature);
            featureDetailsPresenter.loadTimeline(feature.getId());
        }
    }

    @Override
    public void onClick(View v) {
        // AddCommentFragment is added on top rather than replacing this screen, and the
        // "add_comment" back-stack entry lets back return here.
        if (v.getId() == R.id.tv_add_comment) {
            if (getHostActivity() != null && feature != null) {
                getHostActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.instabug_fragment_container, AddCommentFragment.newInstance(feature.getId()))
                        .addToBackStack("add_comment").commit();
            }
        }
    }

    /**
     * The feature is read before the presenter is created; initViews skips binding when either of
     * them is null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            feature = (FeatureRequestUser) getArguments().getSerializable("key_feature");
        }
        presenter = new FeatureDetailsPresenter(this);
    }

    /**
     * The listener is told only after a vote click during this screen's life, as tracked by
     * commentsLoaded.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null && commentsLoaded) {
            listener.onDetailsDestroyed();
        }
    }

    /**
     * Example: with items [comment, status change Completed, status change Open], the add-comment
     * area is hidden and voting is disabled. With no status change in the list, the state set by
     * bindFeature stays, and a non-Completed first status re-enables even a locked feature.
     */
    @Override
    public void updateAddCommentVisibility() {
        if (comments.size() > 0) {
            // Only the first status change found decides comment and vote availability.
            for (int index = 0; index < comments.size(); index++) {
                // Every element must be a FeatureTimelineItem because the cast runs before the
                // instanceof check.
                FeatureTimelineItem feature = (FeatureTimelineItem) comments.get(index);
                if (feature instanceof FeatureStatusChange) {
                    if (addCommentContainer != null && voteContainer != null) {
                        if (((FeatureStatusChange) feature).getStatus() == FeatureStatus.Completed) {
                            addCommentContainer.setVisibility(View.GONE);
                            voteContainer.setEnabled(false);
                        } else {
                            addCommentContainer.setVisibility(View.VISIBLE);
                            voteContainer.setEnabled(true);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void addActions() {
        // The vote action uses -1 as its icon and the VOTE type, and its clicks go to
        // onVoteClicked.
        actions.add(new ActionButton(-1, R.string.ib_feature_rq_str_votes, this::onVoteClicked, ActionButtonType.VOTE));
    }


    /**
     * Refresh comments list
     */
    @Override
    public void refreshCommentsList() {
        // Called by FeatureToggleRunnable after it flips a timeline item.
        ListViewHelper.refresh(commentsListView);
    }
}
