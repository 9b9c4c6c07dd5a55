/*
 * Runs a Runnable on its own java.util.Timer thread every rate milliseconds, starting at once,
 * until stop cancels both the task and its timer.
 */
import java.util.Timer;
import java.util.TimerTask;

public final class PeriodicTask extends TimerTask
{
	// Members

	private Runnable task;
	private Timer timer;

	// Constructors

	public PeriodicTask(Runnable task, int rate)
    {
		this.task = task;

		timer = new Timer();
		timer.schedule(this, 0, rate);
	}
	
	// Methods

	public final void run()
	{
		task.run();
	}
	
	public final void stop()
	{
		if (timer == null)
			return;
			
		cancel();		// Stop the TimerTask
		timer.cancel();
		timer = null;
	}
}
