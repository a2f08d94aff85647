// Stand-in for Instabug's add-comment screen: a text field whose comment is posted to the feature's timeline; the details screen then reloads it.
package com.instabug.featuresrequest.ui.addcomment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.network.service.FeatureRequestService;
import com.instabug.featuresrequest.ui.featuredetails.FeatureDetailsFragment;
import com.instabug.library.core.InstabugCore;

public class AddCommentFragment extends Fragment {

    public static AddCommentFragment newInstance(long featureId) {
        Bundle arguments = new Bundle();
        arguments.putLong("feature_id", featureId);
        AddCommentFragment fragment = new AddCommentFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText comment = new EditText(getContext());
        Button post = new Button(getContext());
        post.setText(R.string.feature_request_str_post_comment);
        post.setOnClickListener(v -> {
            if (comment.getText().toString().trim().isEmpty()) return;
            FeatureRequestService.getInstance().addComment(requireArguments().getLong("feature_id"),
                    InstabugCore.getEnteredUsername(), comment.getText().toString());
            for (Fragment shown : getParentFragmentManager().getFragments()) {
                if (shown instanceof FeatureDetailsFragment) ((FeatureDetailsFragment) shown).onVoteAdded();
            }
            getParentFragmentManager().popBackStack();
        });
        layout.addView(comment);
        layout.addView(post);
        return layout;
    }
}
