/*
 * Works the same way as WebViewActivity but has no static starter, so callers build the intent and
 * its extras themselves. The extras go to WebFragmentFactory, and the resulting fragment goes into
 * layoutContent.
 */
package com.fenrivel.hulovpn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.log.AppLog;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.base.BaseActivity;

import web.WebFragmentFactory;

import fragments.WebFragment;


public class WebViewMultipleActivity extends BaseActivity
{


	protected WebFragment webFragment;


	@Override
	protected void initViews() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// When the intent has no extras, the null bundle is passed to the factory unchanged.
		webFragment = WebFragmentFactory.create(bundle);
		getSupportFragmentManager().beginTransaction().replace(R.id.layoutContent, webFragment, "WebViewFragment").commit();
	}

	@Override
	protected void findViews() {
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_common_webview);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each attached fragment gets the result, whatever its request code.
		if(getSupportFragmentManager().getFragments()!=null && getSupportFragmentManager().getFragments().size()>0){
			for (Fragment fragment:getSupportFragmentManager().getFragments()) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {


		try
		{
			// Created and destroyed before super.onCreate, and a failure is only logged.
			new WebView(this).destroy();
		}catch(Exception e)
		{
			AppLog.error(e.toString());
		}

		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		try {
			// Back is handed to goBack and always reported as handled. Only other keys reach the
			// default handling, and an IllegalStateException makes the key unhandled.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				webFragment.goBack();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		catch (IllegalStateException ex) {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(getSupportFragmentManager().getFragments()!=null && getSupportFragmentManager().getFragments().size()>0){
			for (Fragment fragment:getSupportFragmentManager().getFragments()) {
				// Called directly on every attached fragment each time the activity resumes.
				fragment.onResume();
			}
		}


	}

}
