/*
 * Runs a project's download on its own thread. Mode 0 downloads every start URL and then may run a
 * link conversion pass, mode 1 runs only that single-worker pass, and other modes do nothing.
 * Progress, logging and worker slots all live on the shared Project.
 */
package velnobex;

/**
   Thread manager
 */
public final class DownloadWorker extends Thread {
    Project owner;
    int mode;
	
    public DownloadWorker(Project owner, int mode) {
	this.owner=owner;
	this.mode=mode;
    }

    public final void run() {
	switch(mode) {
	case 0:
	    downloadAll();
	    break;
	case 1:
	    runSingleThread();
	    break;
	}
    }
	
    /**
       Start downloading all files.
    */
    private void downloadAll() {
	int totalFiles=owner.options.getStartUrlCount();
	int maxThreads=Math.min(owner.options.getThreadCount(), 100);
	
	// If preparation fails the run ends here without calling finish.
	if(!owner.prepareDownload())
	    return;

	owner.appendLog(0, "");
	owner.notifyProgress(-1);
	owner.updateCounters();

	// Start URLs are handled one after another; for each, up to 100 workers are created, started
	// and all joined before the next URL begins.
	for(int i=0; i<totalFiles; i++) {
	    owner.currentIndex=i;
			
	    // An interrupt skips the remaining joins for this URL and moves on to the next one.
	    try {
		int j;
		for(j=0; j<maxThreads; j++)
		    owner.threads[j]=new WorkerThread(owner, 0, i, j);
		for(j=0; j<maxThreads; j++)
		    owner.threads[j].start();
		for(j=0; j<maxThreads; j++)
		    owner.threads[j].join();
		// Also waits on any thread held in the slots between the cap and the configured count.
		for(j=maxThreads; j<owner.options.getThreadCount(); j++)
		    if(owner.threads[j]!=null)
			owner.threads[j].join();
	    } catch(InterruptedException e) { }
	}

	owner.notifyProgress(-2);
	// 1 when the run finished without a stop request or error, 2 otherwise
	owner.appendLog(owner.isStopRequested() || owner.getStopReason()!=0 ? 2 : 1,"");
	owner.appendLog(3, "");

	// The link conversion pass runs only when canConvertLinks and showConvertLinks both allow it.
	if(owner.canConvertLinks() && owner.showConvertLinks()) 
	    runSingleThread();
		
	owner.finish();
    }

    private void runSingleThread() {
	try {
	    WorkerThread t=new WorkerThread(owner, 1, 0, 0);
	    t.start();
	    t.join();
	} catch(InterruptedException e) {}
    }
}
