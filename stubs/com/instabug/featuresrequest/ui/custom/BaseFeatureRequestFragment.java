// Stand-in for Instabug's feature-request screen base: a toolbar (back/close button, title, actions) above the screen's own layout, and the screen's presenter.
package com.instabug.featuresrequest.ui.custom;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.instabug.featuresrequest.R;
import com.instabug.library.core.ui.BasePresenter;

import java.util.ArrayList;

/**
 * Screens name their hooks in one of two ways (getLayoutRes/getToolbarTitle/getToolbarAction/addSubmitButton
 * or getLayoutId/getTitle/createBackAction/addActions); the first set defaults to the second.
 */
public abstract class BaseFeatureRequestFragment extends Fragment implements View.OnClickListener {

    @Nullable
    protected RelativeLayout rootView;
    @Nullable
    public BasePresenter presenter;
    protected final ArrayList<ActionButton> toolbarActionButtons = new ArrayList<>();
    protected final ArrayList<ActionButton> actions = toolbarActionButtons;
    private final SparseArray<View> actionViews = new SparseArray<>();

    protected abstract void initViews(View view, @Nullable Bundle savedInstanceState);

    protected int getLayoutRes() {
        return getLayoutId();
    }

    protected int getLayoutId() {
        return 0;
    }

    protected String getToolbarTitle() {
        return getTitle();
    }

    @Nullable
    protected String getTitle() {
        return null;
    }

    @Nullable
    protected ActionButton getToolbarAction() {
        return createBackAction();
    }

    @Nullable
    protected ActionButton createBackAction() {
        return null;
    }

    protected void addSubmitButton() {
        addActions();
    }

    protected void addActions() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.ib_fr_base_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.ib_fr_toolbar_title)).setText(getToolbarTitle());
        ActionButton nav = getToolbarAction();
        ImageButton navView = rootView.findViewById(R.id.ib_fr_toolbar_nav);
        if (nav != null) {
            navView.setImageResource(nav.icon);
            navView.setContentDescription(getString(nav.text));
            navView.setOnClickListener(v -> nav.onClick.run());
        }
        LinearLayout actionsLayout = rootView.findViewById(R.id.ib_fr_toolbar_actions);
        toolbarActionButtons.clear();
        addSubmitButton();
        for (ActionButton action : toolbarActionButtons) {
            View view = createActionView(inflater, actionsLayout, action);
            view.setOnClickListener(v -> action.onClick.run());
            actionsLayout.addView(view);
            actionViews.put(action.text, view);
        }
        FrameLayout content = rootView.findViewById(R.id.ib_fr_content);
        View screen = inflater.inflate(getLayoutRes(), content, false);
        content.addView(screen);
        initViews(screen, savedInstanceState);
        return rootView;
    }

    private View createActionView(LayoutInflater inflater, ViewGroup parent, ActionButton action) {
        switch (action.type) {
            case VOTE:
                return inflater.inflate(R.layout.ib_fr_toolbar_vote_action, parent, false);
            case TEXT:
                TextView text = new TextView(getContext());
                text.setText(action.text);
                if (action.icon != -1) text.setBackgroundResource(action.icon);
                return text;
            default:
                ImageButton icon = new ImageButton(getContext());
                icon.setImageResource(action.icon);
                icon.setContentDescription(getString(action.text));
                return icon;
        }
    }

    /** The toolbar action labelled with the string. */
    @Nullable
    protected View getToolbarActionView(@StringRes int text) {
        return actionViews.get(text);
    }

    public String getLocalizedString(@StringRes int res, Object... formatArgs) {
        return getString(res, formatArgs);
    }

    @Nullable
    protected FragmentActivity getHostActivity() {
        return getActivity();
    }

    public Fragment getViewContext() {
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) presenter.onDestroy();
    }
}
