package br.com.lantera;

import java.io.InputStream;
import java.util.Properties;

/** Answers a path of the embedded CgiServer; props holds the query parameters, and "mime" on return. */
interface PropertyRenderer {
	String render(Properties props);

	InputStream openStream(Properties props);
}
