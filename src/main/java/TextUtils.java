import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.microemu.android.util.Workarounds;

public final class TextUtils {
	// Unicode characters for the single-byte codes 0x80-0xBF
	private static final int[] cp1251Table = hexShorts("04020403201A0453201E20262020202120AC203004092039040A040C040B040F045220182019201C201D202220132014009821220459203A045A045C045B045F00A0040E045E040800A4049000A600A7040100A9040400AB00AC00AD00AE040700B000B104060456049100B500B600B704512116045400BB0458040504550457");
	private static final StringBuffer sharedBuffer = new StringBuffer();

	public static long parseDateTime(String text) {
		long result;
		if (isEmpty(text)) {
			result = 0;
		} else {
			String[] parts = splitOn(text, 2, ' ');
			String datePart = parts[0];
			String timePart = parts[1];
			String[] dateFields = splitOn(datePart, 3, '.');
			int day = parseIntOrDefault(dateFields[0], -1);
			int month = parseIntOrDefault(dateFields[1], -1);
			int year = parseIntOrDefault(dateFields[2], -1);
			String[] timeFields = splitOn(timePart == null ? "0:0" : timePart, 3, ':');
			int hour = parseIntOrDefault(timeFields[0], -1);
			int minute = parseIntOrDefault(timeFields[1], -1);
			int second = parseIntOrDefault(timeFields[2], 0);
			if (day == -1 || month == -1 || year == -1 || hour == -1 || minute == -1 || second == -1) {
				result = 0;
			} else {
				int monthIndex = month - 1;
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthIndex);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, second);
				calendar.set(Calendar.MILLISECOND, 0);
				result = calendar.getTime().getTime();
			}
		}
		return result;
	}

	public static char toLowerChar(char ch) {
		char result;
		if ((ch >= 65 && ch <= 90) || (ch >= 192 && ch <= 214) || (ch >= 216 && ch <= 222) || (ch >= 1024 && ch <= 1071)) {
			result = ((ch > 90 && (ch < 1040 || ch > 1071)) ? (ch >= 1024 ? (char) (ch + 80) : (char) (ch + 32)) : (char) (ch + 32));
		} else {
			result = Character.toLowerCase(ch);
		}
		return result;
	}

	public static int findFitLength(int fontId, char[] chars, int length, int maxWidth, int flags) {
		int result;
		if (Browser.charsWidthAt(fontId, chars, 0, length, flags) <= maxWidth) {
			result = length;
		} else {
			int low = 0;
			int high = length;
			result = 0;
			while (high - low > 1) {
				int midValue = high + low >> 1;
				if (Browser.charsWidthAt(fontId, chars, 0, midValue, flags) > maxWidth) {
					result = midValue;
					high = midValue;
				} else {
					result = midValue;
					low = midValue;
				}
			}
			if (Browser.charsWidthAt(fontId, chars, 0, result, flags) > maxWidth) {
				result = low;
			}
		}
		return result;
	}

	public static int compareStrings(String first, String second, boolean foldersFirst) {
		int result;
		if (first == null || second == null) {
			result = 0;
		} else {
			if (foldersFirst) {
				if (!endsWithChar(first, '/') && endsWithChar(second, '/')) {
					return 1;
				}
				if (endsWithChar(first, '/') && !endsWithChar(second, '/')) {
					return -1;
				}
			}
			String normalizedFirst = stripTrailingSlash(first);
			String normalizedSecond = stripTrailingSlash(second);
			int firstLen = normalizedFirst.length();
			int secondLen = normalizedSecond.length();
			int firstPos = 0;
			int secondPos = 0;
			int diff;
			do {
				if (firstPos >= firstLen || secondPos >= secondLen) {
					int lenDiff = firstLen - secondLen;
					return Browser.clamp(lenDiff, -1, 1);
				}
				String word1 = readWord(normalizedFirst, firstLen, firstPos);
				firstPos += word1.length();
				String word2 = readWord(normalizedSecond, secondLen, secondPos);
				secondPos += word2.length();
				if (Browser.digitSort != 1 || !isDigit(word1.charAt(0)) || !isDigit(word2.charAt(0))) {
					int minLen = Browser.minInt(word1.length(), word2.length());
					int i = 0;
					while (true) {
						diff = 0;
						if (i >= minLen) {
							// Words of which one starts the other: the rest is read from the end of the shared part.
							firstPos -= word1.length() - minLen;
							secondPos -= word2.length() - minLen;
							break;
						}
						char firstChar = word1.charAt(i);
						char secondChar = word2.charAt(i);
						if (secondChar != 'е' && firstChar == 'ё') {
							firstChar = 'е';
						}
						if (firstChar != 'е' && secondChar == 'ё') {
							secondChar = 'е';
						}
						if (firstChar > secondChar) {
							diff = 1;
							break;
						}
						if (firstChar < secondChar) {
							diff = -1;
							break;
						}
						i++;
					}
				} else {
					int length1 = word1.length();
					int lengthDiff = length1 - word2.length();
					if (lengthDiff != 0) {
						diff = lengthDiff;
					} else {
						diff = 0;
						for (int i = 0; i < length1; i++) {
							char firstChar = word1.charAt(i);
							char secondChar = word2.charAt(i);
							diff = firstChar - secondChar;
							if (diff != 0) {
								return Browser.clamp(diff, -1, 1);
							}
						}
					}
				}
			} while (diff == 0);
			result = Browser.clamp(diff, -1, 1);
		}
		return result;
	}

	public static long parseLongOrDefault(String text, long fallback) {
		long result;
		try {
			result = Workarounds.parseLong(text);
		} catch (Exception ignored) {
			result = fallback;
		}
		return result;
	}

	public static String createUniqueName() {
		long adjustedTime = adjustTimezone(System.currentTimeMillis());
		String formattedDate = formatDateTime(adjustedTime, true).replace('.', '\u0000');
		String encoded = TextUtils.sanitize(formattedDate);
		return encoded.replace(' ', '_');
	}

	public static String hexByte(int value) {
		String raw = concat2("0", Integer.toHexString(value).toUpperCase());
		return raw.substring(raw.length() - 2);
	}

	private static String padNumber(int value, int length) {
		StringBuffer buffer = new StringBuffer(length + 1);
		buffer.append(Browser.absValue(value));
		while (buffer.length() < length) {
			buffer.insert(0, '0');
		}
		if (value < 0) {
			buffer.insert(0, '-');
		}
		return buffer.toString();
	}

	public static String truncateWithEllipsis(int fontId, String text, int maxWidth, String suffix, int flags) {
		String result = suffix != null ? suffix : "...";
		String truncated = text.length() > 4096 ? text.substring(0, 4096) : text;
		int textWidth = Browser.measureText(fontId, truncated, flags);
		if (textWidth > maxWidth) {
			textWidth = Browser.measureText(fontId, result, flags);
			int remainingWidth = maxWidth - textWidth;
			char[] chars = truncated.toCharArray();
			int fitLength = findFitLength(fontId, chars, chars.length, remainingWidth, flags);
			truncated = concat2(truncated.substring(0, fitLength), result);
		}
		return truncated;
	}

	public static String formatTime(int hour, boolean padded, Calendar conn, boolean userId) {
		String result;
		synchronized (sharedBuffer) {
			Calendar calendar = conn == null ? getCalendar(false, padded) : conn;
			if (hour < 0 || hour > 23) {
				hour = calendar.get(Calendar.HOUR_OF_DAY);
			}
			int minute = calendar.get(Calendar.MINUTE);
			if (Browser.clock24) {
				sharedBuffer.setLength(0);
				appendTwoDigits(sharedBuffer, hour);
				sharedBuffer.append(':');
				appendTwoDigits(sharedBuffer, minute);
				if (userId && Browser.showSeconds) {
					sharedBuffer.append(':');
					appendTwoDigits(sharedBuffer, calendar.get(Calendar.SECOND));
				}
				result = sharedBuffer.toString();
			} else {
				boolean isAm = true;
				if (hour >= 12) {
					isAm = false;
					hour -= 12;
				}
				sharedBuffer.setLength(0);
				if (hour != 0) {
					sharedBuffer.append(hour);
				} else {
					sharedBuffer.append(12);
				}
				sharedBuffer.append(':');
				appendTwoDigits(sharedBuffer, minute);
				if (userId && Browser.showSeconds) {
					sharedBuffer.append(':');
					appendTwoDigits(sharedBuffer, calendar.get(Calendar.SECOND));
				}
				if (isAm) {
					sharedBuffer.append(" AM");
				} else {
					sharedBuffer.append(" PM");
				}
				result = sharedBuffer.toString();
			}
		}
		return result;
	}

	public static String formatSize(long size) {
		StringBuffer buffer = new StringBuffer();
		String result;
		if (size < 1024) {
			result = buffer.append(size).append(Browser.text(366)).toString();
		} else {
			long scaled = size >> 10;
			if (scaled < 1024) {
				result = appendScaledSize(buffer, scaled, size, 367);
			} else {
				scaled >>= 10;
				if (scaled < 1024) {
					result = appendScaledSize(buffer, scaled, size >> 10, 368);
				} else {
					result = appendScaledSize(buffer, scaled >> 10, scaled, 369);
				}
			}
		}
		return result;
	}

	public static String formatDuration(long totalMillis, boolean includeHours) {
		String result;
		synchronized (sharedBuffer) {
			long totalSeconds = totalMillis / 1000;
			int hours = (int) (totalSeconds / 3600);
			long remaining = totalSeconds - hours * 3600;
			int minutes = (int) (remaining / 60);
			int seconds = (int) (remaining % 60);
			sharedBuffer.setLength(0);
			if (includeHours || hours > 0) {
				sharedBuffer.append(hours).append(':');
			}
			appendTwoDigits(sharedBuffer, minutes);
			sharedBuffer.append(':');
			appendTwoDigits(sharedBuffer, seconds);
			result = sharedBuffer.toString();
		}
		return result;
	}

	public static String decodeCodePage(InputStream stream, int chunkSize, int codePage) throws IOException {
		byte[] buffer = new byte[chunkSize];
		int bytesRead = stream.read(buffer, 0, chunkSize);
		StringBuffer result = new StringBuffer(buffer.length);
		int i = 0;
		while (i < bytesRead) {
			char decoded;
			if (codePage == 4) {
				byte raw = buffer[i];
				int code = raw & 255;
				if (code >= 0 && code < 128) {
					decoded = (char) code;
				} else if (code >= 128 && code <= 175) {
					decoded = (char) ((code + 1040) - 128);
				} else if (code >= 224 && code <= 239) {
					decoded = (char) ((code + 1088) - 224);
				} else {
					switch (code) {
						case 240:
							decoded = 1025;
							break;
						case 241:
							decoded = 1105;
							break;
						case 242:
							decoded = 1028;
							break;
						case 243:
							decoded = 1108;
							break;
						case 244:
							decoded = 1031;
							break;
						case 245:
							decoded = 1111;
							break;
						case 246:
							decoded = 1038;
							break;
						case 247:
							decoded = 1118;
							break;
						default:
							decoded = (char) code;
							break;
					}
				}
			} else {
				decoded = decodeCp1251Byte(buffer[i]);
			}
			result.append(decoded);
			i++;
		}
		return result.toString();
	}

	public static String formatDateTemplate(String template) {
		Calendar calendar = getCalendar(false, true);
		String result = replaceAll(template, Browser.dateFormats[0], padNumber(calendar.get(Calendar.YEAR), 4), true);
		result = replaceAll(result, Browser.dateFormats[1], String.valueOf(calendar.get(Calendar.YEAR)).substring(2), true);
		result = replaceAll(result, Browser.dateFormats[2], padNumber(calendar.get(Calendar.MONTH) + 1, 2), true);
		result = replaceAll(result, Browser.dateFormats[3], padNumber(calendar.get(Calendar.DAY_OF_MONTH), 2), true);
		result = replaceAll(result, Browser.dateFormats[4], padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2), true);
		result = replaceAll(result, Browser.dateFormats[5], padNumber(calendar.get(Calendar.MINUTE), 2), true);
		result = replaceAll(result, Browser.dateFormats[6], padNumber(calendar.get(Calendar.SECOND), 2), true);
		return result;
	}

	public static String shortenString(String text, int maxLength) {
		String result;
		if (text.length() > maxLength) {
			StringBuffer sb = new StringBuffer(text);
			int index = -1;
			while (sb.length() + 5 > maxLength) {
				index = sb.length() >> 1;
				if (index <= 2) {
					break;
				}
				sb.delete(index - 2, index);
			}
			if (index != -1) {
				sb.insert(index - 2, "...");
			}
			result = sb.toString();
		} else {
			result = text;
		}
		return result;
	}

	private static String readWord(String text, int length, int start) {
		StringBuffer buffer = new StringBuffer();
		char first = text.charAt(start);
		buffer.append(first);
		int idx = start + 1;
		if (isDigit(first)) {
			while (idx < length) {
				char value = text.charAt(idx);
				if (!isDigit(value)) {
					break;
				}
				buffer.append(value);
				idx++;
			}
		} else {
			while (idx < length) {
				char value = text.charAt(idx);
				if (isDigit(value)) {
					break;
				}
				buffer.append(value);
				idx++;
			}
		}
		return buffer.toString();
	}

	public static String concat3(String first, String second, String third) {
		StringBuffer buffer = new StringBuffer();
		appendIfNotEmpty(buffer, first);
		appendIfNotEmpty(buffer, second);
		appendIfNotEmpty(buffer, third);
		return buffer.toString();
	}

	public static String concat4(String first, String second, String third, String fourth) {
		StringBuffer buffer = new StringBuffer();
		appendIfNotEmpty(buffer, first);
		appendIfNotEmpty(buffer, second);
		appendIfNotEmpty(buffer, third);
		appendIfNotEmpty(buffer, fourth);
		return buffer.toString();
	}

	public static String concat5(String first, String second, String third, String fourth, String fifth) {
		StringBuffer buffer = new StringBuffer();
		appendIfNotEmpty(buffer, first);
		appendIfNotEmpty(buffer, second);
		appendIfNotEmpty(buffer, third);
		appendIfNotEmpty(buffer, fourth);
		appendIfNotEmpty(buffer, fifth);
		return buffer.toString();
	}

	public static String concat6(String first, String second, String third, String fourth, String fifth, String sixth) {
		return concat10(first, second, third, fourth, fifth, sixth, null, null, null, null);
	}

	public static String concat7(String first, String second, String third, String fourth, String fifth, String sixth, String seventh) {
		return concat10(first, second, third, fourth, fifth, sixth, seventh, null, null, null);
	}

	public static String concat10(String first, String second, String third, String fourth, String fifth, String sixth, String seventh, String eighth, String ninth, String tenth) {
		StringBuffer buffer = new StringBuffer();
		appendIfNotEmpty(buffer, first);
		appendIfNotEmpty(buffer, second);
		appendIfNotEmpty(buffer, third);
		appendIfNotEmpty(buffer, fourth);
		appendIfNotEmpty(buffer, fifth);
		appendIfNotEmpty(buffer, sixth);
		appendIfNotEmpty(buffer, seventh);
		appendIfNotEmpty(buffer, eighth);
		appendIfNotEmpty(buffer, ninth);
		appendIfNotEmpty(buffer, tenth);
		return buffer.toString();
	}

	public static String replaceAll(String text, String search, String replacement, boolean isSensitive) {
		String result;
		if (text == null || search == null || replacement == null) {
			result = text;
		} else if (search.length() == 0) {
			result = text;
		} else {
			if (isSensitive) {
				if (search.equals(replacement)) {
					return text;
				}
			} else if (toLowerString(search).equals(toLowerString(replacement))) {
				return text;
			}
			int searchLen = search.length();
			int replaceLen = replacement.length();
			int position;
			if (isSensitive) {
				position = text.indexOf(search);
			} else {
				position = toLowerString(text).indexOf(toLowerString(search));
			}
			while (position != -1) {
				String prefix = text.substring(0, position);
				String suffix = text.substring(position + searchLen);
				text = concat3(prefix, replacement, suffix);
				if (isSensitive) {
					position = text.indexOf(search, position + replaceLen);
				} else {
					position = toLowerString(text).indexOf(toLowerString(search), position + replaceLen);
				}
			}
			result = text;
		}
		return result;
	}

	public static String applyFilter(String text, boolean isEnabled) {
		String result;
		if ((!isEnabled || !Browser.filterRulesEnabled) && (isEnabled || !Browser.altFilterRulesEnabled)) {
			result = text;
		} else {
			String rule = isEnabled ? Browser.filterRules : Browser.altFilterRules;
			String[] parts = splitOn(rule, 0, ';');
			result = applyRules(text, parts, Browser.filterRulesCaseSensitive);
		}
		return result;
	}

	// Each rule has the form from/to; an empty or "*" name or extension keeps the value's own part
	private static String applyRules(String value, String[] rules, boolean caseSensitive) {
		String result;
		int idx = rules.length;
		do {
			if (--idx < 0) {
				result = value;
				break;
			}
			String[] parts = splitOn(rules[idx], 2, '/');
			String fromRule = nullToEmpty(parts[0]);
			String toRule = nullToEmpty(parts[1]);
			String valueName = TextUtils.baseName(value);
			String valueExtension = TextUtils.extension(value);
			String fromName = TextUtils.baseName(fromRule);
			String fromExtension = TextUtils.extension(fromRule);
			String toName = TextUtils.baseName(toRule);
			String toExtension = TextUtils.extension(toRule);
			if (fromName.length() == 0 || fromName.equals("*")) {
				fromName = valueName;
			}
			if (fromExtension.length() == 0 || fromExtension.equals("*")) {
				fromExtension = valueExtension;
			}
			if (toName.length() != 0 && !toName.equals("*")) {
				if (toName.charAt(0) == '*') {
					while (startsWithChar(toName, '*')) {
						toName = toName.substring(1);
					}
					valueName = concat2(valueName, toName);
				} else {
					valueName = toName;
				}
			}
			if (toExtension.length() == 0 || toExtension.equals("*")) {
				toExtension = valueExtension;
			}
			String pattern;
			if (fromExtension.length() > 0) {
				pattern = concat3(fromName, ".", fromExtension);
			} else {
				pattern = fromName;
			}
			String target;
			if (toExtension.length() > 0) {
				target = concat3(valueName, ".", toExtension);
			} else {
				target = valueName;
			}
			String replacement = TextUtils.sanitize(target);
			result = replaceAll(value, pattern, replacement, caseSensitive);
		} while (value.equals(result));
		return result;
	}

	private static String appendScaledSize(StringBuffer buffer, long whole, long remainder, int messageId) {
		long scaled = remainder % 1024 * 100;
		long calculated = 0;
		long temp = scaled;
		while (temp >> 10 > 0) {
			temp = temp >> 10;
			calculated = temp;
		}
		buffer.append(whole).append(',');
		if (calculated < 10) {
			buffer.append('0');
		}
		buffer.append(calculated);
		buffer.append(Browser.text(messageId));
		return buffer.toString();
	}

	public static String bytesToString(byte[] bytes) {
		String result;
		if (bytes == null || bytes.length == 0) {
			result = "";
		} else {
			StringBuffer buffer = new StringBuffer(bytes.length);
			for (int i = 0; i < bytes.length; i++) {
				buffer.append((char) (bytes[i] & 255));
			}
			result = buffer.toString();
		}
		return result;
	}

	public static String joinWithSemicolon(String[] values, char separator) {
		String result;
		if (values == null) {
			result = "";
		} else {
			int length = values.length;
			StringBuffer sb = new StringBuffer(length << 4);
			for (int i = 0; i < length; i++) {
				sb.append(values[i]).append(';');
			}
			result = sb.toString();
		}
		return result;
	}

	public static Calendar getCalendar(boolean flag, boolean applyTimezone) {
		long time = Browser.currentTime(flag, applyTimezone);
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date(time));
		return calendar;
	}

	private static void addWrappedLines(int fontId, String text, int start, int end, int width, Vector combined, char[] temp) {
		while (true) {
			int segmentLength = end - start;
			if (segmentLength <= 0) {
				break;
			}
			text.getChars(start, end, temp, 0);
			int availableWidth = width - 2;
			int fitLength = findFitLength(fontId, temp, segmentLength, availableWidth, 0);
			if (fitLength == 0) {
				break;
			}
			String line = new String(temp, 0, fitLength);
			combined.addElement(line);
			if (fitLength >= end) {
				break;
			}
			start += fitLength;
		}
	}

	private static void appendTwoDigits(StringBuffer sb, int value) {
		if (value < 10) {
			sb.append('0');
		}
		sb.append(value);
	}

	private static void appendIfNotEmpty(StringBuffer sb, String value) {
		if (!isEmpty(value)) {
			sb.append(value);
		}
	}

	public static void sortIntegers(Vector list) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size - i - 1; j++) {
				Object first = list.elementAt(j);
				Object second = list.elementAt(j + 1);
				if (((Integer) first).intValue() > ((Integer) second).intValue()) {
					list.setElementAt(second, j);
					list.setElementAt(first, j + 1);
				}
			}
		}
	}

	public static void sortByKey(Vector list, int index) {
		String firstKey;
		String secondKey;
		int listSize = list.size();
		for (int i = 0; i < listSize; i++) {
			for (int j = 0; j < listSize - i - 1; j++) {
				Object[] firstItem = (Object[]) list.elementAt(j);
				Object[] secondItem = (Object[]) list.elementAt(j + 1);
				if (firstItem.length == 10 && Browser.hasType(firstItem, 11) && Browser.hasType(secondItem, 11)) {
					firstKey = null;
					secondKey = null;
				} else {
					firstKey = (String) firstItem[index];
					secondKey = (String) secondItem[index];
					firstKey = toLowerString(firstKey);
					secondKey = toLowerString(secondKey);
				}
				if (compareStrings(firstKey, secondKey, true) == 1) {
					list.setElementAt(secondItem, j);
					list.setElementAt(firstItem, j + 1);
				}
			}
		}
	}

	public static void sortIntArrays(Vector vector, int index, int offsetIndex, int tieIndex) {
		int size = vector.size();
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size - i - 1; j++) {
				int[] ia1 = (int[]) vector.elementAt(j);
				int[] ia2 = (int[]) vector.elementAt(j + 1);
				int offset1;
				int offset2;
				if (offsetIndex != -1) {
					offset1 = ia1[offsetIndex];
					offset2 = ia2[offsetIndex];
				} else {
					offset1 = 0;
					offset2 = 0;
				}
				if (offset1 + ia1[index] > offset2 + ia2[index]
						|| tieIndex != -1 && ia1[index] == ia2[index] && ia1[tieIndex] > ia2[tieIndex]) {
					vector.setElementAt(ia2, j);
					vector.setElementAt(ia1, j + 1);
				}
			}
		}
	}

	public static void toUpperAll(char[] chars) {
		int idx = chars.length;
		while (--idx >= 0) {
			chars[idx] = toUpperChar(chars[idx]);
		}
	}

	public static void sortStrings(String[] values, int start, int count, boolean foldersFirst) {
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < count - i - 1; j++) {
				String first = values[j];
				String second = values[j + 1];
				String adjustedFirst = toLowerString(first);
				String adjustedSecond = toLowerString(second);
				if (compareStrings(adjustedFirst, adjustedSecond, foldersFirst) == 1) {
					values[j] = values[j + 1];
					values[j + 1] = first;
				}
			}
		}
	}

	public static boolean charsEqual(char first, char second, boolean caseSensitive) {
		char a = first;
		char b = second;
		if (!caseSensitive) {
			a = toLowerChar(first);
			b = toLowerChar(second);
		}
		return a == b;
	}

	public static boolean endsWithChar(String text, char ch) {
		return text != null && text.length() > 0 && text.charAt(text.length() - 1) == ch;
	}

	public static boolean startsWithPrefix(String text, String prefix) {
		return text != null && text.startsWith(prefix);
	}

	public static boolean endsWithAny(String[] extensions, String text) {
		if (extensions != null) {
			int value = extensions.length;
			while (true) {
				if (--value < 0) {
					break;
				} else if (text.endsWith(extensions[value])) {
					return true;
				}
			}
		}
		return false;
	}

	public static byte[] base64Encode(byte[] data, int offset, int length) {
		char[] alphabet = base64Alphabet();
		byte[] encoded = new byte[(length + 2) / 3 << 2];
		int in, out;
		for (in = 0, out = 0; out < encoded.length; out += 4) {
			byte x1 = data[in];
			byte x2 = (byte) (x1 >>> 2 & 63);
			encoded[out] = (byte) alphabet[x2];
			if (length - in > 2) {
				byte y1 = data[in + 1];
				byte y2 = data[in + 2];
				byte d1 = (byte) (x1 << 4 & 48);
				byte d2 = (byte) (y1 >>> 4 & 15);
				encoded[out + 1] = (byte) alphabet[d1 + d2];
				byte d3 = (byte) (y1 << 2 & 60);
				byte d4 = (byte) (y2 >>> 6 & 3);
				encoded[out + 2] = (byte) alphabet[d3 + d4];
				encoded[out + 3] = (byte) alphabet[y2 & 63];
			} else if (length - in > 1) {
				byte y1 = data[in + 1];
				byte d1 = (byte) (x1 << 4 & 48);
				byte d2 = (byte) (y1 >>> 4 & 15);
				encoded[out + 1] = (byte) alphabet[d1 + d2];
				byte d3 = (byte) (y1 << 2 & 60);
				encoded[out + 2] = (byte) alphabet[d3];
				encoded[out + 3] = (byte) '=';
			} else {
				byte d1 = (byte) (x1 << 4 & 48);
				encoded[out + 1] = (byte) alphabet[d1];
				encoded[out + 2] = (byte) '=';
				encoded[out + 3] = (byte) '=';
			}
			in += 3;
		}
		return encoded;
	}

	public static int[] findLineBreaks(char[] chars, int start, int length) {
		Vector starts = new Vector();
		if (chars.length != 0) {
			int last = length - 1;
			while (true) {
				starts.addElement(new Integer(start));
				int next = nextLineStart(chars, start, last);
				if (next == -1) {
					break;
				} else {
					start = next;
				}
			}
		}
		int[] result = new int[starts.size()];
		for (int i = 0; i < starts.size(); i++) {
			result[i] = ((Integer) starts.elementAt(i)).intValue();
		}
		return result;
	}

	// Returns {start, end} index pairs of the lines, split at line breaks and, when a font is given, at the width limits
	public static Object[] wrapTextRanges(char[] chars, int segmentStart, int length, int fontId, int firstLineWidth, int lineWidth, boolean wordWrap, int flags) {
		Vector ranges = new Vector();
		int end = length;
		int pos = 0;
		boolean afterBreak = false;
		int lineStart = 0;
		int checks = 0;
		while (pos < end) {
			char ch = chars[pos];
			if (ch == '\r') {
				if (lineStart != pos || afterBreak || pos == 0) {
					ranges.addElement(new int[]{lineStart, pos});
				}
				pos++;
				if (pos < end && chars[pos] == '\n') {
					pos++;
				}
				segmentStart = pos;
				lineStart = pos;
				afterBreak = true;
				continue;
			}
			if (ch == '\n') {
				if (lineStart != pos || afterBreak || pos == 0) {
					ranges.addElement(new int[]{lineStart, pos});
				}
				pos++;
				if (pos < end && chars[pos] == '\r') {
					pos++;
				}
				segmentStart = pos;
				lineStart = pos;
				afterBreak = true;
				continue;
			}
			if (++pos >= end) {
				ranges.addElement(new int[]{lineStart, pos});
				afterBreak = false;
				continue;
			}
			if (fontId != -1 && Browser.charsWidthAt(fontId, chars, segmentStart, pos - segmentStart, 1) > (++checks == 1 ? firstLineWidth : lineWidth)) {
				int breakPos = -1;
				if (wordWrap) {
					int back = pos;
					while (--back > segmentStart) {
						if (chars[back] <= ' ' || chars[back] == '-' || chars[back] == ',' || chars[back] == '.' || chars[back] == '!'
								|| chars[back] == '?' || chars[back] == ';' || chars[back] == ':') {
							breakPos = back + 1;
							break;
						}
					}
				}
				if (breakPos != -1 && Browser.charsWidthAt(fontId, chars, breakPos, pos - breakPos, 1) < (checks == 1 ? firstLineWidth : lineWidth)) {
					ranges.addElement(new int[]{lineStart, breakPos});
				} else {
					breakPos = Browser.maxInt(pos - 1, lineStart + 1);
					ranges.addElement(new int[]{lineStart, breakPos});
				}
				pos = breakPos;
				segmentStart = breakPos;
				lineStart = breakPos;
				afterBreak = false;
			}
		}
		if (afterBreak && pos >= end) {
			ranges.addElement(new int[]{lineStart, lineStart});
		}
		Object[] result = new Object[ranges.size()];
		for (int i = 0; i < ranges.size(); i++) {
			result[i] = ranges.elementAt(i);
		}
		return result;
	}


	public static String[] splitLines(int fontId, String text, int width) {
		char[] temp = new char[text.length()];
		Vector lines = new Vector(1);
		int lineStart = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
				addWrappedLines(0, text, lineStart, i, width, lines, temp);
				while (i < text.length() && (text.charAt(i) == '\n' || text.charAt(i) == '\r')) {
					i++;
				}
				lineStart = i;
			}
		}
		if (lineStart < text.length()) {
			addWrappedLines(0, text, lineStart, text.length(), width, lines, temp);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}


	public static String[] wrapToWidth(int fontId, String text, int x0, int width, int mode) {
		String[] result;
		if (!isEmpty(text)) {
			char[] chars = text.toCharArray();
			Vector lines = new Vector(1);
			String line;
			for (int i = 0; (line = readLine(0, chars, i, 0, width)) != null; i += line.length()) {
				lines.addElement(line);
			}
			result = new String[lines.size()];
			lines.copyInto(result);
		} else {
			result = new String[0];
		}
		return result;
	}

	public static String[] splitOn(String text, int minCount, char separator) {
		String[] result;
		if (isEmpty(text)) {
			result = null;
		} else {
			Vector parts = new Vector(minCount);
			StringBuffer current = new StringBuffer(0);
			int length = text.length();
			for (int i = 0, j = 0; i < length; i++) {
				if (text.charAt(i) == separator) {
					parts.insertElementAt(current.toString(), j);
					current.setLength(0);
					j++;
				} else {
					current.append(text.charAt(i));
				}
				if (text.charAt(i) != separator && i == length - 1) {
					parts.insertElementAt(current.toString(), j);
					j++;
				}
			}
			result = new String[minCount != 0 ? Browser.maxInt(minCount, parts.size()) : parts.size()];
			parts.copyInto(result);
		}
		return result;
	}

	public static String[] buildNumberedStrings(String template, String prefix, int count) {
		String[] result = new String[11];
		for (int i = 0; i < result.length; i++) {
			String key = concat2(prefix, String.valueOf(i));
			result[i] = Browser.extractParam(template, key);
		}
		return result;
	}

	public static char toUpperChar(char c) {
		char result;
		if ((c >= 97 && c <= 122) || (c >= 224 && c <= 246) || (c >= 248 && c <= 254) || (c >= 1072 && c <= 1119)) {
			result = ((c > 122 && (c < 1072 || c > 1103)) ? (c > 1071 ? (char) (c - 80) : (char) (c - 32)) : (char) (c - 32));
		} else {
			result = (char) Character.toUpperCase(c);
		}
		return result;
	}

	public static char decodeCp1251Byte(int value) {
		char result;
		int code = value & 255;
		if (code >= 0 && code < 128) {
			result = (char) code;
		} else if (code >= 128 && code < 192) {
			result = (char) cp1251Table[code - 128];
		} else if (code >= 0 && code < 192) {
			result = '\u0000';
		} else {
			result = (char) ((code & 127) - 48 | 1024);
		}
		return result;
	}

	public static int parseIntOrDefault(String text, int fallback) {
		int result = fallback;
		try {
			result = Integer.parseInt(text);
		} catch (Throwable ignored) {
		}
		return result;
	}

	public static int compareAfterSlash(String first, String second) {
		if (first != null && second != null && first.indexOf(47) != -1 && second.indexOf(47) != -1) {
			String rhs = second.substring(second.indexOf(47));
			return first.substring(first.indexOf(47)).compareTo(rhs);
		} else {
			return 0;
		}
	}

	public static long currentAdjustedTime() {
		return adjustTimezone(System.currentTimeMillis());
	}

	public static long adjustTimezone(long base) {
		return base + Browser.hourOffset * 3600000 + Browser.minuteOffset * 60000;
	}

	public static String truncateToWidth(int id, String text, int width) {
		String result;
		if (text == null) {
			result = "";
		} else if (width > 0 && Browser.measureText(id, text, 0) > width) {
			String dots = ".....";
			int dotsWidth = Browser.measureText(id, dots, 0);
			StringBuffer buffer = new StringBuffer(text);
			int middle = -1;
			while (true) {
				if (Browser.measureText(id, buffer.toString(), 0) + dotsWidth > width) {
					middle = buffer.length() >> 1;
					if (middle > 2) {
						buffer.delete(middle - 2, middle);
					} else {
						break;
					}
				} else {
					break;
				}
			}
			if (middle != -1) buffer.insert(middle - 2, "...");
			result = buffer.toString();
		} else {
			result = text;
		}
		return result;
	}

	private static String readLine(int fontId, char[] data, int start, int lineWidth, int maxWidth) {
		String result;
		if (start >= data.length) {
			result = null;
		} else {
			char ch = data[start];
			int pos = start;
			boolean done = false;
			while (!done) {
				if (ch == '\r') {
					pos++;
					if (pos < data.length - 1) {
						ch = data[pos];
						if (ch == '\n') {
							pos++;
							done = true;
						} else {
							done = true;
						}
					} else {
						done = true;
					}
				} else if (ch == '\n') {
					pos++;
					done = true;
				} else {
					lineWidth += Browser.charsWidthAt(fontId, data, pos, 1, 0);
					if (lineWidth > maxWidth) {
						done = true;
					} else {
						pos++;
						if (pos > data.length - 1) {
							done = true;
						} else {
							ch = data[pos];
						}
					}
				}
			}
			if (pos < data.length - 1) {
				result = new String(data, start, pos - start);
			} else if (pos == start) {
				result = null;
			} else {
				result = new String(data, start, data.length - start);
			}
		}
		return result;
	}

	public static String formatDateTime(long time, boolean left) {
		String result;
		synchronized (sharedBuffer) {
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			calendar.setTime(new Date(time));
			sharedBuffer.setLength(0);
			appendTwoDigits(sharedBuffer, calendar.get(Calendar.DAY_OF_MONTH));
			sharedBuffer.append('.');
			appendTwoDigits(sharedBuffer, calendar.get(Calendar.MONTH) + 1);
			sharedBuffer.append('.');
			appendTwoDigits(sharedBuffer, calendar.get(Calendar.YEAR));
			sharedBuffer.append(' ');
			appendTwoDigits(sharedBuffer, calendar.get(Calendar.HOUR_OF_DAY));
			sharedBuffer.append(':');
			appendTwoDigits(sharedBuffer, calendar.get(Calendar.MINUTE));
			sharedBuffer.append(':');
			appendTwoDigits(sharedBuffer, calendar.get(Calendar.SECOND));
			result = sharedBuffer.toString();
		}
		return result;
	}

	public static String expandPlaceholders(String template) {
		String result = replaceAll(template, Browser.fieldNames[0], String.valueOf(WindowStack.currentIndex + 1), true);
		result = replaceAll(result, Browser.fieldNames[1], String.valueOf(WindowStack.stacks.length), true);
		result = replaceAll(result, Browser.fieldNames[2], Browser.getCurrentUrl(), true);
		result = replaceAll(result, Browser.fieldNames[3], Browser.getUserAgent(), true);
		result = replaceAll(result, Browser.fieldNames[4], Browser.freeMemoryText(), true);
		result = replaceAll(result, Browser.fieldNames[5], String.valueOf(Browser.getPagesLoaded()), true);
		result = replaceAll(result, Browser.fieldNames[6], String.valueOf(Browser.getBytesReceived()), true);
		result = replaceAll(result, Browser.fieldNames[7], String.valueOf(Browser.getBytesSent()), true);
		return result;
	}

	public static String applyFilterReverse(String text, boolean isEnabled) {
		String result;
		if ((!isEnabled || !Browser.reverseFilterRulesEnabled) && (isEnabled || !Browser.altReverseFilterRulesEnabled)) {
			result = text;
		} else {
			String rule = isEnabled ? Browser.reverseFilterRules : Browser.altReverseFilterRules;
			String[] parts = splitOn(rule, 0, ';');
			result = applyRules(text, parts, Browser.reverseFilterRulesCaseSensitive);
		}
		return result;
	}

	public static String toLowerString(char[] chars, int off, int len) {
		char[] copy = new char[len];
		System.arraycopy(chars, off, copy, 0, len);
		int i = len;
		while (--i >= 0) {
			copy[i] = toLowerChar(copy[i]);
		}
		return new String(copy);
	}

	public static String buildQueryString(String[] values, String name) {
		String result;
		if (values != null && !isEmpty(name)) {
			StringBuffer sb = new StringBuffer(values.length * 10);
			for (int idx = 0; idx < values.length; idx++) {
				if (values[idx] != null) {
					sb.append('&').append(name).append(idx).append('=').append(Url.encode(values[idx], true));
				}
			}
			result = sb.toString();
		} else {
			result = null;
		}
		return result;
	}

	public static void sortStringVector(Vector strings) {
		String[] data = new String[strings.size()];
		strings.copyInto(data);
		sortStrings(data, 0, data.length, false);
		int i = data.length;
		while (--i >= 0) {
			strings.setElementAt(data[i], i);
			data[i] = null;
		}
	}

	public static boolean startsWithChar(String text, char value) {
		return text != null && text.length() > 0 && text.charAt(0) == value;
	}

	public static byte[] base64Decode(byte[] data) throws IOException {
		char[] alphabet = base64Alphabet();
		int[] lookup = new int[128];
		for (int i = 0; i < lookup.length; i++) {
			lookup[i] = -1;
		}
		for (int i = 0; i < alphabet.length; i++) {
			lookup[alphabet[i]] = i;
		}
		int length = data.length;
		if (length % 4 != 0) {
			throw new IOException("Base64 string length is not multiple of 4");
		}
		int outLength = (length >> 2) * 3;
		if (data[length - 1] == '=') {
			outLength--;
			if (data[length - 2] == '=') outLength--;
		}
		byte[] body = new byte[outLength];
		int out = 0;
		for (int pos = 0; pos < length; ) {
			char third = (char) data[pos + 2];
			char fourth = (char) data[pos + 3];
			int sextet1 = lookup[data[pos] & 127];
			int sextet2 = lookup[data[pos + 1] & 127];
			int padding;
			int sextet3;
			int sextet4;
			if (fourth == '=') {
				padding = 1;
				if (third == '=') {
					padding++;
					sextet4 = 0;
					sextet3 = 0;
				} else {
					sextet3 = lookup[third & 127];
					sextet4 = 0;
				}
			} else {
				sextet3 = lookup[third & 127];
				sextet4 = lookup[fourth & 127];
				padding = 0;
			}
			if (sextet1 < 0 || sextet2 < 0 || sextet3 < 0 || sextet4 < 0) {
				throw new IOException("Invalid character in Base64 string");
			}
			body[out] = (byte) (sextet1 << 2 & 252 | sextet2 >>> 4 & 3);
			if (padding < 2) {
				body[out + 1] = (byte) (sextet2 << 4 & 240 | sextet3 >>> 2 & 15);
				if (padding <= 0) {
					body[out + 2] = (byte) (sextet4 & 63 | sextet3 << 6 & 192);
				}
			}
			pos += 4;
			out += 3;
		}
		return body;
	}

	static byte[] encodeCp1251(char[] chars) {
		int length = chars.length;
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			char ch = chars[i];
			bytes[i] = encodeChar(ch);
		}
		return bytes;
	}

	public static int currentYear() {
		Calendar calendar = getCalendar(false, true);
		return calendar.get(Calendar.YEAR);
	}

	public static int utf8Length(String text) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch > 0 && ch <= 127) {
				count++;
			} else if (ch > 2047) {
				count += 3;
			} else {
				count += 2;
			}
		}
		return count;
	}

	public static int parseNumberOrHex(String text, int fallback) {
		int result;
		if (isEmpty(text)) {
			result = fallback;
		} else {
			String string = text;
			boolean isHex = true;
			if (string.startsWith("0x")) {
				string = string.substring(2);
			} else if (startsWithChar(string, '#')) {
				string = string.substring(1);
			} else {
				isHex = false;
			}
			result = fallback;
			try {
				if (isHex) {
					result = (int) Long.parseLong(string, 16);
				} else {
					result = Integer.parseInt(string);
				}
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	private static int nextLineStart(char[] chars, int pos, int last) {
		char ch = chars[pos];
		boolean done = false;
		while (!done) {
			if (ch == '\r') {
				pos++;
				if (pos < last) {
					ch = chars[pos];
					if (ch == '\n') {
						pos++;
						done = true;
					} else {
						done = true;
					}
				} else {
					done = true;
				}
			} else if (ch == '\n') {
				pos++;
				if (pos < last) {
					ch = chars[pos];
					if (ch == '\r') {
						pos++;
						done = true;
					} else {
						done = true;
					}
				} else {
					done = true;
				}
			} else {
				pos++;
				if (pos > last) {
					done = true;
				} else {
					ch = chars[pos];
				}
			}
		}
		int result;
		if (pos > last) {
			result = -1;
		} else {
			result = pos;
		}
		return result;
	}

	public static String formatShortDate(long time) {
		String result;
		synchronized (sharedBuffer) {
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			calendar.setTime(new Date(time));
			sharedBuffer.setLength(0);
			sharedBuffer.append(calendar.get(Calendar.DAY_OF_MONTH)).append('.');
			appendTwoDigits(sharedBuffer, calendar.get(Calendar.MONTH) + 1);
			sharedBuffer.append('.').append(String.valueOf(calendar.get(Calendar.YEAR)).substring(2));
			result = sharedBuffer.toString();
		}
		return result;
	}

	public static String defaultIfEmpty(String text, String fallback) {
		return isEmpty(text) ? fallback : text;
	}

	private static boolean isDigit(char ch) {
		return ch >= '0' && ch <= '9';
	}

	// Skips non-hex characters and decodes the rest in chunks of up to 256 digits
	static byte[] hexToBytes(char[] chars) {
		byte[] result;
		try {
			int length = chars.length;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(length / 3);
			DataOutputStream out = new DataOutputStream(bytes);
			int pos = 0;
			StringBuffer digits = new StringBuffer(256);
			while (pos < length) {
				digits.setLength(0);
				int count = 0;
				while (digits.length() < 256 && (pos + count) < length) {
					char ch = chars[pos + count];
					if ("0123456789abcdefABCDEF".indexOf(ch) != -1) {
						digits.append(String.valueOf(ch));
					}
					count++;
				}
				pos += count;
				byte[] chunk = hexStringToBytes(digits.toString());
				out.write(chunk);
			}
			result = bytes.toByteArray();
		} catch (Throwable e) {
			result = new byte[0];
		}
		return result;
	}

	private static byte encodeChar(char ch) {
		int code;
		if (ch >= 0 && ch < 128) {
			code = (byte) ch;
		} else {
			int tableIndex = Browser.indexOfInt(ch, cp1251Table);
			if (tableIndex != -1) {
				code = 128 + tableIndex;
			} else {
				code = (ch + 176);
			}
		}
		return (byte) code;
	}

	public static String nullToEmpty(String text) {
		return text != null ? text : "";
	}

	public static String concat2(String text, String tail) {
		StringBuffer buffer = new StringBuffer();
		appendIfNotEmpty(buffer, text);
		appendIfNotEmpty(buffer, tail);
		return buffer.toString();
	}

	public static byte[] encodeCodePage(String text, int codePage) {
		byte[] bytes = new byte[text.length()];
		char[] chars = text.toCharArray();
		for (int code, i = 0; i < text.length(); i++) {
			char ch = chars[i];
			if (codePage == 4) {
				if (ch >= 0 && ch < 192) {
					code = (byte) ch;
				} else if (ch >= 1040 && ch <= 1087) {
					code = (ch - 1040 + 128);
				} else if (ch >= 1088 && ch <= 1103) {
					code = (ch - 1088 + 224);
				} else {
					switch (ch) {
						case 1025:
							code = 240;
							break;
						case 1028:
							code = 242;
							break;
						case 1031:
							code = 244;
							break;
						case 1038:
							code = 246;
							break;
						case 1105:
							code = 241;
							break;
						case 1108:
							code = 243;
							break;
						case 1111:
							code = 245;
							break;
						case 1118:
							code = 247;
							break;
						default:
							code = ch;
							break;
					}
				}
			} else {
				code = encodeChar(ch);
			}
			bytes[i] = (byte) code;
		}
		return bytes;
	}

	public static byte[] charsToBytes(char[] chars) {
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		return bytes;
	}

	private static char[] base64Alphabet() {
		char[] alphabet = new char[64];
		for (int i = 0; i <= 25; i++) {
			alphabet[i] = (char) (i + 'A');
		}
		for (int i = 26; i <= 51; i++) {
			alphabet[i] = (char) (i - 26 + 'a');
		}
		for (int i = 52; i <= 61; i++) {
			alphabet[i] = (char) (i - 52 + '0');
		}
		alphabet[62] = '+';
		alphabet[63] = '/';
		return alphabet;
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static String[] splitString(String text, String separator) {
		String[] result;
		if (text == null) {
			result = null;
		} else {
			Vector parts = new Vector();
			for (int start = 0; start < text.length(); ) {
				int end = text.indexOf(separator, start);
				if (end == -1) end = text.length();
				parts.addElement(text.substring(start, end));
				start = end + separator.length();
			}
			result = new String[parts.size()];
			parts.copyInto(result);
		}
		return result;
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	public static boolean isTrue(String text) {
		return "true".equals(text);
	}

	public static String toLowerString(String text) {
		String result;
		char[] chars = text.toCharArray();
		int i = chars.length;
		while (--i >= 0) {
			chars[i] = toLowerChar(chars[i]);
		}
		result = new String(chars);
		return result;
	}

	public static String toUpperString(String text) {
		String result;
		char[] chars = text.toCharArray();
		int i = chars.length;
		while (--i >= 0) {
			chars[i] = toUpperChar(chars[i]);
		}
		result = new String(chars);
		return result;
	}

	public static boolean endsWithSlash(String text) {
		return endsWithChar(text, '/');
	}

	public static boolean startsWithSlash(String text) {
		return startsWithChar(text, '/');
	}

	public static boolean isSpecialKey(String text) {
		boolean result = false;
		if (text != null) {
			int optionIndex = Browser.parseOption(text);
			boolean matchesPrefix = text.startsWith("se:") || text.startsWith("sk:") || text.startsWith("<imgs>") || text.startsWith("set") || text.startsWith("sel");
			if (optionIndex != -1 || matchesPrefix) {
				result = true;
			}
		}
		return result;
	}

	public static String ensureTrailingSlash(String url) {
		return !endsWithChar(url, '/') ? concat2(nullToEmpty(url), "/") : url;
	}

	public static String stripTrailingSlash(String url) {
		return endsWithChar(url, '/') ? url.substring(0, url.length() - 1) : url;
	}

	public static String ensureLeadingSlash(String url) {
		return !startsWithChar(url, '/') ? concat2("/", nullToEmpty(url)) : url;
	}

	public static String stripLeadingSlash(String url) {
		return startsWithChar(url, '/') ? url.substring(1) : url;
	}

	public static int parseIntOrMinusOne(String text) {
		return parseIntOrDefault(text, -1);
	}

	public static int parseTrailingInt(String text) {
		int result = -1;
		try {
			result = Integer.parseInt(text.substring(10, text.length()));
		} catch (Exception ignored) {
		}
		return result;
	}

	public static byte[] hexToBytesString(String hex) {
		byte[] bytes = new byte[hex.length() >> 1];
		int i = 0;
		while (i < hex.length()) {
			String pair = hex.substring(i, i + 2);
			byte value = (byte) Integer.parseInt(pair, 16);
			bytes[i >> 1] = value;
			i += 2;
		}
		return bytes;
	}

	static String stripControlChars(String text) {
		StringBuffer re = new StringBuffer(text.length());
		int length = text.length();
		int i = 0;
		while (i < length) {
			char ch = text.charAt(i);
			if (ch > 31) re.append(ch);
			i++;
		}
		return re.toString();
	}

	public static String cp1251Encode(String text) {
		String result;
		try {
			byte[] bytes = encodeCp1251(text.toCharArray());
			result = new String(bytes, 0, bytes.length);
		} catch (Exception ignored) {
			result = text;
		}
		return result;
	}

	public static String cp1251Decode(String text) {
		String result;
		try {
			StringBuffer sb = new StringBuffer(text.length());
			for (int j = 0; j < text.length(); j++) {
				sb.append(decodeCp1251Byte(text.charAt(j) & 255));
			}
			result = sb.toString();
		} catch (Exception ignored) {
			result = text;
		}
		return result;
	}

	public static byte[] hexStringToBytes(String hex) {
		int count = hex.length() >> 1;
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) {
			int offset = i << 1;
			String pair = hex.substring(offset, offset + 2);
			bytes[i] = (byte) Integer.parseInt(pair, 16);
		}
		return bytes;
	}

	public static int[] hexShorts(String hex) {
		int count = hex.length() >> 2;
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			int offset = i << 2;
			String quad = hex.substring(offset, offset + 4);
			values[i] = Integer.parseInt(quad, 16);
		}
		return values;
	}

	public static int length(String text) {
		return text.length();
	}

	public static String formatHttpDate(String suffix) {
		String result;
		synchronized (sharedBuffer) {
			Calendar calendar = getCalendar(false, true);
			sharedBuffer.setLength(0);
			sharedBuffer.append(Browser.text(calendar.get(Calendar.DAY_OF_WEEK) + 497)).append(", ").append(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)))
				.append('/').append(String.valueOf(calendar.get(Calendar.MONTH) + 1)).append('/').append(String.valueOf(calendar.get(Calendar.YEAR)).substring(2))
				.append(' ').append(suffix);
			result = sharedBuffer.toString();
		}
		return result;
	}

	/** Null, empty or only white space. */
	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** The name without its last ".ext"; never null. */
	public static String baseName(String name) {
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return name == null ? "" : dot < 0 ? name : name.substring(0, dot);
	}

	/** The text after the last '.', or "" when there is none. */
	public static String extension(String name) {
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** Replaces the characters a file name may not hold, control characters among them, by '_'. */
	public static String sanitize(String name) {
		StringBuffer sb = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			sb.append(ch < ' ' || "\\/:*?\"<>|".indexOf(ch) >= 0 ? '_' : ch);
		}
		return sb.toString();
	}
}
