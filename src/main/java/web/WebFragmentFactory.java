package web;

import android.os.Bundle;

import fragments.WebFragment;

public abstract class WebFragmentFactory {
    /**
     * The extras carry "webTitle" and "webUrl", as WebViewActivity.startWebView puts them.
     */
    public static WebFragment create(Bundle extras) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(extras != null ? extras : new Bundle());
        return fragment;
    }
}
