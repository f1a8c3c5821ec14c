/*
 * Hosts a WebFragment in the layoutContent container, built by WebFragmentFactory from all of the
 * intent's extras. startWebView supplies webTitle and webUrl. The activity forwards activity
 * results and resume calls to every attached fragment and routes the back key to the fragment's
 * goBack.
 */
package com.fenrivel.hulovpn.ui;

import android.content.Context;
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


public class WebViewActivity extends BaseActivity
{


	protected WebFragment webFragment;


	public static void startWebView(Context ctx, String webTitle, String webUrl)
	{
		Intent it = new Intent(ctx, WebViewActivity.class);
		it.putExtra("webTitle", webTitle);
		it.putExtra("webUrl", webUrl);
		ctx.startActivity(it);
	}

	@Override
	protected void initViews() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The whole extras bundle is handed over, so any extra a caller adds reaches the factory.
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

		// Every attached fragment receives the result, not only webFragment.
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
			// A throwaway WebView is created and destroyed before super.onCreate. Any exception is
			// logged, and creation continues.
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
			// Back is always consumed here, and whether the page or the activity closes is left to
			// WebFragment.goBack. An IllegalStateException from either path returns false, which
			// reports the key as unhandled.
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
				// onResume is called directly on each attached fragment every time this activity
				// resumes.
				fragment.onResume();
			}
		}


	}

}
