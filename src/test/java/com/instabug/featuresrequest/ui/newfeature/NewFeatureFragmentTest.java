/*
 * Drives the new-feature form under Robolectric. setUp adds a NewFeatureFragment to a
 * FeaturesRequestActivity and keeps the form and its root view. type() fills a text field by id,
 * and newestTitle() asks the FeatureRequestService singleton for features and returns the title of
 * the first one, so a test can see what was stored. The first test fills every field, clicks the
 * first toolbar action and checks the stored title, the entered email kept by InstabugCore and the
 * thank-you toast. The second gives a blank title, sees submit disabled, then calls the
 * presenter's submit directly and expects a "Required" error and no stored feature.
 */
package com.instabug.featuresrequest.ui.newfeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.instabug.IbgTestSdk;
import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.featuresrequest.models.FeaturesResult;
import com.instabug.featuresrequest.network.service.FeatureRequestService;
import com.instabug.featuresrequest.ui.FeaturesRequestActivity;
import com.instabug.library.core.InstabugCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new feature request submitted from the form, as the SDK's "add" button opens it. */
@RunWith(RobolectricTestRunner.class)
public class NewFeatureFragmentTest {

    private NewFeatureFragment form;
    private View root;

    @Before
    public void setUp() throws Exception {
        IbgTestSdk.start();
        FeaturesRequestActivity activity = Robolectric.buildActivity(FeaturesRequestActivity.class).setup().get();
        form = new NewFeatureFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.instabug_fragment_container, form).commitNow();
        IbgTestSdk.settle();
        root = form.requireView();
    }

    private void type(int field, String text) {
        ((TextView) root.findViewById(field)).setText(text);
    }

    private String newestTitle() {
        // A one-element array lets the anonymous callback hand back its result, because a local
        // captured by an inner class must be effectively final.
        FeaturesResult[] page = new FeaturesResult[1];
        FeatureRequestService.getInstance().fetchFeatures(1, false, true, true, new FeatureRequestService.Callback() {
            public void onSuccess(Object result) { page[0] = (FeaturesResult) result; }
            public void onError(Throwable error) { }
        });
        // This relies on fetchFeatures calling back before it returns: if onError runs, page[0]
        // stays null and this line throws a NullPointerException. An empty feature list gives null
        // instead of a title.
        return page[0].getFeatures().isEmpty() ? null : ((FeatureRequestUser) page[0].getFeatures().get(0)).getTitle();
    }

    @Test
    public void newFeatureSubmitted() throws Exception {
        type(R.id.input_title, "Share my route");
        type(R.id.input_description, "Send the route to my contacts");
        type(R.id.input_name, "Ann");
        type(R.id.input_email, "ann@example.com");
        // Submit is the first child of the toolbar action group; the tests reach it by position.
        View submit = ((android.view.ViewGroup) root.findViewById(R.id.ib_fr_toolbar_actions)).getChildAt(0);
        // With all four fields filled, the button is expected to be enabled before the click.
        assertTrue(submit.isEnabled());
        submit.performClick();
        IbgTestSdk.settle();

        assertEquals("Share my route", newestTitle());
        // The email typed into the form is expected to become the SDK's stored entered email.
        assertEquals("ann@example.com", InstabugCore.getEnteredEmail());
        assertEquals("Thanks for your suggestion", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyTitleRefused() throws Exception {
        // Read before any typing, so the last checks can show that the blank submit stored nothing
        // new.
        String before = newestTitle();
        // A title of only spaces is expected to count as empty, so the submit action stays
        // disabled.
        type(R.id.input_title, "   ");
        type(R.id.input_email, "ann@example.com");
        assertFalse(((android.view.ViewGroup) root.findViewById(R.id.ib_fr_toolbar_actions)).getChildAt(0).isEnabled());

        ((NewFeaturePresenter) form.presenter).onSubmitClicked();
        // The presenter is called directly because the disabled button would ignore a click; the
        // title error is expected only after this submit attempt.
        IbgTestSdk.settle();
        assertEquals("Required", ((TextInputLayout) root.findViewById(R.id.input_layout_title)).getError().toString());
        assertEquals(before, newestTitle());
        // Guards the case where before is null and nothing was stored: the blank title must never
        // be the newest entry.
        assertNotEquals("   ", newestTitle());
    }
}
