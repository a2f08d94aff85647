// Stand-in for Instabug's timeline adapter: one row per comment or status change; tapping a comment expands or collapses it.
package com.instabug.featuresrequest.ui.featuredetails;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.instabug.featuresrequest.models.FeatureStatusChange;
import com.instabug.featuresrequest.models.FeatureTimelineItem;

import java.util.ArrayList;

class CommentsAdapter extends BaseAdapter {

    final ArrayList items;
    final FeatureDetailsView fragment;

    CommentsAdapter(ArrayList items, FeatureDetailsView fragment) {
        this.items = items;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        FeatureTimelineItem item = (FeatureTimelineItem) items.get(position);
        if (item instanceof FeatureStatusChange) {
            row.setText(item.getText());
            row.setOnClickListener(null);
        } else {
            row.setText(item.getAuthor() == null ? item.getText() : item.getAuthor() + ": " + item.getText());
            row.setMaxLines(item.isEnabled() ? Integer.MAX_VALUE : 3);
            row.setOnClickListener(v -> new FeatureToggleRunnable(this, item).run());
        }
        return row;
    }
}
