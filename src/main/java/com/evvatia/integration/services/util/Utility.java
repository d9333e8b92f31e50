package com.evvatia.integration.services.util;

import com.evvatia.integration.services.interfaces.IntegrationConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.treetechnologies.common.logger.TLogger;

import org.json.simple.JSONObject;

/**
 * @filename Utility.java
 * @Description : Static helpers shared by the mergers, the rejection file builders and the Spring/Camel processors:
 *                file backup and gzip, the per-field validation of feed lines, dates, error messages and serial ranges.
 */
public class Utility {

	private Utility() {
	}

	/**
	 * Copies srcFile to destFile (the caller removes the source).
	 * @return true when the copy is complete, false when it failed
	 */
	public static boolean backupFile(File srcFile, File destFile) {
		TLogger.debug("Entry backupFile..");
		InputStream inputStream = null;
		OutputStream outputStream = null;
		byte[] buffer = null;
		int length = 0;
		try {
			inputStream = new FileInputStream(srcFile);
			outputStream = new FileOutputStream(destFile);
			buffer = new byte[1024];
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			return true;
		} catch (IOException ex) {
			TLogger.error("Unhandled exception :: " + ex.getMessage(), ex);
			return false;
		} finally {
			close(inputStream);
			close(outputStream);
			inputStream = null;
			outputStream = null;
			buffer = null;
			TLogger.debug("Exit backupFile..");
		}
	}

	/**
	 * Validates the fields of one feed line against the interface attribute FIELD_VALIDATION_CONF_ATTR, already split
	 * (by VALIDATION_CONF_DELIMITER_ATTR) into one entry per column: <code>name;M|O;R;regex</code> (M mandatory,
	 * O optional; R: a non-empty value must match the regex; the regex may itself hold ';'). Every value is trimmed
	 * in dataList; when one changed, "lineUpdate" is "YES" and the caller rebuilds the line with prepareLine.
	 * @return STATUS (SUCCESS/FAIL), errorCode and errorMessage on failure, lineUpdate (YES/NO)
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject basicValidation(List<String> validationConfList, List<String> dataList, String line) {
		TLogger.debug("Entry basicValidation..");
		JSONObject jsonObject = null;
		String[] confs = null;
		String value = null;
		boolean lineUpdate = false;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("lineUpdate", "NO");
			if (validationConfList.size() != dataList.size()) {
				return fail(jsonObject, IntegrationConstants.COLUMNS_MISMATCH_ERR_CODE, IntegrationConstants.COLUMNS_MISMATCH_ERR_MSG + line);
			}
			for (int i = 0; i < dataList.size(); i++) {
				value = dataList.get(i) == null ? "" : dataList.get(i).trim();
				if (!value.equals(dataList.get(i)) && !value.isEmpty()) { // a blank value stays as it is (callers keep " " fields)
					dataList.set(i, value);
					lineUpdate = true;
					jsonObject.put("lineUpdate", "YES");
				}
			}
			for (int i = 0; i < validationConfList.size(); i++) {
				confs = validationConfList.get(i).trim().split(";", 4);
				value = dataList.get(i) == null ? "" : dataList.get(i).trim();
				if (confs.length > 1 && "M".equalsIgnoreCase(confs[1].trim()) && value.isEmpty()) {
					return fail(jsonObject, IntegrationConstants.INVALID_DATA_ERR_CODE, IntegrationConstants.INVALID_DATA_ERR_MSG + confs[0] + " is missing");
				}
				if (!value.isEmpty() && confs.length > 3 && "R".equalsIgnoreCase(confs[2].trim()) && !value.matches(confs[3])) {
					return fail(jsonObject, IntegrationConstants.INVALID_DATA_ERR_CODE, IntegrationConstants.INVALID_DATA_ERR_MSG + confs[0] + " = " + value);
				}
			}
			jsonObject.put("STATUS", "SUCCESS");
			return jsonObject;
		} catch (Exception e) {
			TLogger.error("Unhandled exception in basicValidation :: " + e.getMessage(), e);
			return fail(jsonObject, IntegrationConstants.INTERNAL_SERVER_ERR_CODE, IntegrationConstants.INTERNAL_SERVER_ERR_MSG + e.getMessage());
		} finally {
			confs = null;
			value = null;
			TLogger.debug("Exit basicValidation.. lineUpdate : " + lineUpdate);
		}
	}

	@SuppressWarnings("unchecked")
	private static JSONObject fail(JSONObject jsonObject, Object errorCode, String errorMessage) {
		jsonObject.put("STATUS", "FAIL");
		jsonObject.put("errorCode", errorCode);
		jsonObject.put("errorMessage", errorMessage);
		return jsonObject;
	}

	/**
	 * Joins the fields back into one line with the given delimiter.
	 */
	public static String prepareLine(List<String> dataList, String delimiter) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < dataList.size(); i++) {
			if (i > 0) {
				line.append(delimiter);
			}
			line.append(dataList.get(i) == null ? "" : dataList.get(i));
		}
		return line.toString();
	}

	/**
	 * Writes the gzip form of sourceFile to gzipFile; true once it is written whole (only then the caller removes the source).
	 */
	public static boolean compressGzipFile(String sourceFile, String gzipFile) {
		TLogger.debug("Entry compressGzipFile.. " + sourceFile);
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(sourceFile);
			outputStream = new GZIPOutputStream(new FileOutputStream(gzipFile));
			copy(inputStream, outputStream);
			outputStream.close(); // writes the rest and the gzip trailer, so a full disk fails here
			return true;
		} catch (IOException ex) {
			TLogger.error("Unhandled exception in compressGzipFile :: " + ex.getMessage(), ex);
			return false;
		} finally {
			close(inputStream);
			close(outputStream);
			inputStream = null;
			outputStream = null;
			TLogger.debug("Exit compressGzipFile..");
		}
	}

	/**
	 * Writes the content of gzipFile, uncompressed, to targetFile.
	 */
	public static void decompressGzipFile(String gzipFile, String targetFile) {
		TLogger.debug("Entry decompressGzipFile.. " + gzipFile);
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = new GZIPInputStream(new FileInputStream(gzipFile));
			outputStream = new FileOutputStream(targetFile);
			copy(inputStream, outputStream);
		} catch (IOException ex) {
			TLogger.error("Unhandled exception in decompressGzipFile :: " + ex.getMessage(), ex);
		} finally {
			close(inputStream);
			close(outputStream);
			inputStream = null;
			outputStream = null;
			TLogger.debug("Exit decompressGzipFile..");
		}
	}

	private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[8192];
		int length = 0;
		while ((length = inputStream.read(buffer)) > 0) {
			outputStream.write(buffer, 0, length);
		}
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ex) {
			TLogger.error("Failed to close the stream :: " + ex.getMessage());
		}
	}

	/**
	 * @return the date as the number yyyyMMdd (the *_dt_num fields of the Mongo documents)
	 */
	public static Long getDateWithNumberFormat(Date date) {
		return Long.valueOf(new SimpleDateFormat("yyyyMMdd").format(date));
	}

	/**
	 * @return the first millisecond of the day of the given date
	 */
	public static Date getStartOfTheDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * @return the last millisecond of the day of the given date
	 */
	public static Date getEndOfTheDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getStartOfTheDay(date));
		calendar.add(Calendar.DATE, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar.getTime();
	}

	/**
	 * Makes an error message fit the error_message columns: one line, at most ERROR_MESSAGE_CHAR_LIMIT characters.
	 */
	public static String getMessage(String message) {
		if (message == null) {
			return null;
		}
		message = message.replaceAll("[\\r\\n\\t]+", " ").trim();
		if (message.length() > IntegrationConstants.ERROR_MESSAGE_CHAR_LIMIT.intValue()) {
			message = message.substring(0, IntegrationConstants.ERROR_MESSAGE_CHAR_LIMIT.intValue());
		}
		return message;
	}

	/**
	 * Builds a long (prd_sl_type 2) serial from its prefix, its numeric middle (zero-padded to
	 * LONG_SERIAL_NUMERIC_LENGTH digits, as it was read before the number lost its leading zeros) and its suffix.
	 */
	public static String actualSerial(String prefix, String number, String suffix) {
		StringBuilder serial = new StringBuilder(prefix);
		for (int i = number.length(); i < IntegrationConstants.LONG_SERIAL_NUMERIC_LENGTH; i++) {
			serial.append('0');
		}
		return serial.append(number).append(suffix).toString();
	}

	/**
	 * Groups long serials (4-character prefix, LONG_SERIAL_NUMERIC_LENGTH digits, suffix) by "prefix~suffix" and,
	 * inside a group, their numeric middles into ranges of consecutive numbers.
	 * @return "prefix~suffix" -> list of [start, end]
	 */
	public static Map<String, List<List<Long>>> groupNumericLongSerials(List<String> serials) {
		Map<String, List<Long>> numbersMap = new LinkedHashMap<String, List<Long>>();
		Map<String, List<List<Long>>> serialsMap = new LinkedHashMap<String, List<List<Long>>>();
		int end = 4 + IntegrationConstants.LONG_SERIAL_NUMERIC_LENGTH;
		String key = null;
		for (String serial : serials) {
			serial = serial.trim();
			key = serial.substring(0, 4) + "~" + serial.substring(end);
			if (!numbersMap.containsKey(key)) {
				numbersMap.put(key, new ArrayList<Long>());
			}
			numbersMap.get(key).add(Long.parseLong(serial.substring(4, end)));
		}
		for (Map.Entry<String, List<Long>> entry : numbersMap.entrySet()) {
			serialsMap.put(entry.getKey(), groupNumericShortSerials(entry.getValue()));
		}
		return serialsMap;
	}

	/**
	 * Groups numeric serials into ranges of consecutive numbers (a repeated number stays in its range).
	 * @return list of [start, end], ascending
	 */
	public static List<List<Long>> groupNumericShortSerials(List<Long> serials) {
		List<Long> sorted = new ArrayList<Long>(serials);
		List<List<Long>> ranges = new ArrayList<List<Long>>();
		List<Long> range = null;
		Collections.sort(sorted);
		for (Long serial : sorted) {
			if (range != null && serial.longValue() <= range.get(1).longValue() + 1) {
				range.set(1, Math.max(serial.longValue(), range.get(1).longValue()));
			} else {
				range = new ArrayList<Long>();
				range.add(serial);
				range.add(serial);
				ranges.add(range);
			}
		}
		return ranges;
	}
}
