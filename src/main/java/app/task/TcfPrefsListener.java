/*
 * Listens for SharedPreferences changes. For any key starting with IABTCF_, it asks the event
 * manager's tcfTask to run after 500 ms.
 */
package app.task;

import android.content.SharedPreferences;

// A change of an IAB TCF key schedules the TCF refresh.
public class TcfPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final EventManager manager;

    public TcfPrefsListener(EventManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The null check comes first, so a change reported with a null key does not throw.
        if (key != null && key.startsWith("IABTCF_")) {
            manager.tcfTask.schedule(500);
        }
    }
}
