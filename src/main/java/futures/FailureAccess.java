package futures;

// A future whose stored failure can be read without get().
public interface FailureAccess {
}
