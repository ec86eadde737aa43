package com.selnolor.rgitracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class MainActivityTest extends AppTestBase {

	@Test
	public void firstStartShowsActiveListOpensDrawerAndSchedulesCheck() throws Exception {
		trackCluj();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		NavigationView nav = activity.findViewById(R.id.navigation_drawer);
		assertTrue(nav.getMenu().findItem(R.id.menu_curr_trackings).isChecked());
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());

		List<WorkInfo> delayed = WorkManager.getInstance().getWorkInfosForUniqueWork("rgitracker.delay.check").get();
		assertEquals(WorkInfo.State.ENQUEUED, delayed.get(0).getState());
	}
}
