/*
 * Fragment that shows a web page under a toolbar, both built in code. onCreateView reads the title
 * and URL from its arguments and keeps the WebView in a field. onDestroyView destroys that view
 * and clears the field. goBack steps back through page history and closes the host activity once
 * there is none or the view is gone.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * Shows "webUrl" under a toolbar titled "webTitle". Back walks the page history and closes the
 * host when there is none.
 */
public class WebFragment extends Fragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments become an empty bundle, so the title is null and no page loads.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(getContext());
        toolbar.setTitle(args.getString("webTitle"));
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        // The toolbar icon closes the activity at once, without walking page history.
        toolbar.setNavigationOnClickListener(v -> requireActivity().finish());
        root.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        webView = new WebView(getContext());
        webView.setWebViewClient(new WebViewClient());
        // Height 0 with weight 1 gives the WebView all the height left under the toolbar.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        String url = args.getString("webUrl");
        if (url != null) {
            webView.loadUrl(url);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Called by the host on back; before onCreateView or after onDestroyView, the null field sends
     * it straight to finish.
     */
    public void goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
