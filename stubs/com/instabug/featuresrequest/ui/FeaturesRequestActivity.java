// Stand-in for Instabug's feature-requests activity: hosts the feature-request screens in one container.
package com.instabug.featuresrequest.ui;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.ui.newfeature.NewFeatureFragment;

public class FeaturesRequestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.IbFrTheme);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.instabug_fragment_container);
        setContentView(container);
    }

    /** Back to the features list beneath the current screen. */
    public void showFeatures() {
        getSupportFragmentManager().popBackStack();
    }

    public void dismissNewFeature() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.instabug_fragment_container);
        if (shown instanceof NewFeatureFragment) {
            getSupportFragmentManager().beginTransaction().remove(shown).commit();
        }
    }

    public void showSuccess() {
        Toast.makeText(this, R.string.feature_requests_new_success, Toast.LENGTH_SHORT).show();
    }
}
