/*
 * Paints a loading screen: a black fill, a progress bar whose filled width is 40 pixels per unit
 * of the midlet's state, a title and a caption. It then calls the midlet's initStep from inside
 * paint, so the bar drawn shows the state from before that call.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.platformer.PMIDlet;

public class LoadingScreen extends Canvas {
	
	private PMIDlet midlet;
	
	public LoadingScreen(PMIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		
		System.out.println("preview instanciado");
	}

	protected final void paint(Graphics g) {
		
		g.setColor(0x000000);
		g.fillRect(0,0,240,320);
		
        final int x1=20;
        final int y1=160;
        final int height=7;
        final int width=200;
        final int stepWidth=40;
        
        g.setColor(0xAAAAAA);
        // With a 200-pixel outline and 40-pixel steps, state 2 fills 80 pixels and state 5 fills
        // the whole bar.
        g.fillRect(x1,y1,stepWidth*midlet.state,height);
        g.setColor(0xFFFFFF);
        g.drawRect(x1,y1,width,height);
        g.drawString("SUPERSONIX", 120, 80, Graphics.HCENTER|Graphics.TOP);
        g.setColor(0xCCCCCC);
        g.drawString("LOADING...", 120, 240, Graphics.HCENTER|Graphics.TOP);

        //limpia la zona inferior
        g.setClip(0, 320, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 320, 240, 320);
        g.setClip(0, 0, 240, 50);
        midlet.initStep();
	}
}
