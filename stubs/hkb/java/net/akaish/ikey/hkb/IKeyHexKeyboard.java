// Stand-in for a hex keyboard library that no package registry serves: not that library.
/*
 * Only the members the app calls. It shows the app's hex keyboard
 * (res/xml/hkb_hex_keyboard.xml) in the given KeyboardView and container while a registered field
 * has focus, and types into it.
 */
package net.akaish.ikey.hkb;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class IKeyHexKeyboard {

    public static class Builder {
        private Activity host;
        private KeyboardView keyboardView;
        private View containerView;

        public Builder withHost(Activity host) {
            this.host = host;
            return this;
        }

        public Builder withKeyboardView(KeyboardView keyboardView) {
            this.keyboardView = keyboardView;
            return this;
        }

        public Builder withContainerView(View containerView) {
            this.containerView = containerView;
            return this;
        }

        public IKeyHexKeyboard build() {
            return new IKeyHexKeyboard(host, keyboardView, containerView);
        }
    }

    private final Activity host;
    private final KeyboardView keyboardView;
    private final View containerView;
    private EditText target = null;
    private boolean disabled = false;

    private IKeyHexKeyboard(Activity host, KeyboardView keyboardView, View containerView) {
        this.host = host;
        this.keyboardView = keyboardView;
        this.containerView = containerView;
        keyboardView.setKeyboard(new Keyboard(host, obdabex.com.R.xml.hkb_hex_keyboard));
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                type(primaryCode);
            }

            @Override public void onPress(int primaryCode) { }
            @Override public void onRelease(int primaryCode) { }
            @Override public void onText(CharSequence text) { }
            @Override public void swipeLeft() { }
            @Override public void swipeRight() { }
            @Override public void swipeDown() { }
            @Override public void swipeUp() { }
        });
        hide();
    }

    public void registerInputs(EditText... inputs) {
        for (EditText input : inputs) {
            registerInput(input);
        }
    }

    public void registerInput(EditText input) {
        input.setShowSoftInputOnFocus(false);
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                show((EditText) v);
            } else if (v == target) {
                hide();
            }
        });
        input.setOnClickListener(v -> show((EditText) v));
        if (input.hasFocus()) {
            show(input);
        }
    }

    /** Hides a shown keyboard; true when it was shown. */
    public boolean onBackPressed() {
        if (containerView.getVisibility() == View.VISIBLE) {
            hide();
            return true;
        }
        return false;
    }

    /** Keeps the keyboard hidden from now on. */
    public void disable() {
        disabled = true;
        hide();
    }

    private void show(EditText input) {
        target = input;
        if (disabled) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        containerView.setVisibility(View.VISIBLE);
        keyboardView.setVisibility(View.VISIBLE);
    }

    private void hide() {
        containerView.setVisibility(View.GONE);
    }

    private void type(int code) {
        if (target == null) {
            return;
        }
        Editable text = target.getText();
        int start = Math.max(0, Math.min(target.getSelectionStart(), target.getSelectionEnd()));
        int end = Math.max(0, Math.max(target.getSelectionStart(), target.getSelectionEnd()));
        if (code == Keyboard.KEYCODE_DONE) {
            hide();
        } else if (code == Keyboard.KEYCODE_DELETE) {
            if (start < end) {
                text.delete(start, end);
            } else if (start > 0) {
                // a separator goes with the digit before it
                int from = start - 1;
                while (from > 0 && text.charAt(from) == ' ') {
                    from--;
                }
                text.delete(from, start);
            }
        } else {
            text.replace(start, end, String.valueOf((char) code));
        }
    }
}
