// Stand-in for Instabug's new-feature view contract, as NewFeaturePresenter drives it.
package com.instabug.featuresrequest.ui.newfeature;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.instabug.library.core.ui.BaseContract;

public interface NewFeatureView extends BaseContract.View {

    /** The entered title, or null (the field then shows an error). */
    @Nullable
    String getTitle();

    @Nullable
    String getValidEmail();

    String getName();

    String getDescription();

    String getEmail();

    void setName(String name);

    void setEmail(String email);

    void setEmailRequired(boolean required);

    void setHintRes(@StringRes int hintRes);

    void showFeatureList();

    void showSuccessState();

    void dismissScreen();
}
