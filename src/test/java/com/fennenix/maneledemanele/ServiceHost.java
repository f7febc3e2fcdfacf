/*
 * Stands in for Android's service delivery in screen tests. The constructor creates the single
 * AudioService and registers its binder for binds. settle repeatedly idles the main looper, takes
 * the next started-service intent Robolectric recorded, and routes it by target class. A caller
 * acts on a screen, settles, and then reads handled and others to see which intents were delivered
 * and which were held back.
 */
package com.fennenix.maneledemanele;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for the app's screens what Android does with the services they use, under Robolectric: a
 * bind to AudioService connects to one running instance, and the intents the screens start are
 * delivered on the test thread (AudioService's commands, and each playlist manager's intents as its
 * worker thread would handle them). Intents to other services are kept in {@link #others}.
 */
final class ServiceHost {
	final AudioService audio;
	/** The intents delivered, in order. */
	final List<Intent> handled = new ArrayList<>();
	/** The intents started for the other services, not delivered. */
	final List<Intent> others = new ArrayList<>();
	private final Application app;
	private final Map<Class<?>, IntentService> managers = new HashMap<>();

	ServiceHost(Application app) {
		this.app = app;
		audio = Robolectric.buildService(AudioService.class).create().get();
		// Every bind to the AudioService component gets this same binder, so screens and the test
		// share the instance in audio.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
	}

	/** Runs the main looper and the started services until nothing is left to do. */
	void settle() throws Exception {
		settle(() -> true);
	}

	/** As settle(), then also waits (for background tasks) until the condition holds. */
	void settle(BooleanSupplier until) throws Exception {
		// Sets a 20 s wall-clock deadline. It only matters while no intents are pending and the
		// condition is still false.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each pass advances 100 ms of looper time, which also runs delayed posts that fall
			// due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(app).getNextStartedService();
			// Delivers one intent per pass, so work it starts gets a looper pass before the next
			// intent.
			if (next != null) {
				deliver(next);
			} else if (until.getAsBoolean()) {
				// Reached only when no started intent is pending. settle() with an always-true
				// condition returns at the first empty queue.
				return;
			} else if (System.currentTimeMillis() > end) {
				throw new AssertionError("still waiting after 20 s");
			} else {
				// Sleeps in real time so background threads can make progress before the next
				// check.
				Thread.sleep(20);
			}
		}
	}

	private void deliver(Intent intent) throws Exception {
		Class<?> service = Class.forName(intent.getComponent().getClassName());
		if (service == AudioService.class) {
			audio.onStartCommand(intent, 0, 1);
		} else if (service.getSimpleName().endsWith("_PlaylistManager")) {
			// Creates each manager once per class, so state held on the instance carries over
			// between intents.
			IntentService manager = managers.get(service);
			if (manager == null) {
				manager = Robolectric.buildService(service.asSubclass(IntentService.class)).create().get();
				managers.put(service, manager);
			}
			Method onHandleIntent = service.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(manager, intent);
		} else {
			// Recorded here only, not in handled.
			others.add(intent);
			return;
		}
		handled.add(intent);
	}
}
