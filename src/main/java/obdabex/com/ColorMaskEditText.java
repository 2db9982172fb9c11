package obdabex.com;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.LinkedHashMap;

/**
 * A field for hex codes. The mask is a template such as "XX XX XX": each space stays a space and
 * each other character is one hex digit, so typed text is upper-cased, cut to the mask and spaced
 * like it. Named spans colour ranges of the text, each with a list of colours of which one is
 * shown. setTextSilently changes the text without calling the listeners.
 */
public class ColorMaskEditText extends EditText {

    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }

    public interface OnTextExtraChangedListener {
        void onTextChanged(View view, String text);
    }

    private static class ColorSpan {
        int start;
        int end;
        int[] colors;
        int index = 0;
        ForegroundColorSpan shown = null;
    }

    private String mask = "";
    private boolean silent = false;
    private final LinkedHashMap<String, ColorSpan> spans = new LinkedHashMap<>();
    private OnTextChangedListener onTextChangedListener = null;
    private OnTextExtraChangedListener onTextExtraChangedListener = null;

    public ColorMaskEditText(Context context) {
        super(context);
        init();
    }

    public ColorMaskEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorMaskEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (silent) {
                    return;
                }
                replaceText(s, applyMask(s.toString()), getSelectionEnd());
                if (onTextChangedListener != null) {
                    onTextChangedListener.onTextChanged(s.toString());
                }
                if (onTextExtraChangedListener != null) {
                    onTextExtraChangedListener.onTextChanged(ColorMaskEditText.this, s.toString());
                }
            }
        });
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        onTextChangedListener = listener;
    }

    public void setOnTextExtraChangedListener(OnTextExtraChangedListener listener) {
        onTextExtraChangedListener = listener;
    }

    public void setTextSilently(String text) {
        replaceText(getText(), applyMask(text), getSelectionEnd());
    }

    public void setTextSilently(String text, String mask) {
        this.mask = (mask == null) ? "" : mask;
        setTextSilently(text);
    }

    /** Adds (or replaces) a coloured range of the text; colors[0] is shown until setSpanColor. */
    public void addSpan(String name, int start, int end, int[] colors) {
        ColorSpan span = new ColorSpan();
        span.start = start;
        span.end = end;
        span.colors = colors;
        removeShown(spans.put(name, span));
    }

    public void setSpanColor(String name, int index) {
        ColorSpan span = spans.get(name);
        if (span != null && index >= 0 && index < span.colors.length) {
            span.index = index;
        }
    }

    public void clearSpans() {
        for (ColorSpan span : spans.values()) {
            removeShown(span);
        }
        spans.clear();
    }

    /** Shows the spans with their chosen colours on the current text. */
    public void invalidateView() {
        Editable s = getText();
        for (ColorSpan span : spans.values()) {
            removeShown(span);
            int end = Math.min(span.end, s.length());
            if (span.start < end) {
                span.shown = new ForegroundColorSpan(span.colors[span.index]);
                s.setSpan(span.shown, span.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        invalidate();
    }

    private void removeShown(ColorSpan span) {
        if (span != null && span.shown != null) {
            getText().removeSpan(span.shown);
            span.shown = null;
        }
    }

    /** Puts text in place of s's content without calling the listeners, keeping the cursor. */
    private void replaceText(Editable s, String text, int cursor) {
        if (!text.contentEquals(s)) {
            int digits = countDigits(s.subSequence(0, Math.max(0, Math.min(cursor, s.length()))));
            silent = true;
            s.replace(0, s.length(), text);
            silent = false;
            setSelection(positionOfDigit(text, digits));
        }
        invalidateView();
    }

    /** Hex digits of text laid out on the mask; with no mask, in pairs. */
    private String applyMask(String text) {
        StringBuilder digits = new StringBuilder();
        for (char c : text.toUpperCase().toCharArray()) {
            if (Character.digit(c, 16) >= 0) {
                digits.append(c);
            }
        }
        StringBuilder out = new StringBuilder();
        int d = 0;
        if (mask.isEmpty()) {
            for (; d < digits.length(); d++) {
                if (d > 0 && d % 2 == 0) {
                    out.append(' ');
                }
                out.append(digits.charAt(d));
            }
            return out.toString();
        }
        for (int i = 0; i < mask.length() && d < digits.length(); i++) {
            out.append(mask.charAt(i) == ' ' ? ' ' : digits.charAt(d++));
        }
        return out.toString();
    }

    private static int countDigits(CharSequence s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.digit(s.charAt(i), 16) >= 0) {
                n++;
            }
        }
        return n;
    }

    private static int positionOfDigit(String text, int digits) {
        int pos = 0;
        for (int n = 0; pos < text.length() && n < digits; pos++) {
            if (Character.digit(text.charAt(pos), 16) >= 0) {
                n++;
            }
        }
        return pos;
    }
}
