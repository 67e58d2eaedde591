/*
 * Shows a full-screen, half-transparent overlay that lists running processes, each with a count
 * read from native code. show() turns the native flag on through setFlashFlag(), registers the
 * view with Tick.$1S and adds it to the window; hide() undoes those steps. run() only sets
 * refreshPending and posts an invalidate, so sampling happens inside onDraw(). There, pid/count
 * pairs are matched to process names through ActivityManager and drawn one line per name.
 * sampleProcesses() and setFlashFlag() pick the native source by the same chip checks.
 */
package app.overlay;

import app.App;
import chip.HandlerChip;
import chip.DataChip;
import app.ToolkitApp;
import app.ObjApp;
import util.ComparableSparseIntArray;
import util.Tick;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.View;
import android.view.WindowManager;

import com.valdetra.jni.ControlNative;
import com.valdetra.jni.SyuJniNative;
import com.valdetra.ms.R;

import java.util.ArrayList;
import java.util.List;

public class FlashTestView extends View implements Runnable {

	public WindowManager.LayoutParams layoutParams = ToolkitApp.createAppOverlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT) ;
	public Paint paint = new Paint() ;
	public boolean attached = false ;
	public boolean refreshPending = false ;
	public int textSize = 25 ;

	/**
	 * Maps each process name to its summed count. Entries are only added or grown and never
	 * removed, so totals build up across samples and the list only gets longer.
	 */
	public ComparableSparseIntArray<String> processCounts = new ComparableSparseIntArray<String>(32) ;

	public FlashTestView(Context context) {
		super(context) ;
		paint.setAntiAlias(true) ;
		paint.setTextSize(textSize) ;
		paint.setColor(Color.WHITE) ;
	}

	public void show() {

		if (!attached) {
			attached = true ;
			setFlashFlag(true) ;
			Tick.$1S.addTick(this) ;
			ObjApp.getWindowManagerInstance().addView(this, layoutParams) ;

		}

	}

	public void hide() {
		if (attached) {
			attached = false ;
			Tick.$1S.removeTick(this) ;
			setFlashFlag(false);
			ObjApp.getWindowManagerInstance().removeView(this) ;
		}
	}

	@Override
	public void run() {
		refreshPending = true ;
		postInvalidate() ;
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(0x80000000) ;
		canvas.drawText(App.getInstance().getString(R.string.flash_test_open), 10, textSize + 5, paint) ;

		// Sampling runs at most once per run() call; other redraws reuse the stored counts.
		if (refreshPending) {
			refreshPending = false ;
			sampleProcesses() ;
		}

		if (processCounts.size() == 0) {
			return ;
		}

		for (int i = 0, size = processCounts.size() ; i < size ; ++ i) {
			// Each row sits one line below the title: with textSize 25 the title baseline is at
			// 30, row 0 at 60 and row 1 at 90.
			canvas.drawText(String.format("%s:%d", processCounts.keyAt(i), processCounts.valueAt(i)), 10, (i + 2) * (textSize + 5), paint) ;
		}

	}

	public final void sampleProcesses() {
		// 成对的 pid/计数 数组
		int[] span = null;

		if (HandlerChip.fromChip(4)) {
			Bundle bundle = new Bundle();
			SyuJniNative.getInstance().syu_jni_command(150, null, bundle);
			span = bundle.getIntArray("param0");
		} else if (DataChip.getChipId() == 3 && SystemProperties.getInt("sys.emmc.debug", 0) != 0) {
			span = ControlNative.getInstance().Getpid() ;
		}
		// At least one pid/count pair is needed; if the array has an odd length, the loop below
		// skips the last element.
		if (span == null || span.length < 2) {
			return ;
		}
		List<ActivityManager.RunningAppProcessInfo> list = ObjApp.getActivityManager().getRunningAppProcesses();
		if (list == null) {
			return ;
		}
		List matches = new ArrayList() ;

		for (ActivityManager.RunningAppProcessInfo info : list) {
			// check if PID in span of target
			for (int idx = 1 ; idx < span.length ; idx += 2) {
				// idx walks the odd slots, so span {100, 3, 200, 5} adds 3 to the process with pid
				// 100 and 5 to pid 200; processes that share a name add into one entry.
				if (info.pid == span[idx - 1]) {
					String key = info.processName;
					processCounts.put(key, processCounts.get(key, 0) + span[idx]);
				}
			}
		}
	}

	public final void setFlashFlag(boolean enabled) {
		// If neither chip condition holds, nothing is sent and the flag stays as it was.
		if (HandlerChip.fromChip(4)) {
			Bundle bundle = new Bundle();
			bundle.putInt("param0", enabled ? 1 : 0);
			SyuJniNative.getInstance().syu_jni_command(151, bundle, null);

		} else if (DataChip.getChipId() == 3 && SystemProperties.getInt("sys.emmc.debug", 0) != 0) {
			ControlNative.getInstance().Setflashflag(enabled ? 1 : 0);
		}

	}

}
