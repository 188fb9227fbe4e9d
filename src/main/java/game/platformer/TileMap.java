/*
 * Holds a level's tile grid and draws it. loadMap joins map chunks side by side, aligned to the
 * bottom, into one tiles array, and on a reset it takes the leftmost tile 26 as the checkpoint
 * that sets the start pixel position. setBackgroundStyle and loadBackground choose the tile sheet
 * and the parallax image, and both must run before paintMap uses them. Each frame, paintMap draws
 * a window of at most 10x10 tiles around GameScreen's camera, advances the blink-driven animation
 * counters and records the cells of tiles 40 and 41. paintSpawns then overlays those recorded
 * cells in the same frame. Pixel-to-cell helpers, slope predicates and delta lookups serve
 * collision. Much of the state is static and shared with GameScreen and Draw.
 */
package game.platformer;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//tiles y fondos (en general un mapa) se dibuja en base del objeto actual
public class TileMap
{
    //constantes terreno solido en tiles requeridas para colision
    public boolean[] solidTiles = new boolean[]{ false, true, true, true, true, true, true, true, true, false,
                                                      true, false, false, false, false, false, false, false, false, false,
                                                      false, false, false, true, true, true, false, true, true, true,
                                                      false, true, true, true, true, true, true, true, true, false,
                                                      true, false, true, true };

    //constantes de desplazamiento requeridas para colision
    public static int[] rightDeltas = new int[]{ 0, 0, 0, 1, -1, 0, -1, 0, 1 };
    /**
     * The four delta tables are indexed by slope context. Contexts 32 to 37 are first shifted to 3
     * to 8, and entries 0 to 2 are always zero.
     */
    public static int[] downDeltas = new int[]{ 0, 0, 0, 1, 1, 1, 1, 1, 1 };
    private final int[] leftDeltas = new int[]{ 0, 0, 0, -1, 1, 1, 0, -1, 0 };
    private final int[] upDeltas = new int[]{ 0, 0, 0, -1, -1, -1, -1, -1, -1 };

    //columnas donde inicia la toil calabozo
    private int[] iniciox = new int[20];
    /**
     * These arrays list the cells of tiles 40 and 41 seen in the last paintMap pass, ended by a -1
     * entry; paintMap clears them back to -1 before rescanning.
     */
    private int[] inicioy = new int[20];


    private PMIDlet midlet;

    /**
     * The grid size in tiles is the sum of the chunk widths by the tallest chunk's height; these
     * fields are static, so every instance shares them.
     */
    public static int numeroColumnas = 0;
    public static int numeroFilas = 0;
    public static int mapPixelWidth = 0;
    /**
     * mapPixelWidth is the map's full width in pixels, and maxScrollY is the top pixel of the last
     * row; both use 16 px tiles.
     */
    public static int maxScrollY = 0;

    /**
     * While positive, tiles 27 to 29 draw their alternate portal frames; paintMap counts it down
     * once a frame unless input is locked.
     */
    public int springTimer = 0;

    /**
     * The grid is indexed [row][column]. Code 0 is empty, and other codes pick what paintMap
     * draws.
     */
    public byte[][] tiles = null;
    //tiles de mapa
    public SpriteSheet tileSheet;

    //fondo
    private Image background;

    public static int offset = 0;


    //pisicion de inicio de captura recarcada
    public static int startX = 0;
    /**
     * The start position in pixels, derived from the checkpoint cell at the end of loadMap.
     */
    public static int startY = 0;


    //contadores generales
    public static int contador = 0;
    public static int contador1 = 0;

    //coordenadas del portal calabozo
    public static int checkpointCol = 0;
    /**
     * This is the cell of the leftmost tile 26 found during a reset load; it is also compared
     * against tile 30 when drawing.
     */
    public static int checkpointRow = 0;


    /**
     * shakeOffset is added to the y of every drawn tile except code 42, and setBackgroundStyle
     * zeroes it together with shakeTicks and shaking.
     */
    public static int shakeOffset = 0;
    public static int shakeTicks = 0;

    /**
     * Built, and its image loaded, whenever a TileMap is constructed. It has ten 16x16 frames in
     * rows of five, and with no size arrays every frame is 16x16.
     */
    private final SpriteSheet portalSheet = new SpriteSheet("sp", 10, 5, 16, 16, null, null, false, null);

    private static final byte[] jaja = new byte[]{ 12, 12, 12, 12, 15, 15, 17, 19, 20 };
    private static final byte[] jaja1 = new byte[]{ 22, 22, 22, 22, 17, 17, 18, 20, 18 };

    /**
     * Frames 0 to 3 are the animated item drawn for tile 42; frames 4 and 5 are the two blink
     * states of tile 43.
     */
    private static final byte[] objectWidths = new byte[]{ 8, 9, 9, 9, 15, 15, 17, 19, 20 };
    private static final byte[] objectHeights = new byte[]{ 16, 16, 16, 16, 17, 17, 18, 20, 18 };

    private static final byte[] objectFrameWidths = objectWidths;
    private static final byte[] objectFrameHeights = objectHeights;

    /**
     * The frame count comes from the length of objectFrameWidths (nine entries), and each frame
     * takes its own width and height from objectFrameWidths and objectFrameHeights.
     */
    public final SpriteSheet objectSheet = new SpriteSheet("ob",  9,  4,  0,  0,  objectFrameWidths,  objectFrameHeights,  false, null);

    public int itemFrame = 0;


    public static boolean shaking = false;


    //constructor extrayendo la referencia de la interfaz de clase
    public TileMap(PMIDlet midlet)
    {
        // The field initialisers have already loaded the portal and object sheets by now.
        // tileSheet and background stay null until setBackgroundStyle and loadBackground run with
        // a reset.
        this.midlet = midlet;
    }

    /**
     * Each chunk file starts with its width and height bytes, followed by width times height tile
     * codes, row by row.
     */
    public final void loadMap(String names[])
    {
        //---------------- cargar mapa
        byte chunks[][] = new byte[names.length][];
        int widths[] = new int[names.length];
        int heights[] = new int[names.length];
        TileMap.numeroColumnas = 0;
        TileMap.numeroFilas = 0;

        for(int i = 0; i < names.length; i++)
        {
            chunks[i] = new DataLoader("/ssnx/dat/" + names[i] + ".bin", true).getText((byte)0);
            // Masking with 0xFF reads the size bytes as 0 to 255 instead of as signed values.
            widths[i] = chunks[i][0] & 0xFF;
            heights[i] = chunks[i][1] & 0xFF;

            TileMap.numeroColumnas += widths[i];
            // Because chunks sit side by side, widths add up while the height is the tallest one:
            // chunks of 40x10 and 30x12 give a 70x12 map.
            TileMap.numeroFilas = Math.max(TileMap.numeroFilas, heights[i]);

        }//ed

        //---------------- cargar mapa

        int i=0, o = 0, x=0, y = 0, k=0, n = 0;

        // A reset builds a fresh zeroed grid. Otherwise the existing grid must already be this
        // size, and it is overwritten in place.
        if (GameScreen.needsReset)
        {
            tiles = new byte[TileMap.numeroFilas][TileMap.numeroColumnas];
            for(k = 0; k < TileMap.numeroFilas; k++)
                for(x = 0; x < TileMap.numeroColumnas; x++)
                    tiles[k][x] = 0;


            // Starting one column past the map means any tile 26 found replaces it. With none
            // found, checkpointCol stays at numeroColumnas and checkpointRow at 0.
            TileMap.checkpointCol = TileMap.numeroColumnas;
            TileMap.checkpointRow = 0;
        }

        for(n = 0; n < names.length; n++)
        {
            // Shorter chunks are aligned to the bottom: a 10-row chunk in a 12-row map starts at
            // row 2.
            i = TileMap.numeroFilas - heights[n];
            for (k = 2; k < chunks[n].length; k++)
            {
                // Here o is the chunk's first column. With width 40 and o 40, the byte at k 47 is
                // data index 45 and lands at row i + 1, column 45.
                x = (k - 2) % widths[n] + o;
                y = (k - 2) / widths[n] + i;

                try {

                byte q = chunks[n][k];
                // Outside a reset, code 43 from the file is skipped, so that cell keeps whatever
                // value it already held.
                if (q != 43 || GameScreen.needsReset)
                {
                    tiles[y][x] = q;
                }

                // Since data is read row by row and only a strictly smaller column wins, the
                // checkpoint is the leftmost tile 26, and within that column the topmost.
                if (GameScreen.needsReset)
                    if (tiles[y][x] == 26 && x < TileMap.checkpointCol)
                    {
                        TileMap.checkpointCol = x;
                        TileMap.checkpointRow = y;
                    }
                } catch (RuntimeException re) {
                    // An out-of-range write ends only the current chunk; o still advances, and
                    // later chunks still load.
                    System.out.println("error uniendo mapas");
                    System.out.println("n:" + n + " k:" + k);
                    System.out.println("x:" + x + " y:" + y);
                    re.printStackTrace();
                    System.out.println("-------------------------------------");
                    break;
                }
            }//ed

            o += widths[n];

        }//ed


        // Centred on the start tile and one row higher: checkpointCol 3, checkpointRow 5 give 56 and
        // 64 (80 when no reset).
        TileMap.startX = TileMap.checkpointCol * 16 + 16 / 2;
        TileMap.startY = TileMap.checkpointRow * 16 - 16;

        if (!GameScreen.needsReset)
            TileMap.startY += 16;


        // maxScrollY is the top pixel of the last row, so a 12-row map gives 176.
        TileMap.mapPixelWidth = TileMap.numeroColumnas * 16;//16 = tileSize
        TileMap.maxScrollY = (TileMap.numeroFilas - 1) * 16;
    }//ended

    //antes primera invocacion cargarObjeto
    public final void setBackgroundStyle(int mode)
    {
        // The tile sheet is rebuilt only on a reset and reused otherwise. It loads bk0, bk1 or bk2
        // by mode modulo 3, so mode 4 loads bk1, and it holds 24 frames of 16x16 in rows of six.
        if (GameScreen.needsReset)
            tileSheet = new SpriteSheet(
                                    "bk" + mode % 3,
                                    24, 6,
                                    16, 16,
                                    null, null, false, null);

        // Any shake in progress is cancelled whenever the style is set.
        TileMap.shakeOffset = 0;
        TileMap.shakeTicks = 0;
        TileMap.shaking = false;
    }//ended

    public final void loadBackground(int level)
    {
        // level must be 0..5; it selects one of three background images.
        int images[] = new int[] { 0, 1, 2, 2, 1, 0 };
        // On a reset the old image is dropped before collecting, so both images are not held at
        // once; a failed load then leaves background null.
        if (GameScreen.needsReset)
            background = null;
        System.gc();
        try {
            // For example, level 4 picks images[4], which is 1, and loads bg1.png.
            background = Image.createImage("/ssnx/png/bg" + images[level] + ".png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }//ended


    //convertir de pixel a fila
    public final int pixelToRow(int y)
    {
        // This rounds up, so y 16 gives row 1 and y 17 gives row 2, and the result is clamped to 0
        // through numeroFilas - 1.
        y = (y + 16 - 1) / 16;
        if (y < 0)
            y = 0;
        else if (y > TileMap.numeroFilas - 1)
            y = TileMap.numeroFilas - 1;
        return y;
    }

    //convertir de pixel a columna
    public final int pixelToCol(int x)
    {
        // Unlike pixelToRow this truncates, so x 31 gives column 1; the result is clamped to 0
        // through numeroColumnas - 1.
        x /= 16;
        if (x < 0)
            x = 0;
        else if (x > TileMap.numeroColumnas - 1)
            x = TileMap.numeroColumnas - 1;
        return x;
    }

    //dibujar el mapa y enemigos
    public final void paintMap(Graphics g)
    {
         // itemFrame steps through 0..3 on each frame where blinkOn holds and input is free; it is
         // the frame drawn for tile 42.
         if (!GameScreen.inputLocked)
        if (Draw.blinkOn)
        {
            if (itemFrame < 3)
            {
                itemFrame++;

            }
            else
            {
                itemFrame = 0;

            }
        }
        // The previous list is cleared up to its first -1 end marker, and this pass then rebuilds
        // it from the visible tiles.
        for (int cox=0; cox<20; cox++)
        {
            if (iniciox[cox] == -1)
                break;
            iniciox[cox] = -1;
            inicioy[cox] = -1;
        }
        int cantInicios = 0;

        //captar piso y paredes
        int x = 0;

        int visColumnCount = 10;
        // For a non-negative camera this equals cameraX / 16: cameraX 37 gives column 2, and ten
        // columns span 160 px across the 128 px screen.
        int x0 = ((GameScreen.cameraX + 16) / 16) - 1;
        if (x0 < 0) x0 = 0;

        int x1 = x0 + visColumnCount;
        if (x1 > TileMap.numeroColumnas) x1 = TileMap.numeroColumnas;

        int visRowCount = 10;
        int y0 = ((GameScreen.cameraY + 16) / 16) - 1;
        if (y0 < 0) y0 = 0;

        int y1 = y0 + visRowCount;
        // The window is cut at the grid's edges, so near the right or bottom of the map fewer than
        // ten rows or columns are drawn.
        if (y1 > TileMap.numeroFilas ) y1 = TileMap.numeroFilas;

        // The parallax image gives way to a dark red fill only when Draw.blinkOn and
        // GameScreen.hintShown are both set.
        if (!Draw.blinkOn || !GameScreen.hintShown)
            paintBackground(g);
        else
            {
                g.setColor(0x300000);
                g.fillRect(0, 0, 128, 160);
            }

        //captar cutting sprites byte tile
        for (int y = y0; y < y1; y++)
            for (x = x0; x < x1; x++)
            {
                try {
                    byte tile = this.tiles[y][x];

                    // Codes 1 through 43 each have a branch below; 0, negative codes and codes
                    // above 43 draw nothing.
                    if (tile != 0)
                    {
                        // Tiles 1..15 and 18..21 use frame tile - 1. Anchor 2 is left and bottom,
                        // and TileMap.shakeOffset shifts every tile vertically.
                        if (tile < 16) tileSheet.draw(g, tile - 1, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                        else
                            if (tile == 16) tileSheet.draw(g, Draw.blinkOn ? 15 : 16, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                            else
                                if (tile == 17) tileSheet.draw(g, Draw.blinkOn ? 21 : 22, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                else
                                    if (tile > 17 && tile < 22) tileSheet.draw(g, tile - 1, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                    else
                                        if (tile == 22) tileSheet.draw(g, 23, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                        else
                                            if (tile == 23) tileSheet.draw(g, 0, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                            else
                                                if (tile == 24) tileSheet.draw(g, 8, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                                //gateways
                                                else
                                                    if (tile > 24 && tile < 27) portalSheet.draw(g, tile - 25, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);

                                                    else
                                                        if (tile > 26 && tile < 30)
                                                        {
                                                            // Tiles 27..29 use portal frames 2..4, or 7..9 while
                                                            // springTimer is positive. The counter drops
                                                            // once a frame, after all tiles are drawn.
                                                            int h = tile - 25;
                                                            if (springTimer > 0)
                                                            {
                                                                h += 5;
                                                            }

                                                            portalSheet.draw(g, h, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                                        }

                                                        //exit cave
                                                        else
                                                            if (tile == 30)
                                                            {
                                                                // Tile 30 uses portal frame 5, or frame 6 when the
                                                                // checkpoint cell is directly below it and
                                                                // Draw.portalActive is set.
                                                                int h = tile - 25;
                                                                if (TileMap.checkpointCol == x && TileMap.checkpointRow == y+1 && Draw.portalActive) ++h;
                                                                portalSheet.draw(g, h, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                                            }

                                                            //hidden trap sub layer tile
                                                            else
                                                                if (tile == 31)
                                                                {
                                                                    // The blink frame is drawn first and frame 1 on top
                                                                    // of it.
                                                                    this.tileSheet.draw(g, Draw.blinkOn ? 21 : 22, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                                                    this.tileSheet.draw(g, 1, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                                                }
                                                                //plataformas moviles
                                                                else
                                                                    if (tile > 31 && tile < 40)
                                                                    {
                                                                        // Tiles 32 to 39 draw frame 8 as a base and then an
                                                                        // overlay picked from ko: tile 35 gives h 3 and
                                                                        // overlay frame 5.
                                                                        this.tileSheet.draw(g, 8, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                                                        int h = tile - 32;
                                                                        int[] ko = new int[]{2,3,4,5,6,7,9,14};
                                                                        this.tileSheet.draw(g, ko[h], x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);


                                                                    }



                                                                    //inicio calabozo
                                                                    else
                                                                        if (tile == 40)
                                                                        {
                                                                            this.tileSheet.draw(g, 1, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                                                            // The cell is recorded so paintSpawns can draw over
                                                                            // it after the rest of the frame; tile 41 below is
                                                                            // recorded without any base frame.
                                                                            this.iniciox[cantInicios] = x;
                                                                            this.inicioy[cantInicios] = y;
                                                                            cantInicios++;

                                                                        }

                                                                        //coleccionable act como terreno solido
                                                                        else
                                                                            if (tile == 41)
                                                                            {
                                                                                this.iniciox[cantInicios] = x;
                                                                                this.inicioy[cantInicios] = y;
                                                                                cantInicios++;
                                                                            }

                                                                            //coleccionables sin logica
                                                                            else
                                                                                if (tile == 42)
                                                                                {
                                                                                    // Anchor 18 is centre and bottom: centred in the
                                                                                    // tile and raised 4 px. This is the only tile drawn
                                                                                    // without TileMap.shakeOffset.
                                                                                    objectSheet.draw(g, this.itemFrame, x * 16 + 16 / 2 - GameScreen.cameraX, y * 16 - 4 - GameScreen.cameraY, 0, (byte)18);
                                                                                }

                                                                                //navigation
                                                                                else
                                                                                    if (tile == 43)
                                                                                    {
                                                                                        // Tile 43 alternates between object frames 4 and 5
                                                                                        // as blinkOn changes.
                                                                                        int jk = 4;
                                                                                        if (Draw.blinkOn) jk += 1;
                                                                                        objectSheet.draw(g, jk, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
                                                                                    }


                    } //if != 0
                } catch (RuntimeException re)
                {
                    // A failure while drawing one cell skips only that cell; the loop goes on with
                    // the next one.
                    System.out.println("problema pintando bloques fondo");
                }

            }//ici
        // The countdown is paused while input is locked, just as the itemFrame animation is.
        if (springTimer > 0 && !GameScreen.inputLocked)
            springTimer--;

    }//ended


    //at the end paint
    public final void paintSpawns(Graphics g)
    {
    // This must run after paintMap in the same frame, because it reads the list that paintMap
    // built; each recorded cell gets blink frame 21 or 22 drawn over everything drawn so far.
    for (int cox=0; cox<20; cox++)
        {

            if (iniciox[cox] != -1)
            {
                int x = iniciox[cox];
                int y = inicioy[cox];
                int h = Draw.blinkOn ? 21 : 22 ;
                //traspaso en blanco
                tileSheet.draw(g, h, x * 16 - GameScreen.cameraX, TileMap.shakeOffset + y * 16 - GameScreen.cameraY, 0, (byte)2);
            }
            else
            {
                break;
            }
        }


    }//ed


    //dibujar background
    private final void paintBackground(Graphics g)
    {

        // The image scrolls at a quarter of the camera's speed and repeats across the 128 px
        // width. With cameraX 400 and a 96 px image, x starts at -4, and copies are drawn at -4
        // and 92.
        int x = -(GameScreen.cameraX >> 2) % background.getWidth();
        // Anchored LEFT | VCENTER, so a y of half the height puts the image's top at 0.
        int y = background.getHeight() >> 1;

        for(; x < 128; x += background.getWidth())
            g.drawImage(background, x, y, Graphics.LEFT | Graphics.VCENTER);
    }

    public final boolean isWalkableTile(int infoTile)
    {
        // Walkable codes are 3..8 and 32..37. Slopes rising to the right are 4..6 and 33..35, so
        // those falling to the right are 3, 7, 8, 32, 36 and 37.
        return infoTile > 2 && infoTile < 9 || infoTile > 31 && infoTile < 38;
    }

    public final boolean isRisingSlope(int infoTile)
    {
        return infoTile > 3 && infoTile < 7 || infoTile > 32 && infoTile < 36;
    }

    public final boolean isFallingSlope(int infoTile)
    {
        return isWalkableTile(infoTile) && !isRisingSlope(infoTile);
    }

    public final int slopeRowRight(int infoTile, int ctx)
    {
        // Codes 32 to 37 are mapped onto 3 to 8 so both ranges share the delta tables: ctx 34
        // becomes 5 and takes rightDeltas[5], which is 0. Any other ctx is used as is, so it must
        // be 0 to 8.
        if (isWalkableTile(ctx) && ctx > 9) ctx -= 29;

        return(infoTile + rightDeltas[ctx]);
    }

    public final int slopeRowLeft(int infoTile, int ctx)
    {
        if (isWalkableTile(ctx) && ctx > 9) ctx -= 29;

        // Example: ctx 4 moves the row by -1 going right and by +1 going left.
        return(infoTile + leftDeltas[ctx]);
    }

    public final int slopeColRight(int infoTile, int ctx)
    {
        if (isWalkableTile(ctx) && ctx > 9) ctx -= 29;


        // This adds downDeltas, so contexts 3 to 8 (or 32 to 37) give infoTile + 1 and contexts 0
        // to 2 return infoTile unchanged.
        return(infoTile + downDeltas[ctx]);
    }

    public final int slopeColLeft(int infoTile, int ctx)
    {
        if (isWalkableTile(ctx) && ctx > 9) ctx -= 29;


        // upDeltas subtracts 1 for contexts 3 to 8: infoTile 7 with ctx 36 gives 6.
        return(infoTile + upDeltas[ctx]);
    }





}//end class
