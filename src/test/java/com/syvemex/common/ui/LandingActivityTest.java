/*
 * Checks where LandingActivity goes on start. With nothing stored it stays and shows its views,
 * while a stored parking access sends it on to ChooseGateActivity and finishes it. Each test
 * starts from TestSession's new-process state.
 */
package com.syvemex.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.util.SQLiteDB;
import com.syvemex.common.util.SQLiteDBTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @Before
    public void newProcess() throws Exception {
        TestSession.newProcess();
    }

    @Test
    public void showsTheLandingScreen() {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.H).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.F).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Y).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.y3)).getText().toString().startsWith("Ver. 1.0.0"));
        // No next activity means landing stays on screen when no access is stored.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void storedAccessMovesOnToChooseGate() {
        Context context = ApplicationProvider.getApplicationContext();
        // Stores access R1 through a new SQLiteDB on the application context before the activity
        // is built, so it is already present when landing starts.
        new SQLiteDB(context).insertOrUpdateParkingSpaceAccess(SQLiteDBTest.access("R1", "GarageNet"));
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseGateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
