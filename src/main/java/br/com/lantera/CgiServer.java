/*
 * Serves HTTP on the given port and starts listening as soon as it is built. A URI that exactly
 * matches a registered path goes to its PropertyRenderer, which gets the query parameters as
 * Properties and writes the content type back as "mime". Any other URI is read from the app's
 * assets. Because the map is concurrent, handlers can be added after start() while requests are
 * being served.
 */
package br.com.lantera;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

/** The embedded HTTP server: registered paths answer through a PropertyRenderer, others from the assets. */
class CgiServer extends NanoHTTPD {
	private final AssetManager assets;
	private final Map<String, PropertyRenderer> handlers = new ConcurrentHashMap<String, PropertyRenderer>();

	CgiServer(int port, AssetManager assets) throws IOException {
		super(port);
		this.assets = assets;
		start();
	}

	void addHandler(String path, PropertyRenderer handler) {
		handlers.put(path, handler);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		PropertyRenderer handler = handlers.get(uri);
		if (handler != null) {
			Properties props = new Properties();
			props.putAll(session.getParms());
			// A renderer that returns a stream is sent chunked, and render is then not called; a
			// null stream falls back to a fixed-length string body.
			InputStream stream = handler.openStream(props);
			if (stream != null)
				return newChunkedResponse(Response.Status.OK, props.getProperty("mime"), stream);
			String body = handler.render(props);
			return newFixedLengthResponse(Response.Status.OK, props.getProperty("mime"), body);
		}
		try {
			// Asset paths are relative, so leading slashes are dropped: "//a/b.js" becomes
			// "a/b.js". When open throws for a missing asset, the request is answered with 404.
			String path = uri.replaceFirst("^/+", "");
			return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), assets.open(path));
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
		}
	}
}
