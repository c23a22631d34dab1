/*
 * Runs a full streaming round: one connector publishes a FLAC tone and logs out, and a second
 * connector loads the stored XML rather than publishing and opens the connector socket. The test
 * then drives the service as a remote user would, checking that a ping is answered, that a known
 * key comes back as a two-second MP3 stream whose header carries the user key, client key and
 * request 1, and that an unknown key produces a rescan hint. After a dropped socket the client
 * must log back in with the same keys and register again, and it must disconnect cleanly when
 * stopped. A new service and temporary folder are made for each test.
 */
package com.dalviria.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalviria.stubs.MaestroService;

/** A stored song is loaded, and the service asks for it over the connector socket. */
public class StreamingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MaestroService service;

	@Before
	public void start() throws Exception {
		service = Fixtures.service(Fixtures.PASSWORD);
	}

	@After
	public void stop() throws Exception {
		service.stop();
	}

	@Test
	public void servesALoadedSongOverTheConnectorSocket() throws Exception {
		File song = Fixtures.song(folder.getRoot(), "flac");
		MaestroConnector publisher = Fixtures.loggedIn();
		String stored = publisher.publishSong(song.getPath());
		String key = Fixtures.keyOf(stored);
		publisher.logout();

		MaestroConnector connector = Fixtures.loggedIn();
		connector.setFFMPEGPath(Fixtures.ffmpeg());
		// The stored XML is handed over directly, so this connector learns the media key without
		// publishing anything.
		connector.loadSongData(stored);
		connector.startSocketListener();
		Fixtures.waitForLine(service, 0, "client registered");
		assertTrue(connector.isServerConnected());

		int lines = service.lines.size();
		service.ping();
		Fixtures.waitForLine(service, lines, "answered");

		MaestroCredentials keys = connector.getCredentials();
		service.play(key);
		Fixtures.waitFor("the stream", () -> service.streams.size() == 1);
		// Request numbers start at 1 on a fresh service, and the stream header must carry status 2
		// followed by this session's user and client keys.
		Fixtures.waitForLine(service, lines, "after header |2|" + keys.getUserID() + "|" + keys.getClientKey() + "|1|");
		File stream = service.streams.get(0);
		// The saved stream is read as audio, and its track length in whole seconds must match the
		// two-second tone.
		assertEquals(2, AudioFileIO.read(stream).getAudioHeader().getTrackLength());
		stream.delete();
		assertEquals("Transcoding and streaming " + song.getAbsolutePath(), popUntil(connector, "Transcoding"));

		service.play("999");
		// Asked for a key it has not loaded, the connector is expected to ask the service to
		// remove that key, which the service logs as having no such key to drop.
		Fixtures.waitForLine(service, lines, "no media_key 999 to drop");
		assertEquals("Requested media not found, please rescan your media.", popUntil(connector, "Requested"));

		lines = service.lines.size();
		service.drop();
		// After a drop the client must reconnect on its own, using auto login with the same client
		// key, then register the socket again.
		Fixtures.waitForLine(service, lines, "auto login of session " + keys.getClientKey());
		Fixtures.waitForLine(service, lines, "client registered");
		assertTrue(connector.isServerConnected());

		lines = service.lines.size();
		connector.stopSocketListener();
		Fixtures.waitForLine(service, lines, "client disconnected");
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAMissingFfmpeg() {
		// The temporary folder is empty, so this path names no file and setting it must throw.
		new MaestroConnector().setFFMPEGPath(new File(folder.getRoot(), "ffmpeg").getPath());
	}

	/** the connector's next log entry that contains the text, without its date */
	private static String popUntil(MaestroConnector connector, String text) throws InterruptedException {
		// Up to 100 tries; only an empty log costs a 100 ms sleep, and entries that do not match
		// are skipped at once.
		for (int i = 0; i < 100; i++) {
			String entry = connector.popLog();
			if (entry == null) {
				Thread.sleep(100);
			} else if (entry.contains(text)) {
				// Cuts off the date prefix, e.g. "4/2/2024 3:05 PM Transcoding ..." becomes
				// "Transcoding ...".
				return entry.substring(entry.indexOf(text));
			}
		}
		fail("no log entry with " + text);
		// fail always throws, so this return is never reached; it is there only because the method
		// must return a String.
		return null;
	}
}
