package clock;

// The clock of System.currentTimeMillis().
public final class WallClock {
}
