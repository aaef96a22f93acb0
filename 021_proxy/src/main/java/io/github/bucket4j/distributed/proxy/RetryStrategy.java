package io.github.bucket4j.distributed.proxy;

/**
 * Strategy for making retry decisions.
 */
@FunctionalInterface
public interface RetryStrategy {
    
    /**
     * Determine if an operation should be retried based on the current attempt.
     * 
     * @param metadata information about the retry attempt
     * @return retry decision
     */
    RetryDecision shouldRetry(RetryMetadata metadata);
    
    /**
     * Metadata about a retry attempt.
     */
    class RetryMetadata {
        private final int attemptNumber;
        private final Object bucketKey;
        private final long startTimeNanos;
        private final long currentTimeNanos;
        
        /**
         * Stores arguments as given; nothing here checks the attempt number, the key or the
         * ordering of the times.
         */
        public RetryMetadata(int attemptNumber, Object bucketKey, long startTimeNanos, long currentTimeNanos) {
            this.attemptNumber = attemptNumber;
            this.bucketKey = bucketKey;
            this.startTimeNanos = startTimeNanos;
            this.currentTimeNanos = currentTimeNanos;
        }
        
        public int getAttemptNumber() { return attemptNumber; }
        public Object getBucketKey() { return bucketKey; }
        public long getStartTimeNanos() { return startTimeNanos; }
        public long getCurrentTimeNanos() { return currentTimeNanos; }
        /**
         * Plain difference of the two stored readings, e.g. start 1000 and current 4500 give 3500;
         * negative if current precedes start.
         */
        public long getElapsedTimeNanos() { return currentTimeNanos - startTimeNanos; }
    }
}
