/*
 * Creates a one-thread executor whose queue holds one task. A new submission while a task waits
 * evicts the waiting task instead of being rejected.
 */
package local.tvmorph.tv;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class CatalogWriteQueue {
    static ExecutorService create() {
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    }
}
