package oms.ods.obex.client;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The suite's OBEX client over TCP. One connection reaches the one service of the phone that the
 * Target header of CONNECT names; PUT and GET move an object in packets no larger than both
 * sides allow. The MIME type is the Type of a transfer that names no type of its own.
 */
public class BaseObexClientImp {

	private static final String TAG = "BaseObexClientImp";

	/**
	 * Operation codes; OP_FINAL marks the last packet of a request.
	 */
	private static final int OP_CONNECT = 0x80;
	private static final int OP_DISCONNECT = 0x81;
	private static final int OP_PUT = 0x02;
	private static final int OP_GET = 0x03;
	private static final int OP_FINAL = 0x80;
	private static final int OP_ABORT = 0xFF;

	private static final int RSP_CONTINUE = 0x90;
	private static final int RSP_SUCCESS = 0xA0;

	/**
	 * Header ids; the top two bits give the form: text or bytes with a length, or 4 bytes.
	 */
	private static final int HI_NAME = 0x01;
	private static final int HI_TYPE = 0x42;
	private static final int HI_TARGET = 0x46;
	private static final int HI_BODY = 0x48;
	private static final int HI_END_OF_BODY = 0x49;
	private static final int HI_LENGTH = 0xC3;
	private static final int HI_CONNECTION_ID = 0xCB;

	private static final int OBEX_VERSION = 0x10;
	private static final int MAX_PACKET = 0xFFFF;
	private static final int TIMEOUT = 10000;

	/**
	 * A PUT packet holds the packet head (3), the Connection ID (5) and the Body header head (3)
	 * besides its bytes.
	 */
	private static final int PUT_OVERHEAD = 11;

	public interface WorkListener {
		void onWork(long current, long total, long len);
	}

	private final byte[] mTarget;

	private final byte[] mMime;

	private Socket mSocket;

	private DataInputStream mIn;

	private OutputStream mOut;

	private int mMaxPacket;

	private byte[] mConnectionId;

	private volatile boolean mInterupt = false;

	private int mResponseCode;

	public BaseObexClientImp(byte[] target, byte[] mime) {
		mTarget = target;
		mMime = mime;
	}

	/**
	 * Opens the connection and sends CONNECT with the Target. False when the phone does not
	 * answer or refuses the target.
	 */
	public boolean connect(String host, int port) {
		disconnect();
		mInterupt = false;
		mConnectionId = null;
		mMaxPacket = MAX_PACKET;
		try {
			mSocket = new Socket();
			mSocket.connect(new InetSocketAddress(host, port), TIMEOUT);
		} catch (IOException e) {
			// Nothing listens: the phone is not there.
			close();
			return false;
		}
		try {
			mSocket.setSoTimeout(TIMEOUT);
			mIn = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
			mOut = mSocket.getOutputStream();
			ByteArrayOutputStream headers = new ByteArrayOutputStream();
			if (mTarget != null) {
				putHeader(headers, HI_TARGET, mTarget);
			}
			if (request(OP_CONNECT, headers, null) == RSP_SUCCESS) {
				return true;
			}
			Log.d(TAG, "CONNECT refused");
		} catch (IOException e) {
			Log.d(TAG, e);
		}
		close();
		return false;
	}

	/**
	 * Sends the stream as the named object, reporting each packet the phone took. Stops with
	 * ABORT once setInterupt is called. True when the phone took the whole object.
	 */
	public boolean sendPut(String name, String type, InputStream stream, WorkListener listener) {
		if (mSocket == null) {
			return false;
		}
		try {
			long total = stream.available();
			ByteArrayOutputStream headers = nameAndType(name, type);
			headers.write(HI_LENGTH);
			headers.write(intBytes((int) total));
			int code = request(OP_PUT, headers, null);
			long current = 0;
			byte[] buffer = new byte[mMaxPacket - PUT_OVERHEAD];
			while (code == RSP_CONTINUE) {
				if (mInterupt) {
					request(OP_ABORT, null, null);
					return false;
				}
				int len = stream.readNBytes(buffer, 0, buffer.length);
				headers = new ByteArrayOutputStream();
				if (len == 0) {
					putHeader(headers, HI_END_OF_BODY, new byte[0]);
					return request(OP_PUT | OP_FINAL, headers, null) == RSP_SUCCESS;
				}
				putHeader(headers, HI_BODY, Arrays.copyOf(buffer, len));
				code = request(OP_PUT, headers, null);
				if (code == RSP_CONTINUE) {
					current += len;
					if (listener != null) {
						listener.onWork(current, total, len);
					}
				}
			}
			Log.d(TAG, "PUT " + name + " refused: " + Integer.toHexString(code));
		} catch (IOException e) {
			Log.d(TAG, e);
			close();
		}
		return false;
	}

	/**
	 * The named object, or null when the phone has none or the connection fails.
	 */
	public byte[] sendGet(String name, String type) {
		if (mSocket == null) {
			return null;
		}
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int code = request(OP_GET | OP_FINAL, nameAndType(name, type), body);
			while (code == RSP_CONTINUE) {
				code = request(OP_GET | OP_FINAL, null, body);
			}
			if (code == RSP_SUCCESS) {
				return body.toByteArray();
			}
			Log.d(TAG, "GET " + name + " refused: " + Integer.toHexString(code));
		} catch (IOException e) {
			Log.d(TAG, e);
			close();
		}
		return null;
	}

	/**
	 * Deletes the named object with a PUT that has no body. True when the phone deleted it.
	 */
	public boolean sendDelete(String name, String type) {
		if (mSocket == null) {
			return false;
		}
		try {
			return request(OP_PUT | OP_FINAL, nameAndType(name, type), null) == RSP_SUCCESS;
		} catch (IOException e) {
			Log.d(TAG, e);
			close();
		}
		return false;
	}

	/**
	 * Sends DISCONNECT and closes the connection; does nothing when there is none.
	 */
	public void disconnect() {
		if (mSocket != null) {
			try {
				request(OP_DISCONNECT, null, null);
			} catch (IOException e) {
				Log.d(TAG, e);
			}
			close();
		}
	}

	public void setInterupt() {
		mInterupt = true;
	}

	/**
	 * The code of the phone's answer to the last request, 0 when that request got none.
	 */
	public int getResponseCode() {
		return mResponseCode;
	}

	private void close() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			Log.d(TAG, e);
		}
		mSocket = null;
		mIn = null;
		mOut = null;
	}

	private ByteArrayOutputStream nameAndType(String name, String type) {
		ByteArrayOutputStream headers = new ByteArrayOutputStream();
		putHeader(headers, HI_NAME, (name + "\0").getBytes(StandardCharsets.UTF_16BE));
		byte[] typeBytes = type != null ? type.getBytes(StandardCharsets.US_ASCII) : mMime;
		if (typeBytes != null) {
			putHeader(headers, HI_TYPE, Arrays.copyOf(typeBytes, typeBytes.length + 1));
		}
		return headers;
	}

	private static void putHeader(ByteArrayOutputStream headers, int id, byte[] value) {
		int len = value.length + 3;
		headers.write(id);
		headers.write(len >> 8);
		headers.write(len);
		headers.write(value, 0, value.length);
	}

	private static byte[] intBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
				(byte) value };
	}

	/**
	 * Sends one request packet and reads the response: CONNECT's takes the Connection ID and
	 * the packet size, and the Body headers of any response go to body. Returns the response
	 * code.
	 */
	private int request(int opcode, ByteArrayOutputStream headers, ByteArrayOutputStream body)
			throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(opcode);
		packet.write(0);
		packet.write(0);
		if (opcode == OP_CONNECT) {
			packet.write(OBEX_VERSION);
			packet.write(0);
			packet.write(MAX_PACKET >> 8);
			packet.write(MAX_PACKET & 0xFF);
		} else if (mConnectionId != null) {
			packet.write(HI_CONNECTION_ID);
			packet.write(mConnectionId);
		}
		if (headers != null) {
			headers.writeTo(packet);
		}
		byte[] data = packet.toByteArray();
		data[1] = (byte) (data.length >> 8);
		data[2] = (byte) data.length;
		mResponseCode = 0;
		mOut.write(data);
		mOut.flush();

		int code = mIn.readUnsignedByte();
		mResponseCode = code;
		byte[] rest = new byte[mIn.readUnsignedShort() - 3];
		mIn.readFully(rest);
		int pos = 0;
		if (opcode == OP_CONNECT && rest.length >= 4) {
			mMaxPacket = Math.min(MAX_PACKET, ((rest[2] & 0xFF) << 8) | (rest[3] & 0xFF));
			pos = 4;
		}
		while (pos < rest.length) {
			int id = rest[pos] & 0xFF;
			int len;
			switch (id >> 6) {
			case 2:
				len = 2;
				break;
			case 3:
				len = 5;
				break;
			default:
				len = ((rest[pos + 1] & 0xFF) << 8) | (rest[pos + 2] & 0xFF);
				break;
			}
			if (id == HI_CONNECTION_ID) {
				mConnectionId = Arrays.copyOfRange(rest, pos + 1, pos + 5);
			} else if (body != null && (id == HI_BODY || id == HI_END_OF_BODY)) {
				body.write(rest, pos + 3, len - 3);
			}
			pos += len;
		}
		return code;
	}
}
