/*
 * Wraps the MIDP record store: each key names its own RecordStore and each value sits in a
 * numbered record. Strings are stored as UTF-8, ints as decimal text, and tables as
 * DataOutputStream counts plus UTF entries, all through readBytes and writeBytes. Read failures
 * come back as null, -1, an empty string or the caller's default instead of exceptions, and write
 * failures are caught. Resources are read whole on every call, from which the other helpers cut
 * raw image blocks or comma-separated records; the file also splits text and sends SMS messages.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 手机存储（每个键一个记录仓库）、资源读取、文本切分与短信发送。
 */
public class Prefs {

	/**
	 * 读取键下第 record 条记录（从1起），从未写入时为 null，写入空数据时为空数组。
	 */
	public static byte[] readBytes(String key, int record) {
		// Opening with false throws when the store is missing, which ends up as null. getRecord
		// returns null for an empty record, hence the explicit empty array for size 0.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(key, false);
			return rs.getRecordSize(record) == 0 ? new byte[0] : rs.getRecord(record);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	public static byte[] readBytes(String key) {
		return readBytes(key, 1);
	}

	/**
	 * 把数据写入键下第 record 条记录（从1起）。
	 */
	public static void writeBytes(byte[] data, String key, int record) {
		// Record IDs start at 1 and only grow, so empty records are added until `record` exists.
		// Example: in a new store, writing record 3 adds records 1, 2 and 3, then overwrites
		// record 3.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(key, true);
			while (rs.getNextRecordID() <= record) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(record, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}

	public static void writeBytes(byte[] data, String key) {
		writeBytes(data, key, 1);
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static String readString(String key) {
		byte[] data = readBytes(key);
		try {
			// A missing key gives null here, while a stored empty record gives "".
			return data == null ? null : new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeString(String value, String key) {
		try {
			// A null value throws inside the try, so nothing is written.
			writeBytes(value.getBytes("UTF-8"), key);
		} catch (Exception e) {
		}
	}

	/** 未存储时为空串。 */
	public static String getString(String key) {
		String value = readString(key);
		return value == null ? "" : value;
	}

	/** 未存储时为 -1。 */
	public static int readInt(String key) {
		// A stored value that is not a decimal integer throws NumberFormatException to the caller.
		String value = readString(key);
		return value == null ? -1 : Integer.parseInt(value);
	}

	public static void saveInt(String key, int value) {
		writeString("" + value, key);
	}

	/** 以 "^a^b^...^" 存储的各个值。 */
	public static String[] readStringArray(String key) {
		// Uses split's rules, so "^a^b^" gives {"a", "b"}; a missing key gives null.
		return split(readString(key), "^");
	}

	/**
	 * 存储二维表；record 为键下的记录号，null 即第1条。
	 */
	public static void saveArray(String[][] table, String key, Integer record) {
		// Layout: row count, then for each row its length followed by its entries in writeUTF
		// form. A null entry or table throws and is caught, so nothing is saved.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(table.length);
			for (int i = 0; i < table.length; i++) {
				out.writeInt(table[i].length);
				for (int j = 0; j < table[i].length; j++) {
					out.writeUTF(table[i][j]);
				}
			}
			writeBytes(bytes.toByteArray(), key, record == null ? 1 : record.intValue());
		} catch (Exception e) {
		}
	}

	/** 返回存储的表，未存储时返回传入的表。 */
	public static String[][] loadArray(String[][] table, String key, Integer record) {
		// An empty or truncated record fails while reading the counts and also falls back to the
		// given table.
		byte[] data = readBytes(key, record == null ? 1 : record.intValue());
		if (data == null) {
			return table;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			String[][] result = new String[in.readInt()][];
			for (int i = 0; i < result.length; i++) {
				result[i] = new String[in.readInt()];
				for (int j = 0; j < result[i].length; j++) {
					result[i][j] = in.readUTF();
				}
			}
			return result;
		} catch (Exception e) {
			return table;
		}
	}

	public static void saveIntArray(int[][] table, String key, Integer record) {
		String[][] rows = new String[table.length][];
		for (int i = 0; i < table.length; i++) {
			rows[i] = new String[table[i].length];
			for (int j = 0; j < table[i].length; j++) {
				rows[i][j] = "" + table[i][j];
			}
		}
		saveArray(rows, key, record);
	}

	public static int[][] loadIntArray(int[][] table, String key, Integer record) {
		// null is passed as the default so a missing record can be told apart; stored entries that
		// are not numbers throw NumberFormatException.
		String[][] rows = loadArray(null, key, record);
		if (rows == null) {
			return table;
		}
		int[][] result = new int[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			result[i] = new int[rows[i].length];
			for (int j = 0; j < rows[i].length; j++) {
				result[i][j] = Integer.parseInt(rows[i][j]);
			}
		}
		return result;
	}

	/** 存储由 String[] 组成的 Vector。 */
	public static void saveVector(Vector vector, String key, int record) {
		// copyInto needs every element to be a String[], and that copy happens before saveArray's
		// try.
		String[][] rows = new String[vector.size()][];
		vector.copyInto(rows);
		saveArray(rows, key, new Integer(record));
	}

	/** 用存储的内容重新填充 Vector。 */
	public static void loadVector(Vector vector, String key) {
		// Always reads record 1, so it only matches saveVector calls made with record 1; with
		// nothing stored the vector is left unchanged.
		String[][] rows = loadArray(null, key, null);
		if (rows != null) {
			vector.removeAllElements();
			for (int i = 0; i < rows.length; i++) {
				vector.addElement(rows[i]);
			}
		}
	}

	public static boolean isSoundOn() {
		// Unset reads as -1, so only an explicit 0 turns sound off.
		return readInt("sound") != 0;
	}

	public static void setSoundOn(boolean on) {
		saveInt("sound", on ? 1 : 0);
	}

	/** 资源的全部字节，资源不存在时为 null。 */
	public static byte[] readAll(String path) {
		InputStream in = Prefs.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at end of stream, which ends the loop.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/** 资源中 offset 起 length 个字节，前面留出 header 个字节。 */
	public static byte[] readRange(String path, int offset, int length, int header) {
		// The first header bytes stay zero for the caller to fill. Example: offset 10, length 4,
		// header 2 gives 6 bytes, with bytes 2..5 taken from data[10..13].
		byte[] data = readAll(path);
		if (data == null || offset + length > data.length) {
			return null;
		}
		byte[] result = new byte[header + length];
		System.arraycopy(data, offset, result, header, length);
		return result;
	}

	/**
	 * 原始图像（宽、高各两字节，随后每像素一字节透明度，再每像素两字节 RGB565）中的一块：
	 * kind 1 为头四字节加该块的透明度，kind 2 为该块的 RGB565（srcW、srcH 为整图大小）。
	 */
	public static byte[] readFrame(String path, int x, int y, int w, int h, int kind, int srcW, int srcH) {
		// Rows are located with the width stored in the resource. Example, kind 2, width 10, srcW
		// 10, srcH 8, block x 2, y 1, w 3, h 2: start = 4 + 80 = 84; row 0 copies 6 bytes from 84
		// + (10 + 2) * 2 = 108, and row 1 copies from 128. In kind 1 the copied header still holds
		// the full image size, not w and h. A block outside the data throws inside the try and
		// returns null.
		byte[] data = readAll(path);
		if (data == null || data.length < 4) {
			return null;
		}
		int width = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
		int size = kind == 1 ? 1 : 2;
		int start = kind == 1 ? 4 : 4 + srcW * srcH;
		byte[] result = new byte[(kind == 1 ? 4 : 0) + w * h * size];
		try {
			if (kind == 1) {
				System.arraycopy(data, 0, result, 0, 4);
			}
			for (int row = 0; row < h; row++) {
				System.arraycopy(data, start + ((y + row) * width + x) * size, result,
						(kind == 1 ? 4 : 0) + row * w * size, w * size);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/** 资源的文本（UTF-8），不存在时为 null。 */
	public static String readResource(String path) {
		byte[] data = readAll(path);
		try {
			return data == null ? null : new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 各条记录在资源文本中的起始位置。每条记录为三个以逗号分隔的值，记录之间也以逗号分隔。
	 */
	public static int[] readResourceInts(String path) {
		// Example: "a,b,c,d,e,f" has its third comma at index 5, giving {0, 6}. The scan stops
		// before the last character, so a trailing comma adds no offset past the end; a missing
		// resource gives an empty array.
		String text = readResource(path);
		Vector starts = new Vector();
		if (text != null) {
			starts.addElement(new Integer(0));
			int commas = 0;
			for (int i = 0; i < text.length() - 1; i++) {
				if (text.charAt(i) == ',' && ++commas % 3 == 0) {
					starts.addElement(new Integer(i + 1));
				}
			}
		}
		int[] offsets = new int[starts.size()];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = ((Integer) starts.elementAt(i)).intValue();
		}
		return offsets;
	}

	/** 从 offset 起的一条记录（不含行尾换行）。 */
	public static String readResourceLine(String path, int offset) {
		// Reads up to the third comma after offset, or to the end of the text, and leaves that
		// comma out. From "a,b,c,d,e,f", offset 0 gives "a,b,c" and offset 6 gives "d,e,f".
		String text = readResource(path);
		if (text == null || offset >= text.length()) {
			return null;
		}
		int end = offset;
		for (int commas = 0; end < text.length(); end++) {
			if (text.charAt(end) == ',' && ++commas == 3) {
				break;
			}
		}
		while (end > offset && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
			end--;
		}
		return text.substring(offset, end);
	}

	/**
	 * 按分隔符切分：开头或结尾的分隔符不产生空段，两个相邻分隔符之间产生空段。
	 */
	public static String[] split(String text, String delimiter) {
		// Example with "^": "^a^^b^" gives {"a", "", "b"}, and "" gives an empty array.
		if (text == null) {
			return null;
		}
		Vector parts = new Vector();
		int start = text.startsWith(delimiter) ? delimiter.length() : 0;
		while (start < text.length()) {
			int end = text.indexOf(delimiter, start);
			if (end < 0) {
				end = text.length();
			}
			parts.addElement(text.substring(start, end));
			start = end + delimiter.length();
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * 通过短信发送文本，成功返回0，失败返回-1。
	 */
	public static int sendCommand(String number, String text) {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			return 0;
		} catch (Throwable e) {
			return -1;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
