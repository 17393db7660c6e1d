// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.util;

import org.cougaar.core.service.SchedulerService;

/**
 * After start(), each trigger() asks for a run of the client trigger on a daemon thread of its
 * own, never the caller's. Runs are one at a time; requests made during a run give one more run.
 */
public class SyncTriggerModelImpl implements TriggerModel
{
    private Trigger _client;
    private boolean _pending = false;

    public SyncTriggerModelImpl(SchedulerService scheduler, Trigger client)
    {
        _client = client;
    }

    public void initialize() { }

    public void load() { }

    public void start()
    {
        Thread thread = new Thread(this::run, "trigger");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void trigger()
    {
        _pending = true;
        notifyAll();
    }

    private void run()
    {
        while (true)
        {
            synchronized (this)
            {
                try
                {
                    while (!_pending)
                        wait();
                }
                catch (InterruptedException e)
                {
                    return;
                }
                _pending = false;
            }
            try
            {
                _client.trigger();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }
    }
}
