/*
 * Reports whether a non-empty preview key is stored in the core's preferences, and whether it
 * should be cleared because the app id is not the configured debug app.
 */
package preview;

import app.task.MeasurementCore;

// A preview key is kept while the app is the debug app.
public class PreviewSettings {
    public final MeasurementCore core;

    public PreviewSettings(MeasurementCore core) {
        this.core = core;
    }

    public boolean hasOverride() {
        String key = core.preferences.previewKey.get();
        return key != null && !key.isEmpty();
    }

    public boolean shouldClear() {
        return !core.utils.isDebugApp(core.getIdentity().getAppId(), core.config.debugApp);
    }
}
