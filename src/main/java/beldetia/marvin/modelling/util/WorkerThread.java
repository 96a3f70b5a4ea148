package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

/**
 * A worker thread which extracts worker tasks from the corresponding WorkQueue
 * and executes them.
 */
class WorkerThread extends Thread{
   private final WorkQueue   queue;

   /**
    * Construct a new worker thread for the corresponding Workqueue
    */
   WorkerThread(WorkQueue queue){
     this.queue = queue;
   }

    /**
     * The run method of the thread, invoke tasks
     */
    @Override public void run(){
        CallbackIface cbi;
        // Stops as soon as the queue is empty. Every task is called with two null arguments.
        while((cbi = queue.getNextWork()) != null) {
            cbi.callback(null, null);
        }
    }
}
