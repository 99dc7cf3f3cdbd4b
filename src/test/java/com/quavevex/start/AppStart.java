package com.quavevex.start;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavevex.stub.StandInServer;

/**
 * The start: runs the app as its host would, under Robolectric, with the stand-in server on this
 * machine. It launches the manifest's MAIN/LAUNCHER activity, follows each activity the app
 * starts (resolved through the manifest), runs the services the app starts, idles the main
 * looper, prints each screen's title and texts and saves target/start/NN-Screen.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static final int MAX_SCREENS = 6;
	private static final long SCREEN_WAIT_MS = 8000;

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(18080);
		Application app = RuntimeEnvironment.getApplication();
		new java.io.File("target/start").mkdirs();
		try {
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
				Class<? extends Activity> cls = resolve(app, intent);
				if (cls == null) {
					System.out.println("START: nothing answers " + intent);
					break;
				}
				Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
				intent = null;
				long end = System.currentTimeMillis() + SCREEN_WAIT_MS;
				while (intent == null && System.currentTimeMillis() < end) {
					idle(app);
					intent = shadowOf(app).getNextStartedActivity();
				}
				show(n, activity);
			}
		} finally {
			server.stop();
			System.out.println("START: the server received " + server.received());
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> resolve(Application app, Intent intent) throws Exception {
		if (intent.getComponent() != null) {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		}
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		return (info == null) ? null : (Class<? extends Activity>) Class.forName(info.activityInfo.name);
	}

	/** Runs posted work, lets background threads go on, and runs the services the app started. */
	@SuppressWarnings("unchecked")
	private static void idle(Application app) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			String name = (service.getComponent() != null) ? service.getComponent().getClassName()
					: app.getPackageManager().resolveService(service, 0).serviceInfo.name;
			System.out.println("START: service " + name + " " + service.getAction());
			Robolectric.buildService((Class<? extends Service>) Class.forName(name), service).create().startCommand(0, 1);
		}
		Thread.sleep(100);
	}

	private static void show(int n, Activity activity) throws Exception {
		String name = String.format("%02d-%s", n, activity.getClass().getSimpleName());
		System.out.println("START: screen " + name + " title \"" + activity.getTitle() + "\"");
		View root = activity.getWindow().getDecorView();
		print(root);
		save(root, name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("START: dialog on " + name);
			print(dialog.getWindow().getDecorView());
			save(dialog.getWindow().getDecorView(), name + "-dialog");
		}
	}

	private static void print(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		for (String text : texts) {
			System.out.println("START:   " + text);
		}
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void save(View root, String name) throws Exception {
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start/" + name + ".png");
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
