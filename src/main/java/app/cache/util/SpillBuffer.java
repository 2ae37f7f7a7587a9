/*
 * Accumulates text in a StringBuilder until an append would pass maxSize, then copies it into a
 * temporary cache file and writes every later append through a buffered file writer. Reads close
 * the writers first. charAt, readChar and substring walk the file in 4096-char chunks through an
 * InputStreamReader, remembering chunks in an LruCache created with size 10, while readLine2 and
 * nextLine use a separate BufferedReader. An append after reading closes all readers and reopens
 * the file for appending. An I/O failure clears the buffer, deletes the file and rethrows.
 */
package app.cache.util;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.CharBuffer;

import lombok.SneakyThrows;

// Holds text in memory and spills it to a temporary cache file once it grows
// past a set size, so that large content does not have to stay on the heap.
public class SpillBuffer
{
	private final StringBuilder buffer;
	/**
	 * True once content lives in spillFile; it stays true until clear.
	 */
	private boolean spilled;
	private File spillFile;
	private FileWriter spillWriter;
	private BufferedWriter spillOut;
	private final int maxSize;
	/**
	 * Char count of the spilled content, kept up to date by each append because the file itself is
	 * never measured.
	 */
	private int spilledLength;

	public SpillBuffer(int maxSize)
	{
		this.maxSize = maxSize;
		this.buffer = new StringBuilder(maxSize);
	}

	/**
	 * Closes the outermost reader first and nulls each one, logging failures instead of throwing
	 * so the later closes still run.
	 */
	private void closeReaders()
	{
		if (bufferedReader != null)
		{
			try { bufferedReader.close(); }
			catch (IOException e) { DebugLog.logException(this, e); }
			bufferedReader = null;
		}
		if (dataStream != null)
		{
			try { dataStream.close(); }
			catch (IOException e) { DebugLog.logException(this, e); }
			dataStream = null;
		}
		if (streamReader != null)
		{
			try { streamReader.close(); }
			catch (IOException e) { DebugLog.logException(this, e); }
			streamReader = null;
		}
		if (fileStream != null)
		{
			try { fileStream.close(); }
			catch (IOException e) { DebugLog.logException(this, e); }
			fileStream = null;
		}
	}

	private void closeWriters()
	{
		if (spillOut != null)
		{
			try
			{
				// Flushing before close puts pending chars in the file ahead of any reread.
				spillOut.flush();
				spillOut.close();
			}
			catch (IOException e) { DebugLog.logException(this, e); }
			spillOut = null;
		}
		if (spillWriter != null)
		{
			try { spillWriter.close(); }
			catch (IOException e) { DebugLog.logException(this, e); }
			spillWriter = null;
		}
	}

	/**
	 * Runs before an append of append chars. If the buffer has not spilled yet and the append
	 * would pass maxSize, it creates the file, writes the buffered text and sets spilledLength to
	 * that text's length, leaving the new chars to the caller. E.g. with maxSize 100, 98 buffered
	 * chars and a 5-char string, 103 exceeds 100, so 98 chars go to the file and the total becomes
	 * 103.
	 */
	private void spillToFile(int append) throws IOException
	{
		if (spilled && spillOut == null)
		{
			// Reads close the writers, so appending resumes at the end of the file.
			closeReaders();
			// Dropping the cache forces chunks to be read again from the grown file.
			chunkCache = null;
			spillWriter = new FileWriter(spillFile, true);
			spillOut = new BufferedWriter(spillWriter, 8192);
		}
		if (!spilled && buffer.length() + append > maxSize)
		{
			try
			{
				spillFile = FileUtil.createTempFileInCache("sbf", ".txt");
				spillWriter = new FileWriter(spillFile);
				spillOut = new BufferedWriter(spillWriter, 8192);
				spilledLength = buffer.length();
				spillOut.append(buffer.toString());
				spilled = true;
			}
			catch (IOException e)
			{
				clear();
				throw e;
			}
		}
	}

	public void appendChar(char c) throws IOException
	{
		try
		{
			// This also runs when the buffer has spilled but a read closed the writer, so the
			// writer is reopened; the other append methods do the same.
			if (!spilled || spillOut == null) spillToFile(1);
			if (spilled)
			{
				spilledLength ++;
				spillOut.append(c);
			}
			else buffer.append(c);
		}
		catch (IOException e)
		{
			clear();
			throw e;
		}
	}
	
	public void appendInt(int i) throws IOException
	{
		try
		{
			String s = String.valueOf(i);
			if (!spilled || spillOut == null) spillToFile(s.length());
			if (spilled)
			{
				spilledLength += s.length();
				spillOut.append(s);
			}
			else buffer.append(s);
		}
		catch (IOException e)
		{
			clear();
			throw e;
		}
	}
	
	@SneakyThrows
	public void appendString(String s)
	{
		try
		{
			if (!spilled || spillOut == null) spillToFile(s.length());
			if (spilled)
			{
				spilledLength += s.length();
				spillOut.append(s);
			}
			else buffer.append(s);
		}
		catch (IOException e)
		{
			clear();
			throw e;
		}
	}

	public void appendChars(char[] s, int start, int length) throws IOException
	{
		try
		{
			if (!spilled || spillOut == null) spillToFile(length);
			if (spilled)
			{
				spilledLength += length;
				for (int i = 0; i < length; i ++) spillOut.append(s[start + i]);
			}
			else buffer.append(s, start, length);
		}
		catch (IOException e)
		{
			clear();
			throw e;
		}
	}

	// gets data back from the spill file
	private FileInputStream fileStream;
	private DataInputStream dataStream;
	private InputStreamReader streamReader;
	private BufferedReader bufferedReader;
	/**
	 * Shared 4096-char read array; the chunk arithmetic in loadChunk and readNextChunk assumes
	 * this length.
	 */
	private char[] chunk;
	/**
	 * The array readChar reads from: either chunk or the backing array of a cached chunk.
	 */
	private char[] currentChunk;
	private int readPos;
	private int lineIndex;
	private String[] lines;
	/**
	 * Index of the chunk last read from the stream; -1 before the first read.
	 */
	private int chunkIndex = -1;
	private int chunkLength;
	private LruCache<Integer, CharBuffer> chunkCache;
	/**
	 * Index of the cached chunk being served, or -1 when the stream chunk is current.
	 */
	private int cachedChunkIndex = -1;
	/**
	 * Positions reading at char index and returns the array that holds it, or null past the end;
	 * e.g. index 9000 gives chunk 2 at readPos 808. A fresh stream is opened when none is open,
	 * when a line reader is active, or when moving back to an earlier uncached chunk. The current
	 * uncached chunk is reused in place and a cached one is served from its CharBuffer. Otherwise
	 * the chunks before the target are skipped and the target is read.
	 */
	private char[] loadChunk(int index) throws IOException
	{
		closeWriters();
		if (chunk == null) chunk = new char[4096];
		int cloc = index / chunk.length;
		if (streamReader == null || bufferedReader != null)
		{
			closeReaders();
			fileStream = new FileInputStream(spillFile);
			streamReader = new InputStreamReader(fileStream);
			chunkIndex = -1;
		}
		else if (cloc == chunkIndex && cachedChunkIndex == -1)
		{
			readPos = index % chunk.length;
			return chunk;
		}
		else if (chunkCache != null && chunkCache.containsKey(cloc))
		{
			CharBuffer buf = chunkCache.get(cloc);
			chunkLength = buf.position();
			cachedChunkIndex = cloc;
			readPos = index % chunk.length;
			return buf.array(); 
		}
		else if (cloc < chunkIndex)
		{
			// going backwards: reopen the file and read from the start
			closeReaders();
			fileStream = new FileInputStream(spillFile);
			streamReader = new InputStreamReader(fileStream);
			chunkIndex = -1;
		}
		cachedChunkIndex = -1;
		// E.g. from chunkIndex -1 to chunk 2, 8192 chars are skipped without being cached, then
		// one chunk is read.
		int skip = cloc - chunkIndex - 1;
		if (skip > 0)
		{
			streamReader.skip(chunk.length * skip);
			chunkIndex += skip;
		}
		char[] result = null;
		while (cloc > chunkIndex)
		{
			if ((result = readNextChunk()) == null) return null;
		}
		readPos = index % chunk.length;
		return result;
	}

	private char[] readNextChunk() throws IOException
	{
		// While a cached chunk or an unopened stream is in play, the next chunk is fetched through
		// loadChunk so the index and position state stay consistent.
		if (cachedChunkIndex >= 0) return loadChunk((cachedChunkIndex + 1) * 4096);
		else if (chunkCache != null && chunkCache.containsKey(chunkIndex + 1)) return loadChunk((chunkIndex + 1) * 4096);
		else if (streamReader == null) return loadChunk((chunkIndex + 1) * 4096);
		if ((chunkLength = streamReader.read(chunk)) <= 0) return null;
		chunkIndex ++;
		readPos = 0;
		if (chunkCache == null) chunkCache = new LruCache<>(10);
		if (!chunkCache.containsKey(chunkIndex))
		{
			// Allocates buffers until the cache is full, then reuses the buffer of the first
			// snapshot entry. Its position records the valid char count, which loadChunk reads
			// back as chunkLength.
			CharBuffer cb = chunkCache.size2() < chunkCache.getMaxSize() ? CharBuffer.allocate(4096) :
				(chunkCache.snapshot().iterator().next().getValue());
			cb.position(0);
			cb.put(chunk, 0, chunkLength);
			chunkCache.put(chunkIndex, cb);
		}
		return chunk;
	}

	public void resetBuffer()
	{
		clear();
	}
	
	/**
	 * Returns to the empty, unspilled state and forgets any lines prepared for nextLine.
	 */
	public void clear()
	{
		if (spilled)
		{
			closeWriters();
			closeReaders();
			if (chunkCache != null)
			{
				chunkCache.evictAll();
				chunkCache = null;
			}
			if (spillFile.exists()) spillFile.delete();
			spilled = false;
		}
		if (buffer != null) buffer.setLength(0);
		spilledLength = 0;
		lines = null;
	}
	
	/**
	 * Returns 0 both past the end and when the file is missing. Later readChar calls continue from
	 * index + 1.
	 */
	@SneakyThrows
	public char charAt(int index)
	{
		try
		{
			if (spilled)
			{
				if (!spillFile.exists()) return 0;
				currentChunk = loadChunk(index);
				if (currentChunk == null) return 0;
				return readChar();
			}
			readPos = index;
			return readChar();
		}
		catch (IOException e)
		{
			clear();	
			throw e;
		}
	}
	
	@SneakyThrows
	public char readChar()
	{
		try
		{
			if (spilled)
			{
				if (readPos >= chunkLength)
				{
					currentChunk = readNextChunk();
					if (currentChunk == null) return 0;
				}
				return currentChunk[readPos++];
			}
			else if (readPos < buffer.length()) return buffer.charAt(readPos++);
			return 0;
		}
		catch (IOException e)
		{
			clear();
			throw e;
		}
	}
	
	// Prepares backing string data for line by line processing
	public String readLine2() throws IOException
	{
		try
		{
			if (spilled)
			{
				closeWriters();
				if (spillFile.exists())
				{
					closeReaders();
					fileStream = new FileInputStream(spillFile);
					dataStream = new DataInputStream(fileStream);
					streamReader = new InputStreamReader(dataStream);
					bufferedReader = new BufferedReader(streamReader, 8192);
					String result = bufferedReader.readLine();
					// Running out of lines clears the whole buffer, so spilled content can be read
					// line by line only once.
					if (result == null) clear();
					return result;
				}
				else return null;
			}
			else
			{
				lines = buffer.toString().replace("\r\n", "\n").split("\n", -1);
				lineIndex = 0;
				return nextLine();
			}
		}
		catch (IOException e)
		{
			clear();
			throw e;
		}
	}

	// Reads a line from the class' backing data
	public String nextLine() throws IOException
	{
		try
		{
			if (spilled)
			{
				if (bufferedReader != null)
				{
					String result = bufferedReader.readLine();
					if (result == null) clear();
					return result;
				}
				return null;
			}
			else if (lineIndex < lines.length) return lines[lineIndex ++];
			else return null;
		}
		catch (IOException e)
		{
			clear();
			throw e;
		}
	}
	
	public int length()
	{
		if (spilled) return spilledLength;
		return buffer.length();
	}
	
	/**
	 * Spilled content is copied from loadChunk(start) across chunk boundaries until end - start
	 * chars are gathered or the file ends; e.g. 4000 to 4200 takes 96 chars from chunk 0 and 104
	 * from chunk 1. In memory, end is clamped to the buffer length.
	 */
	@SneakyThrows
	public String substring(int start, int end)
	{
		try
		{
			if (spilled)
			{
				if (!spillFile.exists()) return "";
				closeWriters();
				int length = end - start;
				StringBuilder sb = new StringBuilder(length);
				char[] s = loadChunk(start);
				while (s != null && sb.length() < length)
				{
					int slen = length - sb.length();
					if (slen + readPos <= chunkLength)
					{
						sb.append(s, readPos, slen);
						break;
					}
					else
					{
						sb.append(s, readPos, chunkLength - readPos);
						s = readNextChunk();
					}
				}
				return sb.toString();
			}
			else return buffer.substring(start, Math.min(end, buffer.length()));
		}
		catch (IOException e)
		{
			clear();
			throw e;
		}
	}
	
	@Override
	@NonNull
	public String toString()
	{
		try
		{
			// Spilled content is read back in full, so it lands on the heap as one string.
			if (spilled) return substring(0, spilledLength);
			return buffer.toString();
		}
		catch (RuntimeException e)
		{
			// Runtime exceptions pass through unchanged; only checked failures become an empty
			// result.
			throw e;
		}
		catch (Exception e)
		{
			// substring rethrows its I/O failures without declaring them
			clear();
			DebugLog.logException(this, (IOException) e);
			return "";
		}
	}
}
