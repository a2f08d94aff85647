// Stand-in for Instabug's custom text placeholders: the keys the feature-request screens look up.
package com.instabug.library;

public class InstabugCustomTextPlaceHolder {

    public enum Key {
        FEATURES_REQUEST_ADD_FEATURE_TOAST
    }
}
