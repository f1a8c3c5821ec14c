/*
 * Extends the Material TextInputLayout with its own helper-text row below the field. The row is
 * built only when the first attribute in StyleableIds.helperTextAttrs is set in XML, and it starts
 * hidden. When an EditText is added, a text watcher clears any shown error on each edit. If the
 * row exists, a focus listener also fades the row in on focus and out on blur. setError disables
 * the error display when the error is cleared, and moves the row to the last child position when
 * an error is set.
 */
package com.fenrivel.hulovpn.ui.helper;

import app.ui.styles.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import com.google.android.material.textfield.TextInputLayout;

public class TextInputLayoutHelper extends TextInputLayout {
    private LinearLayout helperLayout;
    private TextView helperText;
    private boolean helperShown = false;

    public TextInputLayoutHelper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextInputLayoutHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);

        // A null value at index 0 means no helper row is built. helperLayout and helperText then
        // stay null, and addView, setError and setHelperText check for that.
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.helperTextAttrs);
        String helperTextValue = ta.getString(0);
        ta.recycle();
        if (helperTextValue != null) {
            helperLayout = new LinearLayout(context);
            helperLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The row is made INVISIBLE rather than GONE, so its height stays reserved and
            // focusing the field does not shift the layout.
            helperLayout.setVisibility(INVISIBLE);
            addView(helperLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            helperText = new TextView(context);
            helperText.setText(helperTextValue);
            helperText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // The secondary text colour is looked up in the view's own XML attributes. When it is
            // absent, getColor falls back to the TextView's current colour.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColorSecondary});
            helperText.setTextColor(typedArray.getColor(0, helperText.getCurrentTextColor()));
            typedArray.recycle();
            helperLayout.addView(helperText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Fades the helper in or out over 200 ms. It returns at once when the requested state is the
     * one last asked for, so a focus regained during a fade-out fades the helper in again.
     */
    private void animateHelperVisibility(boolean showing) {
        if (showing == helperShown) {
            return;
        }
        helperShown = showing;
        if (showing) {
            // Visibility is switched on when the fade-in starts, so the change in alpha is drawn.
            ViewCompat.animate(helperLayout).alpha(1).setDuration(200L).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(View view) {
                    view.setVisibility(VISIBLE);
                }
            }).start();
        } else {
            // Visibility is switched off only when the fade-out ends, so the row stays drawn until
            // its alpha reaches 0.
            ViewCompat.animate(helperLayout).alpha(0).setDuration(200L).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    view.setVisibility(INVISIBLE);
                }
            }).start();
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // ViewGroup's other addView overloads end in this three-argument form. This override
        // therefore sees EditTexts added by XML inflation as well as those added in code. The
        // constructor's helper row also passes through here, but it is not an EditText and is left
        // alone.
        super.addView(child, index, params);
        if (child instanceof EditText) {
            EditText editText = (EditText) child;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s,
                                          int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // 监听输入变化
                    if (getError() != null) {
                        // This call goes through the overridden setError, so clearing the error
                        // also disables the error display.
                        setError(null);
                    }
                }
            });
            if (helperLayout != null) {
                // A View holds a single focus listener, so this replaces any listener set earlier.
                // A listener set on the EditText afterwards replaces this one and stops the fades.
                editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        onEditFocusChanged(TextInputLayoutHelper.this, hasFocus);
                    }
                });
                // The row's start and end padding are copied from the EditText, so the helper text
                // lines up with the typed text. The row's bottom padding matches the EditText's
                // bottom padding.
                ViewCompat.setPaddingRelative(helperLayout, ViewCompat.getPaddingStart(editText), 0, ViewCompat.getPaddingEnd(editText), editText.getPaddingBottom());
            }
        }
    }

    @Override
    public void setError(CharSequence errorText) {
        super.setError(errorText);
        if (helperLayout != null) {
            if (errorText == null) {
                // A null error also turns error display off.
                setErrorEnabled(false);
            } else {
                // Removing and re-adding the row makes it the last child of this layout each time
                // a non-null error is set.
                removeView(helperLayout);
                addView(helperLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void setHelperText(CharSequence text) {
        // Does not call super, so the text goes only to this class's own row. When no row was
        // built, the call has no effect.
        if (helperText != null) {
            helperText.setText(text);
        }
    }

    /**
     * Bridges the anonymous focus listener to the private animation method. A true hasFocus fades
     * the row in and false fades it out.
     */
    static void onEditFocusChanged(TextInputLayoutHelper helper, boolean hasFocus) {
        helper.animateHelperVisibility(hasFocus);
    }
}
