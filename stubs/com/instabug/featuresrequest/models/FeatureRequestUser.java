// Stand-in for Instabug's feature request model: the request, its owner, status, votes and comments count.
package com.instabug.featuresrequest.models;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class FeatureRequestUser implements Serializable {

    private long id;
    private String title;
    private String description;
    @Nullable
    private String ownerName;
    @Nullable
    private final String ownerEmail;
    @Nullable
    private final String pushToken;
    private FeatureStatus status = FeatureStatus.Open;
    private int type;
    private long date;
    private int voteCount;
    private int commentCount;
    private boolean voted;
    private boolean locked;
    private VoteAction voteState = VoteAction.NOTHING;

    public FeatureRequestUser(@Nullable String ownerName, @Nullable String ownerEmail, @Nullable String pushToken) {
        this.ownerName = ownerName;
        this.ownerEmail = ownerEmail;
        this.pushToken = pushToken;
    }

    /** A copy, as a client receives it from the backend. */
    public FeatureRequestUser copy() {
        FeatureRequestUser c = new FeatureRequestUser(ownerName, ownerEmail, pushToken);
        c.id = id;
        c.title = title;
        c.description = description;
        c.status = status;
        c.type = type;
        c.date = date;
        c.voteCount = voteCount;
        c.commentCount = commentCount;
        c.voted = voted;
        c.locked = locked;
        return c;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("vote_state", voteState.name());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Nullable
    public String getOwnerName() {
        return ownerName;
    }

    public FeatureStatus getStatus() {
        return status;
    }

    public void setStatus(FeatureStatus status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public boolean isVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setVoteState(VoteAction voteState) {
        this.voteState = voteState;
    }
}
