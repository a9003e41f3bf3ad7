package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in helper: the byte format shared by the two sign-in stand-ins, the
 * native protocol codec (com.yy.android.udbopensdk.UdbProtoNative) and the
 * sign-in gateway (standin.UdbGatewayStandIn). A message is its name
 * (writeUTF) followed by fields, each a key (writeUTF), a 4-byte length and the
 * value bytes; strings are UTF-8, numbers decimal text, an array or list is the
 * key repeated, a nested message is its bytes.
 */
public final class UdbWire {

	private UdbWire() {
	}

	/** kv: key, value pairs; a null value is left out, an array gives one field per item. */
	public static byte[] encode(String name, Object... kv) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			for (int i = 0; i < kv.length; i += 2) {
				Object[] items = kv[i + 1] instanceof Object[] ? (Object[]) kv[i + 1] : new Object[] {kv[i + 1]};
				for (Object item : items) {
					if (item != null) {
						byte[] value = item instanceof byte[] ? (byte[]) item : item.toString().getBytes(StandardCharsets.UTF_8);
						out.writeUTF((String) kv[i]);
						out.writeInt(value.length);
						out.write(value);
					}
				}
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Msg decode(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			Msg msg = new Msg(in.readUTF());
			while (in.available() > 0) {
				msg.keys.add(in.readUTF());
				byte[] value = new byte[in.readInt()];
				in.readFully(value);
				msg.values.add(value);
			}
			return msg;
		} catch (IOException e) {
			throw new IllegalArgumentException("bad message", e);
		}
	}

	/** Hex HMAC-SHA256 of text under key. */
	public static String mac(byte[] key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static final class Msg {
		public final String name;
		final List<String> keys = new ArrayList<String>();
		final List<byte[]> values = new ArrayList<byte[]>();

		Msg(String name) {
			this.name = name;
		}

		public List<byte[]> all(String key) {
			List<byte[]> found = new ArrayList<byte[]>();
			for (int i = 0; i < keys.size(); i++) {
				if (keys.get(i).equals(key)) {
					found.add(values.get(i));
				}
			}
			return found;
		}

		public byte[] bytes(String key) {
			List<byte[]> found = all(key);
			return found.isEmpty() ? null : found.get(0);
		}

		public String str(String key) {
			byte[] value = bytes(key);
			return value == null ? null : new String(value, StandardCharsets.UTF_8);
		}

		public long num(String key) {
			String value = str(key);
			return value == null ? 0 : Long.parseLong(value);
		}
	}
}
