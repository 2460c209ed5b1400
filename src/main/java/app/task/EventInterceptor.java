package app.task;

// What the app installs to see events before they are logged.
public interface EventInterceptor {
}
