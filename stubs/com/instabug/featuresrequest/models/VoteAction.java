// Stand-in for Instabug's feature vote actions (the vote state waiting to be synced).
package com.instabug.featuresrequest.models;

public enum VoteAction {
    NOTHING,
    USER_VOTED_UP,
    USER_UN_VOTED
}
