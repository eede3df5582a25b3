package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's scheduler: sync tasks run as the server is told to tick (stubs/, not the real API). */
public class BukkitScheduler {
	private static final class Task {
		final Plugin plugin;
		final Runnable runnable;
		final long period;
		long nextTick;

		Task(Plugin plugin, Runnable runnable, long nextTick, long period) {
			this.plugin = plugin;
			this.runnable = runnable;
			this.nextTick = nextTick;
			this.period = period;
		}
	}

	private final Map<Integer, Task> tasks = new LinkedHashMap<>();
	private int lastId;
	private long currentTick;

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		return scheduleSyncRepeatingTask(plugin, task, delay, 0);
	}

	/** A period of 0 runs the task once. */
	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		tasks.put(++lastId, new Task(plugin, task, currentTick + Math.max(delay, 1), period));
		return lastId;
	}

	public void cancelTask(int taskId) {
		tasks.remove(taskId);
	}

	public void cancelTasks(Plugin plugin) {
		tasks.values().removeIf(task -> task.plugin == plugin);
	}

	/** Advances one tick and runs the tasks that are due and still scheduled. */
	public void tick() {
		currentTick++;
		for (Map.Entry<Integer, Task> entry : new ArrayList<>(tasks.entrySet())) {
			Task task = entry.getValue();
			if (task.nextTick <= currentTick && tasks.get(entry.getKey()) == task) {
				if (task.period > 0) {
					task.nextTick += task.period;
				} else {
					tasks.remove(entry.getKey());
				}
				task.runnable.run();
			}
		}
	}
}
