/*
 * Shows an exit dialog that borrows the ad view from MainActivity and lets the user either return
 * to the app or finish the activity. createDialog reads the exit style from AdsConfig. It picks a
 * full-screen theme only when the caller asks for full screen and the style is one of the two
 * full-screen types; otherwise DialogSizes sizes the dialog. The inner dialog ignores back presses
 * for backPressDelayMillis after onCreate and fades in the back hint once that time has passed.
 * Every exit path goes through exitApp, which sends an analytics event before finishing the
 * activity.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.user.AdsConfig;

public class ExitAdsDialogFragment extends BaseSizedDialog {
    /**
     * These are the two exit styles that allow the full-screen layout; style B also hides both
     * buttons.
     */
    public static int adTypeFullScreenA = 0, adTypeFullScreenB = 1;

    /**
     * Minimum display time before a back press can exit; readArguments replaces it with the
     * AdsConfig value.
     */
    private long backPressDelayMillis = 1000;  // in millisecond

    /**
     * A dialog with a cancel button that returns to the app and a finish button that exits the app.
     * <p>
     * It can be shown full screen when created with a theme.
     */
    private class ExitAdsDialog extends Dialog {

        private FrameLayout container;
        private View backButtonDesc;
        private CoordinatorLayout adContainer;

        private int buttonMode;
        private boolean fullScreen;

        private long openedTimeMillis;

        private ExitAdsDialog(Context context, int themeResId, int buttonMode) {
            super(context, themeResId);

            // createDialog passes a non-zero theme only in the full-screen case, so the theme id
            // alone decides which layout onCreate inflates.
            if (themeResId != 0) { // FullScreen
                fullScreen = true;
            } else {
                fullScreen = false;
            }
            this.buttonMode = buttonMode;
        }

        private void bindViews(View rootView) {
            final View cancel = rootView.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only closes the dialog and leaves the activity running.
                    ExitAdsDialog.this.cancel();
                }
            });

            final View finish = rootView.findViewById(R.id.finish);
            finish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                    exitApp();
                }
            });

            // Style B hides both buttons in either layout, leaving back as the only way out; other
            // styles in the small layout hide only cancel.
            if (buttonMode == adTypeFullScreenB) {
                cancel.setVisibility(View.INVISIBLE);
                finish.setVisibility(View.INVISIBLE);
            } else if (!fullScreen) {
                cancel.setVisibility(View.INVISIBLE);
            }

            backButtonDesc = rootView.findViewById(R.id.back_button_desc);
            // Half alpha signals that back is not yet accepted; onCreate restores full alpha after
            // backPressDelayMillis.
            backButtonDesc.setAlpha(0.5f);

            adContainer = (CoordinatorLayout) rootView.findViewById(R.id.ad_container);

            // Get and show AdView if available.
            final View adView;
            if (getOwnerActivity() instanceof MainActivity) {
                adView = ((MainActivity) getOwnerActivity()).getAdView();
            } else {
                adView = null;
            }
            if (adView != null) {
                // A View can have only one parent, so the shared ad view is detached from wherever
                // it was shown before; otherwise addView would throw.
                if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adView.setLayoutParams(new CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT));
                adContainer.addView(adView);
            }
        }

        @Override
        public void onBackPressed() {
            long currentTimeMillis = System.currentTimeMillis();
            // Example: with a 1000 ms delay and the dialog created at 5000, a press at 5600 is
            // dropped, while one at 6000 passes because 6000 is not below 6000.
            if (currentTimeMillis < (openedTimeMillis + backPressDelayMillis)) {
                // Ignore back presses until the minimum display time has passed.
                return;
            }
            // A back press that passes the delay cancels the dialog and also exits the app, unlike
            // the cancel button.
            super.onBackPressed();

            exitApp();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Window features must be requested before content is set, so this call comes before
            // setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Inflating into this FrameLayout attaches the layout to it, so the layout root's
            // params apply inside the wrapper.
            container = new FrameLayout(getContext());
            if (fullScreen) {
                getLayoutInflater().inflate(R.layout.dialog_exit_ads_full, container);
            } else {
                getLayoutInflater().inflate(R.layout.dialog_exit_ads, container);
            }
            bindViews(container);
            setContentView(container);

            getWindow().setGravity(Gravity.CENTER);
            if (fullScreen) {
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

            } else {
                DialogSizes.setDialogSize(getContext(), getWindow());
            }

            // This is taken after the views are bound; both the back-press gate and the alpha
            // restore count from about this moment.
            openedTimeMillis = System.currentTimeMillis();

            backButtonDesc.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backButtonDesc.setAlpha(1.0f);
                }
            }, backPressDelayMillis);
        }
    }

    private boolean isFullScreenType(int buttonMode) {
        // True only for style values 0 and 1; any other style always gets the sized dialog.
        return buttonMode == adTypeFullScreenA || buttonMode == adTypeFullScreenB;
    }

    /**
     * Nothing happens when getActivity() returns null. Otherwise the exit event is sent before finish().
     */
    private void exitApp() {
        if (getActivity() != null) {
            // Finish button or back button in the dialog
            Analytics.AnalyticsEvent event = Analytics.getInstance().createEvent(
                    "general", "double_back_exit");
            event.addParam("from", "ExitAdsDialog");
            event.send();
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing on stop means the exit dialog does not come back when the user returns; state
        // loss is allowed because stop can follow state saving.
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog createDialog(boolean fullScreen) {
        final int adType = AdsConfig.getInstance().getExitAppStyle();

        final ExitAdsDialog adsDialog;
        // Example: style 1 with fullScreen true gets the full-screen theme; style 1 with
        // fullScreen false gets the sized dialog, where bindViews still hides both buttons.
        if (!fullScreen || !isFullScreenType(adType)) {
            adsDialog = new ExitAdsDialog(getContext(), 0, adType);
        } else {
            adsDialog = new ExitAdsDialog(getContext(), R.style.FullScreenDialogTheme, adType);
        }
        return adsDialog;
    }

    @Override
    public void readArguments() {
        super.readArguments();

        // onBackPressed and the delayed alpha restore both read this field when they run, so they
        // use the value set here.
        backPressDelayMillis = AdsConfig.getInstance().getExitAppMinTime();
    }
}
