/*
 * Handles a tap on a language row. If no listener is set, or the row is already selected, it does
 * nothing. Otherwise it opens a ConfirmDialog naming the language and passes a
 * LanguageSwitchRunnable as the confirm action, so the switch happens only after the user agrees;
 * cancel gets no action.
 */
package app.ui.adapter;

import android.view.View;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.ui.model.LanguageItem;
import com.fenrivel.hulovpn.views.ConfirmDialog;

import app.util.LanguageUtils;

class LanguageClickListener implements View.OnClickListener {
    final LanguageAdapter adapter;
    final int position;
    final LanguageItem item;

    LanguageClickListener(LanguageAdapter adapter, int position, LanguageItem item) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // With no listener nothing could react, and re-choosing the checked row would change
        // nothing, so both cases end before a dialog opens.
        if (this.adapter.listener == null || this.adapter.selectedPosition == this.position) {
            return;
        }

        // The item comes from the row's tag, which LanguageAdapter sets to the same item this
        // listener was built with.
        LanguageItem languageItem = (LanguageItem) view.getTag();
        String msg = LanguageAdapter.contextOf(this.adapter).getString(R.string.dialog_switch_language, LanguageUtils.getLanguageName(item.languageCountry));

        ConfirmDialog confirmDialog = new ConfirmDialog(LanguageAdapter.contextOf(this.adapter));
        confirmDialog.setContent(
                view.getContext().getString(R.string.dialog_warn),
                msg,
                view.getContext().getString(R.string.dialog_ok),
                view.getContext().getString(R.string.dialog_cancel),
                new LanguageSwitchRunnable(this, view, languageItem),
                null
        );

        confirmDialog.show();
    }
}
