/*
 * Keeps the list of installed apps that hold the INTERNET permission and are not in
 * AppFilterUtils.forbidApps, plus the user's chosen subset of package names. init stores the
 * context, restores the saved handle and selection, then calls reload. reload rebuilds the app
 * list sorted by name, drops selected names missing from it, sets loaded and calls each listener
 * on the caller's thread. save writes the handle and selection back through the context from init,
 * so init must run first.
 */
package app.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.fenrivel.hulovpn.ui.model.SelectedApplicationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import app.prefs.PreferenceEditor;
import app.prefs.impl.MmkvSettingsStore;
import app.util.ExpiryParser;

import org.strongswan.android.utils.AppFilterUtils;

public class AppSelectionManager {
	public interface AppListListener {
		void onChanged();
	}

	public List apps = new ArrayList();
	/**
	 * Right after a reload this holds only package names present in apps; the TreeSet keeps them
	 * sorted, so save writes them in a stable order.
	 */
	public SortedSet selectedPackages = new TreeSet();
	public int selectHandle = 0;
	public boolean loaded = false;

	private Context context;
	private static AppSelectionManager instance;
	private List listeners = new ArrayList();
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			reload();
		}
	};

	private AppSelectionManager() {}

	public static AppSelectionManager getInstance() {
		if (instance == null) {
			instance = new AppSelectionManager();
		}
		return instance;
	}

	public void init(Context c) {
		this.context = c;

		PreferenceEditor pref = new MmkvSettingsStore(context);
		selectHandle = pref.getInt("settings_app_select_handle");
		String names = pref.getString("settings_app_selectors");
		this.selectedPackages = new TreeSet();
		// TextUtils.isEmpty covers null as well as "", so a missing setting leaves the set empty;
		// otherwise runs of whitespace separate names, e.g. "a.b  c.d" gives {a.b, c.d}.
		if (!TextUtils.isEmpty(names)) {
			this.selectedPackages.addAll(Arrays.asList(names.split("\\s+")));
		}

		loaded = false;
		reload();
	}



	public void reload() {
		if (this.context==null) {
			return;
		}

		PackageManager pm = this.context.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		List list = new ArrayList();
		Set installedPackages = new TreeSet();
		for (ApplicationInfo appInfo : apps) {
			if (pm.checkPermission(Manifest.permission.INTERNET, appInfo.packageName) != PackageManager.PERMISSION_GRANTED) {
				continue;
			}
			SelectedApplicationItem item = new SelectedApplicationItem(pm, appInfo);
			if (AppFilterUtils.forbidApps.contains(appInfo.packageName)) {
				continue;
			}
			list.add(item);
			installedPackages.add(appInfo.packageName);
		}
		// String.compareTo is case-sensitive, so a name like "Zoom" sorts before "apple".
		Collections.sort(list, new Comparator<SelectedApplicationItem>() {
			@Override
			public int compare(SelectedApplicationItem item1, SelectedApplicationItem item2) {
				return item1.name.compareTo(item2.name);
			}
		});

		// Stale names are collected first and removed after the loop, because removing from the
		// TreeSet while iterating it would throw ConcurrentModificationException.
		List invalidPackages = new ArrayList();
		for (String name : (SortedSet<String>)this.selectedPackages) {
			if (!installedPackages.contains(name)) {
				invalidPackages.add(name);
			}
		}
		this.selectedPackages.removeAll(invalidPackages);

		this.apps = list;

		loaded = true;

		if (listeners!=null) {
			for (AppListListener l : (List<AppListListener>)listeners) {
				l.onChanged();
			}
		}
	}

	public void addListener(AppListListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AppListListener listener) {
		if (listeners.size()>0) {
			listeners.remove(listener);
		}
	}

	public void save() {
		PreferenceEditor pref = new MmkvSettingsStore(context);
		pref.putInt("settings_app_select_handle", selectHandle);
		// The space separator matches the whitespace split in init, so a saved selection reads
		// back as the same set.
		pref.putString("settings_app_selectors", ExpiryParser.join(this.selectedPackages.iterator(), " "));
	}
}
