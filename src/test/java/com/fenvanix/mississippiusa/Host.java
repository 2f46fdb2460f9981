/*
 * Acts as the device for Robolectric tests. It starts the station server as a separate JVM,
 * launches activities and keeps their controllers, and holds one ServiceController per service
 * class for the current application. step hands queued startService intents to those services,
 * destroys services that stopped themselves and idles the main looper. settle and runUntil repeat
 * step with short real sleeps, so background threads and main-looper messages interleave.
 */
package com.fenvanix.mississippiusa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part that Robolectric does not play: it runs the services that the app starts or
 * binds (one instance per class, as Android keeps them), gives the media player what a device's
 * decoder would report, and runs the main and background loopers.
 */
final class Host
{
	/**
	 * Keyed by class name; cleared by launch and whenever the application object changes between
	 * tests.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The start id each service was last given; step compares it with the id passed to stopSelf to
	 * decide whether the latest start has been handled.
	 */
	private static final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * An identity map because activities are matched by instance; recreate and finish remove the
	 * entry for the old instance.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.IdentityHashMap<>();
	private static Application owner;
	private static int startIds;

	private Host()
	{
	}

	/** The stations' stand-in server (stubs/StationServer.java) on its port, started once as its own process. */
	static final int STATION_PORT = 18093;
	private static Process stationServer;

	static synchronized void stationServer() throws Exception
	{
		// Skips the launch when something already answers on the port, and afterwards polls at
		// most 200 × 50 ms, i.e. 10 s, for the server to come up.
		if (stationServer == null && !answers("/"))
		{
			// The child JVM runs the single source file directly, with its stdout discarded and
			// its stderr shared with the test; the hook kills it when the test JVM exits.
			stationServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StationServer.java",
				String.valueOf(STATION_PORT)).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(stationServer::destroy));
			for (int i = 0; i < 200 && !answers("/"); i++)
			{
				Thread.sleep(50);
			}
		}
	}

	/** A GET on the station server; true if it answered at all. */
	static boolean answers(String path)
	{
		try
		{
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + STATION_PORT + path).openConnection();
			// Any HTTP status, even 404, counts as an answer; only a connection failure returns
			// false.
			c.getResponseCode();
			c.disconnect();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Starts the app as the launcher does: the manifest's launcher activity. */
	static Activity launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Clearing both maps means each launch begins with no running services and no activity
		// controllers.
		services.clear();
		controllers.clear();
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		if (info.services != null)
		{
			for (ServiceInfo service : info.services)
			{
				// Binders are registered before the launcher activity starts, so its bindService
				// calls find them.
				bindable(app, service.name);
			}
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/** Opens the activity that {@code from} asked to start last. */
	static Activity next(Activity from) throws Exception
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	private static Activity start(Intent intent) throws Exception
	{
		// The intent must name an explicit component whose class is an Activity subclass, or this
		// throws.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		settle();
		return controller.get();
	}

	/** A configuration change: the activity is destroyed and made anew from its saved state. */
	static Activity recreate(Activity activity) throws Exception
	{
		// recreate returns a controller for a new instance, so the map is rekeyed from the old
		// activity to the new one.
		ActivityController<? extends Activity> controller = controllers.remove(activity).recreate();
		controllers.put(controller.get(), controller);
		settle();
		return controller.get();
	}

	/** The user leaves the activity with the back key: it stops and is destroyed. */
	static void finish(Activity activity) throws Exception
	{
		controllers.remove(activity).pause().stop().destroy();
		settle();
	}

	/**
	 * A service that declares the actions it is bound with (its intent filters) is created when a
	 * client may bind it with one of them, and that client gets its binder.
	 */
	private static void bindable(Application app, String className) throws Exception
	{
		Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
		ComponentName name = new ComponentName(app, type);
		for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(name))
		{
			for (int i = 0; i < filter.countActions(); i++)
			{
				Intent intent = new Intent(filter.getAction(i)).setComponent(name);
				// Each declared action is registered separately; the onBind call creates the
				// service if it is not running yet, so binding and step share the same instance.
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
					service(type).get().onBind(intent));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Service> ServiceController<T> service(Class<T> type)
	{
		// Robolectric gives each test a new application object, so services held for the previous
		// one are dropped instead of being reused.
		if (owner != RuntimeEnvironment.getApplication())
		{
			services.clear();
			owner = RuntimeEnvironment.getApplication();
		}
		ServiceController<T> controller = (ServiceController<T>) services.get(type.getName());
		if (controller == null)
		{
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return controller;
	}

	/** The running instance of a service class, or null. */
	static <T extends Service> T running(Class<T> type)
	{
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : type.cast(controller.get());
	}

	/** Hands every recorded startService intent to its service and runs the main looper (the others run on their own threads). */
	static boolean step() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		boolean worked = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = service(type);
			lastStartIds.put(type.getName(), ++startIds);
			// Each delivery takes a fresh id from the shared counter and records it as that
			// service's latest.
			controller.get().onStartCommand(intent, 0, startIds);
			worked = true;
		}
		// A service that stopped itself (stopSelf(), or stopSelf(id) of its last start) is destroyed.
		for (Map.Entry<String, ServiceController<? extends Service>> entry : new HashMap<>(services).entrySet())
		{
			// The loop walks a copy of the map because matching entries are removed from services
			// inside it.
			org.robolectric.shadows.ShadowService shadow = shadowOf(entry.getValue().get());
			int id = shadow.isStoppedBySelf() ? shadow.getStopSelfId() : shadow.getStopSelfResultId();
			// A stop counts when it was a plain stopSelf (id -1 or 0) or names the latest start;
			// e.g. after starts 4 and 5, stopSelf(4) keeps the service alive.
			if (shadow.isStoppedBySelf() && (id == -1 || id == 0 || lastStartIds.get(entry.getKey()) == id))
			{
				services.remove(entry.getKey());
				entry.getValue().destroy();
				worked = true;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return worked;
	}

	/** Runs the device's part until nothing more is started, or at most two seconds. */
	static void settle() throws Exception
	{
		// The condition never holds, so this always runs steps for the full 200 ms of wall time.
		runUntil(() -> false, 200);
	}

	/** Runs the device's part until the condition holds; false if it did not within the time. */
	static boolean runUntil(BooleanSupplier condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			step();
			if (condition.getAsBoolean())
			{
				return true;
			}
			// The real sleep lets background threads progress; the 10 ms idle then advances the
			// main looper's clock so its delayed messages come due.
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		// Checked once more after the deadline, so a condition met during the final sleep and idle
		// still counts.
		return condition.getAsBoolean();
	}

	/** What a device's decoder reports: a short file, or a live stream without a duration. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source)
	{
		// A source containing /stream reports duration -1, as a live stream does; every other
		// source lasts 30 s and is ready 10 ms after prepareAsync.
		return new ShadowMediaPlayer.MediaInfo(source.toString().contains("/stream") ? -1 : 30000, 10);
	}

	/** The texts the screen shows, one line each, in layout order. */
	static String describe(Activity activity)
	{
		StringBuilder out = new StringBuilder(activity.getTitle() + "\n");
		describe(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// Only text views with non-empty text are listed, indented and prefixed with their class
		// name, e.g. "  TextView: Two"; hidden views are skipped above along with their children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Lays the window out at a phone's size and saves a picture of it. */
	static void screenshot(Activity activity, String path) throws IOException
	{
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at exactly 1080 × 1920 makes the drawing match the bitmap's
		// size.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
