/*
 * Lists API endpoints as enum constants, each paired with a fixed relative path string such as
 * "user/contacts" or "login". The constructor stores that string in serviceName, and
 * getServiceName returns it unchanged. Code can then refer to a path through its constant instead
 * of repeating the literal.
 */
package com.ralrador.ralrador.api;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Paths carry no leading slash and no host, and some share a prefix: USER_ALERT maps to
 * "user/alert" while USER_ALERTS maps to "user/alerts", so the two are distinct constants.
 */
public enum Service {
    // All api URLs here
    ADD_CONTACT("user/add-new-contact"),
    CHANGE_PASSWORD("user/change-password"),
    CREATE_SAFE_VOTE("user/create-safe-user-vote"),
    CREATE_UNSAFE_VOTE("user/create-unsafe-user-vote"),
    DELETE_CONTACT("user/delete-contact"),
    FORGOT_PASSWORD("password/email"),
    GET_CONTACTS("user/contacts"),
    GET_HEAT_MAP_DATA("user/get-heat-data"),
    GET_INCIDENTS("user/incidents"),
    GET_SHELTERS("shelters/get-shelters"),
    GET_CSI("tips/csi/button"),
    GET_SUGGESTIONS("suggestion/get-all-data"),
    GET_TIPS("tips/get-all-tips"),
    GET_TIP("tips/tip"),
    GET_UNSAFE_REASONS("user/unsafe-reasons-list"),
    LOGIN("login"),
    LOGOUT("user/logout"),
    REGISTER("register"),
    SEND_SOS("user/send-emergency-messages"),
    USER_BEACON("user/beacon"),
    SHARE_TIP("tips/create-user-tips"),
    DESCRIPTION_TIP("tips/description"),
    DESCRIPTION_SUGGESTION("suggestion/location"),
    SOCIAL_LOGIN("social-login"),
    FACEBOOK_LOGIN("login/facebook"),
    LINKEDIN_LOGIN("login/linkedin"),
    GOOGLE_LOGIN("login/google"),
    FIREBASE_LOGIN("login/firebase"),
    SUGGESTION_VOTE("suggestion/create-user-suggestion-votes"),
    TIPS_VOTE("tips/create-user-tip-votes"),
    UPDATE_USER("user/update"),
    USER_ALERT_LOCATIONS("user/alert/locations"),
    USER_DEVICE("user/device"),
    USER_ALERT("user/alert"),
    USER_NUMBER("user/number"),
    USER_LOCATION("user/location"),
    USER_CALL_REQUEST("user/call/request"),
    VOTE_FEEDBACK("user/create-vote-feedback"),
    GET_VOTE("user/vote"),
    DELETE_VOTE("user/vote/delete"),
    PROFILE("user"),
    TWILIO_TOKEN("twilio/token"),
    LEADERBOARD("leaderboard"),
    MAPS("maps"),
    ADVISORIES("geoint/advisory"),
    RISKS("geoint/risks"),
    PLACES("maps/places"),
    HEALTH("health"),
    MAP_INCIDENTS("maps/incidents"),
    CONTACT_ALERTS("user/contacts/alerts"),
    USER_ALERTS("user/alerts"),
    USER_DELETE("user/delete"),
    USER_RETRIEVE("user/retrieve");

    /**
     * Set once in the constructor and final, so no constant's path can change at runtime.
     */
    private final String serviceName;

    /**
     * Built once during class initialization from values(), giving the constants in declaration
     * order, from ADD_CONTACT first to USER_RETRIEVE last.
     */
    private static final EnumEntries<Service> $ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Enum constructors are implicitly private, so only the constants above call this.
     */
    Service(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Returns the stored path, for example "user/change-password" for CHANGE_PASSWORD.
     */
    public final String getServiceName() {
        return this.serviceName;
    }
}
