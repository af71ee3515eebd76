/*
 * Hosts one fragment container and copies the "otp" and "url" query parameters of VIEW intents
 * into Preferences, both for the launching intent and for later ones via onNewIntent. onCreate
 * builds Preferences before handling the intent, and the values are committed before onResume, so
 * MainFragment's onResume reads the new values. onResume shows MainFragment only on a first resume
 * into an empty container. The show helpers replace the container's fragment and run the
 * transaction at once; the tag decides whether it joins the back stack.
 */
package com.pelsatix.ldxdevicepassport;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MainActivity extends AppCompatActivity {

    public static final String FRAGMENT_TAG_NOT_BACK_STACK = "main";
    /**
     * True from onPause until the next onResume, so onResume can tell a resume after a pause from
     * the first one.
     */
    private boolean appPause;
    private Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new Preferences(this);
        setContentView(R.layout.base);

        Intent intent = getIntent();
        if (intent != null) {
            intentAction(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A pause-then-resume, or a fragment already restored into the container, skips this, so
        // MainFragment is not replaced on every return to the activity.
        if (!appPause && getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) == null) {
            showMainFragment();
        }

        if (appPause) {
            appPause = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        appPause = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        intentAction(intent);
    }

    private void intentAction(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                // A missing parameter gives null, which Preferences turns into removing the key,
                // so a link without "otp" clears any earlier OTP.
                preferences.setUrlSchemeOtp(uri.getQueryParameter("otp"));
                preferences.setUrlSchemeProfileUrl(uri.getQueryParameter("url"));
                preferences.commit();
            }
        }
    }

    private void showMainFragment() {
        showFragmentNotBackStack(MainFragment.create());
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void showFragment(Fragment fragment) {
        replaceAndCommitAllowingStateLoss(R.id.fragmentPlaceholder, fragment, fragment.getClass().getName());
    }

    public void showFragmentNotBackStack(Fragment fragment) {
        replaceAndCommitAllowingStateLoss(R.id.fragmentPlaceholder, fragment, FRAGMENT_TAG_NOT_BACK_STACK);
    }

    private void replaceAndCommitAllowingStateLoss(int containerViewId, Fragment fragment, String backStackName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        replaceAndCommitAllowingStateLoss(fragmentManager.beginTransaction(), fragmentManager, containerViewId, fragment, backStackName);
    }

    private void replaceAndCommitAllowingStateLoss(FragmentTransaction fragmentTransaction, FragmentManager fragmentManager, int containerViewId, Fragment fragment, String backStackName) {
        // The "main" tag marks a fragment kept off the back stack; any other name, such as the
        // class name from showFragment, becomes a back stack entry.
        if (!FRAGMENT_TAG_NOT_BACK_STACK.equals(backStackName)) {
            fragmentTransaction.addToBackStack(backStackName);
        }
        // The back stack name is also used as the fragment's tag.
        fragmentTransaction.replace(containerViewId, fragment, backStackName);
        // Allowing state loss lets the replace go ahead even after the activity state was saved,
        // such as during a pause.
        fragmentTransaction.commitAllowingStateLoss();

        // Execute pending transactions synchronously.
        fragmentManager.executePendingTransactions();
    }
}
