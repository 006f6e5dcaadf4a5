/*
 * Keeps a list of targets and fans each notification out to them: notify posts one Runnable per
 * target to the application handler, so each worker.Notify call runs later on that handler's
 * thread, not inside notify.
 */
package com.hp.hpflow;

import android.os.Handler;

import com.hp.hpflow.interfaces.NotifierWorker;

import java.util.ArrayList;

public class Notifier<Target>
{
	private static final ALog log = new ALog("notify", false);
	private final ArrayList<Target> targets = new ArrayList<Target>();
	private final long totalCalls = 0;
	private final String name;
	
	public Notifier(String name)
	{
		this.name = name;
	}
	
	public void add(Target target)
	{
		// Null targets are dropped; duplicates are kept, so a target added twice is notified
		// twice.
		if (target != null) {
			targets.add(target);
		}
	}

	public boolean remove(Target target)
	{
		if (target != null) {		
			return targets.remove(target);
		}
		return false;
	}

	public void notify(NotifierWorker<Target> worker)
	{
		// we could do other tasks here that might be common across all
		// incoming requests to notify something happened...
		Handler h = AppContext.getAppContext().getHandler();
		for (final Target item : targets) {
			h.post(new Runnable() {
				@Override
				public void run()
				{
					worker.Notify(item);
				}});
		}
	}
	
	public int getCount()
	{
		return targets.size();
	}
}
