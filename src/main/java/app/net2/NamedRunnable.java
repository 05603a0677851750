/*
 * Runs execute with the current thread renamed to a name formatted from the constructor's
 * arguments, and restores the previous name in finally even when execute throws.
 */
package app.net2;

public abstract class NamedRunnable implements Runnable
{
	protected final String name;

	public NamedRunnable(String format, Object... args)
	{
		this.name= String.format(format, args);
	}

	@Override
	public final void run()
	{
		String oldName= Thread.currentThread().getName();
		Thread.currentThread().setName(name);
		try
		{
			execute();
		}
		finally
		{
			Thread.currentThread().setName(oldName);
		}
	}

	protected abstract void execute();
}
