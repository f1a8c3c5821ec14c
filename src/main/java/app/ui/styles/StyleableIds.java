package app.ui.styles;

import com.fenrivel.hulovpn.R;

/**
 * Attribute sets read with obtainStyledAttributes; each index matches its attr.
 */
public abstract class StyleableIds {
    public static final int[] helperTextAttrs = {R.attr.helperTextValue};
}
