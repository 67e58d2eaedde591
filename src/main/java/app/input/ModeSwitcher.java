/*
 * Cycles through a ring of target modes, one step per switchMode call. When no step is pending it
 * derives the current mode from the top app, then advances to the next index whose label resolves.
 * With postToMain set it shows that label in a custom toast and launches the mode 1500 ms later
 * through run(); otherwise run() launches it at once. currentMode and currentLabel are shared by
 * switchMode, the toast task and run(), so calls made before the launch step on from the pending
 * mode instead of re-reading the top app.
 */
package app.input;

import app.core.AppConfig;
import core.LogFacade;
import app.settings.DataState;
import app.util.AppLauncher;
import app.util.MainHandler;
import app.util.SystemUtil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ModeSwitcher implements Runnable {
	public static ModeSwitcher instance;
	public Context context;
	public Toast toast = null;
	public TextView toastText;
	public ModeEntry currentMode = null;
	public String currentLabel = null;
	public boolean postToMain = false;
	public SparseArray<ModeEntry> modes = new SparseArray<>();
	/**
	 * The toast view is rebuilt on every call with the current label, after any earlier toast is
	 * cancelled.
	 */
	public Runnable showToastTask = new Runnable() {
		@Override
		public void run() {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			if (toast == null) {
				toast = new Toast(context);
				FrameLayout container = new FrameLayout(context);

				android.graphics.drawable.GradientDrawable background = createRoundedBackground(Color.parseColor("#88D6D6D6"), Color.parseColor("#88D6D6D6"), 1, 28);
				container.setBackground(background);

				container.setPadding(20, 10, 20, 10);
				toastText = new TextView(context);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				toastText.setTextColor(Color.BLACK);
				toastText.setTextSize(24);
				toastText.setText(currentLabel);
				container.addView(toastText, params);

				toast.setView(container);
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 80);
			}
			try {
				toast.show();

				// Removing and reposting restarts the 1500 ms countdown, so each further step
				// delays the launch; it uses the static instance, so the object must come from
				// getInstance. Exceptions from showing or posting are ignored.
				MainHandler.closeVideo2().removeCallbacks(instance);
				MainHandler.closeVideo2().postDelayed(instance, 1500);
			} catch (Exception e) {
			}
		}
	};

	public ModeSwitcher(Context context) {
		this.context = context;
		initModes();
	}

	/**
	 * The first caller's context is kept for the singleton's lifetime, and creation takes no lock.
	 */
	public static ModeSwitcher getInstance(Context context) {
		if (instance == null) {
			instance = new ModeSwitcher(context);
		}
		return instance;
	}

	public void addMode(ModeEntry entry) {
		// Modes are keyed by index, so an entry with an existing index replaces it.
		modes.put(entry.index, entry);
	}

	public void clearModes() {
		modes.clear();
	}

	// 创建可设置填充色、边框宽度和颜色以及圆角的背景
	public GradientDrawable createRoundedBackground(int fillColor, int strokeColor, int strokeWidth, float cornerRadius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fillColor); // 填充色
		drawable.setStroke(strokeWidth, strokeColor); // 边框宽度和颜色
		drawable.setCornerRadius(cornerRadius); // 圆角半径
		return drawable;
	}

	/**
	 * Indexes 0 to 5 are contiguous, which the wraparound in switchMode depends on. An installed
	 * media app changes the packages of modes 0, 2 and 3.
	 */
	public void initModes() {
		boolean hasMediaApp = AppLauncher.isMediaAppInstalled();
		if (hasMediaApp) {
			addMode(new ModeEntry(0, 1, "com.valdetra.media", AppConfig.radioPackageAlt));
		} else {
			addMode(new ModeEntry(0, 1, AppConfig.radioPackage, AppConfig.radioPackageAlt));
		}
		addMode(new ModeEntry(1, null, AppConfig.btPackage, AppConfig.btPackageAlt));
		if (hasMediaApp) {
			addMode(new ModeEntry(2, 3, "com.valdetra.media", "com.valdetra.btav"));
			addMode(new ModeEntry(3, 8, "com.valdetra.media", AppConfig.musicPackageAlt));
		} else {
			addMode(new ModeEntry(2, 3, AppConfig.btPackage, "com.valdetra.bt.act.ActBtAvStart", AppConfig.btPackageAlt));
			addMode(new ModeEntry(3, 8, AppConfig.musicPackage, AppConfig.musicPackageAlt));
		}
		addMode(new ModeEntry(4, 9, AppConfig.videoPackage, AppConfig.videoPackageAlt));
		addMode(new ModeEntry(5, null, "Navi", "Navi"));
	}

	public final void launchMode(ModeEntry mode) {
		// Checked in order: an id becomes a key action; the Home pair sends key 3 through the
		// debounced KeyDispatcher2; the Navi pair opens DataState.naviPackage; then target, then
		// pkg.
		if (null != mode.id) {
			// internal command
			AppLauncher.dispatchKeyAction(mode.id);
		} else if ("Home".equals(mode.pkg)
			&& "Home".equals(mode.target)) {
			// home mode
			KeyDispatcher2.getInstance().dispatch(3);
		} else if ("Navi".equals(mode.pkg)
			&& "Navi".equals(mode.target)) {
			// launch Navi
			AppLauncher.launchAppByPackage(DataState.naviPackage);
		} else if (null != mode.target && !mode.target.isEmpty()) {
			AppLauncher.startActivityByIntent(mode.target);
		} else if (null != mode.pkg && !mode.pkg.isEmpty()) {
			AppLauncher.launchAppByPackage(mode.pkg);
		}
	}

	/**
	 * Returns the index of the last mode that matches the top app and, if the
	 * mode has an id, the given last mode; -1 if none matches.
	 */
	public final int findModeIndex(String topApp, int lastMode) {
		// Later matches overwrite earlier ones, so the highest-index match wins.
		int size = modes.size();
		ModeEntry found = null;
		for (int i = 0; i < size; i++) {
			ModeEntry mode = modes.valueAt(i);
			boolean matched = true;
			boolean active;
			int score;
			if (!SystemUtil.isNullOrEmpty(mode.activityClass) && !SystemUtil.isNullOrEmpty(mode.pkg)) {
				// match by launcher activity
				active = isModeActive(mode);
				score = active ? 2 : 0;
			} else if (SystemUtil.isNullOrEmpty(mode.pkg)) {
				active = false;
				score = 0;
			} else {
				// match by package of the top app
				String pkg = mode.pkg;
				// The Navi sentinel stands for the configured navigation package, and Home matches
				// any home package at the top.
				if (SystemUtil.equalsNonNull(pkg, "Navi")) {
					pkg = DataState.naviPackage;
				} else if (SystemUtil.equalsNonNull(mode.pkg, "Home") && AppLauncher.isHomePackage(topApp)) {
					pkg = topApp;
				}
				active = pkg != null && pkg.equals(topApp);
				score = active ? 1 : 0;
			}

			if (active) {
				// Example: an active mode with id 3 while lastMode is 8 is rejected with score 1 -
				// 1 = 0; an active mode with no id scores 2 and is kept.
				if (mode.id != null && mode.id.intValue() != lastMode) {
					matched = false;
				}
			} else {
				matched = false;
			}
			score = matched ? score + 1 : score - 1;

			if (matched && score >= 0) {
				found = mode;
			}
		}

		return found == null ? -1 : found.index.intValue();
	}

	public final String resolveLabel(ModeEntry mode) {
		PackageManager manager = LogFacade.getPackageManager();
		String pkg = mode.pkg;
		String label = null;

		// The Home pair gets the fixed label "Home", so the application-label lookup below is
		// skipped for it.
		if ("Navi".equals(mode.pkg) && "Navi".equals(mode.target)) {
			pkg = DataState.naviPackage;
		} else if ("Home".equals(mode.pkg) && "Home".equals(mode.target)) {
			label = "Home";
		}

		try {
			// The launcher activity's label is tried first, and the application label only when
			// that is empty.
			if (null != mode.activityClass && !mode.activityClass.isEmpty()) {
				Intent intent = new Intent();
				intent.setPackage(pkg);
				intent.setComponent(new ComponentName(pkg, mode.activityClass));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

				if (null != infos && infos.size() > 0) {
					for (ResolveInfo i1 : infos) {
						ComponentInfo c = i1.activityInfo;
						if (null != c) {
							label = (String) c.loadLabel(manager);
							if (null != label && !label.isEmpty()) {
								break;
							}
						}
					}
				}
			}

			if (null == label || label.isEmpty()) {
				label = (String) manager.getApplicationLabel(manager.getApplicationInfo(pkg, 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return label;
	}

	public boolean switchMode() {
		// When condition 9 is registered and true, switching is suppressed but still reported as
		// handled.
		if (InputRouter.getInstance().check(9)) {
			return true;
		}

		int size4modes = modes.size();
		Log.e("Home", "----------->> handleMode smodes.size() : " + modes.size());
		boolean handled = size4modes > 0;

		if (handled) {
			// -1 means no mode was found, so the search starts at index 0.
			int lMode = currentMode == null ? -1 : currentMode.index;
			if (currentMode == null) {
				int daylightMode = DataState.currentAppId;
				String topApp = AppLauncher.getTopPackage();

				Log.e("Home", "----------->> topApp : " + topApp);

				lMode = findModeIndex(topApp, daylightMode);
			}

			int modeIndex = lMode + 1;
			currentLabel = null;
			int tries = 0;
			// Example with 6 modes and lMode 5: index 6 is not a key, so mode 0 is tried; if its
			// label is null, tries becomes 1 and mode 1 is tried, up to 6 attempts in total.
			do {
				if (modes.indexOfKey(modeIndex) < 0) {
					modeIndex = 0;
				}
				currentMode = modes.get(modeIndex);

				currentLabel = resolveLabel(currentMode);
				modeIndex++;
				if (modeIndex >= modes.size()) {
					modeIndex = 0;
				}
			} while (currentLabel == null && ++tries < modes.size());

			// If every label fails, nothing is shown or launched, yet currentMode stays at the
			// last mode tried.
			if (currentLabel != null) {
				if (postToMain) {
					LogFacade.getHandler().post(showToastTask);
				} else {
					run();
				}
			}
		}

		return handled;
	}

	/**
	 * True when the first resolved launcher activity of pkg/activityClass has exactly that class
	 * name; the result does not depend on which app is on top.
	 */
	public boolean isModeActive(ModeEntry mode) {
		PackageManager manager = LogFacade.getPackageManager();
		String pkg = mode.pkg;
		Intent intent = new Intent();
		intent.setPackage(pkg);
		intent.setComponent(new ComponentName(pkg, mode.activityClass));
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

		if (null != infos) {
			try {
				if (infos.size() > 0) {
					for (ResolveInfo i : infos) {
						PackageItemInfo c = i.activityInfo;
						if (null != c) {
							currentLabel = c.name;

							return SystemUtil.equalsNonNull(currentLabel, mode.activityClass);
						}
					}
				}
			} catch (Exception e) {
			}
		}

		return false;
	}

	public void setPostToMain(boolean postToMain) {
		this.postToMain = postToMain;
	}

	@Override
	public void run() {
		// Clearing currentMode after launching makes the next switchMode detect the mode from the
		// top app again.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		Log.e("Home", "==============>>> to mode: " + currentMode);
		launchMode(currentMode);
		currentMode = null;
	}

	public static class ModeEntry {
		public Integer index;
		public Integer id;
		public String pkg;
		public String activityClass;
		public String target;

		public ModeEntry(Integer index, Integer id, String pkg, String target) {
			this(index, id, pkg, null, target);
		}

		public ModeEntry(Integer index, Integer id, String pkg, String activityClass, String target) {
			this.index = index;
			this.id = id;
			this.pkg = pkg;
			this.activityClass = activityClass;
			this.target = target;
		}

		/**
		 * Entries with the same pkg or the same target are equal, so with the media app modes 2
		 * and 3 compare equal; other objects fall back to identity.
		 */
		@Override
		public boolean equals(Object o) {
			if (null == o || !(o instanceof ModeEntry)) {
				return super.equals(o);
			}

			ModeEntry me = (ModeEntry) o;
			if (null != pkg && pkg.equals(me.pkg)
				|| null != target && target.equals(me.target)) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return "ID: " + id + " index: " + index + " pkg: " + pkg + " activityClazz: " + activityClass;
		}
	}
}
