/*
 * Tests the MaestroConnector jobs that go over HTTP against one in-memory service, which runs on
 * free ports for the whole class and holds sessions, songs, playlists, scans and a log of printed
 * lines. All tests share that service and one generated MP3, so a test that counts scans or log
 * lines first records the current size and checks only what comes after it. The expected login
 * results are 2 for success, 1 for refused keys or password, -1 for an empty input, 0 when the
 * host cannot be reached, and 3 when another client holds the connector socket.
 */
package com.dalviria.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalviria.stubs.MaestroService;
import com.sun.net.httpserver.HttpServer;

/** The jobs that talk to the service over HTTP. */
public class ServiceJobsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static MaestroService service;
	private static File song;

	@BeforeClass
	public static void start() throws Exception {
		service = Fixtures.service(Fixtures.PASSWORD);
		song = Fixtures.song(folder.getRoot(), "mp3");
	}

	@AfterClass
	public static void stop() throws Exception {
		service.stop();
	}

	@Test
	public void logsInWithEmailOrStoredKeys() throws Exception {
		MaestroConnector connector = Fixtures.loggedIn();
		MaestroCredentials credentials = connector.getCredentials();
		assertEquals(service.userId, credentials.getUserID());
		// The client key must be one of the service's open sessions, so login stores the key the
		// service handed out.
		assertTrue(service.sessions.contains(credentials.getClientKey()));
		assertEquals(service.ip, credentials.getConnectorIP());
		assertEquals(service.getConnectorPort(), credentials.getConnectorPort());
		assertEquals("user", credentials.getUsername());
		assertNotNull(credentials.getUserAvatarUrl());
		assertTrue(connector.isLoggedIn());

		MaestroConnector again = new MaestroConnector();
		// A second connector logging in with the saved user and client keys must get the same
		// client key back, along with the connector port.
		assertEquals(2, again.loginWithCredentials(credentials.getUserID(), credentials.getClientKey()));
		assertEquals(credentials.getClientKey(), again.getCredentials().getClientKey());
		assertEquals(service.getConnectorPort(), again.getCredentials().getConnectorPort());
	}

	@Test
	public void refusesBadLogins() throws Exception {
		MaestroConnector connector = new MaestroConnector();
		assertEquals(1, connector.loginWithEmail(Fixtures.EMAIL, "wrong"));
		// An empty e-mail or a null password gives -1.
		assertEquals(-1, connector.loginWithEmail("", Fixtures.PASSWORD));
		assertEquals(-1, connector.loginWithEmail(Fixtures.EMAIL, null));
		assertEquals(1, connector.loginWithCredentials(service.userId, "unknown"));
		assertFalse(connector.isLoggedIn());
		assertNull(connector.getCredentials());

		// The host property is global to the JVM, so it is saved here and restored in finally;
		// otherwise the tests that run later would point at a dead port.
		String host = System.getProperty("maestro.host");
		try {
			// A bare server socket on a free port stands where the service would be, so the raw
			// request line can be read before any reply is sent.
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty("maestro.host", "http://127.0.0.1:" + socket.getLocalPort());
				// The login runs on its own thread because it blocks waiting for a reply that
				// never comes; the thread is left to fail once the socket closes.
				new Thread(() -> new MaestroConnector().loginWithEmail(Fixtures.EMAIL, Fixtures.PASSWORD)).start();
				try (Socket request = socket.accept()) {
					String line = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
					// The request must be a POST to /xml_login.php with a single uncache query
					// parameter that contains no spaces, e.g. "POST /xml_login.php?uncache=abc
					// HTTP/1.1".
					assertTrue("a request line with one target: " + line, line.matches("POST /xml_login\\.php\\?uncache=\\S+ HTTP/1\\.1"));
				}
			}
			MaestroConnector unreachable = new MaestroConnector();
			// The server socket is closed by now, so nothing listens on that port and both kinds
			// of login must report 0.
			assertEquals(0, unreachable.loginWithEmail(Fixtures.EMAIL, Fixtures.PASSWORD));
			assertEquals(0, unreachable.loginWithCredentials("a", "b"));
		} finally {
			System.setProperty("maestro.host", host);
		}
	}

	@Test
	public void refusesASecondClientWhileOneIsConnected() throws Exception {
		// Both connectors log in while no client holds the connector socket; only one of them
		// opens it.
		MaestroConnector waiting = Fixtures.loggedIn();
		MaestroConnector connected = Fixtures.loggedIn();
		connected.startSocketListener();
		try {
			// The service sets its client only once the registration line has been read, so the
			// test polls for it instead of checking right away.
			Fixtures.waitFor("the client's socket", service::hasClient);
			assertEquals(3, new MaestroConnector().loginWithEmail(Fixtures.EMAIL, Fixtures.PASSWORD));
			MaestroCredentials keys = waiting.getCredentials();
			// Even with keys that are still valid, a login with stored keys is refused with 3
			// while another session holds the socket, and it leaves the connector logged out.
			assertEquals(3, waiting.loginWithCredentials(keys.getUserID(), keys.getClientKey()));
			assertFalse(waiting.isLoggedIn());
		} finally {
			connected.stopSocketListener();
			// The test waits for the socket to close so that later tests can log in without
			// getting 3.
			Fixtures.waitFor("the socket to close", () -> !service.hasClient());
		}
	}

	@Test
	public void publishesAndUnpublishesSongs() throws Exception {
		// A connector that is not logged in, or a file that does not exist, gives null instead of
		// a stored XML.
		assertNull("not logged in", new MaestroConnector().publishSong(song.getPath()));
		MaestroConnector connector = Fixtures.loggedIn();
		assertNull("missing file", connector.publishSong(new File(folder.getRoot(), "gone.mp3").getPath()));

		String stored = connector.publishSong(song.getPath());
		String key = Fixtures.keyOf(stored);
		assertEquals(song.getAbsolutePath(), service.songs.get(key).get("path"));
		// The service stores the duration as hours:minutes:seconds, so the two-second tone arrives
		// as 00:00:02.
		assertEquals("00:00:02", service.songs.get(key).get("duration"));

		SongData data = new SongData(song);
		data.setProtected(false);
		// setProtected(false) must show up as the text "false" in the protected node of the update
		// XML built with the current credentials.
		assertEquals("false", MaestroConnector.getSubnodeValue(data.generateUpdateFileXML(connector.getCredentials()).getDocumentElement(), "protected"));

		connector.unpublishSong(key);
		assertFalse(service.songs.containsKey(key));

		connector.logout();
		// After logout the service no longer knows the client key, so publishing gets null.
		assertNull("refused keys", connector.publishSong(song.getPath()));

		HttpServer busy = busyService();
		String host = System.getProperty("maestro.host");
		System.setProperty("maestro.host", "http://127.0.0.1:" + busy.getAddress().getPort());
		try {
			MaestroConnector busyConnector = Fixtures.loggedIn();
			// The login succeeds against the busy server, but any reply that is not XML must make
			// both publish calls give null rather than throw.
			assertNull("reply not XML", busyConnector.publishSong(song.getPath()));
			assertNull("reply not XML", busyConnector.publishSongWithData(stored));
		} finally {
			System.setProperty("maestro.host", host);
			busy.stop(0);
		}
	}

	/** a server that lets the client log in and answers every other call with a page that is not XML */
	private static HttpServer busyService() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Login gets a minimal XML with status 2 and dummy keys; every other path gets plain
			// text, which fails XML parsing.
			byte[] out = (exchange.getRequestURI().getPath().equals("/xml_login.php")
					? "<maestro><status>2</status><user_id_key>u</user_id_key><user_client_key>c</user_client_key><connector_server_port>1</connector_server_port></maestro>"
					: "Service busy, try again later").getBytes("UTF-8");
			// The length is the byte count of the UTF-8 body, so the client reads exactly that
			// many bytes.
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void publishesEveryFieldOfTheStorageXml() throws Exception {
		MaestroConnector connector = Fixtures.loggedIn();
		// The XML from songDataForPath is sent as it is, and each of the listed fields must reach
		// the service under its own tag name.
		String key = connector.publishSongWithData(connector.songDataForPath(song.getPath()));
		Map<String, String> fields = service.songs.get(key);
		for (String name : Arrays.asList("filename", "path", "ext", "artist_name", "song_title", "genre", "comments",
				"album_name", "year", "track_number", "duration", "bit_rate", "sample_rate", "channels")) {
			assertTrue(name + " in " + fields, fields.containsKey(name));
		}
		assertEquals("A comment", fields.get("comments"));
		assertEquals("Tone", fields.get("song_title"));
	}

	@Test
	public void marksScansAndPurgesAndLogsOut() throws Exception {
		MaestroConnector connector = Fixtures.loggedIn();
		// The scan list is shared across tests, so only the two entries added after this size are
		// compared.
		int scans = service.scans.size();
		assertTrue(connector.startScan());
		assertTrue(connector.stopScan());
		assertEquals(Arrays.asList("start", "end"), service.scans.subList(scans, scans + 2));

		connector.publishSong(song.getPath());
		connector.syncPlaylist("Mix", "1,2", "p-purge", "x");
		connector.purgeOnline();
		// Purge clears every song and playlist of the account, including those other tests left
		// behind.
		assertTrue(service.songs.isEmpty());
		assertTrue(service.playlists.isEmpty());

		String clientKey = connector.getCredentials().getClientKey();
		connector.logout();
		assertFalse(connector.isLoggedIn());
		// Logout must close the session on the service, not just clear the local state.
		assertFalse(service.sessions.contains(clientKey));
	}

	@Test
	public void syncsPlaylists() throws Exception {
		MaestroConnector connector = Fixtures.loggedIn();
		// A playlist the service has never seen has no date, which the connector reports as null.
		assertNull(connector.getPlaylistDate("p1", "persistent"));
		String first = Fixtures.keyOf(connector.publishSong(song.getPath()));
		File other = Fixtures.song(folder.newFolder(), "flac");
		String second = Fixtures.keyOf(connector.publishSong(other.getPath()));

		// Log lines printed before this count are ignored by the waits below.
		int lines = service.lines.size();
		assertTrue(connector.syncPlaylist("Road trip", first + "," + second, "p1", "persistent"));
		MaestroService.Playlist playlist = service.playlists.get("p1/persistent");
		assertEquals("Road trip", playlist.name);
		assertEquals(Arrays.asList(first, second), playlist.keys);
		// The date the connector reports must be the one the service stamped when it last stored
		// the playlist.
		assertEquals(playlist.date, connector.getPlaylistDate("p1", "persistent"));

		assertTrue(connector.syncPlaylist("Road trip", second, "p1", "persistent"));
		// A second sync of the same ids replaces the key list rather than adding to it, so only
		// the second song remains.
		assertEquals(Arrays.asList(second), playlist.keys);
		Fixtures.waitForLine(service, lines, "new playlist p1/persistent");
		// The service is expected to log the first sync as a new playlist and the second as a
		// replacement.
		Fixtures.waitForLine(service, lines, "replace playlist p1/persistent");

		connector.unpublishSong(second);
		connector.cleanupPlaylists();
		// Once the second song is unpublished, cleanup removes its key from every playlist; here
		// that leaves this one empty.
		assertTrue(playlist.keys.isEmpty());
	}
}
