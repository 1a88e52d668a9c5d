/*
 * Stands in for the device side of the app in tests. The constructor clears the local broadcast
 * singleton and wires the audio and cache services' binders into Robolectric's bind lookup.
 * service() keeps one lazily created instance per class, and that one map serves binding, started
 * intents and the tests' own lookups. settle() repeatedly drains the main looper, the
 * started-service queue, the other loopers and the AsyncTask pool, handing each started intent to
 * deliver(). Tests call launch() before using screen, and settle() after any action whose effects
 * run on another thread or through a started service.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The part of the host that a device plays and Robolectric does not: each started service's
 * intent is handed to the real service, the bound services answer with their real binders, and
 * the services' worker threads and the app's tasks are waited for. One instance of each service
 * runs, as on a device.
 */
final class Host {
	final Application app= RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so a bound service and a started one are the same object.
	 */
	private final Map<String, Service> services= new HashMap<>();
	/**
	 * Every intent handed to a service, in order.
	 */
	final List<Intent> delivered= new ArrayList<>();
	/**
	 * Shared by every delivery, so each onStartCommand gets a distinct, rising start id beginning
	 * at 1.
	 */
	private int startId;
	/**
	 * Null until launch runs.
	 */
	ActivityController<Audio570534> screen;

	/**
	 * The audio service answers every bind of the screen but the cache service's, whose intent
	 * names only the component. Each test is a new process: the local broadcast manager, a static,
	 * would otherwise still deliver to the receivers of earlier tests' services.
	 */
	Host() {
		try {
			// With the static field cleared, the next getInstance builds a new manager with no
			// receivers; if the field cannot be reached, the test fails here rather than running
			// with leftover receivers.
			Field instance= LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		AudioService audio= service(AudioService.class);
		// The audio service is created here, before the screen exists, so the screen's bind and
		// any later start reach this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
		Intent cacheIntent= new Intent(app, AudioCacheService.class);
		// Registered for this exact intent, so only a bind that names just the cache component
		// gets the cache service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// A second call with the same class returns the first instance, so each service's onCreate
		// runs once per Host.
		Service service= services.get(type.getName());
		if(service == null) {
			service= Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return (T) service;
	}

	/**
	 * Starts the audio screen as the launcher does and lets it settle.
	 */
	Audio570534 launch() {
		Intent launcher= new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Audio570534.class.getName());
		// setup takes the activity through create, start and resume, so the services it binds or
		// starts are only queued until the settle below drains them.
		screen= Robolectric.buildActivity(Audio570534.class, launcher).setup();
		settle();
		return screen.get();
	}

	/**
	 * Runs the main thread, the started services and the background work until all are idle.
	 * Idle must hold for a few rounds in a row, since a task just handed to the thread pool is
	 * briefly counted neither as queued nor as active.
	 */
	void settle() {
		ThreadPoolExecutor tasks= (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet= 0;
		// Ends after three quiet rounds in a row; with the 2 ms sleep, the 2000-round cap gives
		// background work at least about 4 s.
		for(int round= 0; round < 2000 && quiet < 3; ++round) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy= false;
			Intent started;
			// A service started during a delivery is queued and taken by this same loop.
			while((started= shadowOf(app).getNextStartedService()) != null) {
				busy= true;
				deliver(started);
			}
			// Loopers whose thread has ended are skipped; live worker loopers run their queued
			// messages here.
			for(Looper looper : ShadowLooper.getAllLoopers())
				if(looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			if(tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())
				busy= true;
			// Any delivery, pool work or pending main-looper message resets the count: quiet at 2
			// followed by one busy round goes back to 0, and three more idle rounds are needed.
			quiet= busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
			sleep(2);
		}
		if(quiet < 3)
			throw new AssertionError("the app did not settle");
	}

	/**
	 * Hands a started service's intent to the running service, creating it first if needed.
	 */
	void deliver(Intent intent) {
		try {
			// The intent must be explicit; a component class that is not a Service makes
			// asSubclass throw.
			Class<? extends Service> type= Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Recorded before the service runs, so the intent is listed even if onStartCommand
			// throws.
			delivered.add(intent);
			service(type).onStartCommand(intent, 0, ++startId);
		} catch(ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException e) {
			// The sleep ends early and the interrupt flag is set again for the caller.
			Thread.currentThread().interrupt();
		}
	}
}
