// Stand-in for Instabug's feature timeline item: a comment (author, text, date); expanded when enabled.
package com.instabug.featuresrequest.models;

import java.io.Serializable;

public class FeatureTimelineItem implements FeatureToggle, Serializable {

    private final String author;
    private final String text;
    private final long date;
    private boolean enabled;

    public FeatureTimelineItem(String author, String text, long date) {
        this.author = author;
        this.text = text;
        this.date = date;
    }

    public String getAuthor() {
        return author;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
