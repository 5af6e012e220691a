/*
 * Stand-in for org.apache.mina.filter.executor.ExecutorExecutor, an addition that the server's maker bundled into
 * its copy of MINA (not in the released mina-core 1.0.10): a java.util.concurrent Executor seen as the backport
 * Executor that MINA 1.0's ExecutorFilter and acceptors take.
 */
package org.apache.mina.filter.executor;

public class ExecutorExecutor implements edu.emory.mathcs.backport.java.util.concurrent.Executor
{
	private java.util.concurrent.Executor executor = null;

	public ExecutorExecutor(java.util.concurrent.Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
