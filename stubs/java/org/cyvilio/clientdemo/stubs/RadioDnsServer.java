// STAND-IN: for the RadioDNS servers that RadioDnsLogos reaches over the internet, which cannot be
// had here: the DNS-over-HTTPS resolver (JSON API at https://cloudflare-dns.com/dns-query, CNAME
// and SRV) and the broadcaster's SPI server (SI.xml and logo images). One HTTPS server on
// 127.0.0.1:443 (or the next free loopback address) answers both from the world file. The JVM
// reaches it through -Djdk.net.hosts.file and trusts it through the key store that the build makes
// (javax.net.ssl.trustStore, also the server's key store); see pom.xml.
package org.cyvilio.clientdemo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RadioDnsServer {
	/** The host that every SRV answer names; it serves SI.xml and the logos. */
	static final String SPI_HOST = "spi.radio.test";
	/** Set once an SI.xml has been served, for StandInReset (a system property: one server serves every class loader). */
	static final String SI_SERVED = "radiodns.si-served";
	/** Broadcaster domains (CNAME targets) are "<name>.radio.test". */
	static final String DOMAIN = ".radio.test";
	/** Logo sizes offered per service, as SPI lists them. */
	private static final int[][] SIZES = {{32, 32}, {112, 32}, {128, 128}, {320, 240}, {600, 600}};
	private static final Pattern FM = Pattern.compile("(\\d{5})\\.([0-9a-f]{4})\\.([0-9a-f])([0-9a-f]{2})\\.fm\\.radiodns\\.org");
	private static final Pattern DAB = Pattern.compile("(?:[0-9a-f]{3}\\.)?([0-9a-f])\\.([0-9a-f]{4,8})\\.([0-9a-f]{4})\\.([0-9a-f])([0-9a-f]{2})\\.dab\\.radiodns\\.org");
	private static final Pattern LOGO = Pattern.compile("/logos/(fm|dab)/([0-9a-f]{4,8})/(\\d+)x(\\d+)\\.png");

	private RadioDnsServer() {}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void ensureStarted() {
		// A system property marks it across Robolectric's class loaders, which each load this class.
		if (System.getProperty("radiodns.stand-in") != null) return;
		String store = System.getProperty("javax.net.ssl.trustStore");
		if (store == null) {
			// Without the build's trust store (pom.xml, surefire argLine) lookups fail as if offline.
			System.err.println("RadioDNS stand-in: not started, no javax.net.ssl.trustStore");
			return;
		}
		try {
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			// Another JVM on this machine may hold 127.0.0.1:443 with another build's key: then the next
			// loopback address is taken and the hosts file sends the names there.
			HttpsServer server = null;
			int n = 0;
			while (server == null) {
				n++;
				try {
					server = HttpsServer.create(new InetSocketAddress("127.0.0." + n, 443), 16);
				} catch (BindException e) {
					if (n == 254) throw e;
				}
			}
			String hosts = System.getProperty("jdk.net.hosts.file");
			if (n > 1 && hosts != null) {
				String at = "127.0.0." + n;
				Files.writeString(Paths.get(hosts), "127.0.0.1 localhost\n" + at + " cloudflare-dns.com\n" + at + " " + SPI_HOST + "\n");
			}
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "radiodns-stand-in");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", RadioDnsServer::handle);
			// Started from a daemon thread, its dispatcher thread is a daemon too and keeps no JVM alive.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			System.setProperty("radiodns.stand-in", "127.0.0." + n + ":443");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException | java.security.GeneralSecurityException e) {
			throw new IllegalStateException("RadioDNS stand-in: " + e, e);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Matcher logo = LOGO.matcher(path);
			if (path.equals("/dns-query")) {
				String q = ex.getRequestURI().getRawQuery();
				String name = param(q, "name"), type = param(q, "type");
				if (name == null || type == null) {
					send(ex, 400, "text/plain", "name and type wanted".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/dns-json", dns(name, type).getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.equals("/radiodns/spi/3.1/SI.xml")) {
				System.setProperty(SI_SERVED, "1");
				send(ex, 200, "application/xml", serviceInformation().getBytes(StandardCharsets.UTF_8));
			} else if (logo.matches() && hasLogo(logo)) {
				send(ex, 200, "image/png", png(Long.parseLong(logo.group(2), 16),
						Integer.parseInt(logo.group(3)), Integer.parseInt(logo.group(4))));
			} else {
				send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static String param(String query, String key) {
		if (query == null) return null;
		for (String kv : query.split("&")) {
			if (kv.startsWith(key + "=")) return URLDecoder.decode(kv.substring(key.length() + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// --- DNS over HTTPS (JSON API) -------------------------------------------

	/** The JSON answer: NOERROR with the record when the world has it, else NXDOMAIN. */
	static String dns(String name, String type) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".")) n = n.substring(0, n.length() - 1);
		int code = "CNAME".equalsIgnoreCase(type) ? 5 : "SRV".equalsIgnoreCase(type) ? 33 : 0;
		String data = code == 5 ? cname(n) : code == 33 ? srv(n) : null;
		StringBuilder json = new StringBuilder("{\"Status\":").append(data == null ? 3 : 0)
				.append(",\"TC\":false,\"RD\":true,\"RA\":true,\"AD\":false,\"CD\":false,\"Question\":[{\"name\":\"")
				.append(jsonText(n)).append(".\",\"type\":").append(code).append("}]");
		if (data != null) {
			json.append(",\"Answer\":[{\"name\":\"").append(jsonText(n)).append(".\",\"type\":").append(code)
					.append(",\"TTL\":300,\"data\":\"").append(data).append("\"}]");
		}
		return json.append('}').toString();
	}

	/** The broadcaster domain of the station or service that an FM or DAB name denotes. */
	private static String cname(String n) {
		Matcher m = FM.matcher(n);
		if (m.matches()) {
			int units = Integer.parseInt(m.group(1)), pi = Integer.parseInt(m.group(2), 16);
			for (World.Fm s : World.get().fm) {
				if (s.pi == pi && Math.round(s.khz / 10.0) == units && gcc(pi).equals(m.group(3))
						&& s.ecc == Integer.parseInt(m.group(4), 16)) return domain(s.ps) + ".";
			}
			return null;
		}
		m = DAB.matcher(n);
		if (m.matches() && Integer.parseInt(m.group(1), 16) == 0) {
			long sid = Long.parseLong(m.group(2), 16);
			int eid = Integer.parseInt(m.group(3), 16);
			for (World.Dab d : World.get().dab) {
				for (World.Service s : d.services) {
					if ((s.sid & 0xFFFFFFFFL) == sid && d.eid == eid && d.ecc == Integer.parseInt(m.group(5), 16)
							&& gcc(s.sid).charAt(0) == m.group(4).charAt(0)) return domain(s.label) + ".";
				}
			}
		}
		return null;
	}

	/** The SPI server of a broadcaster domain that some CNAME names. */
	private static String srv(String n) {
		if (!n.startsWith("_radiospi._tcp.")) return null;
		String dom = n.substring("_radiospi._tcp.".length());
		World w = World.get();
		for (World.Fm s : w.fm) if (domain(s.ps).equals(dom)) return "0 100 443 " + SPI_HOST + ".";
		for (World.Dab d : w.dab) {
			for (World.Service s : d.services) if (domain(s.label).equals(dom)) return "0 100 443 " + SPI_HOST + ".";
		}
		return null;
	}

	/** "ALPHA FM" -> "alpha-fm.radio.test". */
	static String domain(String label) {
		String s = label.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
		return (s.isEmpty() ? "station" : s) + DOMAIN;
	}

	/** First hex digit of the identifier (its country code), without the ECC. */
	private static String gcc(long id) {
		return String.format(Locale.US, "%04x", id).substring(0, 1);
	}

	private static String jsonText(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// --- SPI: SI.xml and logos -----------------------------------------------

	/** Every FM station and DAB service of the world, with its bearer and logos. */
	static String serviceInformation() {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<serviceInformation xmlns=\"http://www.worlddab.org/schemas/spi\" version=\"1\">\n<services>\n");
		World w = World.get();
		for (World.Fm s : w.fm) {
			String bearer = String.format(Locale.US, "fm:%s%02x.%04x.%05d", gcc(s.pi), s.ecc, s.pi, Math.round(s.khz / 10.0));
			service(x, s.ps, bearer, "fm", s.pi);
		}
		for (World.Dab d : w.dab) {
			for (World.Service s : d.services) {
				String bearer = String.format(Locale.US, "dab:%s%02x.%04x.%04x.0", gcc(s.sid), d.ecc, d.eid, s.sid);
				service(x, s.label, bearer, "dab", s.sid);
			}
		}
		return x.append("</services>\n</serviceInformation>\n").toString();
	}

	private static void service(StringBuilder x, String name, String bearer, String kind, long id) {
		String label = name.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
		x.append("<service>\n<shortName>").append(label.length() > 8 ? label.substring(0, 8) : label)
				.append("</shortName>\n<mediumName>").append(label).append("</mediumName>\n<mediaDescription>\n");
		for (int[] sz : SIZES) {
			x.append(String.format(Locale.US, "<multimedia type=\"logo_unrestricted\" mimeValue=\"image/png\""
					+ " url=\"https://%s/logos/%s/%04x/%dx%d.png\" width=\"%d\" height=\"%d\"/>\n",
					SPI_HOST, kind, id, sz[0], sz[1], sz[0], sz[1]));
		}
		x.append("</mediaDescription>\n<bearer id=\"").append(bearer).append("\" cost=\"50\"/>\n<radiodns fqdn=\"")
				.append(domain(name)).append("\" serviceIdentifier=\"").append(domain(name).replace(DOMAIN, ""))
				.append("\"/>\n</service>\n");
	}

	/** Whether the world has that station or service and SI.xml offers that size. */
	private static boolean hasLogo(Matcher m) {
		boolean size = false;
		for (int[] sz : SIZES) size |= sz[0] == Integer.parseInt(m.group(3)) && sz[1] == Integer.parseInt(m.group(4));
		if (!size) return false;
		World w = World.get();
		int id = (int) Long.parseLong(m.group(2), 16);
		return m.group(1).equals("fm") ? w.fmByPi(id) != null : w.service(id) != null;
	}

	/** A solid PNG whose colour follows from the PI or SId, so each station's logo differs. */
	static byte[] png(long id, int width, int height) throws IOException {
		float hue = ((id * 0x9E3779B1L) >>> 8 & 0xFFFF) / 65536f;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(hue, 0.6f, 0.85f);
		for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
