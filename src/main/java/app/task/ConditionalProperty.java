/*
 * Pairs an app id with one name/value entry; LocalDatabase's conditional_properties table keys
 * such rows by app id and name.
 */
package app.task;

import java.util.Map;

// A user property (name and value) of an app, set under a condition.
public class ConditionalProperty {
    public final String appId;
    public final Map.Entry<String, Object> property;

    public ConditionalProperty(String appId, Map.Entry<String, Object> property) {
        this.appId = appId;
        this.property = property;
    }
}
