package com.dalviria.client;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.generic.GenericTag;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentFieldKey;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class encapsulates all the meta data of a song.  It is used to create
 * the XML documents that the Maestro servers like.
 */
public class SongData {

	private Logger log = Logger.getLogger(getClass().getName());
	
	private String filePath;
	private String fileName;
	private String songTitle;
	private String fileExtension;
	private String artistName;
	private String genre;
	private String comments;
	private String albumName;
	private String key;
	private String duration;
	private String year;
	private String trackNumber;
	private String bitRate;
	private String sampleRate;
	private String channels;
	private Boolean isProtected;
	
	/**
	 * Matches US-ASCII control characters (\x00-\x1F and \x7F), tabs and line breaks included.
	 * cleanString removes every match from the values passed to the setters.
	 */
	private Pattern pattern = Pattern.compile("\\p{Cntrl}");
	/**
	 * One matcher is reused by every setter on this instance, so setters must not run concurrently
	 * on the same object.
	 */
	private Matcher matcher = pattern.matcher("");
		
	/**
	 * Generates the required storage XML for the Maestro servers
	 * 
	 * @return an XML document
	 * @throws Exception - if things go poorly
	 */
	public Document generateXMLStorageData () throws Exception {
		// A field becomes a child of <song> only when it is non-null; an unset field is left out
		// rather than written empty. Values go in as stored, so duration stays in whole seconds
		// here, unlike in the update XML. This is the only output that carries the key.
		DocumentBuilderFactory 	docFactory	= DocumentBuilderFactory.newInstance();
		DocumentBuilder 		docBuilder	= docFactory.newDocumentBuilder();
		Document 				document	= docBuilder.newDocument();
		Element					root		= document.createElement("song");

		document.appendChild(root);
		
		Element		item;
		
		if (key != null) {
			item = document.createElement("key");
			item.appendChild(document.createTextNode(key));			
			root.appendChild(item);
		}
		
		if (channels != null) {
			item = document.createElement("channels");
			item.appendChild(document.createTextNode(channels));			
			root.appendChild(item);
		}
		
		if (sampleRate != null) {
			item = document.createElement("sample_rate");
			item.appendChild(document.createTextNode(sampleRate));			
			root.appendChild(item);
		}
		
		if (bitRate != null) {
			item = document.createElement("bit_rate");
			item.appendChild(document.createTextNode(bitRate));			
			root.appendChild(item);
		}
		
		if (duration != null) {
			item = document.createElement("duration");
			item.appendChild(document.createTextNode(duration));			
			root.appendChild(item);
		}
		
		if (trackNumber != null) {
			item = document.createElement("track_number");
			item.appendChild(document.createTextNode(trackNumber));			
			root.appendChild(item);
		}
		
		if (year != null) {
			item = document.createElement("year");
			item.appendChild(document.createTextNode(year));			
			root.appendChild(item);
		}
		
		if (albumName != null) {
			item = document.createElement("album_name");
			item.appendChild(document.createTextNode(albumName));			
			root.appendChild(item);
		}
		
		if (comments != null) {
			item = document.createElement("comments");
			item.appendChild(document.createTextNode(comments));
			root.appendChild(item);
		}
		
		if (genre != null) {
			item = document.createElement("genre");
			item.appendChild(document.createTextNode(genre));
			root.appendChild(item);
		}
		
		if (artistName != null) {
			item = document.createElement("artist_name");
			item.appendChild(document.createTextNode(artistName));
			root.appendChild(item);
		}
	
		if (fileExtension != null) {
			item = document.createElement("ext");
			item.appendChild(document.createTextNode(fileExtension));			
			root.appendChild(item);
		}
		
		if (songTitle != null) {
			item = document.createElement("song_title");
			item.appendChild(document.createTextNode(songTitle));			
			root.appendChild(item);
		}
		
		if (fileName != null) {
			item = document.createElement("filename");
			item.appendChild(document.createTextNode(fileName));			
			root.appendChild(item);
		}
		
		if (filePath != null) {
			item = document.createElement("path");
			item.appendChild(document.createTextNode(filePath));		
			root.appendChild(item);
		}	
					
		return document;
	}
	
	/**
	 * Prepares a value for the outgoing XML.  Currently the value is
	 * passed through unchanged.
	 * 
	 * @param string
	 * @return the input string
	 * @throws UnsupportedEncodingException
	 */
	private String encodeString (String string) throws UnsupportedEncodingException {
		return string;
	}
	
	/**
	 * This method generates the XML document that will be sent to the
	 * server for indexing.  This does require some logic, so read up on
	 * the constructor and how the internals assign the data
	 * 
	 * @param credentials - pointer to the users credentials
	 * @return an XML document
	 * @throws Exception
	 */
	public Document generateUpdateFileXML (MaestroCredentials credentials) throws Exception {
		DocumentBuilderFactory 	docFactory	= DocumentBuilderFactory.newInstance();
		DocumentBuilder 		docBuilder	= docFactory.newDocumentBuilder();
		Document 				document	= docBuilder.newDocument();
		Element					root		= document.createElement("maestro");

		document.appendChild(root);

		Element		update		= document.createElement("update_file");
		root.appendChild(update);

		Element		item;
		
		item = document.createElement("i");
		item.appendChild(document.createTextNode(encodeString(credentials.getUserID())));
		update.appendChild(item);
		
		item = document.createElement("j");
		item.appendChild(document.createTextNode(encodeString(credentials.getClientKey())));
		update.appendChild(item);
		
		Element		file		= document.createElement("file");
		update.appendChild(file);
		
		// Now add all the file configuration parameters
		if (fileName != null) {
			item = document.createElement("filename");
			item.setTextContent(encodeString(getFileName()));
			file.appendChild(item);
		}
		
		if (filePath != null) {
			item = document.createElement("path");
			item.setTextContent(encodeString(getFilePath()));
			file.appendChild(item);
		}
		
		if (fileExtension != null) {
			item = document.createElement("ext");
			item.setTextContent(encodeString(getFileExtension()));
			file.appendChild(item);
		}		
		
		if (artistName != null) {
			item = document.createElement("artist_name");
			item.setTextContent(encodeString(getArtistName()));
			file.appendChild(item);
		}
		
		if (songTitle != null) {
			item = document.createElement("song_title");
			item.setTextContent(encodeString(getSongTitle()));
			file.appendChild(item);
		}
		
		if (genre != null) {
			item = document.createElement("genre");
			item.setTextContent(encodeString(getGenre()));
			file.appendChild(item);
		}
		
		if (comments != null) {
			item = document.createElement("comments");
			item.setTextContent(encodeString(getComments()));
			file.appendChild(item);
		}
		
		if (albumName != null) {
			item = document.createElement("album_name");
			item.setTextContent(encodeString(getAlbumName()));
			file.appendChild(item);
		}
		
		if (year != null) {
			item = document.createElement("year");
			item.setTextContent(getYear());
			file.appendChild(item);
		}
		
		if (trackNumber != null) {
			item = document.createElement("track_number");
			item.setTextContent(getTrackNumber());
			file.appendChild(item);
		}
		
		if (duration != null) {
			// Duration is stored as whole seconds, so 3725 becomes 01:02:05. Hours do not wrap at
			// 24: 90000 becomes 25:00:00. A value that does not parse as a long is sent as it
			// stands.
			String dur = getDuration();
			try {
				// convert seconds to hh:mm:ss
				long seconds	= Long.parseLong(dur);
				long minutes	= seconds / 60;
				long hours		= minutes / 60;

				seconds -= (minutes*60);
				minutes -= (hours*60);
				
				dur = ((hours < 10) ? "0"+hours : hours) + ":" + ((minutes < 10) ? "0"+minutes : minutes) + ":" + ((seconds < 10) ? "0"+seconds : seconds);
			} catch (Exception error) {
				// Do nothing in case of error, dur is already a string
			}
			
			item = document.createElement("duration");
			item.setTextContent(dur);
			file.appendChild(item);
		}
		
		if (bitRate != null) {
			item = document.createElement("bit_rate");
			item.setTextContent(getBitRate());
			file.appendChild(item);
		}
		
		if (isProtected != null) {
			item = document.createElement("protected");
			item.setTextContent(isProtected.toString());
			file.appendChild(item);
		}
		
		if (sampleRate != null) {
			item = document.createElement("sample_rate");
			item.setTextContent(getSampleRate());
			file.appendChild(item);
		}
		
		if (channels != null) {
			item = document.createElement("channels");
			item.setTextContent(getChannels());
			file.appendChild(item);
		}		
		
		return document;
	}
	
	/**
	 * Sets the file path and does a quick file exist check
	 * 
	 * @param path - string path on disk
	 * @return true if the path was set, false otherwise
	 */
	private boolean setAndTestPath (String path) {
		// A path that exists on disk is stored directly. Otherwise it is retried as a file URL and
		// stored even if that file is also missing, with only a warning. False comes back only
		// when building the URL, URI or File throws, and then the path stays unset.
		try {
			File file = new File(path);
			if (file.exists()) {
				setFilePath(path);
				return true;
			}
			log.debug("Failed to find file: "+file.getAbsolutePath()+"\nTrying URI");
			// On a path containing spaces, toURI throws URISyntaxException, so such a path is
			// stored only if the plain File check above found it.
			URL url = new URL("file://"+path);
			file = new File(url.toURI());
			if (!file.exists()) {
				log.warn("Failed to find file: "+path+"\n"+file.getAbsolutePath());
			}
			setFilePath(path);
			log.debug("Passed the URI load");
			return true;
		} catch (Exception error) {
			log.warn("Failed to set path", error);
		}

		return false;
	}
	
	/**
	 * Stuffs all this instances values from an XML element.  This is used
	 * when parsing a query from the Maestro servers
	 * 
	 * @param root
	 */
	private void populateFromElement (Element root) {
		// Elements missing from the reply leave their field null. The path goes through
		// setAndTestPath, so it can stay null even when present. The key is assigned without
		// control-character stripping.
		String string;

		// Copy all the data over into a local object
		string = MaestroConnector.getSubnodeValue(root, "filename");
		if (string != null) {
			setFileName(string);
		}

		string = MaestroConnector.getSubnodeValue(root, "path");
		if (string != null) {
			setAndTestPath(string);
		}

		string = MaestroConnector.getSubnodeValue(root, "song_title");
		if (string != null) {
			setSongTitle(string);
		}

		string = MaestroConnector.getSubnodeValue(root, "ext");
		if (string != null) {
			setFileExtension(string);
		}
		
		string = MaestroConnector.getSubnodeValue(root, "artist_name");
		if (string != null) {
			setArtistName(string);
		}
		
		string = MaestroConnector.getSubnodeValue(root, "genre");
		if (string != null) {
			setGenre(string);
		}
		
		string = MaestroConnector.getSubnodeValue(root, "comments");
		if (string != null) {
			setComments(string);
		}
		
		string = MaestroConnector.getSubnodeValue(root, "album_name");
		if (string != null) {
			setAlbumName(string);
		}
		
		string = MaestroConnector.getSubnodeValue(root, "year");
		if (string != null) {
			setYear(string);
		}
		
		string = MaestroConnector.getSubnodeValue(root, "track_number");
		if (string != null) {
			setTrackNumber(string);
		}		
		
		string = MaestroConnector.getSubnodeValue(root, "duration"); 
		if (string != null) {
			setDuration(string);
		}
		
		string = MaestroConnector.getSubnodeValue(root, "bit_rate"); 
		if (string != null) {
			setBitRate(string);
		}
		
		string = MaestroConnector.getSubnodeValue(root, "sample_rate"); 
		if (string != null) {
			setSampleRate(string);
		}
		
		string = MaestroConnector.getSubnodeValue(root, "channels"); 
		if (string != null) {
			setChannels(string);
		}
		
		string = MaestroConnector.getSubnodeValue(root, "key");
		if (string != null) {
			key = string;
		}
	}
	
	/**
	 * Reads an MP3 file
	 * 
	 * @param songFile
	 */
	private void readMP3 (MP3File songFile) {
		// The cast and tag come from the constructor's MP3File branch. Title, artist, genre,
		// comment, album and year are copied from the first value of each field.
		Tag songTag = songFile.getTag();
		
		setSongTitle(songTag.getFirst(FieldKey.TITLE));
		setArtistName(songTag.getFirst(FieldKey.ARTIST));
		setGenre(songTag.getFirst(FieldKey.GENRE));
		setComments(songTag.getFirst(FieldKey.COMMENT));
		setAlbumName(songTag.getFirst(FieldKey.ALBUM));
		setYear(songTag.getFirst(FieldKey.YEAR));
		
		// Some tag types do not support the track lookup. The track number is then cleared to null
		// so that the read still succeeds.
		try {
			setTrackNumber(songTag.getFirst(FieldKey.TRACK));
		} catch (UnsupportedOperationException uoe) {
			setTrackNumber(null);
		}
	}

	/**
	 * Reads in an MP4 file
	 * 
	 * @param songFile
	 */
	private void readMP4 (AudioFile songFile) {
		// The cast holds because the constructor calls this only when the tag is an Mp4Tag. Year
		// is read through the generic FieldKey rather than an Mp4FieldKey.
		Mp4Tag songTag = (Mp4Tag)songFile.getTag();
		
		setArtistName(songTag.getFirst(Mp4FieldKey.ARTIST));
		setSongTitle(songTag.getFirst(Mp4FieldKey.TITLE));
		setGenre(songTag.getFirst(Mp4FieldKey.GENRE));
		setComments(songTag.getFirst(Mp4FieldKey.COMMENT));
		setAlbumName(songTag.getFirst(Mp4FieldKey.ALBUM));
		setTrackNumber(songTag.getFirst(Mp4FieldKey.TRACK));
		setYear(songTag.getFirst(FieldKey.YEAR));
	}
	
	/**
	 * Reads in an OGG Vorbis file
	 * 
	 * @param songFile
	 */
	private void readVorbis (AudioFile songFile) {
		// The cast holds because the constructor calls this only when the tag is a
		// VorbisCommentTag.
		VorbisCommentTag songTag = (VorbisCommentTag)songFile.getTag();
		
		setArtistName(songTag.getFirst(VorbisCommentFieldKey.ARTIST));
		setSongTitle(songTag.getFirst(VorbisCommentFieldKey.TITLE));
		setGenre(songTag.getFirst(VorbisCommentFieldKey.GENRE));
		setComments(songTag.getFirst(VorbisCommentFieldKey.COMMENT));
		setAlbumName(songTag.getFirst(VorbisCommentFieldKey.ALBUM));
		setTrackNumber(songTag.getFirst(VorbisCommentFieldKey.TRACKNUMBER));
		setYear(songTag.getFirst(FieldKey.YEAR));		
	}
	
	/**
	 * Reads in an Flac file
	 * 
	 * @param songFile
	 */
	private void readFlac (AudioFile songFile) {
		// The cast holds because the constructor calls this only when the tag is a FlacTag.
		FlacTag songTag = (FlacTag)songFile.getTag();
		
		setArtistName(songTag.getFirst(FieldKey.ARTIST));
		setSongTitle(songTag.getFirst(FieldKey.TITLE));
		setGenre(songTag.getFirst(FieldKey.GENRE));
		setComments(songTag.getFirst(FieldKey.COMMENT));
		setAlbumName(songTag.getFirst(FieldKey.ALBUM));
		setTrackNumber(songTag.getFirst(FieldKey.TRACK));
		setYear(songTag.getFirst(FieldKey.YEAR));
	}
	
	/**
	 * Reads that data of a song if the lower layers failed to specify a type
	 * 
	 * @param songFile
	 */
	private void readGeneric (AudioFile songFile) {
		Tag songTag = songFile.getTag();
		
		setSongTitle(songTag.getFirst(FieldKey.TITLE));
		setArtistName(songTag.getFirst(FieldKey.ARTIST));
		setGenre(songTag.getFirst(FieldKey.GENRE));
		setComments(songTag.getFirst(FieldKey.COMMENT));
		setAlbumName(songTag.getFirst(FieldKey.ALBUM));
		setYear(songTag.getFirst(FieldKey.YEAR));
					
		// Same track fallback as readMP3: an unsupported lookup leaves the track number null.
		try {
			setTrackNumber(songTag.getFirst(FieldKey.TRACK));
		} catch (UnsupportedOperationException uoe) {
			setTrackNumber(null);
		}
	}

	/**
	 * Generates an instance of SongData from a local file
	 * 
	 * @param file
	 * @throws Exception
	 */
	public SongData (File file) throws Exception {
		AudioFile 	songFile;
		AudioHeader songHeader;
		
		// Obtain the path and file name
		setFilePath(file.getAbsolutePath());
		setFileName(file.getName());
		
		// Generate our file extension
		String[] nameParts = file.getName().split("\\.");
		if (nameParts.length >= 2) {
			setFileExtension("."+nameParts[nameParts.length-1]);
		} else {
			setFileExtension(null);
		}
		
		// AudioFileIO.read throws for files it cannot read, so no instance is created for them.
		songFile	= AudioFileIO.read(file);
		songHeader	= songFile.getAudioHeader();
		
		// Track length is kept as a seconds string; it becomes hh:mm:ss only in
		// generateUpdateFileXML.
		setDuration(String.valueOf(songHeader.getTrackLength()));
		setBitRate(songHeader.getBitRate());
		setSampleRate(songHeader.getSampleRate());
		setChannels(songHeader.getChannels());
		
		// Generate the tags
		Tag songTag = songFile.getTag();
		
		// MP3 is recognised by the audio file's class and the other formats by the tag's class, in
		// this order. Any other combination ends construction with IllegalArgumentException.
		if (songFile instanceof MP3File) {
			readMP3 ((MP3File)songFile);
		} else if (songTag instanceof Mp4Tag) {
			readMP4(songFile);
		} else if (songTag instanceof VorbisCommentTag) {
			readVorbis(songFile);
		} else if (songTag instanceof FlacTag) {
			readFlac(songFile);
		} else if (songTag instanceof GenericTag) {
			readGeneric(songFile);
		} else {
			log.warn("Unknown song type: "+songFile.getClass().getName() + ":" + (songTag == null ? null : songTag.getClass().getName()));
			throw new IllegalArgumentException ("Unknown song format");
		}
	}
	
	private String getLastEntry (List list) {
		if ((list == null) || (list.size() == 0)) {
			return null;
		}
		return list.get(list.size()-1).toString();
	}
	
	/**
	 * Generates an instance of the SongData from an XML document element
	 * 
	 * @param root
	 */
	public SongData (Element root) {
		// No audio file is read; fields absent from the element stay null.
		populateFromElement(root);
	}
	
	public boolean exists () {
		return getSongFile().exists();
	}
	
	/**
	 * Requires a file path. new File(null) throws NullPointerException, so this method and exists
	 * fail on instances whose path was never set.
	 */
	public File getSongFile () {
		return new File(getFilePath());
	}
	
	/**
	 * If set to true, then this track is protected in some manner and Maestro
	 * cannot process the song.  Likely reasons for this are DRM or DRM removal failure
	 * 
	 * @param newProtected
	 */
	public void setProtected (boolean newProtected) {
		isProtected = newProtected;
	}
	
	/**
	 * @return The protection status.  A status that has not been set
	 * is reported as false.
	 */
	public boolean isProtected () {
		return isProtected != null && isProtected;
	}
	
	/**
	 * Sets the number of channels in this recording.  Is technically 
	 * indexable, but as a user I just don't see anyone every doing this
	 * 
	 * @param newChannels A string that represents the number of channels.
	 */
	public void setChannels (String newChannels) {
		channels = cleanString(newChannels);
	}
	
	/**
	 * @return The number of channels in this recording.
	 */
	public String getChannels () {
		return channels;
	}
	
	/**
	 * Sets the internal sample rate of the recording
	 * 
	 * @param newSampleRate
	 */
	public void setSampleRate (String newSampleRate) {
		sampleRate = cleanString(newSampleRate);
	}
	
	/**
	 * @return The stored sample rate.  This is the sample rate that was
	 * found in the stored in the recording.  This may not be the internal
	 * sample rate the user hears.
	 */
	public String getSampleRate () {
		return sampleRate;
	}
	
	/**
	 * 
	 * Sets the bit rate of the recording
	 * @param newBitRate
	 */
	public void setBitRate (String newBitRate) {
		bitRate = cleanString(newBitRate);
	}
	
	public String getBitRate () {
		return bitRate;
	}
	
	public void setDuration (String newDuration) {
		duration = cleanString(newDuration);
	}
	
	public String getDuration () {
		return duration;
	}
	
	public void setTrackNumber (String newTrackNumber) {
		trackNumber = cleanString(newTrackNumber);
	}
	
	public String getTrackNumber () {
		return trackNumber;
	}
	
	public void setYear (String newYear) {
		year = cleanString(newYear);
	}
	
	public String getYear () {
		return year;
	}
	
	public void setAlbumName (String newAlbumName) {
		albumName = cleanString(newAlbumName);
	}
	
	public String getAlbumName () {
		return albumName;
	}
	
	public void setComments (String newComments) {
		comments = cleanString(newComments);
	}
	
	public String getComments () {
		return comments;
	}
	
	public void setGenre (String newGenre) {
		genre = cleanString(newGenre);
	}
	
	public String getGenre () {
		return genre;
	}
	
	public void setFilePath (String newFilePath) {
		filePath = cleanString(newFilePath);
	}
	
	/**
	 * @return Gets the absolute path of the file
	 */
	public String getFilePath () {
		return filePath;
	}
	
	public void setFileName (String newFileName) {
		// Stored as given; unlike most setters, the file name does not pass through cleanString.
		fileName = newFileName;
	}
	
	/**
	 * @return Gets the file name
	 */
	public String getFileName () {
		return fileName;
	}
	
	public void setSongTitle (String newSongTitle) {
		songTitle = cleanString(newSongTitle);
	}
	
	/**
	 * @return Gets the song's title
	 */
	public String getSongTitle () {
		return songTitle;
	}
	
	public void setFileExtension (String newFileExtension) {
		fileExtension = cleanString(newFileExtension);
	}
	
	/**
	 * @return The extension of the file or null if the file has none
	 */
	public String getFileExtension() {
		return fileExtension;
	}
	
	public void setArtistName (String newArtistName) {
		artistName = cleanString(newArtistName);
	}
	
	/**
	 * @return The artist's name
	 */
	public String getArtistName () {
		return artistName;
	}
	
	public void setKey (String newKey) {
		// Stored as given, without control-character stripping.
		key = newKey;
	}
	
	public String getKey () {
		return key;
	}
	
	/**
	 * Remove controls characters
	 * 
	 * @return a string with all control character removed, null safe
	 */
	private String cleanString (String newString) {
		// Null and empty strings come back unchanged, so a null field stays null and is still left
		// out of both XML outputs.
		if ((newString == null) || (newString.length() == 0)) {
			return newString;
		}
		
		matcher.reset(newString);
		return matcher.replaceAll("");
	}
}
