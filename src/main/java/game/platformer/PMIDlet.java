/*
 * MIDlet entry point that builds the game in stages. startApp shows a loading canvas, and each
 * initStep call creates one piece in a fixed order: record storage, sound, the Draw screen, the
 * menu scene and the game panel. The last step switches the display to the screen. The class also
 * holds static data shared across the game: sound and option flags, the high-score table with its
 * three-byte name rows, and the record layout used to create storage on a first run.
 */
package game.platformer;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMIDlet extends MIDlet{
    
    public Runtime runtime = Runtime.getRuntime();
    
    
    private static final String[] midiNames = {
        "main", "about", "premio", "juego"
    };
    
    private static final String[] effectNames = {
        "muerto", "obj"
    };
    
    private static final boolean[] effectLoops = {
        true, true, true, true, true, true, true, true
    };
      
    /**
     * Which initStep case runs next. Cases 0 to 5 each build one part.
     */
    public int state = 0x000;
    
    public Draw screen = null ;
    
    public SceneScreen menu = null;
    
    public GameScreen panel = null;
    
    public Storage registry = null;
    
    public final static DataLoader textResources = new DataLoader("/ssnx/dat/tx", false);    
    
    public Sound sound = null;
    
    private LoadingCanvas canvas = new LoadingCanvas(this);
    
    
    public static Random random = new Random();
    
    /**
     * Copied from Sound.midiOn when the class loads, so later changes to midiOn do not reach it.
     */
    public static final boolean soundEnabled = Sound.midiOn;
    
    /**
     * Written to record 1 on a first run. loadSettings checks the third flag before it reads the
     * saved level from record 2.
     */
    private static final boolean[] initialFlags = {soundEnabled, 
        false ,  false,
    };
    /**
     * Paired with recordModes by index. writeDefaults creates one record per pair, eight in all.
     */
    public static final byte[] recordSizes = {3, 1, 5, 3, 3, 3, 3, 3 };
    public static final byte[] recordModes = {0, 1, 2, 1, 1, 1, 1, 1 };
    
    
    public static boolean[ ] soundFlags = new boolean[]{false, false, false, };
    public static int[ ] highScores = new int[]{0,0,0,0,0};
    /**
     * One three-byte row per score. The five rows match highScores and records 4 to 8 written in
     * writeDefaults.
     */
    public static byte[ ][] scoreNames = new byte[][]{
        {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0},
    };

    // Loads one part of the game per call, then advances to the next part.
    public final void initStep(){
        
        switch( state ){
            case 0x000:
                registry = new Storage(8) ;
                if( Storage.firstRun ){
                    writeDefaults(); 
                    // Read back after the defaults are written, so soundFlags matches storage from
                    // the first run on.
                    soundFlags = Storage.readBooleans(1, soundFlags.length);
                }
                System.out.println("registro iniciado");
            break;
            case 0x001:
                sound = new Sound(midiNames, effectNames, effectLoops, "/ssnx/snd/");
            break;
            case 0x002:
                screen = new Draw(this);
            
                System.out.println("screen instanciado");
            break;
            case 0x003:
                try{menu = new SceneScreen(this, false);
                }catch(RuntimeException e){
                    e.printStackTrace();
                }
                // loadSettings reads app.screen.keyState, so the Draw screen from the step before
                // must already exist.
                menu.loadSettings();
                System.out.println("Menu instanciado");
            break;
            case 0x004:
                panel = new GameScreen(this);
                System.out.println("Pantalla instanciado");
            break;
            case 0x005:
                Display.getDisplay(this).setCurrent( screen);
                screen.screenMode = 0;
                // Clearing canvas also stops the loading repaint below from this step on.
                canvas = null;
            break;
        }
        // state keeps rising after the last case, so later calls match no case and only increment
        // it.
        state++;
        try{
            if(canvas != null)
                canvas.repaint(0, 0, 128, 160);
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    // Writes the default records on the first run.
    private final void writeDefaults(){
        int v;
                
        for(v=0; v<recordModes.length; v++){
            Storage.addRecord(recordModes[v], 
                recordSizes[v]);
        }
            
        Storage.writeBooleans((byte)1, initialFlags);             
        Storage.writeBytes((byte)2, new byte[]{0});             
        
        // Default table, highest first, saved to record 3. Each of records 4 to 8 gets the same
        // three-byte name row.
        final int[] scores = new int[]{25000, 10000, 5000, 2500, 1500};
        Storage.writeInts((byte)3, scores);
        
        
        final byte[] savedLetters = new byte[]{13, 10, 27};
        for(v=0; v<scores.length; v++){
            Storage.writeBytes(
                    (byte)(4 + v), 
                    savedLetters
                    );
        }

    }
    
    public final void startApp() {
        // Sets the loading canvas only when nothing is shown yet, so a later startApp call keeps
        // the current screen.
        if( Display.getDisplay(this).getCurrent() == null )
            Display.getDisplay(this).setCurrent( canvas );
        
        System.out.println("inciando midlet");
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {}
    
    /**
     * destroyApp does nothing, so this only tells the platform that the MIDlet has ended.
     */
    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }    
    
}
