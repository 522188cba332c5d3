package com.brisabex.realityvision.android;

import android.os.ConditionVariable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Runs tasks on a separate thread and can pause and resume execution as necessary.
 */
public final class ServiceQueue 
{
	private static Logger log = Logger.getLogger(ServiceQueue.class.getName());
	
	private volatile boolean shutdown;
	private volatile boolean paused;
	private ExecutorService executor;	
	private ConcurrentLinkedQueue<Task> queue = new ConcurrentLinkedQueue<Task>();
	private ConditionVariable itemAvailableEvent = new ConditionVariable();
	
	public ServiceQueue()
	{
		// create dedicated thread to handle the queue
		executor = Executors.newSingleThreadExecutor();
		executor.execute(new RunLoop());
	}

	private class Task
	{
		Runnable runnable;
		int executionCount;
		int maxExecuteAttempts;
		Object id;
	}
	
	/**
	 * The loop will consume the next available item in the queue and execute it.
	 * If the queue is empty or the queue is set to on hold, the loop will block
	 * on the itemAvailableEvent event until work is added to the queue or until
	 * the work is enabled. 
	 */
	private class RunLoop implements Runnable
	{
		public void run() 
		{
			while(!shutdown)
			{
				// peek rather than poll: the head stays queued until it succeeds or runs out of
				// attempts, so a failing task is retried at once and holds back the tasks behind
				// it.
				Task t = paused ? null : queue.peek();
			
				// queue is empty or paused, wait until work becomes available
				if (t == null)
				{
					log.fine("service queue wait");
					itemAvailableEvent.block();
					log.fine("service queue unblocked");

					// check shutdown
					if (shutdown)
					{
						log.info("service queue shutdown with " + queue.size() + " remaining elements");
						queue.clear();
						return;
					}
					
					// if queue is still empty or paused, move on 
					t = paused ? null : queue.peek();
				}

				if (t != null)
				{
					boolean remove = false;
					
					try
					{
						log.fine("service queue run task");
						
						t.runnable.run();
						remove = true;
						
						log.fine("service queue task ran ok");
					}
					catch (Exception e)
					{			
						// increase running count on exception
						t.executionCount++;
						
						e.printStackTrace();
						log.warning("error in task: " + e.toString());
					}
					
					// check if max tries was reached
					if (t.executionCount >= t.maxExecuteAttempts)
					{
						log.warning("attempt count exceeded in task " + t.runnable);
						remove = true;
					}
					
					// if an item should be removed from the queue, reset the event and remove it
					if (remove)
					{
						log.fine("service queue remove item");
						// Closing before removal lets the loop block once the queue drains; submit
						// reopens the event after offering. A submit with the same id may have
						// removed t already, so t itself is removed, not the head.
						itemAvailableEvent.close();
						queue.remove(t);
					}
				}
				else
				{
					itemAvailableEvent.close();
				}
			}
		}
	}

	/**
	 * Submits a task to the queue, replacing any queued tasks with the same id.
	 * @param id Identifier of the task.
	 * @param task Task to queue.
	 * @param attempts maximum number of attempts the run loop will
	 * run the task.
	 */

	public void submit(Object id, Runnable task, int attempts)
	{
		if (shutdown)
		{
			throw new IllegalStateException("queue shutdown");
		}
		
		if (task == null)
		{
			throw new IllegalArgumentException("task was null");
		}
		
		// create task
		Task t = new Task();
		t.runnable = task;
		t.maxExecuteAttempts = attempts;
		t.id = id;
		
		// find any tasks matching item and queue for deletion
		List<Task> remove = new ArrayList<Task>();
		
		for (Iterator<Task> iterator = queue.iterator(); iterator.hasNext();)
		{
			Task qt = iterator.next();

			// A task with a null id never replaces another.
			if (qt.id != null && qt.id.equals(t.id))
			{
				log.info("discard task: " + id);
				remove.add(qt);
			}
		}

		// remove the tasks matching the tag
		
		for (Iterator<Task> iterator = remove.iterator(); iterator.hasNext();)
		{
			Task rt = iterator.next();
			queue.remove(rt);
		}
	
		// add new task and unblock loop
		queue.offer(t);	
		itemAvailableEvent.open();
	}

	/**
	 * Pauses execution.
	 */
	public void pause()
	{
		paused = true;
		itemAvailableEvent.close();
	}

	/**
	 * Resumes execution.
	 */
	public void resume()
	{
		paused = false;
		itemAvailableEvent.open();
	}
	
	/** Shuts down the queue. */
	public void shutdown()
	{
		// Opening wakes a loop waiting on an empty queue so it sees the flag and discards the
		// remaining tasks.
		shutdown = true;
		itemAvailableEvent.open();
		executor.shutdown();
	}
}
