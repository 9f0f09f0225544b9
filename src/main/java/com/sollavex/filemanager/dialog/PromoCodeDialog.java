/*
 * Asks for a promo code in a field that reformats typing into upper-case groups of four separated
 * by dashes. A valid code goes to the attaching context when it implements PromoCodeListener. The
 * OK button's click handling is replaced after show, so submit can keep the dialog open and show
 * an error when the code fails isValidCode.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.listener.ClickListener;

public class PromoCodeDialog extends BaseDialogFragment {

    PromoCodeListener listener;
    TextInputEditText input;
    TextInputLayout inputLayout;

    @Override
    public void readArguments() {
        super.readArguments();
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        b.setTitle(R.string.payment_promo_code);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogTitle = inflater.inflate(R.layout.dialog_promocode_input, null, false);
        // submit reads the code from input and shows errors on inputLayout.
        input = dialogTitle.findViewById(R.id.promo_text);
        inputLayout = dialogTitle.findViewById(R.id.promo_layout);

        input.addTextChangedListener(new PromoCodeTextWatcher());

        // With the soft-input mode set below, the field takes focus and the keyboard is requested
        // as the dialog opens.
        input.requestFocus();

        b.setCancelable(true);
        b.setView(dialogTitle);
        b.setNegativeButton(android.R.string.cancel, null);
        b.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = b.create();
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                // replaces the default OK handling so the dialog stays open on invalid input
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        submit();
                    }
                });
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public class PromoCodeTextWatcher implements TextWatcher {
        private String lastText = "";
        private boolean deleting = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // deleting becomes true after a one-character insert and false after a one-character
            // removal; other edits leave it unchanged.
            if (before == 0 && count == 1) {
                deleting = true;
            } else if (before == 1 && count == 0) {
                deleting = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            String editStr = s.toString();
            // s.replace below calls afterTextChanged again with the same text, and this check
            // turns that call into a no-op.
            if (!lastText.equals(editStr)) {
                String digits = editStr.replace("-", "");
                StringBuilder formatted = new StringBuilder();

                int g = 4;
                // Dashes are re-inserted before every fourth index of the dash-free text, and
                // characters that are not ASCII letters or digits are dropped. For example,
                // "abcd1234" becomes "ABCD-1234" before the trailing-dash step.
                for (int i = 0; i < digits.length(); i++) {
                    if (i > 0 && (i % g) == 0) {
                        formatted.append("-");
                    }
                    if (isAlphanumeric(String.valueOf(digits.charAt(i)))) {
                        formatted.append(Character.toUpperCase(digits.charAt(i)));
                    }
                }

                if (deleting) {
                    String withoutDash = formatted.toString();
                    // 19 is a full 16-character code with its three dashes. Below that, a
                    // character count that is a multiple of four gets a trailing dash, so "ABCD"
                    // becomes "ABCD-".
                    if (withoutDash.length() < 19 && !withoutDash.endsWith("-")) {
                        int newLength = withoutDash.replace("-", "").length();
                        if (newLength > 0 && newLength % g == 0) {
                            formatted.append("-");
                        }
                    }
                }
                lastText = formatted.toString();
                s.replace(0, s.length(), lastText);
            }
        }
    }

    public boolean isAlphanumeric(String input) {
        // The + needs at least one character, so an empty string is not alphanumeric.
        return input.matches("[a-zA-Z0-9]+");
    }

    void submit() {
        String code = input.getText().toString();

        if (isValidCode(code)) {
            if (listener != null) {
                listener.onPromoCodeSubmitted(code);
            }
            dismiss();
        } else {
            // Invalid input leaves the dialog open with the error shown under the field.
            inputLayout.setError(getString(R.string.invalid_promo_code));
        }
    }

    boolean isValidCode(String code) {
        // Accepts exactly 19 characters whose non-dash characters are letters or digits, e.g.
        // "ABCD-EFGH-1234-5678". A code made only of dashes fails because the stripped string is
        // empty.
        if (code.length() != 19) {
            return false;
        }
        if (!isAlphanumeric(code.replace("-", ""))) { // Check for alphanumeric characters
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an attaching context that implements PromoCodeListener receives codes; otherwise a
        // valid code just closes the dialog.
        if (context instanceof PromoCodeListener) {
            listener = (PromoCodeListener) context;
        }
    }

    // 定义一个接口用于回调
    public interface PromoCodeListener {
        /**
         * Receives the code as shown in the field, dashes included, after it passes isValidCode.
         */
        void onPromoCodeSubmitted(String code);
    }
}
