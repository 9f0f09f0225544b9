/*
 * Shows a consent prompt with agree, disagree and learn-more actions, and reports the choice. An
 * agree or disagree tap stores the answer in SettingsStore and in GdprConsentHelper, sends two
 * analytics events, calls the listener and then dismisses, but only when the target fragment set
 * through showForResult implements ConsentListener. With no such target, a tap only dismisses. The
 * learn-more action opens PartnersDialog on top of this prompt.
 */
package com.sollavex.filemanager.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.DisplayUtils;

public class GdprConsentDialog extends DialogFragment {

    /**
     * Implemented by the target fragment; personalized is true after agree and false after
     * disagree.
     */
    public interface ConsentListener {
        void onConsentChanged(boolean personalized);
    }

    /**
     * Stores the choice in two places in this order, first the app settings and then the consent
     * SDK status through the helper. It then logs the choice under two event names, with result
     * "agree" or "disagree".
     */
    private void saveConsent(boolean personalized) {

        Context context = getContext();
        // A detached fragment has no context, so nothing is stored or logged here; the click
        // handler still goes on to notify the listener.
        if (context == null) return;

        SettingsStore.setPersonalizedAds(context, personalized);
        GdprConsentHelper.getInstance().setPersonalizedAds(personalized);

        String result = personalized ? "agree" : "disagree";

        Analytics.getInstance().event("ads", "gdpr_consent").
                addParam("result", result).
                send();

        Analytics
                .getInstance()
                .
                        event("ads_consent_result").
                        addParam("result", result).
                        send();

    }

    /**
     * Names the fragment that gets the answer through ConsentListener; the dialog itself is shown
     * by the caller.
     */
    public void showForResult(Fragment target, int requestCode) {
        setTargetFragment(target, requestCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_gdpr_consent_title);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent; the AlertDialog supplies the container through setView.
        View dialogView = inflater.inflate(R.layout.dialog_gdpr_consent, null, false);

        dialogView.findViewById(R.id.learn_more).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PartnersDialog dialog = new PartnersDialog();
                        // Shown through this fragment's own fragment manager, so the partner list
                        // stacks over the consent prompt and nothing here dismisses the prompt.
                        DisplayUtils.showDialog(getFragmentManager(), dialog, "GDPR_PARTNER", true);
                    }
                }
        );

        dialogView.findViewById(R.id.agree).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving happens only inside this check, so if the target is not a
                        // ConsentListener the click records nothing. dismissAllowingStateLoss() runs either way.
                        if (getTargetFragment() instanceof ConsentListener) {
                            saveConsent(true);
                            ((ConsentListener)getTargetFragment()).onConsentChanged(true);
                        }
                        dismissAllowingStateLoss();
                    }
                }
        );

        dialogView.findViewById(R.id.disagree).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same gate as agree: false is saved and sent only for a ConsentListener
                        // target.
                        if (getTargetFragment() instanceof ConsentListener) {
                            saveConsent(false);
                            ((ConsentListener)getTargetFragment()).onConsentChanged(false);
                        }
                        dismissAllowingStateLoss();
                    }
                }
        );

        builder.setView(dialogView);

        // Whatever the host set with setCancelable before showing decides both back-press and
        // outside-touch cancel; a cancel records no answer and calls no listener.
        boolean cancelable = isCancelable();
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        return dialog;

    }
}
