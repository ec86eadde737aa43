/*
 * Shared setup for the Robolectric tests. Before each test it writes three sample requests to a
 * temp file, starts a local HTTP server on that file and points rgitracker.server at it, unless a
 * server was given on the command line. It also marks the network as validated and reinitializes
 * WorkManager. Helpers fetch, parse and store requests, start the main screen, switch lists, drain
 * the main looper, read stored work and poll for conditions reached on background threads. After
 * each test the server stops and the request store is closed.
 */
package com.selnolor.rgitracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;

import com.google.android.material.navigation.NavigationView;
import com.selnolor.rgitracker.db.RequestStore;
import com.selnolor.rgitracker.model.TrackedItem;
import com.selnolor.rgitracker.net.ServerRequest;
import com.selnolor.rgitracker.util.HtmlParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import statuspage.StatusPageServer;

/** Runs the app against the status page stand-in, with WorkManager set up as the host would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Sample requests in the line format handed to the server. CLUJ has a deadline and a note;
	 * IASI and ARAD have empty deadlines, and ARAD is a solved 2025 request. Tests derive variants
	 * with replace, for example moving CLUJ's deadline from 22.12.2026 to 01.12.2025.
	 */
	protected static final String CLUJ = "cerere: 12 | 12001 | 2026 | 1234\ninregistrare: 01.12.2026\ntermen: 22.12.2026\n"
			+ "titlu: Intabulare\nstare: In lucru\nistoric: 01.12.2026 | Registratura | Inregistrata | primita\n"
			+ "nota: 05.12.2026 | Cadastru | Lipsa plan\n";
	protected static final String IASI = "cerere: 22 | 22001 | 2026 | 99\ninregistrare: 15.11.2026\ntermen:\n"
			+ "titlu: Rectificare\nstare: In lucru\nistoric: 16.11.2026 | Registratura | Inregistrata | primita\n";
	protected static final String ARAD = "cerere: 2 | 2001 | 2025 | 77\ninregistrare: 10.03.2025\ntermen:\n"
			+ "titlu: Dezmembrare\nstare: Solutionat\nistoric: 12.03.2025 | Carte funciara | Solutionat | admisa\n";

	/** A server given with -Drgitracker.server on the command line takes the stand-in's place. */
	private static final String GIVEN_SERVER = System.getProperty("rgitracker.server");

	protected Context context;
	protected Path data;
	protected HttpServer server;

	@Before
	public void startHost() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// A fresh file per test keeps data written by one test away from the next.
		data = Files.createTempFile("cereri", ".txt");
		writeData(CLUJ + "\n" + IASI + "\n" + ARAD);
		// Port 0 lets the system pick a free port, which is read back from getAddress when
		// building the address.
		server = StatusPageServer.start(0, data);
		// ServerRequest.fetch reads this property on each call, so every fetch during the test
		// goes to the chosen server.
		System.setProperty("rgitracker.server", GIVEN_SERVER != null ? GIVEN_SERVER
				: "http://localhost:" + server.getAddress().getPort() + "/");
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
		shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		// The active network gets the validated capability, so code that checks connectivity sees
		// a usable network.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
		// Clearing the trackers, the delegate and the default instance drops WorkManager state
		// left by an earlier test. WorkManager.initialize refuses to run when an instance already
		// exists.
		Trackers.setInstance(null);
		WorkManagerImpl.setDelegate(null);
		ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
		WorkManager.initialize(context, new Configuration.Builder().build());
	}

	@After
	public void stopHost() {
		server.stop(0);
		RequestStore.getInstance(context).close();
	}

	protected void writeData(String text) throws Exception {
		Files.write(data, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Looks the request up and stores it as the add screen does. */
	protected TrackedItem track(String owner, String query, String serial, int number) throws Exception {
		TrackedItem item = new TrackedItem(owner, serial, query, number, new Date(), false,
				(String) new ServerRequest().fetch(query).getData());
		// Called for its side effect of setting the parsed status on item before it is inserted;
		// the returned detail is not used.
		HtmlParser.parseDetail(item);
		RequestStore.getInstance(context).insert(item);
		return item;
	}

	protected TrackedItem trackCluj() throws Exception {
		// Query and serial describe the same request: OCPI 12, office 12001, year 2026 and number
		// 1234 give "12001_1234_2026".
		return track("Popescu Ion", "o=12&b=12001&y=2026&a=1234", "12001_1234_2026", 1234);
	}

	protected TrackedItem trackIasi() throws Exception {
		return track("Ionescu Maria", "o=22&b=22001&y=2026&a=99", "22001_99_2026", 99);
	}

	protected TrackedItem trackArad() throws Exception {
		return track("Ardelean Ana", "o=2&b=2001&y=2025&a=77", "2001_77_2025", 77);
	}

	protected MainActivity startMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	protected void openList(MainActivity activity, int menuId) {
		((NavigationView) activity.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(menuId, 0);
		idle();
	}

	protected static void idle() {
		// Runs every task queued on the main looper, such as posted UI updates and callbacks
		// delivered back from background threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stored work behind a unique name, read off the main thread as Room wants. */
	protected static WorkSpec workSpec(String uniqueName) throws Exception {
		// get blocks until WorkManager has the list. Null is returned when nothing is stored under
		// the name.
		List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosForUniqueWork(uniqueName).get();
		if (infos.isEmpty()) {
			return null;
		}
		// Only the first work item under the name is read.
		String id = infos.get(0).getId().toString();
		return Executors.newSingleThreadExecutor().submit(
				() -> WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
	}

	/** Idles the main looper until the condition holds, while background threads work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds of idling, each followed by a 50 ms sleep, give about ten seconds before the
		// AssertionError.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not reached");
	}
}
