package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.codec.net.URLCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.Inflater;

/**
 * Stand-in for the speech server (speech.example), which can't be had here. It decodes a request
 * the way SpeechHttpClient.post writes it (Compress: zlib, deflated Base64 body ending in "&cy=1",
 * the raw audio after the deflate block) and answers 200 with a Speech-Offset header, a GBK query
 * of the request's text and the received audio length, then that audio back as the tail. A request
 * it can't decode gets 400.
 */
public final class SpeechServer {

	private static final URLCodec GBK = new URLCodec("GBK");

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", SpeechServer::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] payload = exchange.getRequestBody().readAllBytes();
		byte[] reply;
		byte[] audio;
		try {
			if (!"zlib".equals(exchange.getRequestHeaders().getFirst("Compress"))) {
				throw new IllegalArgumentException("not compressed");
			}
			Inflater inflater = new Inflater();
			inflater.setInput(payload);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IllegalArgumentException("truncated deflate block");
				}
				body.write(buf, 0, n);
			}
			audio = Arrays.copyOfRange(payload, payload.length - inflater.getRemaining(), payload.length);
			String text = body.toString("ISO-8859-1");
			if (!text.endsWith("&cy=1")) {
				throw new IllegalArgumentException("no &cy=1");
			}
			String query = new String(Base64.getDecoder().decode(text.substring(0, text.length() - 5)), "ISO-8859-1");
			String said = "";
			for (String pair : query.split("&")) {
				if (pair.startsWith("text=")) {
					said = GBK.decode(pair.substring(5));
				}
			}
			reply = ("text=" + GBK.encode(said) + "&speech_len=" + audio.length).getBytes("GBK");
		} catch (Exception e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Speech-Offset", String.valueOf(reply.length));
		exchange.sendResponseHeaders(200, reply.length + audio.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(reply);
			os.write(audio);
		}
	}
}
