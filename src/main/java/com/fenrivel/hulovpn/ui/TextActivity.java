/*
 * Shows the string from the tag_content extra in a TextView below a toolbar. findViews sets up the
 * toolbar and looks up the view, and initViews then fills it.
 */
package com.fenrivel.hulovpn.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.base.BaseActivity;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class TextActivity extends BaseActivity
{


    private TextView contentView;
    @Override
    protected void initViews()
    {

        // contentView is assigned in findViews, which must run first. A missing extra gives
        // null, which TextView shows as empty text.
        String content = getIntent().getStringExtra("tag_content");
        contentView.setText(content);
    }

    @Override
    protected void initClickListeners()
    {
    }

    @Override
    protected void findViews()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // After setSupportActionBar, getSupportActionBar returns this toolbar's action bar, so the
        // call on the next line has a target.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // A tap on the toolbar's navigation icon finishes this activity and does nothing else.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        contentView = findViewById(R.id.tvContent);
    }

    @Override
    protected void initLayout()
    {
        // Sets the layout that findViews searches afterwards.
        setContentView(R.layout.activity_text);
    }

    @Override
    public void onClick(View v)
    {

    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event)
    {

    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }


}
