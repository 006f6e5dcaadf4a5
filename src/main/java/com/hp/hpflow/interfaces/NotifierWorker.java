package com.hp.hpflow.interfaces;

/**
 * Interface for code that sends an event from one object to other objects.   This may be used in a thread
 * @param <Target> type of object that is being notified of an event.
 * 
 */
public interface NotifierWorker<Target> {

	void Notify(Target p);
}
