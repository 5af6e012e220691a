package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextReaderTTML;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A TTML caption file beside a media file of the started server's application, read by the reader that the vhost's
 * media readers name for its extension, becomes the cues of VODCaptionProviderTTML and their onTextData messages.
 */
public class VODCaptionProviderTTMLTest
{
	ApplicationInstance appInstance = null;
	String folder = null;

	@Before
	public void start() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		appInstance = RTMPSessionTest.application();
		folder = appInstance.getStreamStoragePath();
		mediaReaders(appInstance, MediaReaderH264.class, "ttml", "dfxp");
	}

	// the vhost's media readers as its config file (hidden names) defines them: MP4 files, and caption files read
	// through the random access reader class that their properties name
	public static void mediaReaders(ApplicationInstance appInstance, Class<?> mp4ReaderClass, String... captionExtensions)
	{
		MediaReaderItem mp4 = new MediaReaderItem("mp4", mp4ReaderClass.getName());
		mp4.setFileExtension("mp4");
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("mp4", mp4);
		for (String extension : captionExtensions)
		{
			MediaReaderItem captions = new MediaReaderItem(extension, TimedTextReaderTTML.class.getName());
			captions.setFileExtension(extension);
			captions.getProperties().setProperty("randomAccessReaderClass", FileRandomAccessReader.class.getName());
			appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put(extension, captions);
		}
	}

	@After
	public void stop()
	{
		Bootstrap.stop();
	}

	@Test
	public void ttmlCaptionsBecomeOnTextData() throws Exception
	{
		Files.write(Paths.get(folder, "sample.ttml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tt xmlns=\"http://www.w3.org/ns/ttml\" xml:lang=\"en\"><body><div>\n"
				+ "<p begin=\"00:00:01.000\" end=\"00:00:02.500\">one<br/>\n  two</p>\n"
				+ "<p begin=\"00:00:02.500\" dur=\"00:00:01.000\"><span>three</span></p>\n"
				+ "<p begin=\"00:00:05.000\" end=\"00:00:06.000\">four</p>\n</div></body></tt>").getBytes("UTF-8"));

		VODCaptionProviderTTML provider = captionProvider("sample.ttml", "ttml");
		assertTrue(provider.canProvideTimedText());
		provider.indexTimedText();

		// one language: xml:lang resolves through an ISO 639 table whose codes are hidden
		assertEquals(1, provider.getSupportedLanguageIDs().size());
		String language = provider.getSupportedLanguageIDs().get(0);
		List<TimedTextAMF> amf = provider.getLanguageRenditionAMF(language).getTimedText(0, Long.MAX_VALUE);
		String[] texts = {"one\ntwo", "three", "", "four", ""};
		long[] starts = {1000, 2500, 3500, 5000, 6000};
		assertEquals(texts.length, amf.size());
		for (int i = 0; i < texts.length; i++)
		{
			assertEquals(texts[i], amf.get(i).getText());
			assertEquals(starts[i], amf.get(i).getStartTime());
			assertEquals("onTextData", amf.get(i).getTextType());
		}
		assertEquals(3, provider.getTimedTextAMF(language, 2500, 5000).getTimedTextMap().size());
		assertEquals(6, provider.getLanguageRenditionAMF(language).getDuration());
		// a language that the caption file lacks has no captions
		assertTrue(provider.getTimedTextAMF("zzz", 0, Long.MAX_VALUE).getTimedTextMap().isEmpty());
	}

	@Test
	public void anInvalidCaptionFileGivesWayToTheNextExtension() throws Exception
	{
		Files.write(Paths.get(folder, "sample.ttml"), "<smil><body/></smil>".getBytes("UTF-8"));
		Files.write(Paths.get(folder, "sample.dfxp"), "<tt xmlns=\"http://www.w3.org/ns/ttml\" xml:lang=\"en\"><body><div><p begin=\"00:00:01.000\" end=\"00:00:02.000\">one</p></div></body></tt>".getBytes("UTF-8"));

		// the file name without extension: the reader finds the file under its own extension
		VODCaptionProviderTTML provider = captionProvider("sample", "ttml", "dfxp");
		provider.indexTimedText();
		assertEquals(1, provider.getSupportedLanguageIDs().size());
	}

	// the provider as VODTimedTextDelegateBase makes it for the MP4 reader of "sample.mp4" from the vhost's timed text
	// provider definition (config) that the application's provider list names (the list's separator is hidden)
	VODCaptionProviderTTML captionProvider(String captionFile, String... extensions)
	{
		return captionProvider(appInstance, MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), "mp4"), captionFile, extensions);
	}

	public static VODCaptionProviderTTML captionProvider(ApplicationInstance appInstance, IMediaReader mediaReader, String captionFile, String... extensions)
	{
		String folder = appInstance.getStreamStoragePath();
		TimedTextMediaReaderContext ctx = new TimedTextMediaReaderContext(mediaReader, FileRandomAccessReader.class.getName(), appInstance, folder, "sample.mp4", "mp4", null, null);
		VODTimedTextProviderItem item = new VODTimedTextProviderItem("vodcaptionproviderttml", "vod", VODCaptionProviderTTML.class.getName());
		item.setFileExtensions(extensions);
		VODCaptionProviderTTML provider = (VODCaptionProviderTTML)VODTimedTextProviderFactory.createInstance(mediaReader, ctx, item);
		// the caption file naming rules come from timed text properties and name their variables, all hidden; as they expand
		provider.captionPathNamingRule = folder;
		provider.captionFileNamingRule = captionFile;
		return provider;
	}

	@Test
	public void onlyATTMLDocumentHasValidContents() throws Exception
	{
		String[] names = {"captions.ttml", "notes.ttml", "empty.ttml"};
		String[] contents = {"<tt xmlns=\"http://www.w3.org/ns/ttml\"><body/></tt>", "<smil><body/></smil>", ""};
		for (int i = 0; i < names.length; i++)
		{
			Files.write(Paths.get(folder, names[i]), contents[i].getBytes("UTF-8"));
			ITimedTextReader reader = TimedTextReaderFactory.getInstance(appInstance, folder, names[i], "ttml");
			assertTrue(reader.exists());
			reader.open();
			assertEquals(i == 0, reader.hasValidContents());
			reader.close();
		}
	}
}
