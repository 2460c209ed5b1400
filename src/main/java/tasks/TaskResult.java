package tasks;

// A finished task: its value, or a FailureHolder with its error.
public class TaskResult extends completion.TaskSource {
}
