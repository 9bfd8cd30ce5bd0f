/*
 * PhoneStandIn: a stand-in for the phone that the suite talks to. Run it with
 *
 *     java stubs/phone/PhoneStandIn.java DIR
 *
 * It listens on 127.0.0.1:3650 and keeps what the phone holds in files under DIR.
 *
 * Protocol: OBEX 1.2 over TCP, the suite is the client, one session per TCP connection.
 * - CONNECT (0x80) carries a Target header (0x46) naming one of the services below. The answer
 *   is Success (0xA0; version 0x10, flags 0, max packet 0x4000) with Who (0x4A, the target) and
 *   Connection ID (0xCB), or Service unavailable (0xD3) for any other target. DISCONNECT (0x81)
 *   answers Success and ends the session. ABORT (0xFF) drops the object being put, answers
 *   Success.
 * - PUT (0x02, its last packet 0x82): Name (0x01), Type (0x42) and Length (0xC3), the object in
 *   Body (0x48) and End of Body (0x49) headers. Each packet but the last is answered Continue
 *   (0x90), the last with the service's answer. A PUT with no Body header at all is a delete.
 * - GET (0x83): Name and Type. The object comes back in Body headers, Continue (0x90) for each
 *   packet but the last, which is Success (0xA0) with End of Body; Not found (0xC4) when there
 *   is no such object.
 * Other requests are answered Not implemented (0xD1); PUT or GET outside a session Bad request
 * (0xC0).
 *
 * Services, by Target (the ASCII bytes of the string):
 * - "059d9826-cbdd-4c1e-a8d0-3f5af7df4e18", device info: GET Name "devinf.txt" returns the file
 *   DIR/devinf.txt, lines "manufacturer=", "model=" and "version=" (the software version). It is
 *   written with this stand-in's own values when missing at start; edit it to be another phone.
 *   PUT is Forbidden (0xC3).
 * - "c422fcd3-ea5c-414c-83ed-cde2deb824d6", software update: PUT Type "supk" Name N stores the
 *   object as DIR/N, written to DIR/N.part first and renamed once it has arrived whole (another
 *   type: Unsupported media type, 0xCF). GET finds nothing.
 * - "7d6aeb35-7561-40b6-98ac-53b8183add14", backup: the folders under DIR/backup are the items,
 *   the files in each folder that item's entries (id and name: the folder or file name). GET
 *   Name "backuplist.xml" Type "x-bru/list" returns the list as XML:
 *   <backuplist><item id= name= description="N entries"><entry id= name= description="N bytes"/>
 *   ...</item>...</backuplist>. GET Type "x-bru/entry" Name "ITEM/ENTRY" returns the file
 *   DIR/backup/ITEM/ENTRY. While the file DIR/backup.busy exists every GET is answered Service
 *   unavailable (0xD3). PUT is Forbidden (0xC3).
 * - "7d3e5a10-2b4c-4f8e-9a61-c05b8e2d4f37", sync store: each sync source's items are files in
 *   DIR/sync/SOURCE/ (SOURCE "note" for notes as vNote 1.1, "event" for events as Calendar XML,
 *   "contact" for contacts as vCard 2.1),
 *   the file name being the item's id (letters, digits, '_', '-' and '.', not first). An item's
 *   sync key is the SHA-1 of its bytes in hex, so it changes whenever the file does: add, edit
 *   or delete files there by hand to change what the phone holds. GET Name "SOURCE" Type
 *   "x-ods/sync-list" returns one line "ID<TAB>KEY" per item; GET "SOURCE/ID" returns the item,
 *   and with Type "x-ods/sync-key" its sync key. PUT "SOURCE/ID" writes the item, new or not
 *   (the suite names the items it adds); a PUT without body deletes it (Not found when absent).
 * A further service is one more Service put in SERVICES under its own Target in main.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PhoneStandIn {

	static final int PORT = 3650;
	static final int MAX_PACKET = 0x4000;

	static final int CONTINUE = 0x90, SUCCESS = 0xA0, BAD_REQUEST = 0xC0, FORBIDDEN = 0xC3,
			NOT_FOUND = 0xC4, UNSUPPORTED_TYPE = 0xCF, NOT_IMPLEMENTED = 0xD1, UNAVAILABLE = 0xD3;

	static final int NAME = 0x01, TYPE = 0x42, TARGET = 0x46, WHO = 0x4A, BODY = 0x48,
			END_OF_BODY = 0x49, CONNECTION_ID = 0xCB;

	/**
	 * One service of the phone, chosen by the Target of CONNECT.
	 */
	interface Service {
		/** Stores the named object, or deletes it when body is null; returns the response code. */
		int put(String name, String type, byte[] body) throws IOException;

		/** The named object, or null when there is none. */
		byte[] get(String name, String type) throws IOException;

		/** True while the service answers every GET Service unavailable. */
		default boolean busy() {
			return false;
		}
	}

	static final Map<String, Service> SERVICES = new HashMap<>();

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();
		SERVICES.put(DevInfService.TARGET, new DevInfService(dir));
		SERVICES.put(SupkService.TARGET, new SupkService(dir));
		SERVICES.put(BackupService.TARGET, new BackupService(dir));
		SERVICES.put(SyncService.TARGET, new SyncService(dir));
		ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		System.out.println("PhoneStandIn: listening on 127.0.0.1:" + PORT + ", folder " + dir);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	/**
	 * One session: requests in, answers out, until DISCONNECT or the connection closes.
	 */
	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			Service service = null;
			int max = MAX_PACKET;
			ByteArrayOutputStream object = null;
			boolean hasBody = false;
			byte[] pending = null;
			int sent = 0;
			String name = null, type = null;
			while (true) {
				int op;
				try {
					op = in.readUnsignedByte();
				} catch (EOFException e) {
					return;
				}
				byte[] packet = new byte[in.readUnsignedShort() - 3];
				in.readFully(packet);
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				int code;
				if (op == 0x80) {
					max = Math.min(MAX_PACKET, ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF));
					Map<Integer, byte[]> headers = headers(packet, 4);
					byte[] target = headers.getOrDefault(TARGET, new byte[0]);
					service = SERVICES.get(new String(target, StandardCharsets.US_ASCII));
					reply.write(new byte[] { 0x10, 0, (byte) (MAX_PACKET >> 8), (byte) MAX_PACKET });
					if (service != null) {
						header(reply, WHO, target);
						reply.write(new byte[] { (byte) CONNECTION_ID, 0, 0, 0, 1 });
						code = SUCCESS;
					} else {
						code = UNAVAILABLE;
					}
				} else if (op == 0x81) {
					write(out, SUCCESS, reply);
					return;
				} else if (op == 0xFF) {
					object = null;
					pending = null;
					code = SUCCESS;
				} else if ((op & 0x7F) == 0x02 && service != null) {
					Map<Integer, byte[]> headers = headers(packet, 0);
					if (object == null) {
						object = new ByteArrayOutputStream();
						hasBody = false;
						name = text(headers.get(NAME), StandardCharsets.UTF_16BE);
						type = text(headers.get(TYPE), StandardCharsets.US_ASCII);
					}
					for (int id : new int[] { BODY, END_OF_BODY }) {
						if (headers.containsKey(id)) {
							object.write(headers.get(id));
							hasBody = true;
						}
					}
					if (op == 0x02) {
						code = CONTINUE;
					} else {
						code = service.put(name, type, hasBody ? object.toByteArray() : null);
						System.out.println("PhoneStandIn: PUT " + name + " (" + type + ") "
								+ object.size() + " bytes: " + Integer.toHexString(code));
						object = null;
					}
				} else if ((op & 0x7F) == 0x03 && service != null) {
					if (pending == null) {
						Map<Integer, byte[]> headers = headers(packet, 0);
						name = text(headers.get(NAME), StandardCharsets.UTF_16BE);
						type = text(headers.get(TYPE), StandardCharsets.US_ASCII);
						pending = service.get(name, type);
						sent = 0;
						System.out.println("PhoneStandIn: GET " + name + " (" + type + ") "
								+ (pending != null ? pending.length + " bytes" : "none"));
					}
					if (pending == null) {
						code = service.busy() ? UNAVAILABLE : NOT_FOUND;
					} else {
						int len = Math.min(pending.length - sent, max - 6);
						boolean last = sent + len == pending.length;
						header(reply, last ? END_OF_BODY : BODY, Arrays.copyOfRange(pending, sent, sent + len));
						sent += len;
						code = last ? SUCCESS : CONTINUE;
						if (last) {
							pending = null;
						}
					}
				} else if ((op & 0x7F) == 0x02 || (op & 0x7F) == 0x03) {
					code = BAD_REQUEST;
				} else {
					code = NOT_IMPLEMENTED;
				}
				write(out, code, reply);
			}
		} catch (IOException e) {
			System.out.println("PhoneStandIn: " + e);
		}
	}

	/**
	 * The packet's headers from offset on, by id: the value without its id and length.
	 */
	static Map<Integer, byte[]> headers(byte[] packet, int offset) {
		Map<Integer, byte[]> headers = new HashMap<>();
		int pos = offset;
		while (pos < packet.length) {
			int id = packet[pos] & 0xFF;
			int start = pos + 1;
			int len;
			if (id >> 6 == 2) {
				len = 2;
			} else if (id >> 6 == 3) {
				len = 5;
			} else {
				len = ((packet[pos + 1] & 0xFF) << 8) | (packet[pos + 2] & 0xFF);
				start = pos + 3;
			}
			headers.put(id, Arrays.copyOfRange(packet, start, pos + len));
			pos += len;
		}
		return headers;
	}

	/**
	 * A Name or Type value as text, its closing null dropped; null when absent.
	 */
	static String text(byte[] value, java.nio.charset.Charset charset) {
		if (value == null) {
			return null;
		}
		String text = new String(value, charset);
		return text.endsWith("\0") ? text.substring(0, text.length() - 1) : text;
	}

	static void header(ByteArrayOutputStream out, int id, byte[] value) {
		int len = value.length + 3;
		out.write(id);
		out.write(len >> 8);
		out.write(len);
		out.write(value, 0, value.length);
	}

	static void write(OutputStream out, int code, ByteArrayOutputStream reply) throws IOException {
		int len = reply.size() + 3;
		out.write(new byte[] { (byte) code, (byte) (len >> 8), (byte) len });
		reply.writeTo(out);
		out.flush();
	}

	/**
	 * Device info: the file devinf.txt in the phone's folder.
	 */
	static class DevInfService implements Service {
		static final String TARGET = "059d9826-cbdd-4c1e-a8d0-3f5af7df4e18";
		static final String NAME = "devinf.txt";

		final File mFile;

		DevInfService(File dir) throws IOException {
			mFile = new File(dir, NAME);
			if (!mFile.exists()) {
				Files.writeString(mFile.toPath(),
						"manufacturer=ODS\nmodel=PhoneStandIn\nversion=1.0\n");
			}
		}

		public int put(String name, String type, byte[] body) {
			return FORBIDDEN;
		}

		public byte[] get(String name, String type) throws IOException {
			return NAME.equals(name) && mFile.exists() ? Files.readAllBytes(mFile.toPath()) : null;
		}
	}

	/**
	 * The software update: a supk file lands in the phone's folder once it has arrived whole.
	 */
	static class SupkService implements Service {
		static final String TARGET = "c422fcd3-ea5c-414c-83ed-cde2deb824d6";

		final File mDir;

		SupkService(File dir) {
			mDir = dir;
		}

		public int put(String name, String type, byte[] body) throws IOException {
			if (!"supk".equals(type)) {
				return UNSUPPORTED_TYPE;
			}
			if (body == null || name == null) {
				return BAD_REQUEST;
			}
			File file = new File(mDir, new File(name).getName());
			File part = new File(mDir, file.getName() + ".part");
			Files.write(part.toPath(), body);
			Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return SUCCESS;
		}

		public byte[] get(String name, String type) {
			return null;
		}
	}

	/**
	 * The sync store: each source's items as files in DIR/sync/SOURCE/, named by their ids.
	 */
	static class SyncService implements Service {
		static final String TARGET = "7d3e5a10-2b4c-4f8e-9a61-c05b8e2d4f37";
		static final String LIST = "x-ods/sync-list";
		static final String KEY = "x-ods/sync-key";

		final File mDir;

		SyncService(File dir) {
			mDir = new File(dir, "sync");
		}

		static boolean valid(String part) {
			return part.matches("[\\w.-]+") && !part.startsWith(".");
		}

		/** The item's file, or null for a name that is not SOURCE/ID. */
		File file(String name) {
			String[] parts = name == null ? new String[0] : name.split("/");
			return parts.length == 2 && valid(parts[0]) && valid(parts[1])
					? new File(new File(mDir, parts[0]), parts[1]) : null;
		}

		/** The SHA-1 of the item's bytes, in hex. */
		static String key(File file) throws IOException {
			try {
				byte[] hash = java.security.MessageDigest.getInstance("SHA-1")
						.digest(Files.readAllBytes(file.toPath()));
				return String.format("%040x", new java.math.BigInteger(1, hash));
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
		}

		public int put(String name, String type, byte[] body) throws IOException {
			File file = file(name);
			if (file == null) {
				return BAD_REQUEST;
			}
			if (body == null) {
				return file.delete() ? SUCCESS : NOT_FOUND;
			}
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), body);
			return SUCCESS;
		}

		public byte[] get(String name, String type) throws IOException {
			if (LIST.equals(type)) {
				if (name == null || !valid(name)) {
					return null;
				}
				StringBuilder list = new StringBuilder();
				File[] files = new File(mDir, name).listFiles();
				for (File file : files != null ? files : new File[0]) {
					if (file.isFile() && valid(file.getName())) {
						list.append(file.getName()).append('\t').append(key(file)).append('\n');
					}
				}
				return list.toString().getBytes(StandardCharsets.UTF_8);
			}
			File file = file(name);
			if (file == null || !file.isFile()) {
				return null;
			}
			return KEY.equals(type) ? key(file).getBytes(StandardCharsets.US_ASCII)
					: Files.readAllBytes(file.toPath());
		}
	}

	/**
	 * The backup service: folders under DIR/backup are the items, their files the entries.
	 */
	static class BackupService implements Service {
		static final String TARGET = "7d6aeb35-7561-40b6-98ac-53b8183add14";

		final File mDir;
		final File mBusy;

		BackupService(File dir) {
			mDir = new File(dir, "backup");
			mBusy = new File(dir, "backup.busy");
		}

		public int put(String name, String type, byte[] body) {
			return FORBIDDEN;
		}

		public boolean busy() {
			return mBusy.exists();
		}

		public byte[] get(String name, String type) throws IOException {
			if (busy() || name == null) {
				return null;
			}
			if ("x-bru/list".equals(type) && "backuplist.xml".equals(name)) {
				StringBuilder xml = new StringBuilder("<backuplist>\n");
				for (File item : files(mDir)) {
					if (!item.isDirectory()) {
						continue;
					}
					File[] entries = files(item);
					xml.append(element("item", item.getName(), entries.length + " entries", ">\n"));
					for (File entry : entries) {
						xml.append(element("entry", entry.getName(), entry.length() + " bytes", "/>\n"));
					}
					xml.append("</item>\n");
				}
				return xml.append("</backuplist>\n").toString().getBytes(StandardCharsets.UTF_8);
			}
			String[] path = name.split("/");
			if ("x-bru/entry".equals(type) && path.length == 2) {
				File file = new File(new File(mDir, new File(path[0]).getName()), new File(path[1]).getName());
				return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			}
			return null;
		}

		static File[] files(File dir) {
			File[] files = dir.listFiles();
			if (files == null) {
				return new File[0];
			}
			Arrays.sort(files);
			return files;
		}

		static String element(String tag, String id, String description, String end) {
			String value = id.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
			return "<" + tag + " id=\"" + value + "\" name=\"" + value + "\" description=\""
					+ description + "\"" + end;
		}
	}
}
