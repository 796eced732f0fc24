/*
 * Immutable group packet holding a type, the sender's Wi-Fi P2P host address and an arbitrary
 * payload. makePacket() turns the packet into Java serialization bytes. parsePacket() reverses
 * this with an ObjectInputStream that rejects any class whose name falls outside ALLOWED_PACKAGES,
 * and returns null for a rejected, malformed or non-MsgPacket stream. MessageSender and
 * MessageReceiver add and strip a 4-byte length prefix around these bytes.
 */
package com.jalvirel.network.wf_p2p.group.network;

import com.jalvirel.network.NetworkUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 *{@link MsgPacket} 클래스는 Object filed에 객체를 저장,
 *GroupManager에 사용자들 사이에 그룹 정보를 담은 패킷으로 
 *사용됩니다.
 */
public class MsgPacket implements Serializable {
	private static final long serialVersionUID = 5936004020956073618L;

	/**
	 * These are name prefixes checked during deserialization; "java.net.Inet" matches the
	 * InetAddress classes by the start of their names.
	 */
	private static final String[] ALLOWED_PACKAGES = {
			"com.jalvirel.", "java.lang.", "java.util.", "java.net.Inet" };

	public static class Builder {
		private MemberMsgType type;
		/**
		 * The address is read once, when the Builder is created, so every packet built from one
		 * builder carries the same from value.
		 */
		private final String from = NetworkUtil.getWfP2pHostAddress();
		private Object datas;

		public Builder() {}

		public Builder type(MemberMsgType val) {
			type = val;
			return this;
		}

		public Builder datas(Object val) {
			datas = val;
			return this;
		}

		public MsgPacket build() {
			return new MsgPacket(this);
		}
	}

	public final MemberMsgType type;
	private final String from;
	/**
	 * For makePacket to write the payload it must be Serializable or null, and its classes must
	 * also pass the allowlist on the receiving side.
	 */
	private final Object datas;

	public MsgPacket(Builder builder) {
		type = builder.type;
		from = builder.from;
		datas = builder.datas;
	}

	public MemberMsgType getType() {
		return type;
	}

	public String getFrom() {
		return from;
	}

	public Object getDatas() {
		return datas;
	}

	public byte[] makePacket() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out;
		try {
			// If writing fails, the exception is only printed and whatever bytes reached the
			// buffer are returned.
			out = new ObjectOutputStream(bos);
			out.writeObject(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	public static MsgPacket parsePacket(byte[] datas) {
		ByteArrayInputStream bis = new ByteArrayInputStream(datas);
		MsgPacket pack = null;

		try {
			// resolveClass runs for every class descriptor in the stream, including the payload's
			// nested classes, before the instance is built, so the check covers the whole object
			// graph.
			ObjectInput oi = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isAllowedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"unexpected class in packet");
					}
					return super.resolveClass(desc);
				}
			};
			Object obj = oi.readObject();
			// A stream whose top-level object is not a MsgPacket yields null.
			if (obj instanceof MsgPacket) {
				pack = (MsgPacket) obj;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return pack;
	}

	private static boolean isAllowedClass(String name) {
		String n = name;
		boolean isArray = false;
		// Array class names carry one leading bracket per dimension. A one-letter remainder such
		// as "[I" is a primitive array and is accepted. Otherwise the "L...;" form is unwrapped,
		// so "[Ljava.lang.String;" is checked as "java.lang.String".
		while (n.startsWith("[")) {
			n = n.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (n.length() == 1)
				return true;
			if (n.startsWith("L") && n.endsWith(";"))
				n = n.substring(1, n.length() - 1);
		}
		for (String prefix : ALLOWED_PACKAGES) {
			if (n.startsWith(prefix))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		String obj;
		if (datas == null)
			obj = "null";
		else
			obj = datas.toString();
		return "type : " + type + "\nfrom : " + from + "\ndata : " + obj;
	}

}
