/*
 * Calls inputComplete whenever the text grows and deleteContent whenever it shrinks; a replacement
 * of equal length calls neither.
 */
package com.tuo.customview;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the code-entry view library: an EditText for up to six digits that tells its
 * listener of each character added or removed.
 */
public class VerificationCodeView extends EditText {

    public interface InputCompleteListener {
        void inputComplete();

        void deleteContent();
    }

    private InputCompleteListener listener;

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.listener = listener;
    }

    public String getInputContent() {
        return getText().toString();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (listener == null) {
            return;
        }
        if (lengthAfter > lengthBefore) {
            listener.inputComplete();
        } else if (lengthAfter < lengthBefore) {
            listener.deleteContent();
        }
    }
}
