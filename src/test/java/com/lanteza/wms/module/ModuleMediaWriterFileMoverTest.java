package com.lanteza.wms.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;

// J24: a recording that the writer reports complete is copied by the file mover to the folder of its path pattern
public class ModuleMediaWriterFileMoverTest
{
	@Test
	public void finishedRecordingIsMoved() throws Exception
	{
		File home = BootstrapTest.copyServerHome();
		// the applications folder has a hidden name (""): an application "live" is the folder home + "live"
		File appFolder = new File(home.getPath() + "live");
		appFolder.mkdirs();
		appFolder.deleteOnExit();
		Bootstrap.start(home.getPath(), null);
		try
		{
			final IApplicationInstance appInstance = VHostSingleton.getInstance("_defaultVHost_").getApplication("live").getAppInstance("_definst_");
			// the module's properties have hidden (empty) names; ${} of the pattern is the stream's name
			File destFolder = new File(home, "moved");
			appInstance.getProperties().setProperty("", destFolder.getPath() + File.separator + "${}.flv");

			ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
			mover.onAppStart(appInstance);

			IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] {IMediaStream.class}, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("getName"))
						return "cam";
					if (method.getName().equals("getStreams"))
						return appInstance.getStreams();
					return null;
				}
			});
			File recording = new File(home, "cam.flv");
			byte[] content = new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9};
			Files.write(recording.toPath(), content);

			// as the FLV and MP4 recorders report a closed file
			appInstance.notifyMediaWriterOnWriteComplete(stream, recording);

			File moved = new File(destFolder, "cam.flv");
			assertTrue(moved.isFile());
			assertArrayEquals(content, Files.readAllBytes(moved.toPath()));
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
