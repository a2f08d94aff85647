/*
 * Reaches the view through the callback's presenter; a null view means nothing happens, otherwise
 * the success state is shown before the screen is dismissed.
 */
package com.instabug.featuresrequest.ui.newfeature;

class SubmitSuccessRunnable implements Runnable {
    final FeatureSubmitCallback callback;

    SubmitSuccessRunnable(FeatureSubmitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.presenter.view == null) {
            return;
        }
        callback.presenter.view.showSuccessState();
        callback.presenter.view.dismissScreen();
    }
}
