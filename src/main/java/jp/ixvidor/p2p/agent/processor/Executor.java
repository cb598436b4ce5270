/*
 * Runs submitted Runnables on one fixed thread pool and one Timer. Both are shared by all live
 * Executor instances, created by the first, and torn down when the last calls shutdown. Each
 * instance keeps its own waiting and running queues guarded by _sync. Every task completion calls
 * _execute again, which starts whatever can now run and wakes awaitTerminated. Timed submissions
 * fire on the Timer, which hands each due task back to the waiting queue.
 */
package jp.ixvidor.p2p.agent.processor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import jp.ixvidor.util.PropertyUtil;

import org.apache.log4j.Logger;

public class Executor {
    private static final Logger _LOGGER = Logger.getLogger(Executor.class);
    
    public static final String KEY_THREAD_COUNT = Executor.class.getName() + ".THREAD_COUNT";
    public static final int DEFAULT_THREAD_COUNT = 16;
    
    private static ExecutorService _EXECUTOR = null;
    private static Timer _TIMER = null;
    /**
     * Live instances; the shared pool and timer exist while this list is non-empty.
     */
    private static LinkedList<Executor> _REFFERENCES = new LinkedList<Executor>();
    
    private LinkedList<ExecuteTask> _waitingTasks = new LinkedList<ExecuteTask>();
    private LinkedList<ExecuteTask> _runningTasks = new LinkedList<ExecuteTask>();
    private LinkedList<SubmitTimerTask> _timerTasks = new LinkedList<SubmitTimerTask>();
    private Object _sync = new Object();
    
    public Executor() {
        _init(this);
    }
    
    public void submit(Runnable process) {
        _submit(new ExecuteTask(process));
    }
    
    private void _submit(ExecuteTask task) {
        synchronized (_sync) {
            _waitingTasks.addLast(task);
        }
        
        _execute();
    }
    
    /**
     * interval is both the first delay and, when iterate is true, the period. The same ExecuteTask
     * is queued on each firing until cancelTimer.
     */
    public void submit(Runnable process, long interval, boolean iterate) {
        SubmitTimerTask timer_task = new SubmitTimerTask(new ExecuteTask(process));
        
        synchronized (_sync) {
            _timerTasks.addLast(timer_task);
            
            if (iterate) {
                _TIMER.schedule(timer_task, interval, interval);
            }
            else {
                _TIMER.schedule(timer_task, interval);
            }
        }
    }
    
    public void insertSyncPoint() {
        // a null entry marks a sync point: later tasks wait until all running tasks have finished
        synchronized (_sync) {
            _waitingTasks.addLast(null);
        }
        
        _execute();
    }
    
    public void cancelTimer() {
        synchronized (_sync) {
            for (SubmitTimerTask task : _timerTasks) {
                task.cancel();
            }
            
            _timerTasks.clear();
        }
    }
    
    /**
     * Each _execute pass notifies _sync, so the wait ends once both queues drain. An interrupt is
     * logged and waiting continues until the deadline.
     */
    public boolean awaitTerminated(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        
        synchronized (_sync) {
            while (!_waitingTasks.isEmpty() || !_runningTasks.isEmpty()) {
                long interval = end - System.currentTimeMillis();
                
                if (interval <= 0) {
                    return false;
                }
                
                try {
                    _sync.wait(interval);
                }
                catch (InterruptedException ex) {
                    _LOGGER.error(ex.getMessage(), ex);
                }
            }
            
            return true;
        }
    }
    
    public void shutdown() {
        synchronized (_sync) {
            // Running tasks are cancelled with interrupt, and both queues are emptied before this
            // instance's share of the pool is released.
            for (ExecuteTask task : _runningTasks) {
                task.cancel();
            }
            
            _waitingTasks.clear();
            _runningTasks.clear();
        }
        
        _release(this);  
    }

    private void _execute() {
        synchronized (_sync) {
            // Finished tasks are pruned first so a sync point can be passed once they are gone.
            Iterator<ExecuteTask> it = _runningTasks.iterator();
            
            while (it.hasNext()) {
                if (it.next().isTerminated()) {
                    it.remove();
                }
            }
            
            // Example: with [A, null, B] queued and nothing running, A starts and the sync point
            // stops the loop. When A ends, its run calls this method, which prunes A, drops the
            // sync point and starts B.
            while (!_waitingTasks.isEmpty()) {
                ExecuteTask task = _waitingTasks.getFirst();
                
                // stop at a sync point while tasks are still running
                if ((task == null) && (!_runningTasks.isEmpty())) {
                    break;
                }
                
                if (task != null) {
                    _waitingTasks.removeFirst();
                    _runningTasks.addLast(task);
                    
                    task.execute(_EXECUTOR);
                }
                else {
                    _waitingTasks.removeFirst();
                }
            }
            
            _sync.notifyAll();
        }
    }

    private static synchronized void _init(Executor executor) {
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("get executor:[refference=" + _REFFERENCES.size() + "->" + (_REFFERENCES.size() + 1) + "]");   
        }
        
        if (_EXECUTOR == null) {
            // Read only when the pool is created, via KEY_THREAD_COUNT with DEFAULT_THREAD_COUNT,
            // 16, as the default argument.
            int thread_count = PropertyUtil.getSystemInt(KEY_THREAD_COUNT, DEFAULT_THREAD_COUNT);
            
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug("create executor");
            }
            
            _EXECUTOR = Executors.newFixedThreadPool(thread_count, new ProcessorThreadFactory());
            _TIMER = new Timer(Executor.class.getSimpleName() + ".TIMER");
        }
        
        _REFFERENCES.addLast(executor);
    }    
    
    private static synchronized void _release(Executor executor) {
        Iterator<Executor> it = _REFFERENCES.iterator();
        
        while (it.hasNext()) {
            if (it.next() == executor) {
                it.remove();
            }
        }
        
        if (_LOGGER.isDebugEnabled()) {
            _LOGGER.debug("release executor:[refference=" + (_REFFERENCES.size() + 1) + "->" + _REFFERENCES.size() + "]");   
        }
        
        // Only releasing the last instance stops the pool, interrupting its threads, and cancels
        // the timer; the next new Executor creates fresh ones.
        if (_REFFERENCES.isEmpty() && (_EXECUTOR != null) && (_TIMER != null)) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug("shutdown executor");
            }
            
            _EXECUTOR.shutdownNow();
            _EXECUTOR = null;
            
            _TIMER.cancel();
            _TIMER = null;
        }
    }
    
    public static synchronized int getRefferenceCount() {
        return _REFFERENCES.size();
    }
    
    private class ExecuteTask implements Runnable {
        private Runnable _process = null;
        private Future<?> _future = null;
        private Object _sync = new Object();
        
        public ExecuteTask(Runnable process) {
            _process = process;
        }
        
        /**
         * Returns false without submitting while an earlier submission of this task is still
         * pending or running.
         */
        public boolean execute(ExecutorService executor) {
            synchronized (_sync) {
                if (_future != null) {
                    return false;
                }
                
                _future = executor.submit(this);
                return true;
            }
        }
        
        public void cancel() {
            synchronized (_sync) {
                if (_future != null) {
                    _future.cancel(true);
                }
            }
        }
        
        public boolean isTerminated() {
            synchronized (_sync) {
                // run clears _future when it ends, so null means finished. The same task can then
                // be submitted again, which repeating timer tasks rely on.
                return (_future == null);
            }
        }

        @Override
        public void run() {
            // A task that throws still ends here, so it never stays running.
            try {
                _process.run();
            }
            finally {
                synchronized (_sync) {
                    _future = null;
                }
                
                // Calling _execute after clearing _future lets the queue advance past a sync point
                // and wakes awaitTerminated.
                _execute();
            }
        }
    }
    
    private class SubmitTimerTask extends TimerTask {
        private ExecuteTask _task = null;
        
        public SubmitTimerTask(ExecuteTask task) {
            _task = task;
        }
        
        @Override
        public void run() {
            // Each firing requeues the wrapped task instead of running it on the timer thread.
            _submit(_task);
        }
    }
    
    private static class ProcessorThreadFactory implements ThreadFactory {
        private int _index = 1;
        
        public synchronized Thread newThread(Runnable runnable) {
            // Threads are numbered per factory, e.g. the first is named Executor.THREAD#001.
            return new Thread(runnable, String.format("%s.THREAD#%03d", 
                    Executor.class.getSimpleName(), _index++));
        }
    }
}
