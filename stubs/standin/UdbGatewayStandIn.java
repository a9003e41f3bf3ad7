package standin;

import com.yy.android.udbopensdk.UdbConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the sign-in gateway (socket-gateway.example:443): a small TCP
 * server on this machine speaking SocketThread's framing (4-byte little-endian
 * length, then the body): a plain key exchange first (ECDH as in
 * ConnectorUtils), then one AES/CTR-encrypted request and its reply. It keeps
 * accounts, checks passwords, picture codes, SMS codes, mobile and hardware
 * token codes, security answers and tokens, and issues
 * access and jump tokens computed (HMAC) from what it is sent. Message bodies are
 * standin.UdbWire's format. start() points UdbConfig's debug address at it.
 */
public final class UdbGatewayStandIn {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final byte[] SECRET = RANDOM.generateSeed(32);
	private static final Map<String, Account> sAccounts = new ConcurrentHashMap<String, Account>();
	private static final Map<String, String> sPicCodes = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> sSms = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> sJumpTokens = new ConcurrentHashMap<String, String>();
	private static final AtomicLong sNext = new AtomicLong(50000000L);
	private static ServerSocket sServer;
	/** Milliseconds the gateway waits before it answers a request (0: at once). */
	public static volatile long sReplyDelay;

	private static final class Account {
		String name, pwd, accessToken, sTime, secAnswer;
		long yyuid = sNext.incrementAndGet(), yyid = yyuid % 100000000L + 1000000000L;
		boolean smsProtected;
		int failures;
	}

	private UdbGatewayStandIn() {
	}

	/**
	 * Starts the gateway once (port 0: any free port) and points UdbConfig's debug address at it.
	 */
	public static synchronized int start(int port) throws IOException {
		if (sServer == null) {
			sServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			Thread accept = new Thread(() -> {
				while (true) {
					try {
						Socket socket = sServer.accept();
						new Thread(() -> serve(socket)).start();
					} catch (IOException e) {
						return;
					}
				}
			}, "UdbGatewayStandIn");
			accept.setDaemon(true);
			accept.start();
		}
		UdbConfig.INSTANCE.setDebug(true, "127.0.0.1", sServer.getLocalPort());
		return sServer.getLocalPort();
	}

	/**
	 * Opens an account; with smsProtected a password login also needs an SMS code. Returns its
	 * yyuid.
	 */
	public static long addAccount(String name, String pwd, boolean smsProtected) {
		Account account = new Account();
		account.name = name;
		account.pwd = pwd;
		account.smsProtected = smsProtected;
		sAccounts.put(name, account);
		return account.yyuid;
	}

	/**
	 * Gives an account a mobile token, a hardware token and a security question whose answer is secAnswer;
	 * a password login then also needs one of them (or an SMS code).
	 */
	public static void addDynamicTokens(String name, String secAnswer) {
		sAccounts.get(name).secAnswer = secAnswer;
	}

	/** The code that account name's mobile (type 2) or hardware (type 4) token shows now, as its owner reads it. */
	public static String token(String name, int type) {
		return token(name, type, System.currentTimeMillis() / 30000);
	}

	/** A token's code changes every 30 seconds (step); the gateway also takes the step before. */
	private static String token(String name, int type, long step) {
		String mac = UdbWire.mac(SECRET, "token|" + type + "|" + name + "|" + step);
		return String.format("%06d", Long.parseLong(mac.substring(0, 8), 16) % 1000000);
	}

	/** The code shown by picture internalId, as a user reads it. */
	public static String picCode(String internalId) {
		return sPicCodes.get(internalId);
	}

	/** The last SMS code sent to an account or phone, as its owner reads it. */
	public static String sms(String to) {
		return sSms.get(to);
	}

	/**
	 * The account-info string (login token type 3) that this gateway's web side hands to account
	 * name.
	 */
	public static String accountInfo(String name) {
		return UdbWire.mac(SECRET, "info|" + name);
	}

	/**
	 * The passport a jump token was issued to, or null: for the servers that accept jump tokens.
	 */
	public static String jumpTokenOwner(String token) {
		String owner = sJumpTokens.get(token);
		return owner == null ? null : owner.substring(owner.indexOf('|', owner.indexOf('|') + 1) + 1);
	}

	private static void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] clientKey = readFrame(in, null);
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair pair = generator.generateKeyPair();
			out.write(frame(pair.getPublic().getEncoded()));
			out.flush();
			KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
			agreement.init(pair.getPrivate());
			agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(clientKey)), true);
			byte[] keys = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
			byte[] reply = handle(UdbWire.decode(readFrame(in, stream(Cipher.DECRYPT_MODE, Arrays.copyOfRange(keys, 0, 16)))));
			if (sReplyDelay > 0) {
				Thread.sleep(sReplyDelay);
			}
			out.write(stream(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(keys, 16, 32)).update(frame(reply)));
			out.flush();
		} catch (Exception e) {
			System.out.println("UdbGatewayStandIn: " + e);
		}
	}

	private static Cipher stream(int mode, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher;
	}

	private static byte[] readFrame(DataInputStream in, Cipher cipher) throws IOException {
		byte[] head = new byte[4];
		in.readFully(head);
		head = cipher == null ? head : cipher.update(head);
		byte[] body = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt()];
		in.readFully(body);
		return cipher == null ? body : cipher.update(body);
	}

	private static byte[] frame(byte[] body) {
		return ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).put(body).array();
	}

	private static byte[] handle(UdbWire.Msg m) {
		byte[] reply;
		switch (m.name) {
		case "lg_piccode": reply = picture(m); break;
		case "lg_login": reply = login(m); break;
		case "lg_sms": reply = sendSms(m); break;
		case "lg_regsms": reply = sendRegSms(m); break;
		case "lg_reg": reply = register(m); break;
		default:
			System.out.println("UdbGatewayStandIn: " + m.name + " -> UNKNOWN_MODULE");
			return UdbWire.encode("TransMsgAck", "result", "UNKNOWN_MODULE");
		}
		System.out.println("UdbGatewayStandIn: " + m.name + " " + (m.str("user") != null ? m.str("user") : m.num("yyuid"))
				+ " -> " + UdbWire.decode(reply).num("result"));
		return UdbWire.encode("TransMsgAck", "result", "SUCCESS", "trans_msg", reply);
	}

	private static byte[] picture(UdbWire.Msg m) {
		String id = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		String code = String.format("%04d", RANDOM.nextInt(10000));
		sPicCodes.put(id, code);
		return UdbWire.encode("GetPicCodeRep", "strInternalId", id, "strSeq", m.str("strSeq"), "strImg", png(code),
				"uRes", 0);
	}

	/** The code as seven-segment digits on a white PNG. */
	private static byte[] png(String code) {
		int[][] segments = {{0, 0, 14, 3}, {11, 0, 3, 14}, {11, 14, 3, 14}, {0, 25, 14, 3}, {0, 14, 3, 14}, {0, 0, 3, 14}, {0, 12, 14, 3}};
		int[] digits = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
		BufferedImage image = new BufferedImage(20 * code.length() + 6, 40, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(java.awt.Color.BLACK);
		for (int i = 0; i < code.length(); i++) {
			for (int s = 0; s < 7; s++) {
				if ((digits[code.charAt(i) - '0'] >> s & 1) != 0) {
					g.fillRect(6 + 20 * i + segments[s][0], 6 + segments[s][1], segments[s][2], segments[s][3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static Account byUid(long yyuid) {
		for (Account account : sAccounts.values()) {
			if (account.yyuid == yyuid) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Checks the credential of a login or SMS request; the result code is LoginAck2's. Token types:
	 * 1 password (with a picture code after two wrong passwords), 2 ticket and 4 OTP (a jump token
	 * issued here, or one made on the device from the access token), 3 account-info string, 5 access token.
	 */
	private static int check(UdbWire.Msg m, Account[] who) {
		int type = (int) m.num("userTokenType");
		String token = m.str("userToken");
		Account account = who[0] = type == 1 || type == 3 ? sAccounts.get(String.valueOf(m.str("user"))) : byUid(m.num("yyuid"));
		if (account == null) {
			return 4;
		}
		switch (type) {
		case 1:
			if (m.str("picId") != null) {
				String shown = sPicCodes.remove(m.str("picId"));
				if (shown == null || !shown.equalsIgnoreCase(m.str("picCode"))) {
					return 15;
				}
			} else if (account.failures >= 2) {
				return 1;
			}
			if (!account.pwd.equals(token)) {
				account.failures++;
				return 3;
			}
			account.failures = 0;
			return 0;
		case 2:
		case 4:
			String appId = m.str("appId");
			if ((account.yyuid + "|" + appId + "|" + account.name).equals(sJumpTokens.remove(String.valueOf(token)))) {
				return 0;
			}
			int dot = token == null ? -1 : token.indexOf('.');
			return dot > 0 && account.accessToken != null && token.equals(token.substring(0, dot) + "." + UdbWire.mac(
					account.accessToken.getBytes(StandardCharsets.ISO_8859_1),
					account.yyuid + "|" + token.substring(0, dot) + "|" + appId + "|" + account.sTime)) ? 0 : 5;
		case 3:
			return accountInfo(account.name).equals(token) ? 0 : 5;
		case 5:
			return token != null && token.equals(account.accessToken) ? 0 : 5;
		default:
			return 5;
		}
	}

	private static byte[] login(UdbWire.Msg m) {
		Account[] who = new Account[1];
		int code = check(m, who);
		Account account = who[0];
		int dynamicType = (int) m.num("dynamicTokenType");
		if (code == 0 && dynamicType != 0) {
			String sent = String.valueOf(m.str("dynamicToken"));
			long step = System.currentTimeMillis() / 30000;
			boolean right = dynamicType == 8 ? sent.equals(sSms.remove(account.name))
					: account.secAnswer != null && (dynamicType == 16 ? sent.equals(account.secAnswer)
					: (dynamicType == 2 || dynamicType == 4) && (sent.equals(token(account.name, dynamicType, step))
					|| sent.equals(token(account.name, dynamicType, step - 1))));
			code = right ? 0 : 6;
		} else if (code == 0 && (account.smsProtected || account.secAnswer != null) && m.num("userTokenType") == 1) {
			code = 2;
		}
		if (code != 0) {
			return code == 2 ? UdbWire.encode("UdbLoginRes", "result", 2, "yyuid", account.yyuid, "passport", account.name)
					: UdbWire.encode("UdbLoginRes", "result", code);
		}
		String appId = m.str("appId");
		account.sTime = String.valueOf(System.currentTimeMillis());
		account.accessToken = UdbWire.mac(SECRET, "access|" + account.yyuid + "|" + appId + "|" + m.str("imei") + "|"
				+ account.sTime + "|" + sNext.incrementAndGet());
		List<byte[]> apps = m.all("jumpAppIds");
		List<byte[]> sessions = m.all("jumpSessionIds");
		List<byte[]> tokens = new ArrayList<byte[]>();
		for (int i = 0; i < apps.size(); i++) {
			String app = new String(apps.get(i), StandardCharsets.UTF_8);
			String session = i < sessions.size() ? new String(sessions.get(i), StandardCharsets.UTF_8) : "";
			String token = UdbWire.mac(SECRET, "jump|" + account.yyuid + "|" + app + "|" + session + "|" + sNext.incrementAndGet());
			sJumpTokens.put(token, account.yyuid + "|" + app + "|" + account.name);
			tokens.add(UdbWire.encode("JumpToken", "_appid", app, "_token", token, "_result", 0));
		}
		return UdbWire.encode("UdbLoginRes", "result", 0, "callbackData", account.sTime, "yyuid", account.yyuid,
				"yyid", account.yyid, "passport", account.name, "accessToken", account.accessToken,
				"_jump_tokens", tokens.toArray());
	}

	private static String newSms(String to) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		sSms.put(to, code);
		System.out.println("UdbGatewayStandIn: SMS code to " + to);
		return code;
	}

	private static byte[] sendSms(UdbWire.Msg m) {
		Account[] who = new Account[1];
		int code = check(m, who);
		if (code == 0) {
			newSms(who[0].name);
		}
		return UdbWire.encode("SendSmsRes", "result", code);
	}

	private static byte[] sendRegSms(UdbWire.Msg m) {
		String phone = m.str("phone");
		int code = phone == null ? 4 : sAccounts.containsKey(phone) ? 7 : 0;
		if (code == 0) {
			newSms(phone);
		}
		return UdbWire.encode("SendSmsCode4RegRes", "result", code);
	}

	private static byte[] register(UdbWire.Msg m) {
		String phone = m.str("phone");
		if (sAccounts.containsKey(phone)) {
			return UdbWire.encode("Register4PhoneRes", "result", 7);
		}
		String sent = sSms.get(phone);
		if (sent == null || !sent.equals(m.str("smsCode"))) {
			return UdbWire.encode("Register4PhoneRes", "result", 6);
		}
		sSms.remove(phone);
		long yyuid = addAccount(phone, m.str("pwd"), false);
		Account account = sAccounts.get(phone);
		account.sTime = String.valueOf(System.currentTimeMillis());
		return UdbWire.encode("Register4PhoneRes", "result", 0, "yyuid", yyuid, "strSeq", account.sTime);
	}
}
