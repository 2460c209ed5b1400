/*
 * Bridges a TaskResult into this completion source, as either a result or a failure.
 */
package messaging;

import concurrent.FailureHolder;

// Completes with a messaging token, or with the error that fetching it met.
public class TokenTask extends completion.TaskSource {
    public static void onComplete(TokenTask task, tasks.TaskResult result) {
        // Any value other than a FailureHolder, null included, is set as the token.
        if (result.value instanceof FailureHolder) {
            task.setException(((FailureHolder) result.value).cause);
        } else {
            task.set(result.value);
        }
    }
}
