package com.instabug.featuresrequest.ui.newfeature;

import androidx.annotation.Nullable;

import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.user.UserManagerWrapper;
import com.instabug.library.util.threading.PoolProvider;

import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.featuresrequest.network.service.FeatureRequestService;
import com.instabug.featuresrequest.settings.FeatureRequestSettings;

/**
 * presents the required data from the view based on the configs.
 */
public class NewFeaturePresenter extends BasePresenter {

    // Email read on the IO thread and kept when saved, used instead of reading it again
    @Nullable
    private volatile String cachedEmail = null;

    /**
     * Taken once from the base reference at construction; it is not refreshed later.
     */
    @Nullable
    final NewFeatureView view = (NewFeatureView) super.view.get();

    public NewFeaturePresenter(NewFeatureView view) {
        super(view);
        // Read the saved values on a background thread
        PoolProvider.postIOTask(this::loadSavedFields);
    }

    /**
     * Loads the saved email and username, caches the email and passes both
     * to the view on the main thread.
     */
    private void loadSavedFields() {
        final String email = InstabugCore.getEnteredEmail();
        // Cached so getEmail can avoid another storage read once loading has finished.
        cachedEmail = email;
        final String username = getSavedUsername();

        PoolProvider.postMainThreadTask(() -> restoreFields(email, username));
    }

    /**
     * Returns the saved username.
     *
     * @return saved username.
     */
    public String getSavedUsername() {
        return InstabugCore.getEnteredUsername();
    }

    /**
     * Before the background load completes this falls back to a direct read.
     */
    public String getEmail() {
        return cachedEmail != null ? cachedEmail : InstabugCore.getEnteredEmail();
    }

    /**
     * Fills the email and name fields of the view with the saved values.
     */
    private void restoreFields(String email, String username) {
        if (view != null) {
            view.setEmail(email);
            view.setName(username);
        }
    }

    /**
     * apply the email requirement from the config. If the email is required the UI shows an asterisk next
     * to the email label.
     */
    public void applyEmailRequirement() {
        if (view != null) {
            view.setEmailRequired(FeatureRequestSettings.getInstance().isEmailRequired());
        }
    }

    public void onSubmitClicked() {
        if (view == null) {
            return;
        }
        // Email is validated when it is required, or when the user typed any email at all; an
        // empty optional email passes.
        if (view.getTitle() == null || ((FeatureRequestSettings.getInstance().isEmailRequired() || view.getEmail().length() > 0) && view.getValidEmail() == null)) {
            return;
        }
        sendFeatureRequest();
    }

    /**
     * send the new feature request.
     */
    private void sendFeatureRequest() {
        if (view == null) {
            return;
        }

        // The entered email and name are saved before sending, so they are restored next time even
        // if the request fails.
        InstabugCore.setEnteredEmail(view.getEmail());
        cachedEmail = view.getEmail();
        InstabugCore.setEnteredUsername(view.getName());
        // The feature list is shown at once; the result arrives later through
        // FeatureSubmitCallback.
        view.showFeatureList();
        FeatureRequestUser user = new FeatureRequestUser(UserManagerWrapper.getUserName(), UserManagerWrapper.getUserEmail(), InstabugCore.getPushNotificationToken());
        // getTitle runs validation again and may return null, hence the empty-string fallback.
        user.setTitle(view.getTitle() != null ? view.getTitle() : "");
        user.setDescription(view.getDescription());
        // Without an application context nothing is sent, although the fields were already saved
        // and the list already shown.
        if (Instabug.getApplicationContext() == null) return;
        FeatureRequestService.getInstance().addFeatureRequest(user, new FeatureSubmitCallback(this, user));
    }
}
