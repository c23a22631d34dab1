package com.dalviria.client;

import java.io.File;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Answers one media request of the connector server: connects to the host and port it names,
 * writes the response line, then sends the song transcoded to MP3 by ffmpeg.  The work runs
 * in a thread of its own, which the constructor starts.
 */
public class FileStreamer extends Thread {

	private Logger log = Logger.getLogger(getClass().getName());

	private String		host;
	private int			port;
	private String		response;
	private SongData	songData;
	private File		ffmpegFile;

	public FileStreamer (String host, int port, String response, SongData songData, File ffmpegFile) {
		super("File Streamer");
		this.host		= host;
		this.port		= port;
		this.response	= response;
		this.songData	= songData;
		this.ffmpegFile	= ffmpegFile;
		start();
	}

	@Override
	public void run () {
		Process ffmpeg = null;
		try (Socket socket = new Socket(host, port)) {
			OutputStream out = socket.getOutputStream();
			out.write(response.getBytes());

			String path = songData.getSongFile().getAbsolutePath();
			ffmpeg = new ProcessBuilder(ffmpegFile.getAbsolutePath(), "-nostdin", "-v", "error",
					"-i", path, "-vn", "-f", "mp3", "-").redirectError(Redirect.INHERIT).start();
			ffmpeg.getInputStream().transferTo(out);
			int exit = ffmpeg.waitFor();
			if (exit != 0) {
				log.warn("ffmpeg exited with " + exit + " for " + path);
			} else {
				log.info("Streamed " + path + " to " + host + ":" + port);
			}
		} catch (Exception e) {
			log.error("Failed to stream " + songData.getFilePath() + " to " + host + ":" + port, e);
		} finally {
			if (ffmpeg != null) {
				ffmpeg.destroy();
			}
		}
	}
}
