/*
 * Reads a classpath resource into a 7000-byte buffer. It keeps the data either as one raw record
 * or, split on the byte value 101, as up to 87 separate records read back by index through
 * getText.
 */
package game.platformer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataLoader {
	
	public byte[][] texts;
	
	public DataLoader(String path, boolean raw)
	{
		InputStream input;
		
		try
		{	
			input=this.getClass().getResourceAsStream(path);
		}
		catch (RuntimeException e)
		{
			System.out.println("error creando stream");
			input=null;
		}
		
		try
		{
			byte[] buffer=new byte[7000]; 
			
			DataInputStream stream=new DataInputStream(input);
			
			int total = 0;
			
			int n;
			// Reads until the stream ends or the buffer is full; when the last read returns -1,
			// that -1 has already been added to total.
			do 
			{
				n = stream.read(buffer, total, buffer.length-total);	
				total += n;
			}
			while (n!=-1 && total<=buffer.length-1);
			
			stream.close();
			
			if (!raw)
			{
				texts=new byte[87][];
			
				try
				{
					splitRecords(buffer, total);
				}
				catch (RuntimeException e)
				{
					System.out.println("error creando diccionario");
				}
			}
			else
			{
				//compensa el -1 sumado al final de la lectura
				if (n==-1) total++;
				texts=new byte[1][total];
				
				for (n=0; n<total; n++) 
				{
					texts[0][n]=buffer[n];
				}
			}
		}
		catch (IOException e)
		{
			System.out.println("error en obtenerdatos");
		}
	}

	public final byte[] getText(byte index)
	{
		return texts[index];
	}

	private final void splitRecords(byte[] data, int length)
	{
		//101 ('e') separa los registros
		final byte separator = 101;
		int recordIndex=0;
		int start=0;
		
		int pos=0;
		
		do
		{
			if (data[pos]!=separator) 
			{
				pos++;
			}
			else
			{
				// Copies the bytes from start up to, but not including, the separator into the
				// next record slot; e.g. with start 0 and a separator at pos 3, the record holds
				// bytes 0 to 2.
				int len=pos-start;
				
				byte[] record=new byte[len];
				
				for (int k=0; k<len; k++) 
				{
					record[k]=data[k+start];
				}
				
				texts[recordIndex]=record;
				recordIndex++;
				pos++;
				start=pos;
				
				//un separador en la posición siguiente termina la lectura
				if (data[pos+1]==separator) 
				{
					pos=data.length;
				}
			}
		}
		while (pos<length);
		
	}
	
}
