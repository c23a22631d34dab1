package com.dalviria.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.dalviria.stubs.MaestroService;

/** Songs made by ffmpeg and the stand-in service, for the tests. */
class Fixtures {

	static final String EMAIL = "user@mail.example";
	static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	static String ffmpeg() {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			File file = new File(dir, "ffmpeg");
			if (file.canExecute()) {
				return file.getAbsolutePath();
			}
		}
		throw new IllegalStateException("ffmpeg is not on the PATH");
	}

	/** a two second tone with tags, in the format the extension names */
	static File song(File dir, String ext) throws Exception {
		File file = new File(dir, "tone." + ext);
		Process process = new ProcessBuilder(ffmpeg(), "-nostdin", "-v", "error", "-y", "-f", "lavfi",
				"-i", "sine=frequency=440:duration=2", "-metadata", "title=Tone", "-metadata", "artist=Sine",
				"-metadata", "album=Tests", "-metadata", "genre=Test", "-metadata", "comment=A comment",
				"-metadata", "date=2001", "-metadata", "track=3", file.getPath()).inheritIO().start();
		assertEquals("ffmpeg made " + file, 0, process.waitFor());
		if (ext.equals("mp3") || ext.equals("ogg") || ext.equals("flac")) {
			// ffmpeg writes the comment as an MP3 TXXX frame or a Vorbis DESCRIPTION, not where players read it
			AudioFile audio = AudioFileIO.read(file);
			audio.getTag().setField(FieldKey.COMMENT, "A comment");
			audio.commit();
		}
		return file;
	}

	/** starts the stand-in on free ports and points new connectors at it */
	static MaestroService service(String password) throws Exception {
		MaestroService service = new MaestroService(0, 0, 0, EMAIL, password, 20);
		System.setProperty("maestro.host", "http://" + service.ip + ":" + service.getPort());
		return service;
	}

	static MaestroConnector loggedIn() {
		MaestroConnector connector = new MaestroConnector();
		assertEquals(2, connector.loginWithEmail(EMAIL, PASSWORD));
		return connector;
	}

	/** the media key in a song's storage XML */
	static String keyOf(String stored) throws Exception {
		Element song = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(stored))).getDocumentElement();
		return MaestroConnector.getSubnodeValue(song, "key");
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	/** waits for a line of the service that contains the text, after the first skip lines */
	static void waitForLine(MaestroService service, int skip, String text) throws InterruptedException {
		waitFor("'" + text + "' from the service", () -> {
			synchronized (service.lines) {
				return service.lines.subList(skip, service.lines.size()).stream().anyMatch(l -> l.contains(text));
			}
		});
	}
}
