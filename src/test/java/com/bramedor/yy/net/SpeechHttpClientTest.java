package com.bramedor.yy.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.entity.ByteArrayEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SpeechServer;

/** speech.example points at this machine through the JVM's hosts file (stubs/hosts). */
public class SpeechHttpClientTest {

	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = SpeechServer.start(80);
		new File("/mnt/sdcard/AudioRecord").mkdirs();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void requestPostsTextAndAudioAndReadsTheReply() throws Exception {
		NetRequest request = new NetRequest();
		request.setParam("text", "打开收音机 & 播放");
		NetResponse response = SpeechHttpClient.request(request);
		assertEquals(0, request.serverMode);
		assertEquals("打开收音机 & 播放", request.getMessage());
		assertEquals(0, response.getInt("speech_len", -1));
		assertNull(response.getAudioPath());

		File audio = File.createTempFile("speech", ".pcm");
		byte[] pcm = new byte[3000];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (byte) (i * 7);
		}
		Files.write(audio.toPath(), pcm);
		request = new NetRequest();
		request.setParam("text", "天气");
		request.setFilePath(audio.getPath());
		response = SpeechHttpClient.request(request);
		assertEquals(0, request.serverMode);
		assertEquals("天气", request.getMessage());
		assertEquals(3000, response.getInt("speech_len", -1));
		assertArrayEquals(pcm, Files.readAllBytes(new File(response.getAudioPath()).toPath()));
	}

	@Test
	public void aCompressedReplyKeepsItsWholeAudioTail() throws Exception {
		byte[] head = "text=%C4%E3&speech_len=3000".getBytes("GBK");
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DeflaterOutputStream deflated = new DeflaterOutputStream(reply);
		deflated.write(head);
		deflated.close();
		byte[] pcm = new byte[3000];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (byte) (i * 7);
		}
		reply.write(pcm);
		NetResponse response = SpeechHttpClient.parseResponse(new ByteArrayEntity(reply.toByteArray()), head.length, true);
		assertEquals("你", response.getText());
		assertArrayEquals(pcm, Files.readAllBytes(new File(response.getAudioPath()).toPath()));
	}

	@Test
	public void failedRequestsAreMarkedOnTheRequest() {
		NetRequest request = new NetRequest();
		request.setParam("text", "x");
		// uncompressed, which the server can't decode
		assertNull(SpeechHttpClient.post("http://speech.example/sdk_rooter", request, false));
		assertEquals(1, request.serverMode);
		assertEquals("httpcode:400", request.getMessage());

		request = new NetRequest();
		request.serverMode = 0;
		assertNull(SpeechHttpClient.post("http://speech.example:1/sdk_rooter", request, true));
		assertEquals(1, request.serverMode);
		assertNotNull(request.getMessage());
	}

	@Test
	public void parseQueryRules() {
		HashMap map = SpeechHttpClient.parseQuery(
				"a=1=2&noequals&=empty&b=x&b=y&xml=%E4%BD%A0&json=%E5%A5%BD&res_json=%E5%95%8A&t=%C4%E3");
		assertEquals("1=2", map.get("a"));
		assertFalse(map.containsKey("noequals"));
		assertFalse(map.containsKey(""));
		assertEquals("y", map.get("b"));
		assertEquals("你", map.get("xml"));
		assertEquals("好", map.get("json"));
		assertEquals("啊", map.get("res_json"));
		assertEquals("你", map.get("t"));
		assertEquals(6, map.size());
		assertEquals(0, SpeechHttpClient.parseQuery("").size());
	}

	@Test
	public void base64EncoderPadsLikeTheJdk() {
		for (int n = 0; n <= 5; n++) {
			byte[] src = new byte[n];
			for (int i = 0; i < n; i++) {
				src[i] = (byte) (0xF0 - 37 * i);
			}
			assertEquals(Base64.getEncoder().encodeToString(src), new String(Base64Encoder.encode(src)));
		}
	}
}
