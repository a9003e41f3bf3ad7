package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in: the one local HTTP endpoint behind which every stand-in for the
 * code's HTTP servers sits. It is set as Java's http.proxyHost/http.proxyPort,
 * so the code's URLs stay as they are and reach this machine; each stand-in
 * registers the host names it serves. HTTPS: a CONNECT listener, set as
 * https.proxyHost/https.proxyPort, pipes each tunnel to an HttpsServer with the
 * same routes. Its key is stubs/standin/standin.p12, which the JVM also trusts
 * (javax.net.ssl.trustStore in pom.xml), made once with
 * keytool -genkeypair -keystore stubs/standin/standin.p12 -storetype PKCS12 -storepass standin -alias standin
 *   -keyalg EC -groupname secp256r1 -dname CN=thirdlogin.example
 *   -ext SAN=dns:thirdlogin.example,dns:gamesdk.example,dns:sdkserver.vendor.example -startdate 2020/01/01 -validity 36500
 * Clients that take no proxy setting (Apache's DefaultHttpClient) open plain
 * sockets: the JVM's ProxySelector sends those for a served host's port 80
 * through a SOCKS5 listener to this endpoint.
 */
public final class HttpStandIn {
	private static HttpServer sServer;
	private static final Map<String, HttpHandler> sHosts = new ConcurrentHashMap<String, HttpHandler>();

	private HttpStandIn() {
	}

	/**
	 * Starts the endpoint once (port 0: any free port) and points Java's HTTP and HTTPS proxy
	 * settings at it.
	 */
	public static synchronized int start(int port) throws IOException {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			sServer.createContext("/", HttpStandIn::dispatch);
			sServer.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
			startTls();
			startSocks();
		}
		return sServer.getAddress().getPort();
	}

	private static void startTls() throws IOException {
		HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, pass);
			KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
			factory.init(keys, pass);
			// the first provider's TLS: under Robolectric Conscrypt, with which the JDK's own can't start
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			tls.setHttpsConfigurator(new HttpsConfigurator(context));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		tls.createContext("/", HttpStandIn::dispatch);
		tls.start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(listen("HttpStandIn-CONNECT", false, tls.getAddress().getPort())));
	}

	/** Sends plain sockets for a served host's port 80 through the SOCKS listener; all else as before. */
	private static void startSocks() throws IOException {
		Proxy socks = new Proxy(Proxy.Type.SOCKS,
				new InetSocketAddress("127.0.0.1", listen("HttpStandIn-SOCKS", true, sServer.getAddress().getPort())));
		ProxySelector system = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				boolean served = uri.getHost() != null && sHosts.containsKey(uri.getHost());
				return "socket".equals(uri.getScheme()) && uri.getPort() == 80 && served ? List.of(socks) : system.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				system.connectFailed(uri, address, e);
			}
		});
	}

	/** A loopback listener that pipes each connection, after its CONNECT or SOCKS request, to port; returns its own port. */
	private static int listen(String name, boolean socks, int port) throws IOException {
		ServerSocket tunnels = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket client = tunnels.accept();
					new Thread(() -> tunnel(client, socks, port)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, name);
		accept.setDaemon(true);
		accept.start();
		return tunnels.getLocalPort();
	}

	/**
	 * Reads the CONNECT request up to its empty line and answers 200, or grants a SOCKS5 connect (no
	 * authentication, any address), then pipes both ways to port.
	 */
	private static void tunnel(Socket client, boolean socks, int port) {
		try (Socket c = client; Socket server = new Socket("127.0.0.1", port)) {
			InputStream in = c.getInputStream();
			if (socks) {
				DataInputStream head = new DataInputStream(in);
				head.skipNBytes(head.readUnsignedShort() & 0xff);
				c.getOutputStream().write(new byte[] {5, 0});
				int type = head.readInt() & 0xff;
				head.skipNBytes((type == 1 ? 4 : type == 4 ? 16 : head.readUnsignedByte()) + 2);
				c.getOutputStream().write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
			} else {
				for (int last = 0, b; (b = in.read()) != -1 && !(b == '\n' && last == '\n');) {
					last = b == '\r' ? last : b;
				}
				c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			}
			new Thread(() -> {
				try {
					in.transferTo(server.getOutputStream());
					server.shutdownOutput();
				} catch (IOException e) {
					// the other direction closes both
				}
			}).start();
			server.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException e) {
			// the tunnel ends with either side
		}
	}

	/** Serves the given host name with the handler. */
	public static void route(String host, HttpHandler handler) {
		sHosts.put(host, handler);
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestURI().getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		HttpHandler handler = host == null ? null : sHosts.get(host.replaceAll(":\\d+$", ""));
		if (handler == null) {
			exchange.sendResponseHeaders(502, -1);
			exchange.close();
			return;
		}
		handler.handle(exchange);
	}
}
