package app.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelMap{ //Map, Sprites, Backgrounds
	
	private PMIDlet midlet;
	
	//mapWidth y mapHeight están en celdas, mapPixelWidth y mapPixelHeight en pixeles
	public static int mapWidth=0; //cantidad de columnas
	public static int mapHeight=0; //cantidad máxima de filas 
	public static int mapPixelWidth=0; //cantidad de pixeles en x
	public static int mapPixelHeight=0; //pixeles en y
	
	//Flags de bloque
	public boolean[] tileFlags=new boolean[]{
			false, true, true, true,
			true, true, true, true,
			true, false, true, false,
			false, false, false, false,
			false, false, false, false,
			false, false, false, true,
			true, true, false, true,
			true, true, false, true,
			true, true, true, true,
			true, true, true, false,
			true, false, true, true
	};
	
	//offsets de coordenadas para cada orientación
	public static int[] xOffsets={0, 0, 0, 1, -1, 0, -1, 0, 1};
	/**
	 * All four tables are indexed by tile 0 to 8. Walkable tiles 32 to 37 are first shifted down
	 * by 29 into 3 to 8.
	 */
	public static int[] xSteps={0, 0, 0, 1, 1, 1, 1, 1, 1};
	private final int[] yOffsets={0, 0, 0, -1, 1, 1, 0, -1, 0};
	private final int[] ySteps={0, 0, 0, -1, -1, -1, -1, -1, -1};
	
	//celdas marcadas durante el último dibujado (columna y fila)
	private int[] markX =new int[20];
	private int[] markY=new int[20];  
	//cantidad de frames que quedan con el sprite alternativo
	public int animCounter=0;
	//matriz de formas del mapa
	public byte[][] tiles=null;
	//sprite de tiles del fondo
	public SpriteSheet tileSprites;
	//imagen de fondo
	private Image backdrop;
	
	public static int pendingLoads=0;
	public static int playerStartX=0;
	public static int playerStartY=0;
	public static int cachedRows=0; 
	public static int cachedColumns=0;
	public static int goalColumn = 0;
	public static int goalRow = 0;
	//desplazamiento vertical del mapa
	public static int scrollY=0;
	public static int shakeTicks = 0; 
	public static boolean roundStarted = false;
	
	//todos los sprites que pertenecen al mapa
	private final SpriteSheet spriteSheet = new SpriteSheet("sp", 10, 5, 24, 24, null, null, false, null);
	
	private static final byte[] obstacleWidths = {12, 12, 12, 12, 15, 15, 17, 19, 20};
	private static final byte[] obstacleHeights = {22, 22, 22, 22, 17, 17, 18, 20, 18};
	private static final byte[] jumpFrames = {8, 9, 9, 9, 15, 15, 17, 19, 20};
	private static final byte[] idleFrames = {16, 16, 16, 16, 17, 17, 18, 20, 18};
	
	private static final byte[] obstacleWidthsRef = obstacleWidths;
	private static final byte[] obstacleHeightsRef = obstacleHeights;
	public final SpriteSheet obstacleSprites = new SpriteSheet("ob", 9, 4, 0, 0, obstacleWidthsRef, obstacleHeightsRef, false, null);
	
	public int animFrame = 0;
	
	public LevelMap(PMIDlet midlet){
		this.midlet = midlet;
	}
	
	public final void loadMaps(String[] names){
		int[] widths=new int[names.length];
		int[] heights=new int[names.length];
		byte[][] chunks=new byte[names.length][];
		mapWidth=0;
		mapHeight=0;
		
		for (int i=0; i<names.length; i++)
		{	
			chunks[i]=new ResourceReader("/ssnx/dat/"+names[i]+".bin", true).getRecord((byte)0);
			// Byte 0 is the chunk width and byte 1 its height in cells. Tiles follow from index 2
			// in row-major order.
			widths[i]=(chunks[i][0] & 0xff);
			heights[i]=(chunks[i][1] & 0xff);
			mapWidth+=widths[i];
			mapHeight=Math.max(mapHeight, heights[i]);
		}
		
		int area = mapHeight*mapWidth;
		
		if (GameScreen.needsReload)
		{	
			// Only a reload reallocates tiles. Otherwise the array from the previous call is
			// reused and must already match the new size.
			tiles=new byte[mapHeight][mapWidth];
			for (int i=0; i<mapHeight; i++)
			{
				for (int j=0; j<mapWidth; j++)
				{	
					//limpia todas las casillas antiguas
					tiles[i][j]=0;
				}
			}
			//posición inicial del jugador 
			goalColumn=mapWidth; 
			goalRow=0;
		}
		
		int colOffset=0;
		int rowOffset=0;
		
		for (int i=0; i<names.length; i++)
		{	
			// Shorter chunks are aligned to the bottom of the joined map. With heights 10 and 12,
			// mapHeight is 12 and the first chunk starts at row 2.
			rowOffset=mapHeight-heights[i];
			for (int k=2; k<chunks[i].length; k++)
			{
				int col=(k-2) % widths[i];
				int row=(k-2) / widths[i];
				
				try
				{	
					col+=colOffset;
					row+=rowOffset;
					
					//valor tile
					byte tile=chunks[i][k];
					
					// Without a reload, a 43 in the file does not overwrite the cell, so the value
					// left from the previous round stays.
					if (tile!=43 || GameScreen.needsReload)
					{
						tiles[row][col]=tile;
					}
					
					//posición inicial del jugador
					if (GameScreen.needsReload)
					{
						// The leftmost cell holding 26 becomes the goal cell. goalColumn starts at
						// mapWidth, so any match is smaller; if no 26 exists it stays mapWidth.
						if (tiles[row][col]==26)
						{
							if (col<goalColumn)
							{
								goalColumn=col;
								goalRow=row;
							}
						}
					}
				}
				
//cuando hubo un error al unir mapas acá lo atrapó
				catch (RuntimeException e)
				{	
					System.out.println("error uniendo mapas");
					System.out.println("n:"+i+" k:"+k);
					System.out.println("x:"+col+" y:"+row);
					e.printStackTrace();
					System.out.println("-------------------------------------");
					// The break only leaves the current chunk. colOffset still advances, so later
					// chunks keep their columns.
					break;
				}
			}
			colOffset+=widths[i];
		}
		
		//coordenadas del jugador
		playerStartX=(goalColumn+0)*24+12;
		playerStartY=goalRow*24-24;
		
		// Without a reload, goalColumn and goalRow are neither reset nor searched, so the previous
		// goal cell is reused.
		if (!GameScreen.needsReload)
		{
			//sin recarga el jugador empieza una celda más abajo
			playerStartY+=24;
		}
		
		//longitud total del nivel en pixeles
		mapPixelWidth=mapWidth*24;
		mapPixelHeight=(mapHeight-1)*24;
	}
	
	//carga el sprite de tiles según el índice
	public final void setBackdrop(int index)
	{	
		if (GameScreen.needsReload)
		{
			// index modulo 3 picks bk0 to bk2, so stages three apart share a tile set.
			tileSprites = new SpriteSheet("bk"+(index % 3), 24, 6, 24, 24, null, null, false, null);	
		}
		
		scrollY = 0;
		shakeTicks = 0;
		roundStarted = false;
	}
	
	//carga el fondo según el stage
	public final void loadBackground(int index)
	{
		// index must be 0 to 5. Each stage maps to one of bg0 to bg2.
		int[] bIndex = {0,1,2,2,1,0};
		
		if (GameScreen.needsReload)
		{
			//descarga el fondo anterior de la memoria
			backdrop = null;
		}
		//borra el fondo anterior de la memoria y lee el nuevo
		System.gc();
		
		try
		{
			backdrop = Image.createImage("/ssnx/png/bg" + bIndex[index] + ".png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public final int clampColumn(int pos){
		// Rounds up to a cell: 25 gives 2, 24 gives 1.
		pos=(pos+24-1)/24;
		if(pos<0)
			pos=0;
		else if(pos>mapHeight-1)
			pos=mapHeight-1;

		return pos;
	}
	
	/**
	 * Rounds down to a cell: 47 gives 1.
	 */
	public final int clampRow(int pos){
		pos/=24;
		if(pos<0)
			pos=0;
		else if(pos>mapWidth-1)
			pos=mapWidth-1;

		return pos;
	}
	
//recorre el área visible del mapa dibujando lo que hay en cada celda
	public final void paintTiles(Graphics graphics)
	{
		if (!GameScreen.busy)
		{	
			if (Draw.altSprites)
			{
				//cicla la animación del obstáculo móvil
				if (animFrame<3)
				{
					animFrame=animFrame+1;
				}
				else
				{
					animFrame=0;
				}
			}
		}
		
		//limpia la lista de celdas marcadas
		for (int i=0; i<20; i++)
		{
			if (markX[i]==-1)
			{
				break;
			}
			markX[i]=-1;
			markY[i]=-1;
		}
		
		int s=0;
		
		int colMin; //columna mínima
		int colMax; //columna máxima
		int rowMin; //fila mínima
		int rowMax; //fila máxima
		//dimensiones del área visible en celdas
		int visibleRows=13; //filas
		int visibleCols=12; //columnas
		
		// Adding 24 before dividing makes the truncating division act as a floor for scroll values
		// down to -24. 50 gives row 2; -10 gives -1, which is clamped to 0.
		rowMin=(GameScreen.scrollY+24)/24-1;
		if (rowMin<0) 
		{
			rowMin=0;
		}
		rowMax=rowMin+visibleRows;
		if (rowMax>mapHeight) 
		{
			rowMax=mapHeight;
		}
		colMin=(GameScreen.scrollX+24)/24-1;
		if (colMin<0) 
		{
			colMin=0;
		}
		colMax=colMin+visibleCols;
		if (colMax>mapWidth)
		{
			colMax=mapWidth;
		}
		//dibuja el fondo
		if (Draw.altSprites && GameScreen.warn)
		{
			graphics.setColor(0x300000);
			//rellena el fondo de rojo oscuro
			graphics.fillRect(0,0,240,320);
		}
		else
		{
			//dibuja la imagen de fondo
			this.paintBackground(graphics);
		}
		
		
		for (int row=rowMin; row<rowMax; row++) 
		{
			for (int col=colMin; col<colMax; col++) 
			{
				//variable del número de sprite de una celda
				try
				{	
					byte tile=tiles[row][col];
					
					if (tile!=0)	
					//si hay algo en la celda
					{
						if (tile<16) 
						{	
							//2 = 0 10 para alinear al lado izquierdo y abajo
							tileSprites.drawFrame(graphics, tile-1, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else if (tile==16)
						{
							int frame;
							if (Draw.altSprites)
							{
								frame=15;
							}
							else
							{
								frame=16;
							}
							
							tileSprites.drawFrame(graphics, frame, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else if (tile==17)
						{
							int frame;
							if (Draw.altSprites)
							{
								frame=21;
							}
							else
							{
								frame=22;
							}
							
							tileSprites.drawFrame(graphics, frame, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else if (tile>17 && tile<22)
						{
							tileSprites.drawFrame(graphics, tile-1, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else if (tile==22)
						{
							tileSprites.drawFrame(graphics, 23, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else if (tile==23)
						{
							tileSprites.drawFrame(graphics, 0, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else if (tile==24)
						{
							tileSprites.drawFrame(graphics, 8, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else if (tile>24 && tile<27)
						{
							spriteSheet.drawFrame(graphics, tile-25, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else if (tile>26 && tile<30)
						{
							// Tiles 27 to 29 use frames 2 to 4, or 7 to 9 while animCounter runs.
							int frame=tile-25;
							
							//mientras dure el contador usa el frame alternativo
							if (animCounter>0)
							{
								frame += 5;
							}
							
							spriteSheet.drawFrame(graphics, frame, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else if (tile==30)
						{
							int frame = tile - 25;
							
							//la celda justo encima del punto de inicio
							if (goalColumn==col && goalRow==row+1)
							{
								if (Draw.flashing)
								{
									frame++;
								}
							}
							
							spriteSheet.drawFrame(graphics, frame, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else if (tile==31) 
						{   
							int frame;
							if (Draw.altSprites)
							{
								frame=21;
							}
							else
							{
								frame=22;
							}	 
							
							//2 = 0 10 para alinear al lado izquierdo y abajo
							tileSprites.drawFrame(graphics, frame, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
							tileSprites.drawFrame(graphics, 1, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else if (tile>31 && tile<40) 
						{
							            
							tileSprites.drawFrame(graphics, 8, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
							int frame=tile-32;
							
							// Tiles 32 to 39 draw frame 8 as a base plus an overlay picked by
							// tile-32; tile 35 gives overlay frame 5.
							final int[] overlayFrames={2, 3, 4, 5, 6, 7, 9, 14};
							//8 variantes superpuestas
							frame=overlayFrames[frame]; 
							
							tileSprites.drawFrame(graphics, frame, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
						}
						else
						{
							// Tile 40 draws frame 1 now and its marker frame later in
							// paintMarkers, over whatever is drawn in between.
							if (tile==40)
							{
								tileSprites.drawFrame(graphics, 1, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
								//guarda el col row en la lista de celdas marcadas
								markX[s]=col;
								markY[s]=row;
								//aumenta la cantidad 
								s=s+1;
								
								if (Draw.altSprites)
								{
									tile=21;
								}
								else
								{
									tile=22;
								}
								
							}
							else if (tile==41)
							{
								if (Draw.altSprites)
								{
									tile=21;
								}
								else
								{
									tile=22;
								}
								
								//guarda el col row en la lista de celdas marcadas
								markX[s]=col;
								markY[s]=row;
								s=s+1;
							}
							else
							{	
								if (tile==42) //obstáculo movil 
								{
									// Align 18 is 0x12: centred horizontally and bottom-anchored 6
									// pixels above the row line. this.scrollY is not added here.
									obstacleSprites.drawFrame(graphics, animFrame, col*24+12-GameScreen.scrollX, row*24-6-GameScreen.scrollY,0, (byte)18);
									
								}
								else if (tile==43)
								{
									int frame=4;
									if (Draw.altSprites)
										frame=frame+1;
									obstacleSprites.drawFrame(graphics, frame, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
								}
							}
							
						}
					}
				}
				catch (RuntimeException e)
				{	
					System.out.println("exc fondo.pnt");
				}
			}
		}
		//el contador baja una vez por frame
		if (animCounter>0 && !GameScreen.busy)
			animCounter--;
	}
	
	//dibuja encima las celdas marcadas en paintTiles
	public final void paintMarkers(Graphics graphics){
		for (int i=0; i<20; i++)
		{
			if (markX[i]==-1)
			{
				break;
			}
			int col=markX[i];
			int row=markY[i];
				int frame;
				if(Draw.altSprites)
					frame=21;
				else
					frame=22;
				tileSprites.drawFrame(graphics, frame, col*24-GameScreen.scrollX, this.scrollY+row*24-GameScreen.scrollY,0, (byte)2);
		}
	}
	
	//la imagen de fondo
	private final void paintBackground(Graphics graphics){
		
		//desplazamiento para q se mueva más lento que el mapa
		int offset=GameScreen.scrollX>>2;
		
		// Anchored VCENTER|LEFT, so with y at half the height the image's top edge sits at 0.
		int width=backdrop.getWidth();
		int height=backdrop.getHeight();
		
		// Starting offset mod width left of 0 keeps the copies continuous: offset 300 with width
		// 256 starts at -44.
		int x=-(offset%width);
		//centro vertical de la imagen a la mitad de su alto
		int y=height>>1;
		
		//repite la misma foto una tras otra hasta llenar todo el ancho
		for(; x<240; x+=width)
			graphics.drawImage(backdrop, x, y, Graphics.VCENTER|Graphics.LEFT);
	}
	
	public final boolean isWalkable(int tile){
		if (tile>2 && tile<9)
		{
			return true;
		}
		
		if (tile>31 && tile<38)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Hazards 4 to 6 and 33 to 35 are all walkable as well.
	 */
	public final boolean isRisingSlope(int tile){
		if (tile>3 && tile<7)
		{
			return true;
		}
		
		if (tile>32 && tile<36)
		{
			return true;
		}
		
		return false;
	}
	
	public final boolean isFallingSlope(int tile)
	{
        // True for tiles 3, 7, 8, 32, 36 and 37.
        return isWalkable(tile) && !isRisingSlope(tile); 
    }
	
	/**
	 * Tile 33 becomes entry 4 and gives pos-1. Any tile not walkable must already be 0 to 8 to
	 * stay inside the table.
	 */
	public final int neighbourX(int pos, int tile)
	{   
						
		if (isWalkable(tile))
		{
			if (tile>9)
			{
				//lleva el índice a la tabla base
				tile=tile-29;
			}
		}
		
		return pos+xOffsets[tile];
	}

	/**
	 * Same tile shift as neighbourX, read from yOffsets.
	 */
	public final int neighbourY(int pos, int tile)
	{   
		if (isWalkable(tile))
		{
			if (tile>9)
			{
				//lleva el índice a la tabla base
				tile=tile-29;
			}
		}
		
		return pos+yOffsets[tile];
	}

	public final int nextX(int pos, int tile)
	{  
		if (isWalkable(tile))
		{
			if (tile>9)
			{
				//lleva el índice a la tabla base
				tile=tile-29;
			}
		}
		
		return pos+xSteps[tile];
	}

	public final int nextY(int pos, int tile)
	{ 	
		
		if (isWalkable(tile))
		{ 
			if (tile>9)
			{
				//lleva el índice a la tabla base
				tile=tile-29;
			}	
		}
		
		return pos+ySteps[tile];
	}
	
}
