/**
 * Implemented by types that accept a TimingProfiler for recording their timings.
 */
public interface Timeable {
    void addTimingProfiler(TimingProfiler tp);
}
