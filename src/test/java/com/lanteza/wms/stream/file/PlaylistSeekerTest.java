package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// J4: a seek lands on the position the reader found (its key frame) and restarts the play from there
public class PlaylistSeekerTest
{
	@Test
	public void seekStartsPlayAtTheReadersResult()
	{
		final List<Integer> seekModes = new ArrayList<Integer>();
		IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaReader.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("seek"))
				{
					seekModes.add((Integer)args[1]);
					PlaylistSeekResult result = new PlaylistSeekResult((Long)args[0]);
					result.setResultTimecode(((Long)args[0]).longValue() / 2000 * 2000); // key frames every 2 s
					return result;
				}
				return null;
			}
		});
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("hashCode") ? Integer.valueOf(1) : null;
			}
		});

		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(stream, reader, cursor);
		seeker.seek(4321, 1);
		assertTrue(cursor.isBreakLoop()); // nothing plays while the seek is pending
		seeker.run();

		assertEquals(Integer.valueOf(3), seekModes.get(0));
		assertFalse(cursor.isBreakLoop());
		assertEquals(4321, cursor.getSeekReqLocation());
		assertEquals(4000, cursor.getSeekResLocation());
		assertEquals(1, cursor.getSeekType());
		assertTrue(cursor.getSeekTypes().contains(Integer.valueOf(1)));
		assertTrue(cursor.isStartPlaying());
		assertTrue(cursor.isFillBuffer());
		assertTrue(cursor.isSendAbsVideoTC() && cursor.isSendAbsAudioTC());

		seeker.seek(9000, 2); // unpause seeks to the key frame before
		seeker.run();
		assertEquals(Integer.valueOf(1), seekModes.get(1));
		assertEquals(8000, cursor.getSeekResLocation());
	}
}
