/* Stand-in of Bukkit's scheduler: asynchronous tasks get a thread of their own, other tasks wait in the queue of
   the server's main thread. */
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        // The task runs only when something calls runNext; this returns nothing, where Bukkit
        // returns a BukkitTask.
        mainThread.add(task);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs the next main-thread task on the calling thread, waiting for it at most the given time; false if none came. */
    public boolean runNext(long millis) throws InterruptedException {
        Runnable task = mainThread.poll(millis, TimeUnit.MILLISECONDS);
        if (task == null) return false;
        task.run();
        return true;
    }
}
