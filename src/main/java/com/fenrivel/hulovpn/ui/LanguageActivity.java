/*
 * Builds one row per language tag in LANGUAGES and marks the row whose tag matches the locale
 * ServerListManager holds. A pick goes to LanguageSettings. The list is fixed in code. initViews
 * runs after findViews, so listView is already set when the adapter is attached. Tapping a row
 * calls the listener, which stores the tag through the application context rather than this
 * activity.
 */
package com.fenrivel.hulovpn.ui;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.base.BaseActivity;
import com.fenrivel.hulovpn.ui.model.LanguageItem;

import java.util.ArrayList;
import java.util.List;

import app.core.LanguageSettings;
import app.settings.ServerListManager;
import app.ui.adapter.LanguageAdapter;

/**
 * Lists the languages LanguageUtils names. A confirmed pick stores and applies it; the check mark
 * moves, and Settings shows the new language when the user returns to it.
 */
public class LanguageActivity extends BaseActivity {
    /**
     * Each tag is a language-region pair. The position of a tag here is its row position, so this
     * order sets both the displayed order and the selected index.
     */
    private static final String[] LANGUAGES = {"en-GB", "en-IN", "es-ES", "fr-FR", "de-DE", "ru-RU", "ar-AR",
            "fa-IR", "hi-IN", "ja-JP", "my-MM"};
    private RecyclerView listView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, LanguageActivity.class));
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_language);
    }

    @Override
    protected void findViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_language);
        toolbar.setNavigationOnClickListener(v -> finish());
        listView = findViewById(R.id.rvList);
    }

    @Override
    protected void initViews() {
        List<LanguageItem> items = new ArrayList<>();
        // -1 is passed on when the stored locale matches none of the tags, for example when it is
        // null.
        int selected = -1;
        for (int i = 0; i < LANGUAGES.length; i++) {
            items.add(new LanguageItem(LANGUAGES[i]));
            // Exact, case-sensitive match: a stored "en-gb" would not select the en-GB row.
            if (LANGUAGES[i].equals(ServerListManager.getInstance().locale)) {
                selected = i;
            }
        }
        LanguageAdapter adapter = new LanguageAdapter(this);
        // The application context outlives this screen, which may close or be recreated after the
        // language changes.
        adapter.setListener((view, item) ->
                LanguageSettings.setLanguageCountry(getApplicationContext(), item.languageCountry));
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        adapter.setItems(items);
        adapter.setSelectedPosition(selected);
    }
}
