/*
 * Shows the installed apps in two swipeable tabs, one keyed "APPS_DOWNLOADED" and one keyed
 * "APPS_ALL", and lets the user select apps to back up, uninstall, share, look up in the store or
 * inspect. A resume, a package change or a refresh request calls reloadApps, which cancels the
 * previous LoadAppsTask and starts a new one. That task queries the package cache off the UI
 * thread, marks uncached tabs as loading, then fetches and sorts each tab's list and publishes it
 * to the pager adapter. The tabLoading map and the pendingRefresh flag record loading state, and
 * that state drives a swipe-refresh layout used purely as a spinner. A selection on any page
 * enables the bottom bar, locks paging and disables search.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.ApplicationHolder;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.activity.ResultActivity;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.appinfo.AppItem;
import com.sollavex.filemanager.bookmark.Bookmark;
import com.sollavex.filemanager.dialog.CommandResultDialog;
import com.sollavex.filemanager.dialog.PopupSettingsDialog;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.listener.FileActionListener;
import com.sollavex.filemanager.listener.PackageChangeListener;
import com.sollavex.filemanager.operation.BackupOperationBuilder;
import com.sollavex.filemanager.operation.ClipboardManager2;
import com.sollavex.filemanager.operation.Operation;
import com.sollavex.filemanager.user.FolderSettings;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.UiUtils;
import com.sollavex.filemanager.widget.AppListView;
import com.sollavex.filemanager.widget.AppPagerAdapter;
import com.sollavex.filemanager.widget.BottomMenu;
import com.sollavex.filemanager.widget.MyViewPager;

import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with ApplicationHolder as a package listener from onViewCreated until onDestroyView,
 * so an install or removal in that window triggers reloadApps.
 */
public class AppListFragment extends BaseFileFragment implements PackageChangeListener, ViewPager.OnPageChangeListener, FileActionListener {
	// ui resources
	private MyViewPager viewPager;
	private BottomMenu bottomBar;
	private AppPagerAdapter pagerAdapter;
	private EditText searchEdit;

	private MenuItem searchItem;

	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Holds an indicator state that was requested before the swipe layout had a window; the
	 * one-shot attach listener set up in onViewCreated applies it.
	 */
	private boolean pendingRefresh = false;
	/**
	 * Maps each page key to whether that tab's list is still being fetched, so selecting a tab can
	 * restore its spinner state; it is written inside handler posts and in lifecycle methods.
	 */
	private HashMap<String, Boolean> tabLoading = new HashMap<>();
	/**
	 * The no-argument constructor binds this handler to the looper of the thread that creates the
	 * fragment; the background task posts through it to reach the views.
	 */
	private Handler handler = new Handler();

	private TabLayout tabLayout;
	private Context appContext;

	/**
	 * The latest load; reloadApps cancels it before creating a replacement.
	 */
	private LoadAppsTask loadTask;

	/**
	 * Records the state for any page, but only moves the indicator when that page is the one
	 * showing. It is called from the background task, so the whole update is posted through the
	 * handler.
	 */
	private void updateTabLoading(final String page, final boolean loading) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The current key is read when the post runs, not when the task asked, so a tab
				// switch made in between is respected.
				String current = pagerAdapter.getPageKey(viewPager.getCurrentItem());
				tabLoading.put(page, loading);
				if (current.equals(page)) {
					setSwipeRefreshing(loading);
				}
			}
		});
	}

	/**
	 * The page-key strings it loads must match the keys AppPagerAdapter reports, or updatePage and
	 * the spinner checks will not find the tab.
	 */
	private class LoadAppsTask extends BackgroundTask<Void, Object, Void> {
		AppListFragment owner;
		Context appContext;
		Map<String, PackageInfo> installedPackages;

		public LoadAppsTask(AppListFragment owner) {
			super(BackgroundTask.TaskPriority.HIGHER);
			this.owner = owner;
			// reloadApps builds the task only after getActivity() is non-null, so the application
			// context stored in onAttach is already available here.
			this.appContext = owner.getAppContext();
		}

		@Override
		protected void onPreExecute() {}

		/**
		 * Only a tab with nothing cached gets a spinner. Both tabs are checked before either list
		 * is fetched, so the all-apps tab is already marked loading while the downloaded list is
		 * being built.
		 */
		private void loadIfMissing(String targetPage) {
			AppCache appCache = AppCache.getInstance(appContext);
			if (!appCache.isCached(targetPage)) {
				owner.updateTabLoading(targetPage, true);
			}
		}

		/**
		 * The list is sorted in place, and then its loading flag is cleared. The flag is cleared
		 * even when the list is null or empty, so a tab with no apps also loses its spinner.
		 */
		private List<AppItem> loadAppList(String targetPage) {
			AppCache appCache = AppCache.getInstance(appContext);
			List<AppItem> apps = appCache.getApps(targetPage);
			if (apps != null && !apps.isEmpty()) {
				sortApps(appContext, apps);
			}
			owner.updateTabLoading(targetPage, false);
			// The values are packed as (page key, list), matching the casts at index 0 and 1 in
			// onProgressUpdate.
			publishProgress(targetPage, apps);
			return apps;
		}

		private void queryPackages() {
			AppCache appCache = AppCache.getInstance(appContext);
			// Kept on the task so that onProgressUpdate can pass the same package map to the
			// adapter along with each list.
			this.installedPackages = appCache.getPackages();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			String targetPage = (String) values[0];
			@SuppressWarnings("unchecked")
			List<AppItem> apps = (List<AppItem>) values[1];
			// A null or empty result leaves the page showing what it already had.
			if (apps != null && !apps.isEmpty()) {
				owner.pagerAdapter.updatePage(targetPage, apps, installedPackages);
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Runnable swipeRefresh = new Runnable() {
				@Override
				public void run() {
					owner.setSwipeRefreshing(true);
				}
			};
			// the refresh indicator only appears if querying packages takes longer than the delay
			handler.postDelayed(swipeRefresh, 20);
			queryPackages();

			// If the query finished within the delay, the queued show is dropped. If it had
			// already run, the spinner stays on until loadAppList clears it for the page that is
			// showing.
			handler.removeCallbacks(swipeRefresh);
			loadIfMissing("APPS_DOWNLOADED");
			loadIfMissing("APPS_ALL");
			// The downloaded tab is fetched and published first, then the all-apps tab; each
			// publish updates only its own page.
			loadAppList("APPS_DOWNLOADED");
			loadAppList("APPS_ALL");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (viewPager != null) {
				viewPager.requestFocus();
			}
			if (searchEdit != null) {
				// The all-apps page has just received a fresh list, so any search text already
				// typed is applied again; text that is empty after trimming skips this.
				String text = searchEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(text)) {
					filterApps(text);
				}
			}
		}

		@Override
		protected void onCancelled() {}
	}

	@Override
	public String getTitle() {
		return getFileSource().getLabel(getContext());
	}

	/**
	 * Safe to call from any thread because the work is posted. While the layout is detached, the
	 * request only sets pendingRefresh; once attached, setRefreshing is called only when the state
	 * actually changes.
	 */
	private void setSwipeRefreshing(final boolean refresh) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (swipeRefresh.getWindowToken() == null) {
					pendingRefresh = refresh;
				} else {
					if (swipeRefresh.isRefreshing() != refresh) {
						swipeRefresh.setRefreshing(refresh);
					}
				}
			}
		});
	}

	/**
	 * Can return null, for example before the adapter has built the page, so several callers check
	 * the result first.
	 */
	private AppListView currentPage() {
		return pagerAdapter.getPage(viewPager.getCurrentItem());
	}

	@Override
	public StorageLocation getFileLocation() {
		return StorageLocation.APP;
	}

	@Override
	public boolean isSelectionEnabled() {
		return false;
	}

	/**
	 * The sort type comes from the folder settings for the APP location, and a null comparator
	 * leaves the order unchanged. An IllegalArgumentException from Collections.sort is reported
	 * instead of propagated, and the list is returned in whatever order the sort left it. This is
	 * called from the background task.
	 */
	private List<AppItem> sortApps(Context context, List<AppItem> appList) {
		Comparator<AppItem> comparator = AppItem.getComparator(FolderSettings
				.getSortType(context, StorageLocation.APP, 0, null, false));
		if (comparator != null) {
			try {
				Collections.sort(appList, comparator);
			} catch (IllegalArgumentException e) {
				ErrorReport report = CrashReporter.newReport();
				report.prepare();
				report.addMessage("APPINFO SORT ERROR");
				report.setException(e);
				report.submit();
			}
		}
		return appList;
	}

	/**
	 * Cancelling happens before the activity check, so a detached fragment stops the old load and
	 * starts no new one.
	 */
	private void reloadApps() {
		if (this.loadTask != null) {
			this.loadTask.cancel();
		}
		if (getActivity() == null) {
			return;
		}
		// reset the loading state of each tab
		tabLoading.put("APPS_DOWNLOADED", false);
		tabLoading.put("APPS_ALL", false);

		// A new task object is built for each reload and captures the current application context.
		loadTask = new LoadAppsTask(this);
		loadTask.execute();
	}

	public void showSettings() {
		PopupSettingsDialog dialog = PopupSettingsDialog.newAnalysisDialog(this, null, false);
		onDialogButton(dialog, "settings", true);
	}

	/**
	 * The analytics event records one result per path and is sent after the try in every case. For
	 * example, a package with no launcher activity gives a null intent, which is recorded as
	 * "failure" and shows no toast; the two exceptions show a toast and are recorded as "failure2"
	 * and "failure3".
	 */
	public void launchApp(String packageName) {
		PackageManager manager = getActivity().getPackageManager();
		Analytics.AnalyticsEvent event = Analytics.getInstance().event("menu_app", "app_open");
		try {
			Intent intent = manager.getLaunchIntentForPackage(packageName);
			if (intent == null) {
				event.addParam("result", "failure");
			}
			else {
				startActivity(intent);
				event.addParam("result", "success");
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
			event.addParam("result", "failure2");
		} catch (SecurityException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
			event.addParam("result", "failure3");
		}
		event.send();
	}

	/**
	 * The builder is prepared with a result callback and then handed to onFileChosen; the callback
	 * fires later with the outcome.
	 */
	void backupApps(final List<AppItem> apps) {
		Analytics.getInstance().event("menu_app", "app_backup").send();
		BackupOperationBuilder builder = BackupOperationBuilder.create();
		builder.prepare(apps, new Operation.Callback() {
			@Override
			public void onResult(Operation.Result result, String title, String message, ArrayList<String> lines) {
				// Every outcome starts a reload before any message is shown.
				reloadApps();
				switch (result) {
					case SUCCESS:
						// When no dialog can be shown, success and cancel fall back to a toast on
						// the application context, and failure falls back to a separate
						// ResultActivity.
						if (!canShowDialog()) {
							Toast.makeText(getAppContext(), title, Toast.LENGTH_LONG).show();
						} else {
							Snackbar snackbar = DisplayUtils.makeSnackbar(getActivity().findViewById(
									android.R.id.content), title, Snackbar.LENGTH_LONG);
							snackbar.setAction(getString(R.string.menu_open), new ClickListener() {
								@Override
								public void onClicked(View view) {
									// The snackbar can still be tapped after the fragment has left
									// its activity, so the action does nothing in that case.
									if (getActivity() == null) return;
									// Opens the folder the backups were written to.
									File backupDir = AppCache.getInstance(getActivity()).getBackupDir();
									Bookmark openAppBookmark = Bookmark.create(backupDir.getName(), 0, backupDir.getPath(), true, StorageLocation.MAINSTORAGE);
									((MainActivity) getActivity()).openBookmark(openAppBookmark, "apps", null);
								}
							});
							snackbar.show();
						}
						break;
					case CANCELLED:
						if (!canShowDialog()) {
							Toast.makeText(getAppContext(), title, Toast.LENGTH_LONG).show();
						} else {
							DisplayUtils.makeSnackbar(getActivity().findViewById(android.R.id.content), title, Snackbar.LENGTH_LONG).show();
						}
						break;
					case FAILURE:
						if (!canShowDialog()) {
							Intent intent = new Intent(getAppContext(), ResultActivity.class);
							intent.putExtra(ResultActivity.EXTRA_RESULT, result);
							intent.putExtra(ResultActivity.EXTRA_TITLE, title);
							intent.putExtra(ResultActivity.EXTRA_MESSAGE, message);
							intent.putExtra(ResultActivity.EXTRA_FILES, lines);
							// The activity is started from the application context rather than an
							// activity, and Android requires FLAG_ACTIVITY_NEW_TASK for that.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getAppContext().startActivity(intent);
						} else {
							CommandResultDialog dialog = CommandResultDialog.create(R.string.dialog_title_failure, title, message, lines);
							onDialogButton(dialog, "result", false);
						}
						break;
				}
			}
			@Override
			public void onCleared() {}
		});
		onFileChosen(builder, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflateMenu(inflater, menu, R.menu.list_app);

		searchItem = menu.findItem(R.id.menu_search);
		View actionView = searchItem.getActionView();
		searchEdit = (EditText) actionView.findViewById(R.id.edit);
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View view, boolean hasFocus) {
				if (getActivity() == null) return;
				final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (hasFocus) {
					view.postDelayed(new Runnable() {
						@Override
						public void run() {
							imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
						}
					}, 100);
				} else {
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		searchEdit.setFocusable(true);
		searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Tapping search on page 0 switches to page 1; the filter itself acts only on the
				// page keyed APPS_ALL.
				if (viewPager.getCurrentItem() == 0) {
					viewPager.setCurrentItem(1);
				}
				return true;
			}
		});
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				searchEdit.clearComposingText();
				// Setting empty text fires onTextChanged, which calls filterApps(""), so
				// collapsing also removes the filter from the list.
				searchEdit.setText("");
				searchEdit.clearFocus();
				return true;
			}
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				Analytics.AnalyticsEvent event = Analytics.getInstance().event("menu_app", "search");
				event.addParam("loc", getFileLocation().getKey());
				event.send();
				searchEdit.requestFocus();
				return true;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering runs on each keystroke, with no delay and no trimming, unlike the
				// re-filter in onPostExecute.
				filterApps(s.toString());
			}
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});
	}

	void filterApps(String text) {
		// The page is found by key rather than position; if that page does not exist yet, the
		// filter is skipped.
		int pageIndex = pagerAdapter.getPageIndex("APPS_ALL");
		AppListView page = pagerAdapter.getPage(pageIndex);
		if (page != null) {
			page.filterItems(text.toString());
		}
	}

	@Override
	public Context getAppContext() {
		// This is null until onAttach has run.
		return this.appContext;
	}

	@Override
	public void onPackageChanged(String packageName) {
		this.reloadApps();
	}

	/**
	 * A single app that cannot be uninstalled cancels the whole batch and shows a snackbar.
	 * Otherwise one ACTION_DELETE intent with a package: URI is started per app, so selecting
	 * three apps opens three uninstall prompts one after another.
	 */
	private void uninstallApps(List<AppItem> apps) {
		if (apps == null || apps.isEmpty()) {
			return;
		}
		if (hasSystemApps(apps)) {
			Snackbar snackbar = DisplayUtils.makeSnackbar(getActivity().findViewById(android.R.id.content), R.string.include_system_apps, Snackbar.LENGTH_LONG);
			snackbar.show();
			return;
		}
		Analytics.AnalyticsEvent event = Analytics.getInstance().event("menu_app", "uninstall");
		event.addParam("size", apps.size());
		event.send();
		for (AppItem item: apps) {
			if (item.isUninstallable()) {
				Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", item.getPackageName(), null));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getAppContext(), R.string.error, Toast.LENGTH_LONG).show();
					ErrorReport report = CrashReporter.newReport();
					report.setMessage("APP DELETE ACTIVITY NOT FOUND");
					report.submit();
				}
			}
		}
	}

	/**
	 * Any item that reports it cannot be uninstalled counts here; a null or empty list gives
	 * false.
	 */
	private boolean hasSystemApps(List<AppItem> apps) {
		if (apps == null || apps.isEmpty()) {
			return false;
		}
		for (AppItem item: apps) {
			if (!item.isUninstallable()) {
				return true;
			}
		}
		return false;
	}

	private void shareApp(AppItem appItem) {
		Analytics.getInstance().event("menu_app", "app_share").send();
		shareApkFile(appItem, appItem.getFile());
	}

	public void storeApp(String packageName) {
		try {
			Intent intent = FileIntent.createViewUrlIntent(AppCache.getStoreUrl(packageName));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(appContext, R.string.no_application, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing if the APK file is missing. Otherwise it shares a content-provider URI with the
	 * APK MIME type and uses the app label as the text.
	 */
	private void shareApkFile(AppItem appItem, File fileItem) {
		if (fileItem == null || !fileItem.exists()) {
			return;
		}
		String mimeType = "application/vnd.android.package-archive";
		Uri uri = FileIntent.getProviderFileUri(getContext(), fileItem);
		FileIntent.shareWithText(getActivity(), mimeType, uri, appItem.getLabel(), null);
	}

	/**
	 * Info, share and store are enabled together or disabled together; backup and uninstall are
	 * not touched here.
	 */
	private void updateBottomMenuVisibility(boolean visible) {
		if (visible) {
			bottomBar.setItemEnabled(R.id.bottom_menu_info, true);
		} else {
			bottomBar.setItemEnabled(R.id.bottom_menu_info, false);
		}
		if (visible) {
			bottomBar.setItemEnabled(R.id.bottom_menu_share, true);
			bottomBar.setItemEnabled(R.id.bottom_menu_store, true);
		} else {
			bottomBar.setItemEnabled(R.id.bottom_menu_share, false);
			bottomBar.setItemEnabled(R.id.bottom_menu_store, false);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (getActivity() == null) return;
		MenuItem i = menu.findItem(R.id.menu_view_settings);
		ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (i != null && actionbar != null) {
			int viewType = FolderSettings.getViewType(getContext(), StorageLocation.APP, 0, null, false);
			i.setIcon(UiUtils.getViewModeIcon(actionbar.getThemedContext(), viewType));
		}
	}

	/**
	 * The analytics event is sent whether or not the details screen opened; "from" records the
	 * entry point, "bottombar" or "button".
	 */
	public void openAppInfo(String packageName, String from) {
		Intent intent = FileIntent.createAppDetailsIntent(packageName);
		try {
			startActivity(intent);
		} catch (SecurityException e) {
			DisplayUtils.makeSnackbar(getActivity().findViewById(android.R.id.content), R.string.error, Snackbar.LENGTH_LONG).show();
		} catch (NullPointerException e) {
			DisplayUtils.makeSnackbar(getActivity().findViewById(android.R.id.content), R.string.error, Snackbar.LENGTH_LONG).show();
		} catch (ActivityNotFoundException e) {
			DisplayUtils.makeSnackbar(getActivity().findViewById(android.R.id.content), R.string.no_application, Snackbar.LENGTH_LONG).show();
		}
		Analytics.AnalyticsEvent event = Analytics.getInstance().event("menu_app", "app_info");
		event.addParam("by", from);
		event.send();
	}

	private void collapseSearchView() {
		if (searchItem != null && searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		}
	}

	/**
	 * Entering selection shows the bottom bar and locks swiping. Leaving it hides the bar, unlocks
	 * paging and resets the list and grid focus links to NO_ID.
	 */
	private void updateFocusLinks(boolean actionMode) {
		if (actionMode) {
			bottomBar.setVisibility(View.VISIBLE);
			viewPager.setPagingEnabled(false);
			if (currentPage() != null) {
				final View list = currentPage().getListView();
				final View grid = currentPage().getGridView();
				// Linking is posted and re-checks that action mode is still on, because the mode
				// may have ended before the runnable runs. Negative ids become NO_ID, so D-pad
				// left goes to the last shown action item and right goes to the bar's first item,
				// or nowhere if either is absent.
				list.post(new Runnable() {
					@Override
					public void run() {
						if (isActionModeActive()) {
							int menuItem = getLastShownActionItemId();
							int homeToolbar = bottomBar.getFirstItemId();
							if (menuItem < 0) {
								menuItem = View.NO_ID;
							}
							if (homeToolbar < 0) {
								homeToolbar = View.NO_ID;
							}
							list.setNextFocusLeftId(menuItem);
							grid.setNextFocusLeftId(menuItem);
							list.setNextFocusRightId(homeToolbar);
							grid.setNextFocusRightId(homeToolbar);
						}
					}
				});
			}
		} else {
			bottomBar.setVisibility(View.GONE);
			viewPager.setPagingEnabled(true);
			if (currentPage() != null) {
				View list = currentPage().getListView();
				View grid = currentPage().getGridView();
				list.setNextFocusLeftId(View.NO_ID);
				grid.setNextFocusLeftId(View.NO_ID);
				list.setNextFocusRightId(View.NO_ID);
				grid.setNextFocusRightId(View.NO_ID);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_view_settings:
				final Analytics.AnalyticsEvent event = Analytics.getInstance().event("menu_app", "view_settings");
				event.addParam("loc", getFileLocation().getKey());
				event.send();
				this.showSettings();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reloads the app lists, asks every page to reload its items, and rebuilds the options menu so
	 * the view-mode icon is current.
	 */
	@Override
	public void refreshList() {
		// reload apps
		this.reloadApps();

		// refresh items in page
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			pagerAdapter.getPage(i).reloadItems();
		}

		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onContentUpdated() {
		/* do nothing */
	}

	@Override
	public void finishActionMode() {
		// Each page can hold its own action mode, so every page is checked rather than only the
		// current one.
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			AppListView page = pagerAdapter.getPage(i);
			if (page != null && page.isActionModeActive()) {
				page.finishActionMode();
			}
		}
	}

	@Override
	public void invalidateActionMode() {
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			AppListView page = pagerAdapter.getPage(i);
			if (page != null && page.isActionModeActive()) {
				page.invalidateActionMode();
			}
		}

	}

	@Override
	public boolean isActionModeActive() {
		// Returns false before onViewCreated has created the adapter.
		if (pagerAdapter == null) {
			return false;
		}
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			AppListView page = pagerAdapter.getPage(i);
			if (page != null && page.isActionModeActive()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActionModeCreated(ActionMode actionMode, Menu menu) {
		if (getActivity() == null) return;
		// A pending paste is cancelled when a selection starts.
		if (ClipboardManager2.getInstance().canPaste()) {
			cancelPaste(false);
		}
		// Selection also disables the search field and puts the activity into selection mode;
		// onActionModeDestroyed reverses both.
		prepareActionMode(actionMode, menu, R.menu.action_mode);
		bottomBar.playShowAnimation();
		if (searchEdit != null) {
			searchEdit.setEnabled(false);
		}
		getBaseActivity().enterSelectionMode();
	}

	@Override
	public void onCheckedItemsChanged(List<AppItem> items) {
		if (items == null) {
			return;
		}
		updateBottomMenuVisibility(items.size() == 1);
		updateFocusLinks(true);
	}

	@Override
	public void onActionModeDestroyed() {
		if (getActivity() == null) return;
		if (searchEdit != null) {
			searchEdit.setEnabled(true);
		}
		updateFocusLinks(false);
		getBaseActivity().clearSelectionMode();
	}

	@Override
	public boolean canNavigateUp() {
		if (isActionModeActive()) {
			this.finishActionMode();
			return true;
		}
		if (searchEdit != null) {
			// isShown is true only while the field and all its ancestors are visible, which here
			// means the search action view is expanded.
			if (searchEdit.isShown()) {
				searchItem.collapseActionView();
				return true;
			}
		}
		return false;
	}

	@Override
	public void setupViews() {
		if (viewPager != null) {
			viewPager.requestFocus();
		}
	}

	/**
	 * Files cannot be pasted into the app list.
	 */
	@Override
	public void pasteFiles() {
	}

	/**
	 * The app list has no folders, so there is no path to open.
	 */
	@Override
	public void openPath(String path) {
	}

	/**
	 * A refresh request reloads both tabs.
	 */
	@Override
	public void setRefreshing(boolean refreshing) {
		reloadApps();
	}

	@Override
	public void setTitle(String label) {
		/* do nothing */
	}

	@Override
	public void setEditMode(boolean enabled) {
		/* do nothing */
	}

	@Override
	public void onAppClicked(AppItem appItem) {
		// A plain tap on an app launches it; the details screen is reached through
		// onAppInfoClicked instead.
		launchApp(appItem.getPackageName());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		/* do nothing */
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		/* do nothing */
	}

	@Override
	public void onPageSelected(int pp) {
		/* do nothing */
	}

	@Override
	public int getStorageType() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context stored here is what getAppContext, LoadAppsTask and the toasts
		// use later.
		appContext = activity.getApplicationContext();
		// reset the loading state of each tab
		tabLoading.put("APPS_DOWNLOADED", false);
		// Both keys are seeded so that the Boolean unboxed from tabLoading.get in onTabSelected is
		// present before the first load finishes.
		tabLoading.put("APPS_ALL", false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.app_list_swipe_refresh_layout);
		// The pull gesture is switched off; setSwipeRefreshing drives the spinner directly.
		swipeRefresh.setEnabled(false);
		if (swipeRefresh.getWindowToken() == null) {
			swipeRefresh.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					if (pendingRefresh) {
						swipeRefresh.setRefreshing(true);
						pendingRefresh = false;
					}
					// The listener removes itself after the first attach, so the stored pending
					// state is applied only once.
					swipeRefresh.removeOnAttachStateChangeListener(this);
				}
				@Override
				public void onViewDetachedFromWindow(View v) {
					/* do nothing */
				}
			});
		}

		viewPager = (MyViewPager) view.findViewById(R.id.app_tabs_vp_pager);
		tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
		tabLayout.setupWithViewPager(viewPager, true);
		viewPager.addOnPageChangeListener(this);

		pagerAdapter = new AppPagerAdapter(getActivity(), this);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Tabs whose key is not one of the two app lists are ignored. A valid tab moves
				// the pager, ends selection, collapses search, resets focus links and restores
				// that tab's spinner from tabLoading.
				String page = pagerAdapter.getPageKey(tab.getPosition());
				switch (page) {
					case "APPS_ALL":
					case "APPS_DOWNLOADED":
						break;
					default:
						return;
				}
				viewPager.setCurrentItem(tab.getPosition(), true);
				finishActionMode();
				collapseSearchView();
				updateFocusLinks(false);
				setSwipeRefreshing(tabLoading.get(page));
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) { }
			@Override
			public void onTabReselected(TabLayout.Tab tab) { }
		});
		// Keeps the tab indicator in step with swipes, in addition to the tab listener that moves
		// the pager.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		View bottomMenu = view.findViewById(R.id.bottom_menu_layout);
		bottomBar = new BottomMenu((AppCompatActivity) this.getActivity(), bottomMenu);
		ClickListener listener = new ClickListener() {
			@Override
			public void onClicked(View view) {
				// Reads the checked items from the page that is showing. Backup and uninstall act
				// on the whole list; the other actions use only the first item and return without
				// ending selection when nothing is checked.
				List<AppItem> items = currentPage().getCheckedItems();
				switch (view.getId()) {
					case R.id.bottom_menu_backup:
						if (items != null && !items.isEmpty()) {
							backupApps(items);
						}
						finishActionMode();
						break;
					case R.id.bottom_menu_open:
						if (items == null || items.isEmpty()) {
							return;
						}
						launchApp(items.get(0).getPackageName());
						finishActionMode();
						break;
					case R.id.bottom_menu_share:
						if (items == null || items.isEmpty()) {
							return;
						}
						shareApp(items.get(0));
						finishActionMode();
						break;
					case R.id.bottom_menu_store:
						if (items == null || items.isEmpty()) {
							return;
						}
						storeApp(items.get(0).getPackageName());
						finishActionMode();
						break;
					case R.id.bottom_menu_info:
						if (items == null || items.isEmpty()) {
							return;
						}
						openAppInfo(items.get(0).getPackageName(), "bottombar");
						finishActionMode();
						break;
					case R.id.bottom_menu_uninstall:
						uninstallApps(items);
						finishActionMode();
						break;
				}
			}
		};
		bottomBar.addItem(R.id.bottom_menu_backup, R.string.menu_backup, R.drawable.ic_app_backup, listener);
		bottomBar.addItem(R.id.bottom_menu_uninstall, R.string.menu_uninstall, R.drawable.ic_delete, listener);
		bottomBar.addItem(R.id.bottom_menu_share, R.string.menu_share, R.drawable.ic_share, listener);
		bottomBar.addItem(R.id.bottom_menu_info, R.string.menu_info, R.drawable.ic_info_outline, listener);
		bottomBar.addItem(R.id.bottom_menu_store, R.string.menu_store, R.drawable.ic_store, listener);

		this.setHasOptionsMenu(true);
		// This registration is undone in onDestroyView.
		ApplicationHolder.getInstance().addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_app_tabs, null);
	}

	@Override
	public void onDestroyView() {
		// Unregistering here means package changes stop reaching a fragment whose views are gone.
		ApplicationHolder.getInstance().removeListener(this);
		viewPager.removeOnPageChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lists are reloaded on every resume, so apps installed or removed while the screen was
		// away appear.
		reloadApps();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAppInfoClicked(AppItem appItem) {
		// Tagged "button" so the analytics can be told apart from the bottom bar's "bottombar"
		// entry point.
		this.openAppInfo(appItem.getPackageName(), "button");
	}
}
