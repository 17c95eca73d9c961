/*
 * Sends a signed speech request over HTTP and turns the reply into a NetResponse. request signs
 * the request, picks an endpoint from the static serverMode and calls post. post builds the body
 * from optionally deflated Base64 text plus raw audio file bytes, posts it, and on status 200
 * hands the entity to parseResponse. parseResponse splits the reply into a GBK query-string head,
 * read by parseQuery, and an optional audio tail saved to a file. post reports failures through
 * the request's message and returns null instead of throwing.
 */
package com.bramedor.yy.net;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.bramedor.yy.util.AppPaths;

public class SpeechHttpClient {

	/**
	 * Shared by all callers; any value other than 0 goes to the release endpoint through the
	 * default branch.
	 */
	public static int serverMode = 1;//0:test mode;1:release mode

	/**
	 * Decodes ordinary reply values in parseQuery as GBK percent-encoding; the xml, json and
	 * res_json keys use UTF-8 instead.
	 */
	public static final URLCodec urlCodec = new URLCodec("GBK");
	public static NetResponse request(NetRequest request) {
		//sign
		String sign = AppPaths.signature(request.getSignInput());
		// Concatenation turns a null signature into the text "null".
		request.setSign(""+sign);

		NetResponse response = null;
		String url;
		switch(serverMode){
		case 0:
			url = "http://speech.example/sdk_test";
			response = post(url, request, true);
			break;
		case 1:
			default:
				url="http://speech.example/sdk_rooter";
				response = post(url, request, true);
				break;
		}

		return response;
	}


	public static NetResponse post(String url, NetRequest request, boolean isCompress) {
		NetResponse response = null;
		DefaultHttpClient httpClient = null;
		ByteArrayOutputStream bos = null;
		DeflaterOutputStream dos = null;

		int speechLength = request.getSpeechLength();

		HttpPost httpPost = new HttpPost(url);
		try {
			byte[] payload;
			bos = new ByteArrayOutputStream();
			if(isCompress)
			{
				// Body text becomes bytes in the platform default charset and is Base64-encoded,
				// then deflated together with the "&cy=1" suffix.
				byte[] base64EncodeVal = Base64Encoder.encode(request.getBody().getBytes());
				dos = new DeflaterOutputStream(bos);
				dos.write(base64EncodeVal);
				dos.write("&cy=1".getBytes());
				dos.flush();
				// Closing finishes the deflate stream, so its end comes before any audio; closing
				// the ByteArrayOutputStream underneath has no effect, so the writes below still
				// succeed.
				dos.close();
			}
			else
			{
				bos.write(request.getBody().getBytes());
				bos.flush();
			}

			if(speechLength > 0)
			{
				// Audio bytes go after the text part uncompressed, even when the text was
				// deflated.
				try (FileInputStream fis = new FileInputStream(request.getFilePath()))
				{
					byte[] buf = new byte[1024];
					int readLen;
					while((readLen=fis.read(buf))!=-1)
					{
						bos.write(buf,0,readLen);
						bos.flush();
					}
				}
			}
			bos.close();
			payload = bos.toByteArray();
			// Cleared so the finally block skips it; its bytes already live in payload.
			bos = null;

			httpClient = new DefaultHttpClient();

			// Both timeouts are 7000 ms; with expect-continue off, the body is sent without
			// waiting for a 100 response.
			httpClient.getParams().setIntParameter("http.socket.timeout", 7000);
			httpClient.getParams().setIntParameter("http.connection.timeout", 7000);
			httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);

			httpPost.setHeader("User-Agent", "BrameDorYY");
			httpPost.setHeader("Connection", "close");
			if(isCompress)
			{
				httpPost.setHeader("Compress", "zlib");
			}

			httpPost.setEntity(new ByteArrayEntity(payload));

			HttpResponse httpResponse = httpClient.execute(httpPost);

			int http_code = httpResponse.getStatusLine().getStatusCode();

			if(http_code==200)
			{

				// Speech-Offset gives the length of the text head; a missing or non-numeric header
				// throws into the catch below, so the method returns null.
				int speech_offset = Integer.parseInt(httpResponse.getFirstHeader("Speech-Offset").getValue());
				Header cHeader = httpResponse.getFirstHeader("Compress");
				boolean isHttpResponseCompress = false;
				if(cHeader!=null && "zlib".equals(cHeader.getValue()))
				{
					isHttpResponseCompress = true;
				}

				response = parseResponse(httpResponse.getEntity(), speech_offset, isHttpResponseCompress);
				// The request's own serverMode records the outcome: 0 here, and 1 on a non-200
				// status or an exception, with the message holding the reply text or the error.
				request.serverMode = 0;
				request.setMessage(response.getText());

			}
			else
			{
				request.serverMode = 1;
				request.setMessage("httpcode:" + http_code);
			}


		} catch (Exception e) {
			e.printStackTrace();
			request.serverMode = 1;
			request.setMessage(e.getMessage());
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
				}
			}
			if (httpClient != null) {
				try {
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
				}
			}
		}
		return response;
	}

	public static NetResponse parseResponse(HttpEntity entity, int speechLen, boolean isCompress) throws IOException {

		BufferedReader br = null;
		InflaterInputStream iis = null;
		InputStream is = null;
		NetResponse response = new NetResponse();

		try {
			// A positive offset means a text head of that many bytes, counted after inflation when
			// compressed, followed by raw audio.
			if(speechLen > 0)
			{
				is = entity.getContent();
				InputStream headStream;
				if(isCompress)
				{
					// Fed one byte at a time, the inflater takes nothing of the audio after the
					// deflate block.
					iis = new InflaterInputStream(is, new Inflater(), 1);
					headStream = iis;
				}
				else
				{
					headStream = is;
				}

				ByteArrayOutputStream headBuf = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				// Loops because read may return fewer bytes than asked; an early end of stream
				// leaves a shorter head rather than failing.
				int remaining = speechLen;
				while(remaining > 0)
				{
					int n = headStream.read(chunk, 0, Math.min(chunk.length, remaining));
					if(n == -1)
					{
						break;
					}
					headBuf.write(chunk, 0, n);
					remaining -= n;
				}
				// The deflate block's end and checksum still come before the audio.
				while(isCompress && iis.read(chunk) != -1)
				{
				}

				// The head is a GBK query string; its speech_len value, 0 when absent, decides
				// whether the rest of the stream is saved as audio.
				HashMap queryMap = parseQuery(new String(headBuf.toByteArray(),"GBK"));
				response.setParams(queryMap);
				//read remaining stream to file

				int tempSpeechLen = response.getInt("speech_len", 0);

				if (tempSpeechLen>0)
				{
					// Named by the current time in milliseconds; the raw stream is copied there
					// until it ends.
					String audioPath = "/mnt/sdcard/AudioRecord/speech_" + System.currentTimeMillis() + ".wav";

					try (FileOutputStream  fos = new FileOutputStream(audioPath))
					{
						byte[] fileBuf = new byte[1024];
						int readLen;
						while((readLen=is.read(fileBuf))!=-1)
						{
							fos.write(fileBuf,0,readLen);
							fos.flush();
						}
					}
					catch (IOException e)
					{
						// A tail cut short leaves no partial file behind.
						new File(audioPath).delete();
						throw e;
					}
					response.setAudioPath(audioPath);
				}

			}
			else
			{
				if(isCompress)
				{

					StringBuilder s = new StringBuilder();
					iis = new InflaterInputStream(entity.getContent());
					br= new BufferedReader(new InputStreamReader(iis,"GBK"));
					String str = null;
					// readLine drops line breaks, so a multi-line reply is joined into one string
					// before parsing.
					while((str=br.readLine())!=null)
					{
						s.append(str);
					}

					HashMap queryMap = parseQuery(s.toString());
					response.setParams(queryMap);
				}
				else
				{
					HashMap queryMap = parseQuery(EntityUtils.toString(entity,"GBK"));
					response.setParams(queryMap);
				}
			}

		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
			if (iis != null) {
				try {
					iis.close();
				} catch (Exception e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		return response;
	}

	/*
	 * only one level
	 */

	public static HashMap parseQuery(String query) {

		// An empty query gives one empty pair and so an empty map; when a key repeats, the later
		// pair replaces the earlier one.
		String[] pairs = query.split("&");

		HashMap result = new HashMap(pairs.length);

		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			int idx = pair.indexOf('=');

			// Only the first '=' splits key from value, so "a=b=c" gives key a and value "b=c";
			// pairs with no '=' or an empty key, such as "=x", are skipped.
			if (idx > 0) {

				String key = pair.substring(0, idx);

				String value = pair.substring(idx + 1);

				try{
					if("xml".equals(key))
					{
						result.put(key,URLDecoder.decode(value, "UTF-8"));
					}
					else if("res_json".equals(key))
					{
						result.put(key, URLDecoder.decode(value, "UTF-8"));
					}
					else if("json".equals(key))
					{
						result.put(key, URLDecoder.decode(value, "UTF-8"));
					}
					else{
						try {
							// A value that URLCodec cannot decode is logged and left out of the
							// map.
							result.put(key, urlCodec.decode(value));
						} catch (DecoderException e) {
							e.printStackTrace();
						}
					}
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		}
		return result;
	}
}
