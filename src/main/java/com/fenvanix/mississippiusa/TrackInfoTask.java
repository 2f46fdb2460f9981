package com.fenvanix.mississippiusa;

import android.os.AsyncTask;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A background query for a track's information; after cancel(true) no callback is made.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** Reads the ID3v2 tag at the start of an audio file; null when it has none. */
	static TrackInfo readTags(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[10];
		in.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3')
		{
			return null;
		}
		int version = header[3];
		byte[] tag = new byte[syncSafe(header, 6)];
		in.readFully(tag);
		TrackInfo info = new TrackInfo();
		for (int pos = 0; pos + 10 <= tag.length && tag[pos] != 0; )
		{
			String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
			int size = version >= 4 ? syncSafe(tag, pos + 4)
				: ((tag[pos + 4] & 0xFF) << 24) | ((tag[pos + 5] & 0xFF) << 16) | ((tag[pos + 6] & 0xFF) << 8) | (tag[pos + 7] & 0xFF);
			int start = pos + 10;
			if (size <= 0 || start + size > tag.length)
			{
				break;
			}
			String text = id.startsWith("T") ? text(tag, start, size) : null;
			if ("TIT2".equals(id))
			{
				info.title = text;
			}
			else if ("TPE1".equals(id))
			{
				info.artist = text;
			}
			else if ("TALB".equals(id))
			{
				info.album = text;
			}
			else if ("TYER".equals(id) || "TDRC".equals(id))
			{
				info.year = text;
			}
			pos = start + size;
		}
		return info;
	}

	private static int syncSafe(byte[] b, int at)
	{
		return ((b[at] & 0x7F) << 21) | ((b[at + 1] & 0x7F) << 14) | ((b[at + 2] & 0x7F) << 7) | (b[at + 3] & 0x7F);
	}

	/** A text frame: its first byte names the encoding. */
	private static String text(byte[] b, int start, int size)
	{
		Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
		int encoding = b[start];
		Charset charset = encoding >= 0 && encoding < charsets.length ? charsets[encoding] : StandardCharsets.ISO_8859_1;
		return new String(b, start + 1, size - 1, charset).replace("\u0000", "").trim();
	}
}
