/*
 * Tests the MaestroConnector jobs that need no service: checking e-mail addresses, the song XML
 * that songDataForPath builds from the tags of tone files generated in five formats, its null
 * result for missing or non-audio files, and the first-in-first-out log. JUnit makes a new
 * instance for each test, so each test gets a fresh connector and its own temporary folder.
 */
package com.dalviria.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs that need no service: reading tags, checking email addresses and the log. */
public class LocalJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MaestroConnector connector = new MaestroConnector();

	@Test(timeout = 10000)
	public void validatesEmailAddresses() {
		assertTrue(connector.validateEmailAddress("first.last-name@mail.example.com"));
		assertFalse(connector.validateEmailAddress("no-at-sign.example.com"));
		assertFalse(connector.validateEmailAddress("two@at@mail.example"));
		// An upper-case letter in the local part is expected to fail, so the check does not ignore
		// case.
		assertFalse(connector.validateEmailAddress("Upper@mail.example"));
		// A top-level domain of eleven letters is expected to be refused, so the check limits the
		// length of the last label.
		assertFalse(connector.validateEmailAddress("user@mail.toolongtld"));
		assertFalse(connector.validateEmailAddress("first.lastnamewithsomedigits123456!@mail.example"));
		assertFalse(connector.validateEmailAddress("user@mail.examplewithsomedigits123456!"));
	}

	@Test
	public void readsTagsOfEachFormat() throws Exception {
		for (String ext : new String[] {"mp3", "m4a", "ogg", "flac"}) {
			File song = Fixtures.song(folder.getRoot(), ext);
			String xml = connector.songDataForPath(song.getPath());
			assertNotNull(ext, xml);
			for (String tag : new String[] {"<song_title>Tone<", "<artist_name>Sine<", "<album_name>Tests<",
					"<genre>Test<", "<comments>A comment<", "<year>2001<", "<track_number>3<",
					"<duration>2<", "<ext>." + ext + "<", "<path>" + song.getAbsolutePath() + "<"}) {
				// an MP4 genre is read from the numbered genre atom, which ffmpeg does not write
				assertTrue(ext + " has " + tag + " in " + xml, xml.contains(tag) || ext.equals("m4a") && tag.startsWith("<genre>"));
			}
		}
		// Only the extension and the two-second duration are checked for WAV; the tag fields are
		// not.
		String wav = connector.songDataForPath(Fixtures.song(folder.getRoot(), "wav").getPath());
		assertTrue(wav, wav.contains("<ext>.wav<") && wav.contains("<duration>2<"));
	}

	@Test
	public void givesNullForMissingOrUnreadableFiles() throws Exception {
		assertNull(connector.songDataForPath(new File(folder.getRoot(), "missing.mp3").getPath()));
		File text = folder.newFile("notes.mp3");
		Files.writeString(text.toPath(), "not audio at all");
		// A file with an audio extension but text inside must give null, just as a missing file
		// does.
		assertNull(connector.songDataForPath(text.getPath()));
		File unknown = folder.newFile("notes.txt");
		Files.writeString(unknown.toPath(), "not audio at all");
		assertNull(connector.songDataForPath(unknown.getPath()));
	}

	@Test
	public void popsLogEntriesOldestFirst() {
		// An empty log gives null rather than an empty string.
		assertNull(connector.popLog());
		connector.addLog("first");
		connector.addLog("second");
		// Each entry starts with a month/day/year date, then an hour:minute time with AM or PM,
		// then a space and the message; "first" comes out before "second".
		assertTrue(connector.popLog().matches("\\d+/\\d+/\\d+ \\d+:\\d+ [AP]M first"));
		assertTrue(connector.popLog().endsWith(" second"));
		assertNull(connector.popLog());
	}
}
