/*
 * STAND-IN for the online music service that MaestroConnector talks to; it is not the service.
 * The real service can't be had here, so this small program does its work in memory: one
 * account given at its start, sessions with the keys it hands out, songs by media key,
 * playlists, scans, the connector socket that pings the client and asks it for songs, and a
 * receiver that saves the streams the client sends.
 *
 * Start: java stubs/com/dalviria/stubs/MaestroService.java PORT EMAIL PASSWORD [CONNECTOR_PORT STREAM_PORT]
 * (the two extra ports default to PORT+1 and PORT+2; -Dmaestro.stub.ip sets the address it
 * binds to and hands out, 127.0.0.1 by default). Point the client at it with
 * -Dmaestro.host=http://127.0.0.1:PORT. Typed on standard input: ping, play KEY, drop.
 */
package com.dalviria.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MaestroService {

	public final String email;
	private final String password;
	public final String userId = newKey();
	public final String ip = System.getProperty("maestro.stub.ip", "127.0.0.1");

	/** client keys of the open sessions */
	public final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	/** media key -> the fields sent for that file */
	public final Map<String, Map<String, String>> songs = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
	/** playlist id/persistent id -> name, date and the media keys (k) */
	public final Map<String, Playlist> playlists = Collections.synchronizedMap(new LinkedHashMap<String, Playlist>());
	/** "start" and "end" as the scans are marked */
	public final List<String> scans = Collections.synchronizedList(new ArrayList<String>());
	/** every line this service printed */
	public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	/** the streams received, in order */
	public final List<File> streams = Collections.synchronizedList(new ArrayList<File>());

	private final HttpServer http;
	private final ServerSocket connector;
	private final ServerSocket receiver;
	private final File streamDir;
	private int nextMediaKey = 1;
	private int nextRequest = 1;
	private volatile Socket client;
	private volatile String clientKey;
	private volatile String pendingPing;

	public static class Playlist {
		public String name;
		public String date;
		public final List<String> keys = new ArrayList<String>();
	}

	public MaestroService(int port, int connectorPort, int streamPort, String email, String password, int pingSeconds) throws IOException {
		this.email = email;
		this.password = password;
		InetAddress address = InetAddress.getByName(ip);
		http = HttpServer.create(new InetSocketAddress(address, port), 0);
		http.createContext("/", this::handle);
		connector = new ServerSocket(connectorPort, 50, address);
		receiver = new ServerSocket(streamPort, 50, address);
		streamDir = new File(System.getProperty("java.io.tmpdir"), "maestro-streams");
		streamDir.mkdirs();
		http.start();
		daemon("connector", () -> accept(connector, "client", this::serveClient));
		daemon("receiver", () -> accept(receiver, "stream", this::saveStream));
		daemon("pinger", () -> {
			while (!connector.isClosed()) {
				sleep(pingSeconds * 1000L);
				if (client != null) {
					if (pendingPing != null) {
						say("ping " + pendingPing + " unanswered");
					}
					ping();
				}
			}
		});
		say("service for " + email + " on http://" + ip + ":" + getPort() + ", connector port " + getConnectorPort() + ", stream port " + receiver.getLocalPort());
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public int getConnectorPort() {
		return connector.getLocalPort();
	}

	public boolean hasClient() {
		return client != null;
	}

	public void stop() throws IOException {
		http.stop(0);
		drop();
		connector.close();
		receiver.close();
	}

	private void say(String line) {
		lines.add(line);
		System.out.println("[service] " + line);
	}

	private static String newKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void daemon(String name, Runnable task) {
		Thread thread = new Thread(task, "service " + name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/*
	 * HTTP: XML in, XML out
	 */
	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			reply = answer(exchange.getRequestURI().getPath(), root);
		} catch (Exception e) {
			say("bad request to " + exchange.getRequestURI().getPath() + ": " + e);
			reply = "<status>1</status>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><maestro>" + reply + "</maestro>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private synchronized String answer(String path, Element root) {
		String user = value(root, "user_id_key", "i");
		String key = value(root, "user_client_key", "j");
		if (path.equals("/xml_login.php")) {
			if (!email.equals(value(root, "user_email")) || !password.equals(value(root, "user_password"))) {
				say("login refused for " + value(root, "user_email"));
				return "<status>1</status>";
			}
			if (client != null) {
				say("login refused for " + email + ": another client holds the connector socket");
				return "<status>3</status>";
			}
			key = newKey();
			sessions.add(key);
			say("login of " + email + " (" + value(root, "version") + "): session " + key);
			return loginReply(key);
		}
		if (!userId.equals(user) || !sessions.contains(key)) {
			say(path + " refused: unknown keys " + user + "/" + key);
			return "<status>1</status>";
		}
		switch (path) {
			case "/xml_login_auto.php":
				if (client != null && !key.equals(clientKey)) {
					say("auto login refused for session " + key + ": another client holds the connector socket");
					return "<status>3</status>";
				}
				say("auto login of session " + key);
				return loginReply(key);
			case "/xml_logout_auto.php":
				sessions.remove(key);
				say("logout of session " + key);
				return "<status>2</status>";
			case "/xml_update_files.php":
				return updateFile((Element) root.getElementsByTagName("file").item(0));
			case "/xml_remove_file.php":
				String mediaKey = value(root, "media_key");
				say((songs.remove(mediaKey) != null ? "dropped media_key " : "no media_key ") + mediaKey + " to drop");
				return "<status>2</status>";
			case "/xml_purge_online.php":
				say("purged " + songs.size() + " songs and " + playlists.size() + " playlists of " + email);
				songs.clear();
				playlists.clear();
				return "<status>2</status>";
			case "/xml_scan_start.php":
			case "/xml_scan_end.php":
				String mark = path.contains("start") ? "start" : "end";
				scans.add(mark);
				say("scan " + mark + " of " + email);
				return "<status>2</status>";
			case "/xml_itunes_playlist.php":
				return playlist(root);
			case "/xml_cleanup_playlists.php":
				int removed = 0;
				synchronized (playlists) {
					for (Playlist list : playlists.values()) {
						int before = list.keys.size();
						list.keys.retainAll(songs.keySet());
						removed += before - list.keys.size();
					}
				}
				say("cleanup dropped " + removed + " unpublished keys from playlists");
				return "<status>2</status>";
			default:
				say("unknown call " + path);
				return "<status>1</status>";
		}
	}

	private String loginReply(String key) {
		return "<status>2</status>" + tag("user_id_key", userId) + tag("user_client_key", key)
				+ tag("connector_server_ip", ip) + tag("connector_server_port", String.valueOf(getConnectorPort()))
				+ tag("user_username", email.split("@")[0])
				+ tag("user_avatar_url", "http://" + ip + ":" + getPort() + "/avatars/" + userId + ".png");
	}

	private String updateFile(Element file) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (Node node = file.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				fields.put(node.getNodeName(), node.getTextContent());
			}
		}
		String mediaKey = null;
		synchronized (songs) {
			for (Map.Entry<String, Map<String, String>> song : songs.entrySet()) {
				if (song.getValue().get("path") != null && song.getValue().get("path").equals(fields.get("path"))) {
					mediaKey = song.getKey();
				}
			}
		}
		if (mediaKey == null) {
			mediaKey = String.valueOf(nextMediaKey++);
		}
		songs.put(mediaKey, fields);
		say("stored media_key " + mediaKey + " for " + email + ": " + fields.get("path"));
		return "<status>2</status>" + tag("media_key", mediaKey);
	}

	private String playlist(Element root) {
		String id = value(root, "playlist_id") + "/" + value(root, "playlist_persistent_id");
		String action = value(root, "playlist_action");
		Playlist list = playlists.get(id);
		if ("date".equals(action)) {
			say("date of playlist " + id + ": " + (list == null ? "unknown" : list.date));
			return list == null ? "<status>0</status>" : tag("nobr", list.date);
		}
		if (!"new".equals(action) && !"replace".equals(action)) {
			say("unknown playlist action " + action);
			return "<status>0</status>";
		}
		if (list == null) {
			list = new Playlist();
			playlists.put(id, list);
		}
		String name = value(root, "playlist_name");
		if (name != null) {
			list.name = name;
		}
		list.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		list.keys.clear();
		NodeList keys = root.getElementsByTagName("k");
		for (int i = 0; i < keys.getLength(); i++) {
			list.keys.add(keys.item(i).getTextContent());
		}
		say(action + " playlist " + id + " '" + list.name + "' with keys " + list.keys);
		return "<status>1</status>";
	}

	/** the text of the first element named one of the tags, or null */
	private static String value(Element root, String... tags) {
		for (String tag : tags) {
			NodeList list = root.getElementsByTagName(tag);
			if (list.getLength() > 0 && list.item(0).getTextContent().length() > 0) {
				return list.item(0).getTextContent();
			}
		}
		return null;
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	/*
	 * Connector socket
	 */
	/** hands each connection to the server socket to a thread of its own */
	private static void accept(ServerSocket server, String name, Consumer<Socket> serve) {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				daemon(name, () -> serve.accept(socket));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** reads bytes until the count of '|' is reached */
	private static String readFields(InputStream in, int pipes) throws IOException {
		StringBuilder text = new StringBuilder();
		int seen = 0;
		while (seen < pipes) {
			int c = in.read();
			if (c == -1) {
				throw new IOException("closed after '" + text + "'");
			}
			text.append((char) c);
			if (c == '|') {
				seen++;
			}
		}
		return text.toString();
	}

	private void serveClient(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String[] register = readFields(in, 4).split("\\|");
			synchronized (this) {
				if (register.length != 4 || !register[1].equals("0") || !userId.equals(register[2]) || !sessions.contains(register[3])) {
					say("connector refused " + String.join("|", register));
					socket.close();
					return;
				}
				if (client != null) {
					client.close();
				}
				client = socket;
				clientKey = register[3];
				pendingPing = null;
				say("client registered: session " + clientKey);
			}
			while (true) {
				String[] answer = readFields(in, 3).split("\\|");
				if (answer.length == 3 && answer[1].equals("2") && answer[2].equals(pendingPing)) {
					say("ping " + pendingPing + " answered");
					pendingPing = null;
				} else {
					say("unexpected answer " + String.join("|", answer));
				}
			}
		} catch (IOException e) {
			synchronized (this) {
				if (client == socket) {
					client = null;
					clientKey = null;
					say("client disconnected");
				}
			}
		}
	}

	private void send(String message) {
		Socket socket = client;
		if (socket == null) {
			say("no client connected");
			return;
		}
		try {
			OutputStream out = socket.getOutputStream();
			out.write(message.getBytes("UTF-8"));
			out.flush();
		} catch (IOException e) {
			say("send failed: " + e.getMessage());
		}
	}

	public void ping() {
		String code = String.valueOf(1000 + new java.util.Random().nextInt(9000));
		pendingPing = code;
		say("ping " + code);
		send("2|" + code + "|");
	}

	/** asks the client for a song; the stream arrives on the receiver port */
	public void play(String mediaKey) {
		int request = nextRequest++;
		say("asking for media_key " + mediaKey + ", request " + request);
		send("1|" + mediaKey + "|" + ip + "|" + receiver.getLocalPort() + "|" + request + "|" + newKey().substring(0, 8) + "|");
	}

	/** closes the client's socket */
	public void drop() throws IOException {
		Socket socket = client;
		if (socket != null) {
			say("dropping the client's socket");
			socket.close();
		}
	}

	/*
	 * Stream receiver
	 */
	private void saveStream(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream()) {
			String header = readFields(in, 6);
			String[] parts = header.split("\\|");
			boolean known = parts.length == 6 && parts[1].equals("2") && userId.equals(parts[2]) && sessions.contains(parts[3]);
			File file = new File(streamDir, "stream-" + (parts.length > 4 ? parts[4] : "x") + "-" + System.nanoTime() + ".mp3");
			try (OutputStream out = new FileOutputStream(file)) {
				in.transferTo(out);
			}
			streams.add(file);
			say("saved stream " + file.getPath() + " (" + file.length() + " bytes) after header " + header + (known ? "" : " (unknown keys)"));
		} catch (IOException e) {
			say("stream failed: " + e.getMessage());
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: MaestroService PORT EMAIL PASSWORD [CONNECTOR_PORT STREAM_PORT]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		int connectorPort = args.length > 3 ? Integer.parseInt(args[3]) : port + 1;
		int streamPort = args.length > 4 ? Integer.parseInt(args[4]) : port + 2;
		MaestroService service = new MaestroService(port, connectorPort, streamPort, args[1], args[2], 20);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("ping")) {
				service.ping();
			} else if (words[0].equals("play") && words.length == 2) {
				service.play(words[1]);
			} else if (words[0].equals("drop")) {
				service.drop();
			} else if (!words[0].isEmpty()) {
				System.out.println("commands: ping, play KEY, drop");
			}
		}
		Thread.currentThread().join();
	}
}
