/*
 * Cuts one PNG into frames and draws them by index with a packed anchor code. The constructor
 * loads the sheet and walks it left to right, in rows of `columns` frames. Each frame takes its
 * size from the per-frame arrays when they are given, or else from the constructor's single width
 * and height. It can also build mirrored copies, and can first recolour the whole sheet against a
 * base palette taken from the sheet itself. The shared frameWidth and frameHeight fields are
 * overwritten on every frame sliced and every frame drawn, so afterwards they hold the size of the
 * last frame touched. The static memoryUsed adds up the heap used by every sheet built.
 */
package game.platformer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//delega parte de su trabajo a una clase que gestiona los sprites
public class SpriteSheet
{
    //contador frames, alto y ancho del frame
    public int frameCount;

    private int columns;
    public int frameWidth, frameHeight;
    /**
     * When present, these per-frame sizes override frameWidth and frameHeight frame by frame, and
     * their length replaces the frameCount passed to the constructor.
     */
    public byte[] frameWidths;
    public byte[] frameHeights;

    //offset x y frames mask1 mask2
    private int[] offsetsX = null;
    private int[] offsetsY = null;
    private Image[] frames = null;

    private Image[] mirroredFrames = null;
    private final int screenW = 128, screenH = 160;
    //dibujo opaco etc
    public boolean dirty = false;
    /**
     * When set, drawFrame fills a coloured bar beside every frame drawn with a non-centre anchor,
     * using barColors indexed by frame number.
     */
    public boolean drawBars = false;

    private boolean mirrored;
    private boolean usePlainDraw;

    private String sheetName;

    public int[] barColors;
    public int barOffset = 0;
    /**
     * In both anchor cases barOffset shifts the bar's inner edge left by that many pixels, while
     * barExtraHeight lengthens the bar below the frame's bottom.
     */
    public int barExtraHeight = 0;

    /**
     * This is a running total over all sheets of the free heap that each constructor consumed; a
     * sheet adds a negative amount if collection freed more than it used.
     */
    public static int memoryUsed = 0;

    //constructor lee datos y dimensiones hasta imagen
    public SpriteSheet(String sheetName, int frameCount, int columns, int frameWidth, int frameHeight, byte[] widths, byte[] heights, boolean mirrored, int[] recolorMap)
    {
        // Collecting first keeps garbage from earlier work out of the free-memory reading this
        // constructor takes at its end.
        System.gc();

        long freeMemStart = Runtime.getRuntime().freeMemory();
        int currentX = 0;
        int currentRow = 0;
        int currentY = 0;
        int maxHeightInRow = 0;

        this.sheetName = sheetName;
        this.mirrored = mirrored;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameWidths = widths;
        this.frameHeights = heights;
        this.frameCount = frameCount;

        usePlainDraw = false;

        Image fullSheet;
        try {
            // Any load failure leaves fullSheet null instead of propagating out of this block.
            fullSheet = Image.createImage("/ssnx/png/" + sheetName + ".png");
        } catch (Exception e) {
            fullSheet = null;
        }

        //calcular cuadros
        if (frameWidths != null)
            this.frameCount = frameWidths.length;
        else if (frameHeights != null)
            this.frameCount = frameHeights.length;

        //cargar cuadros
        frames = new Image[this.frameCount];
        if (mirrored)
            mirroredFrames = new Image[this.frameCount];
        else mirroredFrames = null;

        if (recolorMap != null)
        {
            //la paleta base es el ultimo cuadro de la hoja
            int idx = this.frameCount - 1;
            // This path needs both size arrays and a loaded image. The base palette is every pixel
            // of a block the size of the last frame, read from the sheet's bottom-left corner, and
            // recolorMap gives the replacement for each of those pixels by position.
            this.frameWidth = frameWidths[idx];
            this.frameHeight = frameHeights[idx];
            int[] pixelBuffer = new int[this.frameWidth * this.frameHeight];
            fullSheet.getRGB(pixelBuffer, 0, this.frameWidth, 0, fullSheet.getHeight() - this.frameHeight, this.frameWidth, this.frameHeight);
            fullSheet = recolorImage(fullSheet, pixelBuffer, recolorMap);
        }
        for (int i = 0; i < this.frameCount; ++i)
        {
            if (frameWidths != null)
                this.frameWidth = frameWidths[i];
            if (frameHeights != null)
                this.frameHeight = frameHeights[i];

            // Frames are cut left to right, starting at the sheet's top-left corner.
            frames[i] =  Image.createImage(fullSheet, currentX, currentY, this.frameWidth, this.frameHeight, Sprite.TRANS_NONE);

            if (mirrored)
            {
                // Mirrored copies, drawn when direction is -1.
                mirroredFrames[i] =  Image.createImage(fullSheet, currentX, currentY, this.frameWidth, this.frameHeight, Sprite.TRANS_MIRROR);
            }
            //update currentX
            currentX += this.frameWidth;
            //currentY
            maxHeightInRow = Math.max(maxHeightInRow, this.frameHeight);

            // Example with columns 4 and widths 8, 9, 9, 9, 15: frames 0 to 3 start at x 0, 8, 17
            // and 26 on row 0, and frame 4 wraps to x 0 on the next row.
            if (currentRow < columns - 1)
                currentRow++;
            else
            {
                //reset currentX to origin
                currentX = 0;
                // The next row starts below the tallest frame of the row just finished, so rows
                // with frames of mixed heights do not overlap.
                currentY += maxHeightInRow;
                currentRow = 0;

                maxHeightInRow = 0;

            }//eloop

        }//efin
        // Dropping this reference lets the full sheet be collected before the second memory
        // reading; each frame is its own image made by createImage.
        fullSheet = null;

        //desbloquear y liberar
        dirty = false;
        System.gc();

        int usado = (int)(freeMemStart - Runtime.getRuntime().freeMemory());
        memoryUsed += usado;
    }//end of constructor

    //reemplaza los colores de la paleta base por los de la nueva paleta
    private  final Image recolorImage(
    Image image,
    int[] colorMapBasePalete,
    int[] colorMapNewPalete)
     {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        int[] rgbBuffer = new int[imageWidth * imageHeight];

        image.getRGB(rgbBuffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        // Transparent zero, opaque black and opaque white pass through unchanged. Any other pixel
        // takes the colour paired with the first base entry it matches, and a pixel with no match
        // keeps its colour.
        for (int i = 0; i < rgbBuffer.length; ++i)
        {
            int currentPixel = rgbBuffer[i];
            if (currentPixel != 0 && currentPixel != 0xff000000 && currentPixel != 0xffffffff) {
                try {
                // The loop is bounded by the new palette's length, so a lookup past the end of the
                // base palette throws, is caught here, and leaves that pixel as it was.
                for (int k = 0; k < colorMapNewPalete.length; ++k)
                    if (currentPixel == colorMapBasePalete[k])
                    {
                        rgbBuffer[i] = colorMapNewPalete[k];
                        break;
                    }

                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        // Passing true keeps the alpha channel, so transparent pixels stay transparent in the
        // recoloured sheet.
        return Image.createRGBImage(rgbBuffer, imageWidth, imageHeight, true);
    }//end of recolorMap

    /**
     * A nibble value of 0 means left or top. For example, 0x12 (18) centres horizontally and
     * anchors at the bottom, while 2 means left and bottom. Drawing goes through drawFrame unless
     * usePlainDraw is set.
     */
    public final void draw(Graphics g, int frame, int x, int y, int direction, byte tipoAncla)
    {
        if (!usePlainDraw)
            drawFrame(g, frame, x, y, direction, tipoAncla);
        else drawClipped(g, frame, x, y, direction, tipoAncla);

    }//end of dibujarConAncla

    private final void drawClipped(Graphics g, int frame, int x, int y, int direction, int tipoAncla)
    {
        this.frameWidth = frameWidths[frame];
        if ( frameHeights != null) frameHeight = frameHeights[frame];

        //punto anclaje: nibble alto horizontal, nibble bajo vertical (1 centro, 2 final)
        byte hAncla = (byte)((tipoAncla >> 4) & 0xF);
        byte vAncla = (byte)(tipoAncla & 0xF);

        // The anchor is applied by hand here because the clip rectangle has to start at the
        // frame's top-left corner: a 16 px frame centred at x 50 starts at x 42.
        if( hAncla == 1 )
            x -= frameWidth >> 1;
        else if( hAncla == 2 )
            x -= frameWidth;

        if( vAncla == 1 )
            y -= frameHeight >> 1;
        else if( vAncla == 2 )
            y -= frameHeight;
        try {
            // The caller's clip is saved here and restored after the draw, so later drawing is not
            // held to this frame's box.
            int xClip = g.getClipX(); //x coordinate of the upper left corner of the clipping rectangle
            int yClip = g.getClipY(); // y -------------------------------------------------------------
            int widthClip = g.getClipWidth(); // width ----------------------------------------------------
            int heightClip = g.getClipHeight(); // height ---------------------------------------------------

            g.setClip(x, y, frameWidth, frameHeight);

            if (direction == -1 && mirrored)
                g.drawImage(mirroredFrames[0], x - offsetsX[frame],  y - offsetsY[frame/columns], Graphics.LEFT | Graphics.TOP);
            else
                g.drawImage(frames[0], x - offsetsX[frame],  y - offsetsY[frame/columns], Graphics.LEFT | Graphics.TOP);

            g.setClip(xClip, yClip, widthClip, heightClip);
        } catch (Exception e) {}

    }//end of dibujarFrame

    private final void drawFrame(Graphics g, int frame, int x, int y, int direction, int tipoAncla)
    {
        if (frame < 0) return;//esta instancia termino

        //fix invalid frame index
        if (frame > frameCount -1) frame = frameCount -1;

        //punto anclaje: nibble alto horizontal, nibble bajo vertical (1 centro, 2 final)
        byte hAncla = (byte)((tipoAncla >> 4) & 0xF);
        byte vAncla = (byte)(tipoAncla & 0xF);

        int hFlags = Graphics.LEFT;
        int vFlags = Graphics.TOP;

        // Sizes are refreshed for each frame because the bar code below reads them, and the shared
        // fields otherwise hold whichever frame was used last.
        if (frameWidths != null)
        this.frameWidth = frameWidths[frame];
        if ( frameHeights != null) frameHeight = frameHeights[frame];

        if( hAncla == 1 )
            hFlags = Graphics.HCENTER;
        else if( hAncla == 2 )
            hFlags = Graphics.RIGHT;
        if( vAncla == 1 )
            vFlags = Graphics.VCENTER;
        else if( vAncla == 2 )
            vFlags = Graphics.BOTTOM;

        //barras de vidas en pocas
        if( drawBars )
            if (hAncla != 1 && vAncla != 1 ) {

                    // Bars appear only for left or right anchors with a non-centre vertical
                    // anchor. Each bar's top is y minus the frame height, which matches a bottom
                    // anchor, and barColors, frameWidths and frameHeights must all be set.
                    int xx = x;

                    g.setColor(barColors[frame]);

                    // Right anchor example: with x 100, width 20 and barOffset 2, the bar runs
                    // from screen x 0 to x 78, to the left of the frame.
                    if( hAncla == 2 )
                    {
                        xx = xx - (frameWidths[frame] + barOffset);
                        g.fillRect(0, y - frameHeights[frame], xx, frameHeights[frame] + barExtraHeight);
                    }
                    else
                    {
                        // Left anchor example: with x 10, width 20 and barOffset 2, the bar starts
                        // at x 28 and is 128 px wide, so it runs off the right edge of the screen.
                        xx = xx + (frameWidths[frame] - barOffset);
                        g.fillRect(xx, y - frameHeights[frame], 128, frameHeights[frame] + barExtraHeight );
                    }
            }//ifor1


        // The mirrored copy is used only when direction is -1 and the sheet was built mirrored.
        // Any drawing exception is dropped, so the rest of the paint carries on.
        try {
                if (direction == -1 && mirrored)
                g.drawImage(mirroredFrames[frame],  x, y, vFlags | hFlags);
            else
                g.drawImage(frames[frame],  x, y, vFlags | hFlags);
        } catch (Exception e) {}
    }


}//end class
