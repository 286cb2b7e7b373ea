/* Stand-in for the Paper server API (not the real server): tasks run on the main thread when enough ticks have passed. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    /** A delay below one tick runs on the next tick. */
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1, delay), task));
    }

    /** Lets ticks pass, running each task when its tick comes, in the order scheduled. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (task.due() <= currentTick) {
                    tasks.remove(task);
                    task.runnable().run();
                }
            }
        }
    }

    private record Task(long due, Runnable runnable) {
    }
}
