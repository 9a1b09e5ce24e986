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
			Context c= s.genctx;	// The service may end its connection meanwhile
				if( s.doing !=Service.DOING_RNEXT || c ==null) continue;
				if( time -c.lastread > timeout)
					try { c.sock.close(); } catch( Exception e) {}	/// This assumes blocking reads implicitly 'wait' when no data is available
			}
			Thread.sleep(1000);
		} catch( Exception e) { e.printStackTrace(); }
	}
}
