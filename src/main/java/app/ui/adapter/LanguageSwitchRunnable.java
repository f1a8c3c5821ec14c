/*
 * The confirm action of the language dialog. It notifies the adapter's listener with the tapped
 * view and item, then marks that row's position as selected and redraws the list so the check
 * moves.
 */
package app.ui.adapter;

import android.view.View;

import com.fenrivel.hulovpn.ui.model.LanguageItem;

class LanguageSwitchRunnable implements Runnable {
    final LanguageClickListener clickListener;
    final View view;
    final LanguageItem item;

    LanguageSwitchRunnable(LanguageClickListener listener, View view, LanguageItem item) {
        this.clickListener = listener;
        this.view = view;
        this.item = item;
    }

    @Override
    public void run() {
        // The listener is told first, so during its call selectedPosition still holds the
        // previously selected row.
        this.clickListener.adapter.listener.onLanguageSelected(this.view, this.item);
        LanguageClickListener listener = this.clickListener;
        LanguageAdapter languageAdapter = listener.adapter;
        languageAdapter.selectedPosition = listener.position;
        languageAdapter.notifyDataSetChanged();
    }
}
