/**
 * Stand-in for the old worker-thread helper (construct/start/interrupt/join; not
 * javax.swing.SwingWorker) that the program's image, movie and calibration code uses.
 * A subclass puts its work in construct(); start() runs it on a new thread.
 */
public abstract class SwingWorker {

	private final Thread thread;

	/** The work to do on the worker thread; what it returns is the result of the work. */
	public abstract Object construct();

	public SwingWorker() {
		thread = new Thread(new Runnable() {
			public void run() {
				construct();
			}
		}, "SwingWorker");
	}

	public void start() {
		thread.start();
	}

	/** Asks the work to stop: cuts short a sleep or wait, and sets the thread's interrupt flag. */
	public void interrupt() {
		thread.interrupt();
	}

	/** Waits until the work has returned (at once when it never started or it is the caller). */
	public void join() {
		if (Thread.currentThread() == thread) {
			return;
		}
		boolean interrupted = false;
		while (thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
