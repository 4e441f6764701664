/*
 * Locale checks, size and duration formatting, and a mutable holder.
 */
package norravio.client.common;

import java.util.Locale;

public final class BasicUtils {
	public static final String LangCode = Locale.getDefault().toString();

	/**
	 * Returns a string format like "1000 B", "10 KB", "112 MB", "10 TB".
	 */
	public static String toShortFormatStorageSize(long byteLength) {
		String[] units = { "B", "KB", "MB", "GB", "TB", "PB" };

		int count = 0;
		// Truncating division, e.g. 1536 gives 1 then count 1, so "1 KB".
		while (count < units.length && byteLength >= 1024) {
			byteLength /= 1024;
			++count;
		}

		return byteLength + " " + units[count];
	}

	public static String toShortFormatTime(long timeInSec) {
		String[] units = { "s", "m", "h" };

		int count = 0;
		// Stops at hours, e.g. 90000 gives 1500 m, then 25, so "25 h".
		while (count < units.length - 1 && timeInSec >= 60) {
			timeInSec /= 60;
			++count;
		}

		return timeInSec + " " + units[count];
	}

	public static boolean isChinese() {
		return Locale.getDefault().getLanguage().contains("zh");
	}

	/**
	 * Mutable holder that lets anonymous classes pass a value back out.
	 */
	public static class Ref<T> {
		public T value;

		public Ref() {
		}

		public Ref(T value) {
			this.value = value;
		}
	}
}
