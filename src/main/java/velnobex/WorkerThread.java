package velnobex;

/**
 * Runs one job task off the calling thread. taskType 0 downloads the item at itemIndex, 1 calls
 * convertLinks, and any other value does nothing.
 */
public final class WorkerThread extends Thread {
	Project job;
	int taskType;
	int mode;
	int itemIndex;
	
	public WorkerThread(Project job, int taskType, int index,
	                       int mode) {
		this.job = job;
		this.taskType = taskType;
		this.mode = mode;
		itemIndex = index;
	}
	
	public final void run() {
		switch(taskType) {
			case 0:
				dispatchItem();
			break;
			case 1:
				convertLinks();
			break;
		}
	}
	
	private void dispatchItem() {
		final String url = job.options.getStartUrl(itemIndex);
		// Only mode 0 marks the download as primary.
		final boolean primary = mode == 0;
		job.download(url, mode, primary);
	}
	
	private void convertLinks() {
                job.convertLinks();
		return;
	}
}
