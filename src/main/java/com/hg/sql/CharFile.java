/*
 * Reads and writes the file at path lobDir as a sequence of two-byte Java chars, using 1-based
 * character offsets. Each method opens its own RandomAccessFile, reaches a position by reading
 * chars one at a time, and closes the file in finally. Open and I/O failures are rethrown as
 * HgException.
 */
package com.hg.sql;

import com.alvotec.util.HgException;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CharFile extends LobStore{
	public CharFile(String lobDir)
	{
		super(lobDir);
	}
	/**
	 * Counts chars by reading until readChar throws at end of file, so a trailing odd byte is not
	 * counted.
	 */
	public int length() throws HgException {
		int count=0;
		RandomAccessFile raFile=null;
		try
		{
			raFile=new RandomAccessFile(lobDir,"r");
			try
			{
				while(true)
				{
					raFile.readChar();
					count++;
				}
			}
			catch(Exception e) {}
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
		finally
		{
			try {raFile.close();} catch(Exception e) {}
		}
		return count;
	}

	public String readAt(long offset, long length) throws HgException {
		// Offsets are 1-based: offset 1 becomes 0, so seekTo skips nothing, while offset 0 or
		// below becomes negative and reads start at end of file.
		offset--;
		RandomAccessFile raFile=null;
		try
		{
			raFile=new RandomAccessFile(lobDir,"r");
			seekTo(raFile,offset);
			StringBuffer buffer=new StringBuffer();
			// Reading stops quietly at end of file, so the result can be shorter than length.
			for(long i=0;i<length;i++)
			{
				try
				{
					buffer.append(raFile.readChar());
				}
				catch(Exception e) {break;}
			}
			return buffer.toString();
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
		finally
		{
			try {raFile.close();} catch(Exception e) {}
		}
	}

	public void truncate(long length) throws HgException {
		RandomAccessFile raFile=null;
		try
		{
			raFile=new RandomAccessFile(lobDir,"rw");
			for(long i=0;i<length;i++)
			{
				try
				{
					raFile.readChar();
				}
				catch(Exception e) {break;}
			}
			// Cuts the file after the chars actually read: length 3 on a 5-char file keeps 6
			// bytes, and a length past the end leaves the file unchanged.
			raFile.setLength(raFile.getFilePointer());
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
		finally
		{
			try {raFile.close();} catch(Exception e) {}
		}
	}
	public void writeAt(String data, long offset) throws HgException {
		offset--;
		RandomAccessFile raFile=null;
		try
		{
			raFile=new RandomAccessFile(lobDir,"rw");
			seekTo(raFile,offset);
			// Overwrites chars in place from the position seekTo reached; offset 0 appends at the
			// end.
			raFile.writeChars(data);
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
		finally
		{
			try {raFile.close();} catch(Exception e) {}
		}
	}
	// skips offset chars; a negative offset moves to the end of the file
	private static void seekTo(RandomAccessFile file,long offset) throws IOException {
		if(offset>=0l)
		{
			for(int i=0;i<offset;i++)
			{
				try
				{
					file.readChar();
				}
				catch(Exception e) {break;}
			}
		}
		else
			file.seek(file.length());
	}
}
