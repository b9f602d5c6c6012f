/*
 * Builds and starts the main activity under Robolectric, with a Host that supplies the real
 * tracking service. It then prints the title, the text and visibility of each status view, whether
 * the start and stop buttons are enabled, and which activity the screen opened, if any.
 */
package ru.privirio.ogpstracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.privirio.ogpstracker.ui.OGPSTrackerActivity;

/**
 * Starts the app as its launcher would, in Robolectric as the host, and prints the main screen:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // Created before the activity so that the service's binder is registered before the
        // activity's setup runs.
        Host host = new Host();
        Activity main = Robolectric.buildActivity(OGPSTrackerActivity.class).setup().get();
        // Runs queued main-thread work and hands any startService intents made during setup to the
        // service.
        host.deliver();

        System.out.println("== " + main.getTitle() + " (" + main.getClass().getSimpleName() + ")");
        print(main, "event", R.id.eventNameTextView);
        print(main, "competitor", R.id.competitorNameTextView);
        print(main, "hint", R.id.infoTextView);
        print(main, "status", R.id.statusTextView);
        print(main, "last point", R.id.lastPointTextView);
        print(main, "uploaded / recorded", R.id.pointsTextView);
        System.out.println("status block: " + (main.findViewById(R.id.serviceInfoBlock).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("Start button: " + (main.findViewById(R.id.startButton).isEnabled() ? "enabled" : "disabled"));
        System.out.println("Stop button: " + (main.findViewById(R.id.stopButton).isEnabled() ? "enabled" : "disabled"));
        // Returns null when the screen started no activity; that case is printed as "nothing".
        Intent opened = shadowOf(main).getNextStartedActivity();
        System.out.println("opened: " + (opened == null ? "nothing" : opened.getComponent().getClassName()));
    }

    private static void print(Activity activity, String label, int id) {
        View view = activity.findViewById(id);
        // Each id passed in must be a TextView, or the cast throws ClassCastException.
        System.out.println(label + ": " + ((TextView) view).getText()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
    }
}
