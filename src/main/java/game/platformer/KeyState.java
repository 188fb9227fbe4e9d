/*
 * Runs a frame loop on its own thread that repaints the Draw canvas at a set interval, passes any
 * pending key code to it each frame, and counts a minutes-and-seconds timer down from measured
 * wall-clock time. The constructor starts the thread at once. setTimer loads the countdown and
 * resets the time references that the loop subtracts from. Other code pauses the loop through
 * paused and changes the frame length through interval. The static fields remaining, ticks and
 * tempo are shared with the rest of the game.
 */
package game.platformer;

public class KeyState extends Thread{

    public static int tempo = 40;
    private Draw canvas;
    public volatile boolean running, paused;
    public int interval, sleepMs;
    public boolean counting;
    public int minutes = 0, seconds = 0, startSeconds = 0;
    
    public static int remaining = 0;
    public static long frameCount = 0;
    public long elapsedMs = 0, lastTime = 0, lagMs = 0;
    
    public static int pendingKey = 0;
    public boolean finished = false, suspended = false;
    
    public static int ticks = 25,
     lastTicks = 25;
    
    
    
    public KeyState(Draw screen, int interval) {
        canvas = screen;
        this.interval = interval;
        
        sleepMs = 0;
        counting = true;
        running = true;
        paused = false;
        
        ticks = 0;
        lastTicks = 0;
        remaining = 0;
        frameCount = 0;
        
        // Called last, so the loop starts with every field already set.
        start();
    }
    
    
    public void setTimer(
            int minutesValue, int secondsValue
    ) {
        ticks = 0;
        lastTicks = 0;
        
        // A full second must pass before the first decrement.
        elapsedMs = 1000;
        seconds = secondsValue;
        minutes = minutesValue;
        // Total seconds: 2 minutes and 30 seconds gives 150. startSeconds keeps this starting
        // value.
        remaining = (minutesValue*60) + secondsValue;
        startSeconds = remaining;
        
        lastTime = System.currentTimeMillis();
        lagMs = System.currentTimeMillis();
    }
    public void run(){
        while(running) {
            // Spins with yield instead of sleeping, so the loop resumes as soon as paused is
            // cleared.
            while(paused)
            {
                Thread.yield();
            }
            
            canvas.repaint();
            
            if(frameCount < Long.MAX_VALUE - 1){
                ++frameCount;
            }else{
                frameCount = 0;
            }

            
            ++ticks;
            
            
    
            if(pendingKey != 0)
                canvas.processKey(pendingKey);
    
            // Both become the negated time since they were last set.
            lastTime -= System.currentTimeMillis();
            lagMs -= System.currentTimeMillis();
            
            
            
            // lastTime now holds minus the whole previous frame, sleep included, so elapsedMs
            // falls by real time. When it drops below zero, one second has passed.
            if(counting) {
                elapsedMs += lastTime;
                if(elapsedMs < 0) {
                    elapsedMs = 1000;
                    
                    seconds--;
                    remaining--;
                    
                    lastTicks = ticks;
                    
                    // ticks counts the frames in the second that just ended. At 40 ms per frame
                    // that is 25, and a count off by more than one resets tempo to 40.
                    if( Math.abs(ticks - 25) > 1 ){
                        tempo = 40;
                    }
                    
                    ticks = 0;
                    
                    if(seconds < 0) {
                        seconds += 60;
                        minutes--;
                        
                    }
                }
                
            }
            // lagMs holds minus the work time since the last sleep, so the sleep fills the rest of
            // the interval. With interval 40 and 10 ms of work it sleeps 30. Negative results
            // become 1, and the upper bound is interval.
            sleepMs = (int)( interval + lagMs );
            
            if( sleepMs < 0 ){
                sleepMs =
                        1;
            }else if(sleepMs > interval){
                sleepMs = interval;
                
            }
            
            lastTime = System.currentTimeMillis();
            try{
                Thread.sleep(sleepMs);
            }catch(InterruptedException exception){}
            lagMs = System.currentTimeMillis();
        }
        
    }
    
    
    
    
}
