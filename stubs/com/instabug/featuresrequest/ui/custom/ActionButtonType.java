// Stand-in for Instabug's toolbar action kinds: an icon, a text button, or the vote button.
package com.instabug.featuresrequest.ui.custom;

public enum ActionButtonType {
    ICON,
    TEXT,
    VOTE
}
