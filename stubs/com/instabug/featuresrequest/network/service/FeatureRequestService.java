// Stand-in for Instabug's feature-request backend and its client: features kept in memory (newest first), paged, voted, commented; each feature's timeline kept.
package com.instabug.featuresrequest.network.service;

import androidx.annotation.Nullable;

import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.featuresrequest.models.FeatureStatus;
import com.instabug.featuresrequest.models.FeatureStatusChange;
import com.instabug.featuresrequest.models.FeatureTimelineItem;
import com.instabug.featuresrequest.models.FeaturesResult;
import com.instabug.featuresrequest.models.VoteAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureRequestService {

    public static final int PAGE_SIZE = 10;

    public interface Callback {
        void onSuccess(Object result);

        void onError(Throwable error);
    }

    private static final FeatureRequestService INSTANCE = new FeatureRequestService();

    private final List<FeatureRequestUser> features = new ArrayList<>();
    private final Map<Long, List<FeatureTimelineItem>> timelines = new HashMap<>();
    private long lastId;

    public static FeatureRequestService getInstance() {
        return INSTANCE;
    }

    /** Answers one page (1-based) of copies of the stored features. */
    public void fetchFeatures(int page, boolean clearPrevious, boolean cacheAvailable, boolean fetchFromService, Callback callback) {
        List<FeatureRequestUser> pageItems = new ArrayList<>();
        boolean hasNext;
        synchronized (this) {
            int from = Math.max(0, (page - 1) * PAGE_SIZE);
            for (int i = from; i < Math.min(features.size(), from + PAGE_SIZE); i++) pageItems.add(features.get(i).copy());
            hasNext = features.size() > from + PAGE_SIZE;
        }
        callback.onSuccess(new FeaturesResult(pageItems, hasNext, page));
    }

    /** Stores a new request (a title is required) as an open feature of its owner. */
    public void addFeatureRequest(FeatureRequestUser feature, Callback callback) {
        if (feature.getTitle() == null || feature.getTitle().trim().isEmpty()) {
            callback.onError(new IllegalArgumentException("title is required"));
            return;
        }
        FeatureRequestUser stored = feature.copy();
        synchronized (this) {
            stored.setId(++lastId);
            stored.setDate(System.currentTimeMillis());
            stored.setStatus(FeatureStatus.Open);
            features.add(0, stored);
            timelines.put(stored.getId(), new ArrayList<>());
        }
        callback.onSuccess(stored.copy());
    }

    public synchronized void vote(long featureId, VoteAction action) {
        FeatureRequestUser feature = find(featureId);
        if (feature == null) return;
        if (action == VoteAction.USER_VOTED_UP && !feature.isVoted()) {
            feature.setVoted(true);
            feature.setVoteCount(feature.getVoteCount() + 1);
        } else if (action == VoteAction.USER_UN_VOTED && feature.isVoted()) {
            feature.setVoted(false);
            feature.setVoteCount(feature.getVoteCount() - 1);
        }
    }

    public synchronized void addComment(long featureId, @Nullable String author, String text) {
        FeatureRequestUser feature = find(featureId);
        if (feature == null) return;
        timelines.get(featureId).add(new FeatureTimelineItem(author, text, System.currentTimeMillis()));
        feature.setCommentCount(feature.getCommentCount() + 1);
    }

    /** The team moves a feature to a new status; a completed feature takes no more comments. */
    public synchronized void setStatus(long featureId, FeatureStatus status) {
        FeatureRequestUser feature = find(featureId);
        if (feature == null) return;
        feature.setStatus(status);
        feature.setLocked(status == FeatureStatus.Completed);
        timelines.get(featureId).add(new FeatureStatusChange(status, System.currentTimeMillis()));
    }

    public synchronized List<FeatureTimelineItem> getTimeline(long featureId) {
        List<FeatureTimelineItem> timeline = timelines.get(featureId);
        return timeline == null ? new ArrayList<>() : new ArrayList<>(timeline);
    }

    @Nullable
    private FeatureRequestUser find(long featureId) {
        for (FeatureRequestUser feature : features) if (feature.getId() == featureId) return feature;
        return null;
    }
}
