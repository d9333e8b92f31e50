package com.evvatia.integration.services.sync;

import java.util.Arrays;

import com.evvatia.integration.services.ContainerTestBase;

/** Helpers of the sync job tests: received files with their notification, '|' lines and validation configurations. */
public abstract class SyncTestSupport extends ContainerTestBase {

	/** A received file (status FILE_INQUEUE) as the file receiver leaves it, its data file row, a partial-rejection notification. */
	static void seedFile(long fileId, long interfaceId, String fileName, String root) throws Exception {
		// The notification row reuses the file id as its own id.
		seedFile(fileId, interfaceId, fileName, root, 12, 0, 0, 0);
		// With "on conflict do nothing", seeding the same file id twice leaves a single
		// notification row.
		update("insert into interface.ms_interface_notification (notification_id_n, interface_id_n, scenario_v, subject_v,"
				+ " template_name_v, to_address_v, media_v, status_n) values (?, ?, 'FILE_REJECTION_PARTIAL_1', 'SM',"
				+ " 'fileRejection', 'sm-ops@localhost', 'EMAIL', 1) on conflict do nothing", fileId, interfaceId);
	}

	/** A '|' line of n columns: the given index/value pairs, the rest empty. */
	static String line(int n, Object... pairs) {
		String[] columns = new String[n];
		Arrays.fill(columns, "");
		for (int i = 0; i < pairs.length; i += 2) {
			// Pairs must alternate an Integer index and a value, or the cast fails. For example,
			// line(3, 1, "x") gives "|x|\n".
			columns[(Integer) pairs[i]] = String.valueOf(pairs[i + 1]);
		}
		return String.join("|", columns) + "\n";
	}

	/** n names: "C<i>" but the given index/name pairs; joined by delimiter, each followed by suffix (or the pair's own). */
	static String[] names(int n, Object... pairs) {
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			names[i] = "C" + i;
		}
		for (int i = 0; i < pairs.length; i += 2) {
			// For example, names(3, 0, "ID") gives {"ID", "C1", "C2"}.
			names[(Integer) pairs[i]] = String.valueOf(pairs[i + 1]);
		}
		return names;
	}

	/** A validation configuration ("name;O" per column, '~' separated) with the given index/entry pairs. */
	static String conf(String[] names, Object... pairs) {
		String[] entries = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			entries[i] = names[i] + ";O";
		}
		for (int i = 0; i < pairs.length; i += 2) {
			// For example, conf({"A", "B"}, 1, "M") gives "A;O~B;M". A pair replaces only the part
			// after the name.
			entries[(Integer) pairs[i]] = names[(Integer) pairs[i]] + ";" + pairs[i + 1];
		}
		return String.join("~", entries);
	}
}
