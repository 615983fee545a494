/*
 * Runs the game as a MIDlet. The first startApp builds a full-screen Clock canvas, shows it and
 * starts a thread on run. That thread initialises the canvas once, then loops each frame: it
 * refreshes the canvas, updates its engine and repaints, until the static running flag drops.
 * pauseGame and resumeGame toggle paused and add each paused span to pausedTotal, so the engine
 * clock skips pauses. destroyApp and the end of the loop coordinate through running, threadDone
 * and destroyRequested.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.Clock;
import unnamed.Session;
import unnamed.Tuning;

public class SDKMIDlet extends MIDlet implements Runnable {

	protected void startApp() {
        if ((canvas == null) ){
        	 BitmapFont.setMidlet(this); 
             canvas = new Clock();
             canvas.setFullScreenMode(true);
             
             Display.getDisplay(this).setCurrent(canvas);
             screenWidth = canvas.getWidth();
             screenHeight = canvas.getHeight();
 
             new Thread(this).start();
        } else{
        	 //unpause only if the game was paused
        	 resumeGame();
        }
    }

    /** Unpauses the game */
    public final void resumeGame(){
        if(paused){
            // Adds this pause's length to the total that run subtracts from wall time. For
            // example, a pause from 10000 ms to 13000 ms adds 3000.
            pausedTotal += System.currentTimeMillis() - pauseStart;
            Clock.reset(0);
        	canvas.engine.resume();
            
            paused = false;
        }
    }
  
    public final void pauseGame(){
        if(!paused){
            pauseStart = System.currentTimeMillis();
            
            if(canvas.engine != null)
            	canvas.engine.pause();

            paused = true;

            Session.getInstance().releaseCurrent();
        }
    }
    
    public static SDKMIDlet instance;

    public SDKMIDlet(){
        instance = this;
    }

    public static String getProperty( String key ) {
        return instance.getAppProperty( key );
    }

    public static boolean isActive(){
        return running;
    }
    
    private Clock canvas = null;
    private int screenWidth;
    private int screenHeight;
	private long startTime = System.currentTimeMillis();
	public long pausedTotal = 0L;
	
	private short mode;
	private long lastFrameTime = 0L;
	
	public static final long frameInterval = 1000 / Tuning.getTempo() * 50L;
	
	long elapsedMs = 0;
	public boolean paused = false;
	private long pauseStart = 0;

    private boolean started = false;
    protected void destroyApp( boolean unconditional ) {
        // If the loop ended by itself, running is already false and the wait is skipped. Otherwise
        // this stops the loop and spins until run has shut the engine down and set threadDone.
        if ( canvas != null && running ) {
            running = false;
            destroyRequested = true;
			
			//waits for the run thread to finish
			while ( !threadDone ) {
				Thread.yield();
			}
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
        if ( canvas != null ) {
            pauseGame();
        }
    }

	public static void exit()
	{
		running = false;
	}

    private static volatile boolean running = false;
    private volatile boolean threadDone = false;
    private boolean destroyRequested = false;
	
	private static String lastValue = null;
	
	 public void run() {
		    // started keeps initialisation to one pass. running is set only after canvas.init
		    // returns, so isActive stays false during init.
		    if (!started) {
	            started = true;

	            canvas.init();

	            running = true;

	    	    threadDone = false;
	            destroyRequested = false;
	        }

		   while(running){
		    	// While paused, the thread only polls every 500 ms, with no update or paint.
		    	if(paused){
		    		try{
		    			Thread.sleep(500);
		    			continue;
		    		} catch (Exception e) {
		    			continue;
		    		}
	    		} 
			   
			   final long now = System.currentTimeMillis();
			   final long nextFrameTime = now + 1000 / Tuning.getTempo();

			   if( canvas.getWidth() != screenWidth || canvas.getHeight() != screenHeight ) {
		        	screenWidth = canvas.getWidth();
		            screenHeight = canvas.getHeight();
		        }                    
			   canvas.refresh();

		       try {
				    // The engine gets wall time minus total paused time. Any exception from update
				    // is discarded so the loop keeps going.
				    canvas.engine.update( now - pausedTotal );
		       } catch ( Exception e ) {
		       } 

		       canvas.repaint();
		       canvas.serviceRepaints();

		       // Sleeps for the rest of the 1000 / tempo ms frame budget, at least 1 ms. With a
		       // tempo of 20 and a 60 ms frame, sleepy is -10 and the sleep is 1 ms.
		       long sleepy = nextFrameTime - System.currentTimeMillis();
			   try {
				   Thread.sleep(sleepy < 1 ? 1 : sleepy);
			   } catch ( InterruptedException ex ) {
			   }
		   }
		   
			canvas.engine.shutdown();
			threadDone = true;
			// Only a loop stopped through exit(), not through destroyApp, makes the thread destroy
			// the MIDlet itself.
			if(!destroyRequested)
				destroyApp(false);
	   }
}
