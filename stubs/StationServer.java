/*
 * Stand-in for the stations' own streaming servers (their real addresses are not known), on one
 * localhost port. Run it with:  java stubs/StationServer.java [port]   (default 18093)
 *
 *   GET /<mount>.pls                       the station's playlist file: one entry, its live stream
 *   GET /<mount>/stream                    the live stream: silent MP3 frames at 128 kbit/s, endless
 *   GET /<mount>/7.html                    Shoutcast-style status line of that stream:
 *                                          current,online,peak,max,unique,bitrate,song
 *   GET /<mount>/admin.cgi?mode=updinfo&song=S   tells the server what the station now plays
 *   GET /<mount>/admin.cgi?mode=delay&ms=N       holds that station's .pls answer for N ms
 *   GET /files/<name>.mp3?seconds=N&title=&artist=&album=&year=
 *                                          a plain audio file of N seconds, with an ID3v2 tag of
 *                                          the given fields when any is given
 *
 * Listener counts come from the stream connections open at the moment of the query.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StationServer
{
	static final int MAX_LISTENERS = 32;
	static final int BITRATE = 128;
	/** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz: header and empty side info (silence). */
	static final byte[] FRAME = new byte[417];

	static
	{
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0x44;
	}

	static final class Mount
	{
		final List<String> listeners = new CopyOnWriteArrayList<>();
		volatile String song = "";
		volatile int peak;
		volatile long plsDelay;
	}

	final Map<String, Mount> mounts = new ConcurrentHashMap<>();
	final int port;

	StationServer(int port)
	{
		this.port = port;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18093;
		new StationServer(port).start();
		System.out.println("Station server on http://localhost:" + port + "/");
	}

	void start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 64);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	Mount mount(String name)
	{
		return mounts.computeIfAbsent(name, n -> new Mount());
	}

	void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String[] parts = path.substring(1).split("/");
			if (parts.length == 1 && path.endsWith(".pls"))
			{
				String name = parts[0].substring(0, parts[0].length() - 4);
				Thread.sleep(mount(name).plsDelay);
				send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:" + port
					+ "/" + name + "/stream\nTitle1=" + name + " live\nLength1=-1\nVersion=2\n");
			}
			else if (parts.length == 2 && parts[0].equals("files") && path.endsWith(".mp3"))
			{
				byte[] file = audioFile(Integer.parseInt(query.getOrDefault("seconds", "1")), query);
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, file.length);
				exchange.getResponseBody().write(file);
			}
			else if (parts.length == 2 && parts[1].equals("stream"))
			{
				stream(exchange, mount(parts[0]));
			}
			else if (parts.length == 2 && parts[1].equals("7.html"))
			{
				Mount m = mount(parts[0]);
				int current = m.listeners.size();
				long unique = m.listeners.stream().distinct().count();
				// The second field, stream status, is always 1 here, while a Shoutcast server
				// reports 0 when no source is connected.
				send(exchange, 200, "text/html", "<html><body>" + current + ",1," + m.peak + "," + MAX_LISTENERS + ","
					+ unique + "," + BITRATE + "," + m.song + "</body></html>");
			}
			else if (parts.length == 2 && parts[1].equals("admin.cgi"))
			{
				Mount m = mount(parts[0]);
				// updinfo is accepted here without any password, unlike a Shoutcast server's
				// admin.cgi, which requires one.
				if ("updinfo".equals(query.get("mode")))
				{
					m.song = query.getOrDefault("song", "");
				}
				else if ("delay".equals(query.get("mode")))
				{
					m.plsDelay = Long.parseLong(query.getOrDefault("ms", "0"));
				}
				send(exchange, 200, "text/plain", "OK\n");
			}
			else
			{
				send(exchange, 404, "text/plain", "Not found: " + path + "\n");
			}
		}
		catch (InterruptedException | RuntimeException e)
		{
			send(exchange, 500, "text/plain", e + "\n");
		}
		finally
		{
			exchange.close();
		}
	}

	/** Sends frames at the stream's bit rate while the listener reads. */
	void stream(HttpExchange exchange, Mount m) throws IOException, InterruptedException
	{
		String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (m)
		{
			if (m.listeners.size() >= MAX_LISTENERS)
			{
				send(exchange, 503, "text/plain", "Server full\n");
				return;
			}
			m.listeners.add(listener);
			m.peak = Math.max(m.peak, m.listeners.size());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			// No icy-metaint header or in-stream metadata is ever sent, even when the client asks
			// with Icy-MetaData: 1, unlike a Shoutcast server.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			long start = System.currentTimeMillis();
			for (long sent = 0; ; sent += FRAME.length)
			{
				out.write(FRAME);
				out.flush();
				long due = start + sent * 8 / BITRATE;
				Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
			}
		}
		catch (IOException e)
		{
			// The listener went away.
		}
		finally
		{
			m.listeners.remove(listener);
		}
	}

	/** An ID3v2.3 tag of the given text fields (if any), then silent frames for the duration. */
	static byte[] audioFile(int seconds, Map<String, String> fields) throws IOException
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		String[][] ids = {{"title", "TIT2"}, {"artist", "TPE1"}, {"album", "TALB"}, {"year", "TYER"}};
		for (String[] id : ids)
		{
			String value = fields.get(id[0]);
			if (value != null)
			{
				byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
				frames.write(id[1].getBytes(StandardCharsets.ISO_8859_1));
				int size = text.length + 1;
				frames.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
				frames.write(text);
			}
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		if (frames.size() > 0)
		{
			int size = frames.size();
			file.write(new byte[] {'I', 'D', '3', 3, 0, 0,
				(byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)});
			frames.writeTo(file);
		}
		for (long sent = 0; sent * 8 / BITRATE < seconds * 1000L; sent += FRAME.length)
		{
			file.write(FRAME);
		}
		return file.toByteArray();
	}

	static Map<String, String> query(String raw)
	{
		Map<String, String> map = new HashMap<>();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	static void send(HttpExchange exchange, int code, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
