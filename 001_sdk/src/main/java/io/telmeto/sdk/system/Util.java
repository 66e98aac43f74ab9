/*
 * Holds two Spring pools that are built and started the first time this class is used: a
 * one-thread scheduler for heartbeat tasks and a task executor whose sizes come from
 * CommSelfSettings. Each factory calls initialize before returning, so both pools accept work as
 * soon as the class is loaded.
 */
package io.telmeto.sdk.system;

import io.telmeto.sdk.selfConfig.CommSelfSettings;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class Util {

    // Worker Pool | Thread Pool

    public static final ThreadPoolTaskScheduler HEARTBEAT_WORKER = createHeartbeatWorker();
    /**
     * Follows ThreadPoolExecutor rules: once 16 threads are busy, tasks queue up to 262144, and
     * only a full queue lets the pool grow toward 32; beyond that, work is rejected.
     */
    public static final ThreadPoolTaskExecutor WORKER = createTaskExecutor();

    private static ThreadPoolTaskExecutor createTaskExecutor() {
        var executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(CommSelfSettings.WORKER_POOL_CORE_SIZE);
        executor.setMaxPoolSize(CommSelfSettings.WORKER_POOL_MAX_SIZE);
        executor.setQueueCapacity(CommSelfSettings.WORKER_POOL_QUEUE_CAPACITY);
        executor.setThreadNamePrefix("WebSocketExecutor-");
        // Must come after the setters; the underlying executor is created here with these values.
        executor.initialize();
        return executor;
    }

    private static ThreadPoolTaskScheduler createHeartbeatWorker() {
        var taskScheduler = new ThreadPoolTaskScheduler();
        // A single thread, so scheduled heartbeat tasks run one at a time and a long task delays
        // the next.
        taskScheduler.setPoolSize(1);
        taskScheduler.setThreadNamePrefix("HeartbeatWorker-");
        taskScheduler.initialize();
        return taskScheduler;
    }

}
