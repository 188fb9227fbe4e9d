/*
 * Wraps media players for music and effects in static state. The constructor creates and realizes
 * one midi player per music name and one prefetched amr player per effect name, from files under a
 * resource folder. The static play methods then pick among these players by a single index.
 * playTrack is the entry point: 100 stops everything, indexes below the music count play music and
 * higher ones play effects, and nothing plays while the first sound flag is off. currentMidi and
 * currentEffect remember the last players used, so a new sound can stop the previous one.
 */
package game.platformer;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class Sound {
    public static byte midiCount;
    
    private static int soundCount;
    private static int totalCount;
    
    private static String basePath;
    private static String[] midiNames;

    private static String[] effectNames;
  
    private static byte currentEffect = 0;
    private static byte currentMidi = 0;
     
    private static boolean soundPlaying;
    
    public static Player[] midiPlayers;
    
    private static Player[] effectPlayers;
    
    public static boolean midiOn = true;  
    
    private static boolean effectLoops[];
    
    public Sound(String[] musicNames, String[] soundNames, boolean[] repeats, String soundsFolder){
        midiNames = musicNames;
        effectNames = soundNames;
        effectLoops = repeats;
        
        basePath = soundsFolder;
        
        midiCount = (byte)midiNames.length;
        soundCount = (byte)effectNames.length;
        
        
        midiPlayers = new Player[midiCount];
    
        effectPlayers = new Player[soundCount];
    
        // With 4 music names and 2 effects this is 6, so indexes 4 and 5 reach effects 0 and 1.
        totalCount = midiCount+soundCount;
        
        int i;
        // A failure ends the loop and leaves the remaining players null. Later play calls catch
        // the resulting exceptions.
        try {
            for (i = 0; i < midiPlayers.length; i++) {
                midiPlayers[i] = Manager.createPlayer(this.getClass().getResourceAsStream(basePath+midiNames[i]+".mid"), "audio/midi");
                midiPlayers[i].realize();
            }
            currentMidi = 0;
        } catch (MediaException me) {
            System.out.println("problemas creando midis");
            System.out.println("media error: " + me);
        }
        catch (Exception e) {
            System.out.println("exception error : " + e);
        }
        
        try {
            for ( i=0; i < effectPlayers.length; i++ ) {            
                effectPlayers[i] = Manager.createPlayer(this.getClass().getResourceAsStream(basePath+effectNames[i]+".amr"), "audio/amr");
                effectPlayers[i].realize();
                effectPlayers[i].prefetch();
            }
            currentEffect = 0;
        }catch (MediaException me) {
            System.out.println("problemas creando sonidos");
            System.out.println("media error: " + me);
        }catch (Exception e) {
            System.out.println("exception error : " + e);
        }
    }
    
    // Index 100 stops everything; indexes past the midis are effects.
    public static final void playTrack(byte index, int mode){
        if (index == 100){
                stopAll();
        }else if ( index > -1 && index < totalCount && PMIDlet.soundFlags[0] ) {
            try {
                    if ( index < midiCount ){   
                        playMidi(index, mode);
                    }else{
                        // Turns a combined index into an effect index: 5 becomes 1 when there are
                        // 4 music tracks.
                        index -= midiCount;
                        playEffect(index);
                    }
            }catch (Exception e) {}
        }
    }
    
    public static final void playOnce(byte namePosition) {
        playTrack(namePosition, 1);
    }
    
    public static final void playEffect(byte namePosition) {
        if (!PMIDlet.soundFlags[0]) return;
        
        try {
            // A non-repeating effect is skipped while both the current effect and the music are
            // playing.
            if(!effectLoops[namePosition] && 
                    effectPlayers[currentEffect].getState()==Player.STARTED &&    
                    midiPlayers[currentMidi].getState()==Player.STARTED){
                return;
            }
            effectPlayers[currentEffect].stop();
            effectPlayers[namePosition].start();
            System.out.println("tirando efecto " + namePosition);
            currentEffect = namePosition;
            // Marks the effect as started last, so playMidi will stop it.
            soundPlaying = false;
        } catch (Exception e){
            System.out.println("error de sonido" + e);
        }
    }
    
    // A repeat mode of 0 loops the midi forever.
    public static final void playMidi(byte namePosition, int repeatMode) {
        int repeats = 1;
        if (repeatMode==0){
            // Minus one is the media loop count for endless repeats.
            repeats = -1;
        }
        
        try {
            // The effect is stopped when it was started last, and a playing midi is stopped and
            // deallocated to release its resources.
            if (!soundPlaying && effectPlayers[currentEffect] != null && effectPlayers[currentEffect].getState()==Player.STARTED) {
                effectPlayers[currentEffect].stop();
            }
            if(midiPlayers[currentMidi].getState()==Player.STARTED){
                midiPlayers[currentMidi].stop();
                midiPlayers[currentMidi].deallocate();
            }
            
            // Prefetch brings back the resources released by a deallocate on an earlier stop.
            midiPlayers[namePosition].prefetch();
            midiPlayers[namePosition].setLoopCount(repeats);
            midiPlayers[namePosition].start();
            
            // Reset to false by stopAll.
            midiOn = true;
            currentMidi = namePosition;   
            soundPlaying = true;
        }catch (MediaException me) {
            System.out.println("error de media" + me);
        }catch (Exception e) {
            System.out.println("error de midi " + e);
        }
    }
    
    public static final void muteAll() {
        stopAll();
    }
    
    public static final void stopAll(){
        // Each stop has its own try, so a failing music stop still lets the effect stop.
        try {
            midiPlayers[currentMidi].stop();
        } catch (MediaException ex) {}
        
        try {
            effectPlayers[currentEffect].stop();
        } catch (Exception ex) {}
        
        midiOn = false;
    }  
}
