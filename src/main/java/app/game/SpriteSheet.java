package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
	
	//cantidad de frames
	public int frameCount;
	//ancho de cada frame
	public int frameWidth;
	//alto de cada frame
	public int frameHeight;
	
	public byte[] frameWidths;
	public byte[] frameHeights;
	
	private int[] pixelIndexA=null;
	private int[] pixelIndexB=null;
	//imagen normal 
	private Image[] frames=null;
	//imagen espejada
	private Image[] mirroredFrames=null;
	//necesita generar frames espejados
	private boolean mirrored;
	private final int screenWidth=240;
	private final int screenHeight=320;
	
	public boolean loaded=false;
	public boolean hasBackdrop = false;
	private String resourceName;
	public int[] backdropColors;
	public int backdropPadding = 0;
	public int backdropHeight = 0;
	public static int memoryUsed = 0;
	
	public SpriteSheet(String name, int count, int columns, 
	int width, int height, byte[] widths, byte[] heights, boolean mirror, int[] colors)
	{
		//libera memoria antes de medir
		System.gc();
		//guarda la cantidad de memoria libre en este momento
		long memLibInicial = Runtime.getRuntime().freeMemory();
		
		int col=0;
		
		//guarda el nombre del archivo 
		resourceName=name;
		//se van a generar frames espejados
		mirrored=mirror;
		
		frameWidth=width;
		frameHeight=height;
		
		//tamaños propios de cada frame, pueden ser nulos
		frameWidths=widths;
		frameHeights=heights;
		frameCount=count; 
				
		Image image;
		
		try
		{	
			image=Image.createImage("/ssnx/png/"+name+".png");
		}
		catch (Exception e)
		{
			image=null;
		}
		
		// A per-frame size array overrides count as the frame count.
		if (frameWidths!=null)
		{
			frameCount=frameWidths.length;
		}
		else
			if (frameHeights!=null)
			{
				frameCount=frameHeights.length;
			}
				
		frames=new Image[frameCount];
		
		if (mirrored)
		{
			//inicializa la lista de imágenes espejadas con la cantidad de frames
			mirroredFrames=new Image[frameCount];
		}
		else
			mirroredFrames=null;
		
		int x;
		int y;
		
		// Remapping needs both frameWidths and frameHeights. The sample is the bottom-left block
		// sized like the last frame, matched index by index against colors.
		if (colors!=null) //remapea colores si se pasó una paleta
		{
			//tamaño del último frame
			final int last=frameCount-1; 
			frameWidth=frameWidths[last]; 
			frameHeight=frameHeights[last]; 
			
			//lee la muestra de colores de la parte inferior de la imagen
			int[] sample=new int[frameWidth*frameHeight];
			image.getRGB(sample, 0, frameWidth, 0, image.getHeight()-frameHeight, frameWidth, frameHeight);
			
			//remapea los colores de la imagen
			image=recolorImage(image, sample, colors); 
		}
		
		//columnas de frames
		int frameCols=columns; 
		
		x = 0; y = 0;
		
		//altura máxima de la fila actual de frames
		int rowMaxHeight=0; 
		
		// Frames are cut left to right, columns per row, and each row is as tall as its tallest
		// frame. With 5 columns of 24x24, frame 7 starts at x 48, y 24.
		for (int s=0; s<frameCount; s++)
		{
			if (frameWidths!=null)
			{
				frameWidth=frameWidths[s];
			}
			
			if (frameHeights!=null)
			{
				frameHeight=frameHeights[s];
			}
			
			int[] pix=new int[frameWidth*frameHeight];
			
			//lee el frame número s
			image.getRGB(pix, 0, frameWidth, x, y, frameWidth, frameHeight);
			
			//crea una imagen con el sprite a partir de los pixeles
			frames[s]=Image.createRGBImage(pix, frameWidth, frameHeight, true);
			
			if (mirrored)
			{
				pix=mirrorRows(pix, frameWidth);
				mirroredFrames[s]=Image.createRGBImage(pix, frameWidth, frameHeight, true);
			}
			
			x+=frameWidth;
			rowMaxHeight=Math.max(rowMaxHeight, frameHeight);
			
			if (col<frameCols-1) 
			{
				col++;
			}
			else
			{
				x=0;
				y+=rowMaxHeight;
				rowMaxHeight=0;  
				col=0;
			}
		}
		
		image = null;
		
		loaded=false;
		//vuelve a liberar memoria y mide cuanta quedó libre
		System.gc();
		long memLibFinal = Runtime.getRuntime().freeMemory();
		//acumula la memoria usada por este sprite
		int usedMemory = (int)(memLibInicial - memLibFinal);
		memoryUsed += usedMemory;
	}

	private final Image recolorImage(Image image, int[] fromColors, int[] toColors)
	{
		int imageWidth=image.getWidth();
		int imageHeight=image.getHeight();
		int[] result=new int[imageWidth*imageHeight];
		image.getRGB(result, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		
		// Pixels equal to 0, opaque black or opaque white are kept. Others take toColors[k] for
		// the first matching fromColors[k]; if fromColors is shorter, the lookup throws and the
		// pixel stays as read.
		for(int i=0; i<result.length; i++)
		{	
			final int readColor = result[i];
			
			if (readColor!=0)
			{
				if (readColor!=0xFF000000)
				{
					if (readColor!=0XFFFFFFFF)
					{
						//si no es transparente, negro o blanco
						try
						{
							for (int k=0; k<toColors.length; k++)
							{
								if (readColor==fromColors[k])
								{
									result[i]=toColors[k];
									
									break;
								}
							}
						}
						catch (RuntimeException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		return Image.createRGBImage(result, imageWidth, imageHeight, true);
	}
	
	public final void drawFrame(Graphics graphics, int frame, int x, int y, int direction, byte align)
	{
		drawFrameWithFlags(graphics, frame, x, y, direction, align);
	}

	//align: nibble alto = alineación horizontal, nibble bajo = vertical
	private final void drawFrameWithFlags(Graphics graphics, int frame, int x, int y, int direction, int align)
	{		
		int vAlign;
		int hAlign;
		
		if (frame>-1)
		{
			// Negative frames draw nothing; frames past the end are clamped to the last one.
			if (frame>frameCount-1)
			{
				frame=frameCount-1;
			}
			hAlign=(byte)((align>>4) & 15);
			vAlign=(byte)(align & 15);
			int hFlags=Graphics.LEFT;
			int vFlags=Graphics.TOP;
			
			// This overwrites the frameWidth and frameHeight fields with the drawn frame's size.
			if (frameWidths!=null)
			{
				//usa el tamaño propio del frame
				frameWidth=frameWidths[frame];
			}
			
			if (frameHeights!=null)
			{
				frameHeight=frameHeights[frame];
			}
			
			// hAlign 1 maps to HCENTER and 2 to RIGHT, else LEFT. vAlign 1 maps to VCENTER and 2
			// to BOTTOM, else TOP.
			if (hAlign==1)
			{
				hFlags=Graphics.HCENTER;
			}
			else if (hAlign==2)
			{
				hFlags=Graphics.RIGHT;
			}
			
			if (vAlign==1)
					{
					vFlags = Graphics.VCENTER;
					}
			else
				if (vAlign==2)
				{
					vFlags = Graphics.BOTTOM;
				}

			//pinta una franja de color al lado del frame si está activada
			if (hasBackdrop && hAlign!=1 && vAlign !=1)
			{
				int xv = x;
				
				graphics.setColor(backdropColors[frame]);
				
				if (hAlign==2) //left
				{
					final int startX=xv-(frameWidths[frame]+backdropPadding);
					graphics.fillRect(0, y-frameHeights[frame], startX, frameHeights[frame]+backdropHeight);
				}
				else //right
				{	
					final int startX=xv+(frameWidths[frame]-backdropPadding); 
					graphics.fillRect(startX, y-frameHeights[frame], 240, frameHeights[frame]+backdropHeight);
				}
			}
			
			try
			{
				// A left-facing draw uses the normal image when no mirrored frames were built.
				if (direction==-1 && mirrored)
				{
					//usa la imagen dada vuelta
					graphics.drawImage(mirroredFrames[frame], x, y, vFlags | hFlags);
				}
				else
				{
					graphics.drawImage(frames[frame], x, y, vFlags | hFlags);
				}
			}
			catch (Exception e)
			{	//la imagen es null
				
			}
		}
	}

	//espeja horizontalmente cada fila de pixeles
	private final int[] mirrorRows(int[] pixels, int width){
		
		// The length must be a multiple of width; a row a,b,c becomes c,b,a.
		int rows=pixels.length/width;
		int[] result=new int[pixels.length];
		
        for(int i=0; i<rows; i++)
		{
			int src=width-1;
			int dst=0;
			
			while (src>-1)
			{
				result[i*width+dst]=pixels[i*width+src];
				src--;
				dst++;
			}
		}
         
		return result;
	}
}
