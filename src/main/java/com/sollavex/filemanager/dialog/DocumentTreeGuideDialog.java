/*
 * Shows a guide explaining how to grant the app access to a storage volume's document tree, worded
 * for SD card or USB storage. onCreate reads the arguments into errorCause, cancelable and
 * location, and onCreateDialog builds the error panel, hint steps and buttons from those fields.
 * The OK button either sends the user to the app settings of the system documents UI when that
 * package is disabled, or asks the hosting BaseActivity to request the tree and dismisses.
 * onResume hides the enable-documents-UI step once the user comes back with it enabled.
 */
package com.sollavex.filemanager.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.BaseActivity;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentTreeGuideDialog extends DialogFragment {
    /**
     * Values of the ERROR_CAUSE argument; each picks an error message in SD card or USB wording,
     * and 0, the default, hides the error panel.
     */
    private static final int DENIED_TREE_ERROR = 1;
    private static final int DENIED_TREE_ERROR_NOT_TREE = 2;
    private static final int OPERATION_FAILED_USER_DENIED = 3;

    private int errorCause;
    /**
     * Built in onCreate from the LOCATION and LOCATION_KEY arguments; it stays null only when
     * LOCATION is missing, and both the label and the OK action read it.
     */
    private StorageRoot location;
    /**
     * Comes from SHOW_CANCEL, which defaults to true when arguments exist; without arguments the
     * field keeps its default of false, so no Cancel button appears.
     */
    private boolean cancelable;

    /**
     * A null location counts as SD card, so the SD card wording is the fallback for every text
     * choice below.
     */
    private boolean isSdcardLocation() {
        if (location == null) {
            return true;
        }
        return StorageLocation.isSdcardFamily(location.getLocation());
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Permission settings
        dialogBuilder.setTitle(R.string.permission_settings);

        final boolean sdcard = isSdcardLocation();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_guide_document_tree, null, false);

        // An errorCause outside the three constants still makes the panel visible but sets no
        // text, leaving whatever the layout holds.
        if (errorCause != 0) {
            // Error message
            TextView tv = (TextView) view.findViewById(R.id.document_tree_error_msg);
            tv.setVisibility(View.VISIBLE);
            if (!sdcard) {
                if (errorCause == DENIED_TREE_ERROR) {
                    tv.setText(R.string.document_tree_failed_not_root_usb); 
                } else if (errorCause == DENIED_TREE_ERROR_NOT_TREE) {
                    tv.setText(R.string.document_tree_failed_not_usb); 
                } else if (errorCause == OPERATION_FAILED_USER_DENIED) {
                    tv.setText(R.string.document_tree_for_operation_usb);
                }
            } else {
                if (errorCause == DENIED_TREE_ERROR) {
                    tv.setText(R.string.document_tree_failed_not_root_sdcard); 
                } else if (errorCause == DENIED_TREE_ERROR_NOT_TREE) {
                    tv.setText(R.string.document_tree_failed_not_sdcard); 
                } else if (errorCause == OPERATION_FAILED_USER_DENIED) {
                    tv.setText(R.string.document_tree_for_operation_sdcard);
                }
            }
        }

        // Hints
        TextView tv = (TextView) view.findViewById(R.id.hint_desc);
        if (!sdcard) {
            tv.setText(R.string.hint_document_tree_usb);
        } else {
            tv.setText(R.string.hint_document_tree_sdcard);
        }

        tv = (TextView) view.findViewById(R.id.hint_steps_0);
        tv.setText(R.string.hint_document_tree_steps_0);
        // This step appears only while documents UI is disabled. It is hidden again in onResume once the
        // app is enabled.
        if (!isDocumentsUiEnabled(getActivity())) {
            tv.setVisibility(View.VISIBLE);
        }

        final TextView hintTv1 = (TextView) view.findViewById(R.id.hint_steps_1);
        final TextView hintTv2 = (TextView) view.findViewById(R.id.hint_steps_2);
        final TextView hintTv3 = (TextView) view.findViewById(R.id.hint_steps_3);
        View iv = view.findViewById(R.id.guide_document_tree_iv_hint);
        // The Android 10 guide puts one sentence into the second step view and hides the
        // illustration, while steps one and three keep their layout text. The label comes from
        // location when present, otherwise from the generic USB or SD card string.
        if (AppSettings.useAndroid10Guide()) {
            String text;
            if (location != null) {
                String name = location.getLabel(context);
                text = getString(R.string.hint_android10_document_tree, name);
            } else if (!sdcard) {
                text = getString(R.string.hint_android10_document_tree, getString(R.string.location_usbstorage));
            } else {
                text = getString(R.string.hint_android10_document_tree, getString(R.string.location_sdcard));
            }

            // A bracketed segment is highlighted. Example: "Tap [Allow] now" gives beginIndex 4
            // and endIndex 10; the brackets become spaces so the indices stay put, "Allow" becomes
            // "ALLOW", and the spans cover 4 to 11, the padded word. Missing or reversed brackets
            // show the text as it is.
            int beginIndex = text.indexOf("[");
            int endIndex = text.indexOf("]");
            if (beginIndex == -1 || endIndex == -1 || (beginIndex >= endIndex)) {
                hintTv2.setText(text);
            } else {
                try {
                    Locale locale = context.getResources().getConfiguration().locale;
                    StringBuilder sb = new StringBuilder(text);
                    sb.replace(beginIndex, beginIndex + 1, " ");
                    sb.replace(endIndex, endIndex + 1, " ");

                    sb.replace(beginIndex + 1, endIndex, sb.substring(beginIndex + 1, endIndex).toUpperCase(locale));
                    final Spannable spannableText = Spannable.Factory.getInstance().newSpannable(sb);
                    spannableText.setSpan(new BackgroundColorSpan(0xFF4286DE), beginIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableText.setSpan(new ForegroundColorSpan(0xffFFFFFF), beginIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The TypefaceSpan constructor that takes a Typeface exists only from API 28,
                    // so older systems get the color highlighting without bold.
                    if (Build.VERSION.SDK_INT >= 28) {
                        spannableText.setSpan(new TypefaceSpan(Typeface.DEFAULT_BOLD), beginIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    hintTv2.setText(spannableText);
                } catch (Exception e) {
                    ErrorReport report = CrashReporter.newReport();
                    report.setHandled();
                    report.setMessage("GUIDE DOCUMENT TREE ERROR");
                    report.setException(e);
                    report.addDetail("lang:" + Locale.getDefault().getLanguage());
                    report.send();
                    hintTv2.setText(text);
                }
            }
            iv.setVisibility(View.GONE);
        } else {
            hintTv1.setText(R.string.hint_document_tree_steps_1);
            if (!sdcard) {
                hintTv2.setText(R.string.hint_document_tree_steps_2_usb);
            } else {
                hintTv2.setText(R.string.hint_document_tree_steps_2_sdcard);
            }
            hintTv3.setText(R.string.hint_document_tree_steps_3);
            iv.setVisibility(View.VISIBLE);
        }

        dialogBuilder.setView(view);
        if (cancelable) {
            // Cancel closes the dialog through the normal button handling; it also raises
            // AppSession's SD card cancel count, but only for SD card family locations.
            dialogBuilder.setNegativeButton(android.R.string.cancel, new ConfirmClickListener() {
                @Override
                public void onConfirm(DialogInterface dialog, int which) {
                    if (sdcard) {
                        AppSession.incrementSdcardCancelCount(getContext());
                    }
                }
            });
        }
        // The positive button gets no builder listener because clicks through builder listeners
        // always dismiss the dialog. The real handler is set on the Button in onShow, so it can
        // keep the guide open.
        dialogBuilder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = dialogBuilder.create();
        // Back-key cancelling is disabled on the fragment and outside touches are ignored below,
        // so only the buttons can close the guide.
        setCancelable(false);

        dialog.setCanceledOnTouchOutside(false);
        // The positive button gets its own click handler once shown. If documents UI is disabled,
        // the click opens that app's settings and returns before dismiss(), leaving the guide open.
        // Otherwise it requests the tree for location.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // Without an activity the click just dismisses. The request path casts the
                        // host to BaseActivity, so the guide must be shown from one.
                        if (getActivity() != null) {
                            if (!isDocumentsUiEnabled(getActivity())) {
                                openDocumentsUi();
                                return;
                            } else {
                                ((BaseActivity) getActivity()).requestDocumentTree(location);
                            }
                        }
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Asks PackageManager whether the system documents UI package is enabled. Any lookup failure,
     * such as the package being absent, yields true, so the user is never sent to settings for it.
     */
    boolean isDocumentsUiEnabled(Context ctx) {
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo("com.android.documentsui", 0);
            return info.enabled;
        } catch(Exception e) {
        }
        return true;
    }

    /**
     * Opens the system app details screen for the documents UI package; if no activity can handle
     * that, a snackbar is shown on the activity's content view.
     */
    void openDocumentsUi() {
        Intent intent = FileIntent.createAppDetailsIntent("com.android.documentsui");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DisplayUtils.makeSnackbar(getActivity().findViewById(android.R.id.content), R.string.no_application, 0).show();
        }
    }

    /**
     * Reads the launch arguments each time the fragment is created. A missing LOCATION is reported
     * and leaves location null, which isSdcardLocation treats as SD card. No arguments at all
     * means SD card with key 0 and no error.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StorageLocation l = StorageLocation.SDCARD;
        int locationKey = 0;
        Bundle args = getArguments();
        if (args != null) {
            errorCause = getArguments().getInt("ERROR_CAUSE", 0);
            cancelable = getArguments().getBoolean("SHOW_CANCEL", true);
            l = (StorageLocation) getArguments().getSerializable("LOCATION");
            locationKey = getArguments().getInt("LOCATION_KEY");

            if (l == null) {
                ErrorReport report = CrashReporter.newReport();
                report.setMessage("INVALID DOCUMENT TREE LOCATION");
                report.addDetail("location:" + l);
                report.send();
            }
        } else {
            errorCause = 0;
            l = StorageLocation.SDCARD;
        }
        if (l != null) {
            location = StorageRoot.of(l, locationKey);
        } else {
            Logger2.assertFailed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check the notice 'you must enable documents ui'.
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        // Assumes hint_steps_0 exists in the shown view. The check runs on every resume, so
        // returning from the app settings screen with the documents UI enabled hides the step.
        View v = getDialog().getWindow().findViewById(R.id.hint_steps_0);
        if (v.getVisibility() == View.VISIBLE) {
            if (isDocumentsUiEnabled(getActivity())) {
                v.setVisibility(View.GONE);
            }
        }
    }
}
