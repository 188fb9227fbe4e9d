/*
 * Draws a full-screen loading view: a title, a caption and a progress bar that fills 17 px for
 * each unit of the midlet's state. At the end of every paint it calls the midlet's initStep, so
 * each repaint of this canvas is followed by one call into the midlet.
 */
package game.platformer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//clase intermedia para mostrar logo portada y otros logos
public  class LoadingCanvas extends Canvas
{
    private PMIDlet midlet;

    protected final void paint(Graphics g)
     {
           g.setColor(0x000000);
           g.fillRect(0, 0, 128, 160);
           int barX = 20;

           int barY = 40 + 40;

           int barHeight = 7;

           // The outline is 88 px wide, leaving a 20 px margin on each side of the 128 px screen.
           int barWidth = 128 - 20*2;

           g.setColor(0xAAAAAA);

           // The fill grows 17 px per state unit, so state 3 fills 51 px of the 88 px outline.
           g.fillRect(barX, barY, 17*midlet.state, barHeight);
           g.setColor(0xFFFFFF);
           g.drawRect(barX, barY, barWidth, barHeight); //sombreado superior logo
           // Centred on the 128 px screen.
           g.drawString("SUPERSONIX", 64, 40, Graphics.HCENTER | Graphics.TOP);

           g.setColor(0xCCCCCC);

           g.drawString("LOADING...", 64, 120, Graphics.HCENTER | Graphics.TOP);
           //chekpoint pie
           g.setClip(0, 160, 128, 160);
           //ombra pie
           g.setColor(0x000000);
           g.fillRect(0, 160, 128, 160);

           g.setClip(0, 0, 128, 50);
           // This runs after all drawing, with the clip left at the top 50 rows.
           midlet.initStep();
     }

    public LoadingCanvas(PMIDlet midlet)
    {
     setFullScreenMode(true);

     this.midlet = midlet;
     System.out.println("preview instanciado");
    }




}//end
