package com.cydatec.tauron;

/// Tauron: Control for Idle timouts
///
public class IdleRunner implements Runnable
{
	Tauron tau;
	long timeout;
	Thread runner;
	
	public IdleRunner( Tauron atau, long mytimeout)
	{
		tau= atau;
		timeout= mytimeout;
		runner= new Thread( this);
		runner.start();
	}
	
	public void run()
	{
		// An exception ends only the current pass. Passes repeat every second, so closing may lag
		// the timeout by up to a second.
		for(;;) try {
			long time= System.currentTimeMillis();
			for( int f= 0; f<tau.actvpool.size(); ++f)
			{
			Service s= (Service) tau.actvpool.elementAt( f);
				if( s.doing !=9) continue;
				if( time -s.genctx.lastread > timeout)
					try { s.genctx.sock.close(); } catch( Exception e) {}	/// This assumes blocking reads implicitly 'wait' when no data is available
			}
			Thread.sleep(1000);
		} catch( Exception e) { e.printStackTrace(); }
	}
}
