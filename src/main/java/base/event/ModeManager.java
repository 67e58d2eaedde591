/*
 * Cycles through a numbered table of target apps ("modes") on each call to handleMode, and later
 * opens the chosen one. The first call after a switch starts just after the mode matching the
 * front app, and later calls continue from the pending mode in sMode. Modes whose display name
 * cannot be resolved are skipped. With delayed execution on, a toast shows the chosen name and run
 * is scheduled DELAY ms later, with each further call restarting that timer; otherwise run happens
 * at once. run opens the pending mode and clears sMode.
 */
package base.event;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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

import app.DataApp;
import app.ObjApp;

import java.util.List;

import module.main.DataMain;

import util.HandlerUI;
import util.JumpPage;
import util.Utils;

public class ModeManager implements Runnable {
    /**
     * One switch target; index is its key in the table, and appid, when set, decides how it is
     * opened and which running app it matches.
     */
    public static class Mode {
        String action;
        String pkg;
        String activityClazz;
        Integer appid;
        Integer index;

        public Mode(Integer index, Integer appid, String pkg, String action) {
            this(index, appid, pkg, null, action);
        }

        public Mode(Integer index, Integer appid, String pkg, String activityClazz, String action) {
            this.index = index;
            this.appid = appid;
            this.pkg = pkg;
            this.activityClazz = activityClazz;
            this.action = action;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Mode)) {
                return super.equals(o);
            } else {
                boolean eq = false;
                Mode mode = (Mode) o;
                // Two modes are equal when they share a non-null package or a non-null action, so
                // a shared package alone makes different modes equal.
                eq = pkg != null && pkg.equals(mode.pkg) || action != null && action.equals(mode.action);
                return eq;
            }
        }

        @Override
        public String toString() {
            return "ID: " + appid + " index: " + index + " pkg: " + pkg + " activityClazz: " + activityClazz;
        }
    }

    static final int DELAY = 1500;
    static ModeManager manager;
    /**
     * Mode picked by the current cycle and not yet entered; null means the next handleMode starts
     * from the front app.
     */
    Mode sMode = null;
    Context mContext;
    /**
     * Label of sMode shown in the toast; matchActClass also writes into this field.
     */
    String name = null;
    Toast mToast;
    TextView mTextView;
    /**
     * Off by default, so handleMode opens the mode at once without a toast.
     */
    boolean delayExec = false;
    SparseArray<Mode> smodes = new SparseArray<Mode>();

    public ModeManager(Context pContext) {
        this.mContext = pContext;
        defModes();
    }

    /**
     * 背景
     *
     * @param solidColor  填充色
     * @param strokeColor 边框色
     * @param strokeWidth 边框粗细
     * @param radius      角的半径
     */
    public GradientDrawable createBackgroundDrawable(int solidColor, int strokeColor, int strokeWidth, float radius) {
        GradientDrawable gd = new GradientDrawable();
        // 设置颜色
        gd.setColor(solidColor);
        gd.setStroke(strokeWidth, strokeColor);
        gd.setCornerRadius(radius);
        return gd;
    }

    /**
     * The context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static ModeManager getManager(Context pContext) {
        if (manager == null) {
            manager = new ModeManager(pContext);
        }
        return manager;
    }

    public void addMode(Mode mode) {
        // A mode with an existing index replaces the earlier one.
        smodes.put(mode.index, mode);
    }

    public boolean handleMode() {
        boolean ret = true;
        // If the event registered under id 9 in KeyEventNotify consumes the call, cycling is
        // skipped and true is returned.
        if (KeyEventNotify.getInstance().handleEvent(9)) {
        } else {
            ret = true;
            Log.e("Home", "----------->> handleMode smodes.size() : " + smodes.size());
            ret = smodes.size() > 0;
            if (ret) {
                int index = 0;
                if (sMode == null) {
                    int appid = DataMain.sAppId;
                    String topApp = JumpPage.topApp();
                    Log.e("Home", "----------->> topApp : " + topApp);
                    // findIndexOfMode returns -1 when nothing matches, which makes the cycle start
                    // at index 0.
                    index = findIndexOfMode(topApp, appid) + 1;
                } else {
                    index = sMode.index + 1;
                }
                // Reset here because findIndexOfMode may have left an activity class name in this
                // field through matchActClass.
                name = null;
                int tries = 0;
                // At most size() modes are tried. If none yields a name, nothing is shown or
                // opened, and sMode keeps the last mode tried.
                do {
                    // Example with six modes keyed 0 to 5 and sMode at 5: index 6 is not a key, so
                    // it drops to 0, mode 0 is tried, and index becomes 1 for the next try.
                    int i = smodes.indexOfKey(index);
                    if (i < 0) {
                        index = 0;
                    }
                    sMode = smodes.get(index);
                    this.name = getModeName(sMode);
                    index += 1;
                    // The wrap uses the count of modes, which matches the keys only while they run
                    // 0 to size-1, as defModes creates them.
                    if (index >= smodes.size()) {
                        index = 0;
                    }
                } while (this.name == null && ++tries < smodes.size());
                if (name != null) {
                    if (delayExec) {
                        ObjApp.getMainHandler().post(toast);
                    } else {
                        run();
                    }
                }
            }
        }
        return ret;
    }

    Runnable toast = new Runnable() {

        @Override
        public void run() {
            // Each call replaces the previous toast with a freshly built one that carries the
            // current name.
            if (mToast != null) {
                mToast.cancel();
                mToast = null;
            }
            if (mToast == null) {
                mToast = new Toast(mContext);
                FrameLayout parent = new FrameLayout(mContext);
                GradientDrawable drawable = createBackgroundDrawable(Color.parseColor("#88D6D6D6"), Color.parseColor("#88D6D6D6"), 1, 28);
                parent.setBackground(drawable);
                parent.setPadding(20, 10, 20, 10);
                mTextView = new TextView(mContext);
                FrameLayout.LayoutParams lptv = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lptv.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                mTextView.setTextColor(Color.BLACK);
                mTextView.setTextSize(24);
                mTextView.setText(name);
                parent.addView(mTextView, lptv);
                mToast.setView(parent);
                // Shown centred horizontally, 80 px above the bottom edge.
                mToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 80);
            }
            try {
                mToast.show();
                // Removing and reposting the singleton restarts the DELAY window on every step, so
                // the mode is entered only DELAY ms after the last press. If show throws, the
                // delayed run is not scheduled either.
                HandlerUI.getInstance().removeCallbacks(manager);
                HandlerUI.getInstance().postDelayed(manager, DELAY);
            } catch (Exception e) {
            }
        }
    };


    boolean matchActClass(Mode mode) {
        boolean matched = false;
        PackageManager pm = ObjApp.getPackageManager();

        String pkg = mode.pkg;
        Intent intent = new Intent();
        intent.setPackage(pkg);
        // The component is explicit and has the launcher category, so the query returns the
        // activity only if it exists as a launcher entry.
        intent.setComponent(new ComponentName(pkg, mode.activityClazz));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> reInfos = pm.queryIntentActivities(intent, 0);
        try {
            if (reInfos != null && reInfos.size() > 0) {
                for (ResolveInfo info : reInfos) {
                    if (info.activityInfo != null) {
                        // Only the first entry with activity info is compared, and its class name
                        // overwrites the name field.
                        name = info.activityInfo.name;
                        matched = Utils.equals(name, mode.activityClazz);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return matched;
    }

    final int findIndexOfMode(String value, int id) {
        int ret = -1;
        int cnt = smodes.size();
        int current = 0;
        Mode finded = null;
        for (int i = 0; i < cnt; ++i) {
            Mode mode = smodes.valueAt(i);
            current = 0;
            boolean matchPkg = false;

            // A mode naming an activity scores 2 when that activity resolves, without comparing
            // against value. A package-only mode scores 1 when its package equals value.
            if (!Utils.isEmptyStr(mode.activityClazz) && !Utils.isEmptyStr(mode.pkg)) {
                matchPkg = matchActClass(mode);
                if (matchPkg) {
                    current = 2;
                } else {
                    matchPkg = false;
                }
            } else if (!Utils.isEmptyStr(mode.pkg)) {
                String cpkg = mode.pkg;
                // Navi stands for the configured navigation package, and Home matches any value
                // that JumpPage.isHome accepts.
                if (Utils.equals(mode.pkg, "Navi")) {
                    cpkg = DataMain.sNaviPackage;
                } else if (Utils.equals(mode.pkg, "Home")) {
                    cpkg = JumpPage.isHome(value) ? value : cpkg;
                }
                matchPkg = cpkg != null && cpkg.equals(value);
                if (matchPkg) {
                    current = 1;
                } else {
                    matchPkg = false;
                }
            }
            // A null appid matches any id; otherwise the mode's app id must also equal id.
            matchPkg = matchPkg && (mode.appid == null || mode.appid == id);
            if (!matchPkg) {
                current -= 1;
            } else {
                current += 1;
            }
            // ret stays -1 until after the loop, so every matching mode passes this test and the
            // last match in key order wins. Example: a package-only match with appid 8 and id 8
            // scores 1, then 2, and is chosen.
            if (matchPkg && current >= ret) {
                finded = mode;
            }
        }
        ret = finded == null ? -1 : finded.index;
        return ret;
    }

    final String getModeName(Mode mode) {
        String ret = null;
        PackageManager pm = ObjApp.getPackageManager();
        String pkg = mode.pkg;
        // Navi modes are labelled from the navigation package. Home modes keep the literal label
        // Home unless an activity label replaces it, because the application lookup below runs
        // only when the result is empty.
        if ("Navi".equals(mode.pkg) && "Navi".equals(mode.action)) {
            pkg = DataMain.sNaviPackage;
        } else if ("Home".equals(mode.pkg) && "Home".equals(mode.action)) {
            ret = "Home";
        }
        try {
            if (mode.activityClazz != null && !mode.activityClazz.isEmpty()) {
                Intent intent = new Intent();
                intent.setPackage(pkg);
                intent.setComponent(new ComponentName(pkg, mode.activityClazz));
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> reInfos = pm.queryIntentActivities(intent, 0);
                if (reInfos != null && reInfos.size() > 0) {
                    for (ResolveInfo info : reInfos) {
                        if (info.activityInfo != null) {
                            // An empty label moves on to the next entry, and then to the
                            // application label below.
                            ret = (String) info.activityInfo.loadLabel(pm);
                            if (ret != null && !ret.isEmpty()) {
                                break;
                            }
                        }
                    }
                }
            }
            if (ret == null || ret.isEmpty()) {
                ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                ret = (String) pm.getApplicationLabel(info);
            }
        } catch (Exception e) {
            // getApplicationInfo throws for a missing package. The name found so far, usually
            // null, is returned, and handleMode then skips the mode.
            e.printStackTrace();
        }
        return ret;
    }

    final void enterMode(Mode mode) {
        // An app id takes precedence over package and action.
        if (mode.appid != null) {
            JumpPage.AppByAppId(mode.appid);
        } else {
            if ("Home".equals(mode.pkg) && "Home".equals(mode.action)) {
                // Home is sent as code 3 through KeyEventManager, so its click debounce applies.
                KeyEventManager.getInstance().disphandleEvent(3);
            } else if ("Navi".equals(mode.pkg) && "Navi".equals(mode.action)) {
                JumpPage.startApplicationByPkg(DataMain.sNaviPackage);
            } else {
                // The action wins over the package when both are set.
                if (mode.action != null && !mode.action.isEmpty()) {
                    JumpPage.activityByIntentName(mode.action);
                } else if (mode.pkg != null && !mode.pkg.isEmpty()) {
                    JumpPage.startApplicationByPkg(mode.pkg);
                }
            }
        }
    }

    public void clear() {
        this.smodes.clear();
    }

    public void setDelayExec(boolean exec) {
        this.delayExec = exec;
    }

    /**
     * Keys run from 0 upward without gaps, as handleMode's wrap-around expects; both branches add
     * two modes, for six in total. Whether a media app exists decides which packages the first,
     * third and fourth modes use.
     */
    public void defModes() {
        int index = 0;
        String mVideo = DataApp.sAppMedia;
        boolean mSupportVideo = JumpPage.hasMediaApp();
        addMode(new Mode(index++, 1, mSupportVideo ? mVideo : DataApp.sAppRadioPrefix, DataApp.sActionRadio));
        addMode(new Mode(index++, null, DataApp.sAppBtPrefix, DataApp.sActionBt));
        if (mSupportVideo) {
            addMode(new Mode(index++, 3, mVideo, "com.valdetra.btav"));
            addMode(new Mode(index++, 8, mVideo, DataApp.sActionAudioPlayer));
        } else {
            addMode(new Mode(index++, 3, DataApp.sAppBtPrefix, "com.valdetra.bt.act.ActBtAvStart", DataApp.sActionBt));
            addMode(new Mode(index++, 8, DataApp.sAppAudioPlayerPrefix, DataApp.sActionAudioPlayer));
        }
        addMode(new Mode(index++, 9, DataApp.sAppVideoPlayerPrefix, DataApp.sActionVideoPlayer));
        addMode(new Mode(index++, null, "Navi", "Navi"));
    }

    @Override
    public void run() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        Log.e("Home", "==============>>> to mode: " + sMode);
        // Relies on handleMode having set sMode; clearing it afterwards makes the next cycle start
        // from the front app again.
        enterMode(sMode);
        sMode = null;
    }

    public boolean isValid() {
        // A table with a single mode counts as not valid.
        return smodes != null && smodes.size() > 1;
    }
}
