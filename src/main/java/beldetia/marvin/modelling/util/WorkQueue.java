/*
 * Holds CallbackIface tasks in FIFO order and runs them all through invokeWorks, either inline or
 * on WorkerThreads that each pull tasks through the synchronized getNextWork until the queue is
 * empty. While a run is in progress, state stays 1, which blocks addWork and a second invokeWorks.
 * Tasks must be queued first.
 */
package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

import java.util.LinkedList;

public class WorkQueue{

    /* The queue of this work item */
    private LinkedList queue = new LinkedList();

    private int wtc = 0;

    /* identifies the current status */
    private int state = 0;

    public WorkQueue(int wtc){
        this.wtc = wtc;
    }

    public WorkQueue(){
    }


    synchronized CallbackIface getNextWork(){
        if (queue.isEmpty()) {
            return null;
        }
        return (CallbackIface)queue.removeFirst();
    }

    public void addWork(CallbackIface endCall){
        if (state == 1){
            System.err.println("ERROR: Work cannot be added while worker threads running");
            return;
        }
        queue.addLast(endCall);
    }

    public void invokeWorks(int th){
        if (state == 1){
            System.err.println("ERROR: Worker threads already running.");
            return;
        }
        // With no threads requested, each task runs on the caller's thread with null arguments.
        if (th <= 0){
            state = 1;
            CallbackIface cb;
            while(!queue.isEmpty()){
                cb = (CallbackIface)queue.removeFirst();
                cb.callback(null, null);
            }
            state = 0;
        } else {
            state = 1;
            Thread[] works = new Thread[th];
            for(int i = 0; i < th; i++){
                works[i] = new WorkerThread(this);
                works[i].start();
            }

            for(int i = 0; i < th; i++){
                try{
                works[i].join();
                } catch (InterruptedException ie){ System.err.println("InterruptedException caught."); i--; }
            }
            state = 0;
        }
    }


}
