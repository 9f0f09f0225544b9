/*
 * An EditText whose input connection turns a one-character delete requested at either end of the
 * text into DEL or FORWARD_DEL key events. The view also reports that it takes no autofill.
 */
package com.sollavex.filemanager.texteditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class TextEditorEditText extends AppCompatEditText {

    public TextEditorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The wrapper is created as mutable, so its target can be replaced later through
        // setTarget.
        return new KeyEventDeleteConnection(super.onCreateInputConnection(outAttrs), true);
    }

    @Override
    public int getAutofillType() {
        return 0; // AUTOFILL_TYPE_NONE
    }

    class KeyEventDeleteConnection extends InputConnectionWrapper {
        public KeyEventDeleteConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // The cursor position is read from the enclosing EditText. Only a one-character delete
            // with the cursor at position 0 or at length() becomes key events, and the result is
            // true only when both the down and the up events are accepted.
            if (beforeLength == 1 && afterLength == 0 && getSelectionStart() == 0) {
                // backspace at the beginning of the string
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            else if (beforeLength == 0 && afterLength == 1
                    && getSelectionStart() == length()) {
                // forward delete at the end of the string
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL));
            }
            // Every other request goes unchanged to the wrapped connection.
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

}
