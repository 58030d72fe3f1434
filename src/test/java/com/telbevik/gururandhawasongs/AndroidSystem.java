package com.telbevik.gururandhawasongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the Android system's part under Robolectric: binds the player, hands started intents to
 * their services and lets the main thread run. Every track in the app plays for two seconds.
 */
final class AndroidSystem {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	final List<Intent> handled = new ArrayList<Intent>();

	AndroidSystem() {
		// Nothing serves the placeholder live stream, so only the tracks in the app play.
		DataSource liveStream = DataSource.toDataSource("http://localhost:8765/live");
		// Only the live stream gets null, which leaves it without media info so it cannot play.
		// Every other source gets 2000 ms of duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> source.equals(liveStream) ? null : new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Each service is built and created once per AndroidSystem, so tests can inspect the same
		// instances the screens use.
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// A screen binding AudioService gets this audioService's binder. audioService must
		// therefore be created before onBind is called here.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	/** Starts the screen as its launcher entry does and runs what it starts. */
	<T extends Activity> T launch(Class<T> screen) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		// setup() takes the screen through create, start, resume and visible before started
		// services are delivered.
		ActivityController<T> launched = Robolectric.buildActivity(screen, launcher).setup();
		run();
		return launched.get();
	}

	/** Hands every started intent to its service until none is left, running the main thread between. */
	void run() {
		Intent intent;
		// Idle first, so that work posted during setup runs and can start services.
		idle();
		// This ends only once no started intent is left. A service that keeps starting services
		// would keep the loop going.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			handled.add(intent);
			deliver(intent);
			idle();
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		try {
			if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				// Any other service gets a fresh instance for each intent. Its protected
				// onHandleIntent is called directly, and the instance is then destroyed.
				ServiceController<? extends Service> controller = Robolectric.buildService(
						(Class<? extends Service>) Class.forName(name), intent).create();
				// getDeclaredMethod finds onHandleIntent only if that class declares it itself,
				// not if it only inherits it.
				Method handle = controller.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(controller.get(), intent);
				controller.destroy();
			}
		} catch (ReflectiveOperationException e) {
			// A missing class or method fails the test instead of skipping the intent.
			throw new AssertionError(e);
		}
	}

	/** The titles shown in the screen's track list. */
	static List<String> rowTitles(Activity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		View root = screen.getWindow().getDecorView();
		// A 480x800 measure and layout makes the RecyclerView create its rows. Only rows that fit
		// are counted.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row must be a ViewGroup holding a TextView with id title.
			titles.add(((TextView) ((ViewGroup) list.getChildAt(i)).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
