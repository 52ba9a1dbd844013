// Stands in for Firebase's Timestamp (shipped with firebase-firestore, not served): seconds and
// nanoseconds since the epoch, ordered by time.
package com.google.firebase;

public class Timestamp implements Comparable<Timestamp> {
    private final long seconds;
    private final int nanoseconds;

    public Timestamp(long seconds, int nanoseconds) {
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    public long getSeconds() {
        return seconds;
    }

    @Override
    public int compareTo(Timestamp o) {
        return seconds != o.seconds ? Long.compare(seconds, o.seconds) : Integer.compare(nanoseconds, o.nanoseconds);
    }
}
