/*
 * Runs the menu and its sub-screens as a state machine keyed on stage. handleKey maps key codes to
 * onFire, onBack, confirm, activate and the digit helpers, and each of these acts according to the
 * current stage. paint draws the matching screen into a 128 by 160 area. Stages 0 and 1 are intro
 * screens that key 5 advances. Stage 2 is the main menu, whose cursor walks the nine labels and
 * skips disabled ones, and activate opens sub-screens from it: level choice (0x0E), paged text
 * (0x03), an icon list (0x04), scrolling lines (0x05), the score table (0x06) and a quit prompt
 * (0x0B). State is shared with Draw, GameScreen, Storage and PMIDlet through their static fields.
 */
package game.platformer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class SceneScreen {
    private final PMIDlet app;
    
    public static final byte[] 
            arrowLeft = {60}, 
            arrowRight = {61};
    
    
    /**
     * Lines for stage 0x05. activate case 6 fills them and onBack clears them.
     */
    private byte[][] scrollItems = null;
    
    
    /**
     * One five-digit score text per row, five rows like highScores.
     */
    private byte[][] cells = new byte[5][5];
    /**
     * Index into labels and enabled. It starts at 1 because entry 0 is disabled.
     */
    public int cursor = 1;
    /**
     * slot ranges 0 to 3 in stage 0x10. select ranges 0 to maxSelected in stage 0x0E.
     */
    public byte stage, slot = 1, select = 0;
    /**
     * Which of the three digits is being edited, 0 to 2.
     */
    private byte digitIndex = 0;
    /**
     * Three codes, each kept in 0 to 35 with wraparound. confirm stores this array itself as a
     * scoreNames row.
     */
    private byte[]digits = new byte[]{10, 10, 10};
    
    public int pickCount = 0;
    
    public int scrollY = -32;
    public boolean visible = true;
    
    public static int tick = 0;
    public static int lastKey = 0;
    public static int lastTicksValue = 0;    
    
    public boolean fresh = false;
    
    private int dropCount = 0;
    
    public int menuIndex = 0;    
    
    
    /**
     * Pixels scrolled in stage 0x05. It starts at 26 and each paint adds 2.
     */
    private int scrollOffset = 0;
    /**
     * Highest selectable level, read from record 2 by loadSettings.
     */
    private byte maxSelected = 0;
    
    /**
     * Nine menu entries. The cursor never stops on an entry whose enabled flag is false.
     */
    private static byte[][] labels = new byte[9][];
    public static boolean[] enabled = new boolean[9];
    
    SceneScreen(PMIDlet midlet, final boolean first){
        
        fresh = first;
        
        if (fresh){
            // A first screen gets background 1; otherwise background 0.
            Draw.setBackground((byte)1);
        }else {
            Draw.setBackground((byte)0);
        }
        
        app = midlet;
        
        labels[0] = PMIDlet.textResources.getText((byte)0);
        enabled[0] = false;         
        labels[1] = PMIDlet.textResources.getText((byte)1);
        enabled[1] = true;         
        labels[2] = PMIDlet.textResources.getText((byte)2);
        enabled[2] = true;         
        labels[3] = PMIDlet.textResources.getText((byte)3);
        enabled[3] = true;         
        labels[4] = PMIDlet.textResources.getText((byte)5);
        // Entry 4 is reachable only when sound is enabled.
        enabled[4] = PMIDlet.soundEnabled;
        labels[5] = PMIDlet.textResources.getText((byte)7);
        enabled[5] = false;
        labels[6] = PMIDlet.textResources.getText((byte)8);
        enabled[6] = true;    
        
        labels[8] = PMIDlet.textResources.getText((byte)9);
        enabled[8] = true;
        labels[7] = PMIDlet.textResources.getText((byte)10);
        enabled[7] = true;
        
    }
    
    public final void loadSettings(){
        // Refreshes the three flags from record 1. The third flag decides whether a saved level is
        // preselected.
        PMIDlet.soundFlags = Storage.readBooleans(1, PMIDlet.soundFlags.length);
        enabled[0] = false;
        if (PMIDlet.soundFlags[2]){
            maxSelected = Storage.readBytes(2, 1)[0];
            select = maxSelected;
        }
        
        // Entry 0 has just been disabled, so the cursor starts on entry 1 here.
        if (enabled[0]) {
            cursor = 0;
        }else{
            cursor = 1;
        }
        
        // Resumes the frame loop that drives repaints.
        app.screen.keyState.paused = false;
    }
    
    public final void handleKey(int keyCode){
        
        switch(stage) {
            case 0x000:
                // Stages 0 and 1 ignore every key but 5.
                if(Canvas.KEY_NUM5 == keyCode ) {
                    Draw.setBackground( (byte)1 );
                    stage = 0x001;
                    app.screen.keyState.paused = false;
                    app.screen.keyState.interval = 100;
                }
            break;
            case 0x001:
                if(Canvas.KEY_NUM5 == keyCode ) {
                    app.screen.keyState.paused = false;
                    app.screen.keyState.interval = 100;
                    stage = 0x002;
                    
                    // Starts track 0, a music track, once.
                    Sound.playOnce((byte)0);
                }
            break;
            default:
                // Raw key codes -7 and -6 are checked before game actions. Only -7 and fire/5
                // break out early; the others fall through to the repaint.
                if (keyCode == -7) {
                    activate();
                    break;
                }else if (Canvas.RIGHT == app.screen.getGameAction(keyCode) || Canvas.KEY_NUM6 == keyCode) {
                    onFire();
                }else if (keyCode == -6){
                    confirm();
                }else if (Canvas.LEFT == app.screen.getGameAction(keyCode) || Canvas.KEY_NUM4 == keyCode) {
                    onBack();
                }                
                else if (Canvas.KEY_NUM5 == keyCode || Canvas.FIRE == app.screen.getGameAction(keyCode)){
                    activate();
                    break;
                } else if (Canvas.KEY_NUM2 == keyCode || Canvas.UP == app.screen.getGameAction(keyCode)){
                    incrementDigit();
                } else if (Canvas.DOWN == app.screen.getGameAction(keyCode) || Canvas.KEY_NUM8 == keyCode){
                    decrementDigit();
                }
            break;
        }
        // Every key, handled or not, triggers a repaint so the new stage shows.
        app.screen.repaint();
    }

    /**
     * With on_off true it picks text 4 or 5 by the flag, otherwise text 6 or 7.
     */
    private final byte[] textFor(boolean on, boolean on_off){
        if (on_off) {
            return PMIDlet.textResources.getText(
                    (on)?(byte)4:(byte)5);
        }else {
            return PMIDlet.textResources.getText(
                    (on)?(byte)6:(byte)7);
        }
    }
    
    private final void onFire() {
        
        switch(stage) {
            case 0x00A:
                if (digitIndex < 2) {
                    digitIndex++;
                }
            break;
            case 0x002:
                // skip menu entries that are switched off
                do{
                    // Wraps from the last entry to 0. From cursor 8, entry 0 is disabled, so the
                    // loop lands on 1. This ends only because some entry is enabled.
                    if(++cursor == SceneScreen.enabled.length) {
                        cursor =
                        0;
                    }
                }while(!SceneScreen.enabled[ cursor ]);
            break;
            case 0x00E:
                if (select < maxSelected) {
                    select++;
                }
            break;
            case 0x003:
                // Draw.lastPage is set by paint from drawParagraph, so the page after the last one
                // returns to the menu.
                if ( !Draw.lastPage ) {
                    Draw.page++;
                }else{
                    stage = 0x002;
                    Draw.setBackground((byte)1);
                }
            break;
            case 0x00B:
                
                try{
                    // Index 100 makes playTrack stop all sound before quitting.
                    Sound.playOnce((byte)100);
                }catch(RuntimeException e){
                    e.printStackTrace();
                }
                app.quit();
            break;
            case 0x010:
                incrementDigit();
            break;
        }
    }
    
    private final void onBack() {
        
        switch(stage) {
            case 0x004:
            case 0x00B:
                stage = 0x002;
                Draw.setBackground( (byte)1 );
            break;
            // There is no break here, so stage 0x06 also runs the 0x05 steps that follow and
            // returns to the menu with track 0 restarted.
            case 0x006:
                Draw.setMessage(null);
                // -1 marks no new score row. Stage 0x00A indexes scoreNames with it, so it must
                // hold 0..4 there.
                GameScreen.scoreRow = -1;
                cursor = 1;
            case 0x005:
                scrollItems = null;
                stage = 0x002;
                app.screen.keyState.interval = 100;
                Sound.playOnce((byte)0);
                Draw.setBackground((byte)1);
            break;
            case 0x002:
                do{
                    // Moves backwards, wrapping from 0 to the last entry and skipping disabled
                    // ones, as onFire does forwards.
                    if(--cursor < 0) {
                        cursor = SceneScreen.enabled.length - 1;
                    }
                }while(!SceneScreen.enabled[ cursor ]);
            break;
            case 0x00A:
                if (digitIndex > 0) {
                    digitIndex--;
                }
            break;
            case 0x00E:
                if (select > 0) {
                    select--;
                }
            break;               
            case 0x010:
                decrementDigit();
            break;
            case 0x003:
                Draw.lastPage = false;
                // Pages back one at a time; from page 0 it leaves for the menu.
                if (Draw.page > 0) {
                    Draw.page--;
                }else {
                    Draw.page = 0;
                    stage = 0x002;
                    Draw.setBackground( (byte)1 );
                }
            break;
        }
        
    }
    
    private final void incrementDigit() {
        switch(stage) {
            case 0x00A:
                digits[digitIndex]++;
                // Wraps upward: 35 becomes 0.
                if (digits[digitIndex] > 35) {
                    digits[digitIndex] = 0;
                }
            break;
            case 0x010:
                if(slot < 3)
                    slot++;
            break;
        }
    }
    
    private final void decrementDigit() {
        switch(stage) {
            case 0x00A:
                digits[digitIndex]--;
                // Wraps downward: 0 becomes 35.
                if (digits[digitIndex]< 0) {
                    digits[digitIndex] = 35;
                }
            break;
            case 0x010:
                if(slot > 0)
                    slot--;
            break;
        }
    }
    
    private final void confirm() {
        switch(stage) {
            // These display stages treat confirm the same as back.
            case 0x003:
            case 0x004:
            case 0x005:
            case 0x006:
            case 0x00B:
                onBack();
            break;
            case 0x00A:
                PMIDlet.scoreNames[GameScreen.scoreRow] = digits;
                // Record 4 plus the row matches the rows written in PMIDlet.writeDefaults.
                Storage.writeBytes(
                        (byte)(4 + GameScreen.scoreRow), 
                        PMIDlet.scoreNames[GameScreen.scoreRow]);
                // With cursor 7, activate opens the score table, which reloads rows from storage
                // and shows the new name.
                stage = 0x002;
                cursor = 7;
                activate();
            break;
            case 0x00E:
                Draw.setMessage(null);
                stage = 0x002;
                // Reloads the flags and saved level before the menu shows again.
                loadSettings();
                Draw.setBackground( (byte)1 );
                
                Draw.titlePending = true;
            break;
        }
    }
    
    private final void activate() {
        if (stage == 0x002) {
            
            switch(cursor) {
                case 1:
                    Draw.setBackground( (byte)2 );
                    stage = 0x00E;
                    Draw.titlePending = true;
                break;
                case 2:
                    Draw.setBackground((byte)2);
                    stage = 0x003;
                    Draw.page = 0;
                    Draw.lastPage = false;
                break;
                case 3:
                    Draw.setBackground( (byte)2 );
                    stage = 0x004;
                break;
                case 4:
                    // Turning sound off stops it through index 100, which playTrack accepts
                    // whatever the flag is. Turning it on sets the flag first, because playTrack
                    // plays nothing while flag 0 is false. Either change is saved to record 1.
                    if ( PMIDlet.soundFlags[ 0 ] ){
                        PMIDlet.soundFlags[0] = false;
                        Sound.playOnce((byte)100);
                    }else {
                        PMIDlet.soundFlags[0] = true;
                        Sound.playOnce((byte)0);
                    }
                    Storage.writeBooleans((byte)1, PMIDlet.soundFlags);
                    
                break;
                case 5:
                    PMIDlet.soundFlags[1] = !PMIDlet.soundFlags[1];
                    Storage.writeBooleans((byte)1, PMIDlet.soundFlags);
                break;
                case 6:
                    Draw.setBackground( (byte)2 );
                    scrollItems = new byte[15][];
                    
                    final byte[] blank = new byte[]{100};
                    
                    scrollItems[0]   = PMIDlet.textResources.texts[41];
                    scrollItems[1]   = blank;   
                    scrollItems[2]   = PMIDlet.textResources.texts[24];
                    scrollItems[3]   = PMIDlet.textResources.texts[25];
                    scrollItems[4]   = PMIDlet.textResources.texts[26];
                    scrollItems[5]   = PMIDlet.textResources.texts[27];
                    scrollItems[6]   = blank;   
                    scrollItems[7]   = PMIDlet.textResources.texts[30];
                    scrollItems[8]   = PMIDlet.textResources.texts[31];
                    scrollItems[9]   = PMIDlet.textResources.texts[32];
                    scrollItems[10]  = PMIDlet.textResources.texts[33];
                    scrollItems[11]  = PMIDlet.textResources.texts[24];
                    scrollItems[12]  = PMIDlet.textResources.texts[34];
                    scrollItems[13]   = blank;   
                    scrollItems[14]   = PMIDlet.textResources.texts[35];
                    
                    stage = 0x005;
                    // Matches the 26 pixels that paint subtracts, so the first line starts just
                    // below the drawn band.
                    scrollOffset = 26;
                    
                    app.screen.keyState.interval = 100;
                    Sound.playOnce((byte)1);
                break;
                case 7:
                    Draw.titlePending = true;
                    
                    Draw.setBackground( (byte)2 );
                    stage = 0x006;
                    
                    int length = PMIDlet.highScores.length;
                    // Scores come from record 3 and name rows from records 4 to 8. Each score
                    // becomes a five-digit cell for drawTable.
                    PMIDlet.highScores = Storage.readInts(3, length);
                    
                    for(int y=0; y<length; y++){
                        PMIDlet.scoreNames[y] = Storage.readBytes(4 + y, 3);
                        cells[y] = Draw.formatNumber( PMIDlet.highScores[y], 5);
                    }
                    
                break;
                case 8:
                    Draw.setBackground( (byte)2 );
                    stage = 0x00B;
                break;
            }
        }else{
            switch(stage) {
                // On these stages, fire and 5 act like right, so fire on the quit prompt quits.
                case 0x003:
                case 0x00B:
                    onFire();
                break;
                case 0x00E:
                    Draw.setMessage(null);
                    // Switches the loop from the menu's 100 ms frames to the game tempo before the
                    // game starts.
                    app.screen.keyState.interval = KeyState.tempo;
                    stage = 0x002;
                    GameScreen.levelIndex = select;
                    
                    app.panel.resetGame();
                    
                    // Mode 1 hands drawing to the game once resetGame has prepared the chosen
                    // level.
                    app.screen.screenMode = 1;
                break;            
            }
        }
    }
    
    public final void paint( Graphics g ) {
        byte[] left = GameScreen.labelBack;
        byte[] right = GameScreen.labelStart;
        byte[] none = new byte[0];
        
        // Clips and clears the full 128 by 160 area, so each stage draws on black.
        g.setClip(0,0,128,160);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128,160);
        
        g.setColor( 0xFFFFFF );
        
        switch( stage )
        {
            case 0x000:
                paintIntro( g );
                break;
            case 0x001:
                Draw.drawBackground( g );
                if( Draw.overlayVisible)
                    Draw.drawOverlay( g ); 
                break;
            case 0x002:                  
            {
                Draw.drawBackground( g );
            
                final byte[] show;
                // Entries 4 and 5 show their current on or off text in place of the stored label.
                if (cursor == 4) {
                    show = textFor( 
                            PMIDlet.soundFlags[0],
                            true);
                }else if ( cursor == 5) {
                    show = textFor( PMIDlet.soundFlags[1], false);
                }else{
                    show = labels[ cursor ];
                }

                Draw.drawText( 
                    g, 
                    Draw.concat(
                            show, 
                            none,
                            true
                    ), 
                    64,
                    0x78,
                    (byte)16,
                    Draw.font
                ); 
                
                break;
            }
            case 0x003:
                Draw.drawBackground( g );
                // The result says whether this page is the last one; onFire reads it.
                Draw.lastPage = Draw.drawParagraph(g, PMIDlet.textResources.getText((byte)46));
                Draw.drawSoftKeys(g, left, right);
                break;
                
            case 0x004:
            {
                Draw.drawBackground(g);
                byte[] icons = {6, 4, 8, 5};
                Draw.drawList(g, new byte[][]{
                        PMIDlet.textResources.texts[21], PMIDlet.textResources.texts[20],
                        PMIDlet.textResources.texts[19], PMIDlet.textResources.texts[23]}, icons,
                        21, 13);
                Draw.drawSoftKeys(g, left, null);
                break;
            }
            case 0x005:
            {
                Draw.drawBackground(g);
                int step = 5 + Draw.font.getHeight();
                // credits scroll upwards and are only drawn inside the visible band
                for (int n = 0; n < 15; n++) {
                    if (160 + step * n - scrollOffset - 26 > 0 && 160 + step * n - scrollOffset < 134) {
                        Draw.drawText(g, scrollItems[n], 64, 160 + step * n - scrollOffset, (byte)17, Draw.font);
                    }
                }
                scrollOffset += 2;
                Draw.drawSoftKeys(g, left, null);
                break;
            }
            case 0x006:
                Draw.drawBackground(g);
                // The title message starts once per entry into the stage, because the flag is
                // cleared right away.
                if (Draw.titlePending) {
                    Draw.titlePending = false;
                    Draw.setMessage(null);
                    Draw.showMessage(64, -50, 64, 15, -1, PMIDlet.textResources.getText((byte)10), 0xDDDDDD, (byte)16, 18);
                }
                Draw.drawTable(g, PMIDlet.scoreNames, cells, 38, 60);
                Draw.drawSoftKeys(g, left, null);
                break;
            case 0x00A:
            {
                Draw.drawBackground( g );
                if (Draw.titlePending) {
                    Draw.titlePending = false;
                    Draw.setMessage(null);
                    Draw.showMessage(64, -50, 64, 15, -1, PMIDlet.textResources.getText((byte)40), 0xDDDDDD, (byte)16, 18);
                }
                byte[] above = {100, 100, 100};
                byte[] below = {100, 100, 100};
                // The marks under and over the edited digit use the same codes as arrowLeft and
                // arrowRight.
                below[digitIndex] = 60;
                above[digitIndex] = 61;
                Draw.drawText(
                    g,
                    digits,
                    64,
                    80,
                    (byte)17,
                    Draw.font
                );
                // Arrows are drawn only while Draw.blink is set, so they flash.
                if (Draw.blink) {
                    Draw.drawText(g, above, 64, 75, (byte)18, Draw.font);
                    Draw.drawText(g, below, 64, 85, (byte)16, Draw.font);
                }
                Draw.drawSoftKeys(g, PMIDlet.textResources.getText((byte)59), null);
                break;
            }
            case 0x00B:
                Draw.drawBackground(g);
                Draw.drawText(g, PMIDlet.textResources.texts[13], 64, 80, (byte)17, Draw.font);
                Draw.drawSoftKeys(g, PMIDlet.textResources.texts[15], PMIDlet.textResources.texts[14]);
                break;
            case 0x00C:
                Draw.drawBackground(g);
                Draw.drawParagraph(g, PMIDlet.textResources.getText((byte)68));
                Draw.drawSoftKeys(g, null, PMIDlet.textResources.getText((byte)17));
                break;
            case 0x00E:
                Draw.drawBackground(g);
                if (Draw.titlePending) {
                    Draw.titlePending = false;
                    Draw.setMessage(null);
                    Draw.showMessage(64, -50, 64, 15, -1, PMIDlet.textResources.getText((byte)43), 0xDDDDDD, (byte)16, 18);
                }
                Draw.drawText(g,
                        Draw.concat(Draw.concat(PMIDlet.textResources.texts[78], new byte[]{100}, false),
                                Draw.formatNumber(select + 1, 1), true),
                        64, 106, (byte)17, Draw.font);
                Draw.drawSoftKeys(g, left, right);
                break;
            case 0x010:
                Draw.drawBackground(g);
                if (Draw.titlePending) {
                    Draw.titlePending = false;
                    Draw.setMessage(null);
                    Draw.showMessage(64, -50, 64, 15, -1, PMIDlet.textResources.getText((byte)52), 0xDDDDDD, (byte)16, 18);
                }
                // slot 0 to 3 picks texts 53 to 56.
                Draw.drawText(g, Draw.concat(PMIDlet.textResources.texts[53 + slot], none, true), 64, 106, (byte)17, Draw.font);
                Draw.drawSoftKeys(g, left, right);
                break;
        }
    }
    
    
    private final void paintIntro(Graphics g){
        // Draws with background 0 and leaves background 1 selected for the stages that follow.
        Draw.setBackground( (byte)0 );
        Draw.drawBackground( g );
        Draw.setBackground( (byte)1 );
    }
    
}
