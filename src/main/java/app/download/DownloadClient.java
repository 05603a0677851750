package app.download;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.elvator.common.SpeechManager;

import storage.ExtraModeChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadClient {

	private Uri uri;
	/**
	 * When primary storage is not mounted, the first existing extra storage path is used instead;
	 * if none exists, the primary path is kept.
	 */
	public static String getDownloadDir(Context context) {
		String downloadDir = Environment.getExternalStorageDirectory().getPath();
		String downloadFileName = "/晨星音乐下载";
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String[] extraModes = ExtraModeChecker.getStoragePaths(context, false); // 获取所有扩展模式路径
			if (extraModes != null) {
				for (String path : extraModes) {
					File extDown = new File(path);
					if (extDown.exists()) {
						downloadDir = extDown.getAbsolutePath();
						break;
					}
				}
			}
		}
		downloadDir += downloadFileName;

		// The computed path is passed as the second argument under the same key that
		// setDownloadPath writes.
		return SpeechManager.getInstance().getStringRemote("com.elvator.toolbox.music", downloadDir);
	}
	static String[] idsToStrings(long[] ids) {
		// There is one bind argument per id, in order, matching the placeholders from
		// buildIdSelection.
		String[] strings = new String[ids.length];
		for (int i = 0; i < ids.length; ++i) {
			strings[i] = Long.toString(ids[i]);
		}
		return strings;
	}
	/**
	 * These are the names DownloadCursor exposes; the underlying query is run with legacyColumns,
	 * and getLongValue and getStringValue translate between the two.
	 */
	private static final String[] columns = new String[] { "_id", "title", "description", "uri", "media_type", "total_size", "local_uri", "status", "reason",
			"bytes_so_far", "last_modified_timestamp", "app_code" };
	private static final Set<String> integerColumns = new HashSet<String>(
			Arrays.asList(new String[] { "_id", "total_size", "status", "reason", "bytes_so_far", "last_modified_timestamp", "app_code" }));

	private static final String[] legacyColumns = new String[] { "_id", "title", "description", "uri", "mimetype", "total_bytes", "status", "current_bytes",
			"lastmod", "destination", "hint", "_data", "app_code" };

	private static class DownloadCursor extends CursorWrapper {

		public DownloadCursor(Cursor cursor, Uri uri) {
			super(cursor);
		}

		// maps provider error statuses to public error reasons
		private long mapErrorCode(int status) {
			// Codes 400–487 and 500–599 pass through unchanged, so 404 stays 404. 488 falls
			// outside the first range and reaches the switch, and unlisted codes such as 490
			// become ERROR_UNKNOWN.
			if ((400 <= status && status < 488) || (500 <= status && status < 600)) {
				return status;
			}
			switch (status) {
				case 488:
					return DownloadManager.ERROR_FILE_ALREADY_EXISTS;

				case 489:
					return DownloadManager.ERROR_CANNOT_RESUME;

				case 492:
					return DownloadManager.ERROR_FILE_ERROR;

				case 493:
				case 494:
					return DownloadManager.ERROR_UNHANDLED_HTTP_CODE;

				case 495:
					return DownloadManager.ERROR_HTTP_DATA_ERROR;

				case 497:
					return DownloadManager.ERROR_TOO_MANY_REDIRECTS;

				case 498:
					return DownloadManager.ERROR_INSUFFICIENT_SPACE;

				case 499:
					return DownloadManager.ERROR_DEVICE_NOT_FOUND;

				default:
					return DownloadManager.ERROR_UNKNOWN;
			}
		}

		private String getLocalUriString() {
			String localFilename = getStringColumn("_data");
			if (localFilename == null) {
				return null;
			}
			return Uri.fromFile(new File(localFilename)).toString();
		}

		/**
		 * Any other status, including 193, maps to PAUSED_UNKNOWN.
		 */
		private long mapPauseReason(int status) {
			switch (status) {
				case 194:
					return DownloadManager.PAUSED_WAITING_TO_RETRY;

				case 195:
					return DownloadManager.PAUSED_WAITING_FOR_NETWORK;

				case 196:
					return DownloadManager.PAUSED_QUEUED_FOR_WIFI;

				default:
					return DownloadManager.PAUSED_UNKNOWN;
			}
		}

		private long mapReason(int status) {
			// A reason is only produced for statuses that mapStatus reports as failed or paused;
			// every other status gives 0.
			switch (mapStatus(status)) {
				case DownloadManager.STATUS_FAILED:
					return mapErrorCode(status);

				case DownloadManager.STATUS_PAUSED:
					return mapPauseReason(status);

				default:
					return 0;
			}
		}

		private long getLongColumn(String column) {
			// super.getColumnIndex resolves against the wrapped cursor's legacy names. The
			// overridden getColumnIndex only knows the public names and would return -1 here.
			return super.getLong(super.getColumnIndex(column));
		}

		private String getStringColumn(String column) {
			return super.getString(super.getColumnIndex(column));
		}

		private boolean isIntColumn(String column) {
			return DownloadClient.integerColumns.contains(column);
		}

		private long getLongValue(String column) {
			if (!isIntColumn(column)) {
				// A text column read as a number is parsed from its string, so a non-numeric value
				// throws NumberFormatException.
				return Long.parseLong(getStringValue(column));
			}

			if (column.equals("_id")) {
				return getLongColumn("_id");
			}
			if (column.equals("total_size")) {
				return getLongColumn("total_bytes");
			}
			if (column.equals("status")) {
				return mapStatus((int) getLongColumn("status"));
			}
			if (column.equals("reason")) {
				return mapReason((int) getLongColumn("status"));
			}
			if (column.equals("bytes_so_far")) {
				return getLongColumn("current_bytes");
			}
			if (column.equals("app_code")) {
				return super.getLong(super.getColumnIndex("app_code"));
			}
			// Reaching this line means the column is last_modified_timestamp, the only remaining
			// integer column.
			return getLongColumn("lastmod");
		}

		/**
		 * The results are the same bits that DownloadQuery.runQuery turns back into status
		 * ranges. Any unlisted code, such as 191 or 201, counts as STATUS_FAILED.
		 */
		private int mapStatus(int status) {
			if (status == 190) {
				return DownloadManager.STATUS_PENDING;
			}
			if (status == 200) {
				return DownloadManager.STATUS_SUCCESSFUL;
			}
			if (status == 192) {
				return DownloadManager.STATUS_RUNNING;
			}
			if (status == 193 || status == 194 || status == 195 || status == 196) {
				return DownloadManager.STATUS_PAUSED;
			}
			return DownloadManager.STATUS_FAILED;
		}

		private String getStringValue(String column) {
			if (isIntColumn(column)) {
				return Long.toString(getLongValue(column));
			}

			if (column.equals("title")) {
				return getStringColumn("title");
			}
			if (column.equals("description")) {
				return getStringColumn("description");
			}
			if (column.equals("uri")) {
				return getStringColumn("uri");
			}
			if (column.equals("media_type")) {
				return getStringColumn("mimetype");
			}
			// local_uri and any unknown non-integer name both end up here, built from the legacy
			// _data path.
			return getLocalUriString();
		}

		@Override
		public byte[] getBlob(int columnIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getColumnCount() {
			return DownloadClient.columns.length;
		}

		@Override
		public int getColumnIndex(String columnName) {
			// Unknown names give -1 rather than throwing.
			return Arrays.asList(DownloadClient.columns).indexOf(columnName);
		}

		@Override
		public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
			int index = getColumnIndex(columnName);
			if (index == -1) {
				throw new IllegalArgumentException("No such column: " + columnName);
			}

			return index;
		}

		@Override
		public String getColumnName(int columnIndex) {
			int numColumns = DownloadClient.columns.length;
			// Through getLong and getString, an index of -1 from getColumnIndex ends up here as an
			// IllegalArgumentException.
			if (columnIndex < 0 || columnIndex >= numColumns) {
				throw new IllegalArgumentException("Invalid column index " + columnIndex + ", " + numColumns + " columns exist");
			}
			return DownloadClient.columns[columnIndex];
		}

		@Override
		public String[] getColumnNames() {
			String[] returnColumns = new String[DownloadClient.columns.length];
			System.arraycopy(DownloadClient.columns, 0, returnColumns, 0, DownloadClient.columns.length);
			return returnColumns;
		}

		@Override
		public double getDouble(int columnIndex) {
			return getLong(columnIndex);
		}

		@Override
		public float getFloat(int columnIndex) {
			return (float) getDouble(columnIndex);
		}

		@Override
		public int getInt(int columnIndex) {
			// The cast truncates, so a size above Integer.MAX_VALUE wraps.
			return (int) getLong(columnIndex);
		}

		@Override
		public long getLong(int columnIndex) {
			return getLongValue(getColumnName(columnIndex));
		}

		@Override
		public short getShort(int columnIndex) {
			return (short) getLong(columnIndex);
		}

		@Override
		public String getString(int columnIndex) {
			return getStringValue(getColumnName(columnIndex));
		}
	}

	/**
	 * This class is used for querying downloads from the downloads engine.
	 * 
	 */
	public static class DownloadQuery {
		/** The order in which results are returned. */
		private static final int ASCENDING = 1;
		private static final int DESCENDING = 2;

		private long[] ids = null;
		private Integer statusFlags = null;
		/**
		 * Ordering defaults to the legacy lastmod column, newest first.
		 */
		private String orderColumn = "lastmod";
		private int orderDirection = DESCENDING;
		private boolean includeHidden = false;
		private String NotificationPackage = null;
		/**
		 * The joined clauses are wrapped in parentheses, so "a" and "b" joined with " OR " give
		 * "(a OR b)". An empty list yields "".
		 */
		private String joinClauses(String joiner, Iterable<String> clauses) {
			StringBuilder builder = new StringBuilder();
			boolean firstClause = true;
			for (String clause : clauses) {
				if (!firstClause) {
					builder.append(joiner);
				} else {
					builder.append("(");
					firstClause = false;
				}
				builder.append(clause);
			}
			if (builder.length() > 0) {
				builder.append(")");
			}
			return builder.toString();
		}
		private String statusClause(String op, int value) {
			return "status" + op + "'" + value + "'";
		}
		/**
		 * Include in the result only download that has the given status.
		 * 
		 * @param flags flags for the states to include
		 * @return this object
		 */
		public DownloadQuery filterByStatus(int flags) {
			statusFlags = flags;
			return this;
		}
		public DownloadQuery filterByPackage(String pack) {
			this.NotificationPackage = pack;
			return this;
		}
		/**
		 * Set the column to sort by.
		 * 
		 * @param column currently, only "last_modified_timestamp" and "total_size" are supported.
		 * @param direction either {@link #ASCENDING} or {@link #DESCENDING}
		 * @return this object
		 */
		public DownloadQuery orderBy(String column, int direction) {
			if (direction != ASCENDING && direction != DESCENDING) {
				throw new IllegalArgumentException("Invalid direction: " + direction);
			}

			// Public sort names are translated to the legacy columns that the provider query uses.
			if (column.equals("last_modified_timestamp")) {
				orderColumn = "lastmod";
			} else if (column.equals("total_size")) {
				orderColumn = "total_bytes";
			} else {
				throw new IllegalArgumentException("Cannot order by " + column);
			}
			orderDirection = direction;
			return this;
		}
		/**
		 * Run this query using the given ContentResolver.
		 * 
		 * @param projection the projection to pass to ContentResolver.query()
		 * @return the Cursor returned by ContentResolver.query()
		 */
		Cursor runQuery(ContentResolver resolver, String[] projection, Uri baseUri) {
			List<String> selectionParts = new ArrayList<String>();
			String[] selectionArgs = null;
			if (ids != null) {
				selectionParts.add(buildIdSelection(ids));
				selectionArgs = idsToStrings(ids);
			}
			if (NotificationPackage != null) {
				// The package is inlined into the SQL rather than bound, so it is escaped and
				// quoted here.
				selectionParts.add("notificationpackage=" + DatabaseUtils.sqlEscapeString(NotificationPackage));
			}

			if (statusFlags != null) {
				List<String> parts = new ArrayList<String>();
				// Each flag bit selects the raw codes that mapStatus folds into that same bit. For
				// example, STATUS_PAUSED covers 193 through 196.
				if ((statusFlags & DownloadManager.STATUS_PENDING) != 0) {
					parts.add(statusClause("=", 190));
				}
				if ((statusFlags & DownloadManager.STATUS_RUNNING) != 0) {
					parts.add(statusClause("=", 192));
				}
				if ((statusFlags & DownloadManager.STATUS_PAUSED) != 0) {
					parts.add(statusClause("=", 193));
					parts.add(statusClause("=", 194));
					parts.add(statusClause("=", 195));
					parts.add(statusClause("=", 196));
				}
				if ((statusFlags & DownloadManager.STATUS_SUCCESSFUL) != 0) {
					parts.add(statusClause("=", 200));
				}
				if ((statusFlags & DownloadManager.STATUS_FAILED) != 0) {
					parts.add("(" + statusClause(">=", 400) + " AND " + statusClause("<", 600) + ")");
				}
				selectionParts.add(joinClauses(" OR ", parts));
			}
			if (includeHidden) {
				selectionParts.add("is_visible_in_downloads_ui" + " != '0'");
			}
			// only return rows which are not marked 'deleted = 1'
			selectionParts.add("deleted" + " != '1'");
			String selection = joinClauses(" AND ", selectionParts);
			String orderDirectionStr = (orderDirection == ASCENDING ? "ASC" : "DESC");
			String orderBy = orderColumn + " " + orderDirectionStr;
			return resolver.query(baseUri, projection, selection, selectionArgs, orderBy);
		}
		/**
		 * When set, only downloads visible in the downloads UI are returned.
		 * 
		 * @return this object
		 */
		public DownloadQuery setIncludeHidden(boolean value) {
			includeHidden = value;
			return this;
		}
	}
	/**
	 * This class contains all the information necessary to request a new download.
	 * The URI is the only required parameter.
	 */
	public static class DownloadRequest {
		protected List<Pair<String, String>> requestHeaders = new ArrayList<Pair<String, String>>();
		private CharSequence title;
		private CharSequence description;
		private boolean visible = true;
		private boolean allowRoaming = true;
		private Uri uri;
		private Uri destinationUri;
		/**
		 * With every bit set, no network type is excluded.
		 */
		private int allowedNetworkTypes = ~0;
		private boolean isVisibleInDownloadsUi = true;
		private String mimeType;

		/**
		 * @throws IllegalArgumentException if the scheme of the URI is not http or
		 *             https
		 */
		public DownloadRequest(Uri uri) {
			if (uri == null) {
				throw new NullPointerException();
			}
			String scheme = uri.getScheme();
			if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
				throw new IllegalArgumentException("Can only download HTTP URIs: " + uri);
			}
			this.uri = uri;
		}

		private void putHeaders(ContentValues values) {
			int index = 0;
			for (Pair<String, String> header : requestHeaders) {
				String headerString = header.first + ": " + header.second;
				// Headers are stored under numbered keys in list order: http_header_0,
				// http_header_1 and so on.
				values.put("http_header_" + (index++), headerString);
			}
		}
		private void putIfNotNull(ContentValues contentValues, String key, Object value) {
			if (value != null) {
				contentValues.put(key, value.toString());
			}
		}
		/**
		 * Sets the destination to the given sub path of the base directory.
		 */
		private void setDestinationInSubPath(File baseDirectory, String subPath) {
			if (subPath == null) {
				throw new NullPointerException("subPath cannot be null");
			}
			destinationUri = Uri.fromFile(new File(baseDirectory, subPath));
		}
		/**
		 * Store in the music download directory under the given sub path.
		 */
		public DownloadRequest setDestinationInDownloadDir(Context context, String subPath, String type) {
			String baseDirectory = DownloadClient.getDownloadDir(context);
			setDestinationInSubPath(new File(baseDirectory), subPath);
			return this;
		}
		/**
		 * Set the title of this download, to be displayed in notifications (if
		 * enabled).
		 * 
		 * @return this object
		 */
		public DownloadRequest setTitle(CharSequence title) {
			this.title = title;
			return this;
		}
		ContentValues toContentValues(String packageName) {
			ContentValues values = new ContentValues();
			values.put("uri", uri.toString());
			values.put("is_public_api", true);
			values.put("notificationpackage", packageName);

			if (destinationUri != null) {
				// A destination set by the caller is sent with destination 4 plus the file URI as
				// hint; otherwise destination 0 is sent without a hint.
				values.put("destination", 4);
				Log.e("Util_", "=============mDestinationUri:" + destinationUri);
				values.put("hint", destinationUri.toString());
			} else {
				values.put("destination", 0);
			}

			if (!requestHeaders.isEmpty()) {
				putHeaders(values);
			}

			putIfNotNull(values, "title", title);
			putIfNotNull(values, "description", description);
			putIfNotNull(values, "mimetype", mimeType);

			// A visible request stores 0 and a hidden one stores 2.
			values.put("visibility", visible ? DownloadManager.Request.VISIBILITY_VISIBLE : DownloadManager.Request.VISIBILITY_HIDDEN);
			values.put("allowed_network_types", allowedNetworkTypes);
			values.put("allow_roaming", allowRoaming);
			values.put("is_visible_in_downloads_ui", isVisibleInDownloadsUi);
			values.put("no_integrity", 1);
			return values;
		}
	}
	private ContentResolver resolver;
	private String packageName;

	public static void setDownloadPath(String path) {
		SpeechManager.getInstance().setStringRemote("com.elvator.toolbox.music", path);
	}
	public DownloadClient(ContentResolver resolver, String packageName) {
		this.resolver = resolver;
		this.packageName = packageName;
		uri = DownloadContract.myDownloadsUri;
	}

	/**
	 * Request a download.
	 * 
	 * @param request the parameters specifying this download
	 * @return an ID for the download. This ID is used
	 *         to make future calls related to this download.
	 */
	public long enqueue(DownloadRequest request) {
		ContentValues values = request.toContentValues(packageName);
		// Inserts always target myDownloadsUri, even after setShowAll(true). The returned URI must
		// end in the numeric row id, or parseLong throws.
		String newUri = resolver.insert(DownloadContract.myDownloadsUri, values).getLastPathSegment();
		return Long.parseLong(newUri);
	}

	public void pause(long... ids) {
		ContentValues values = new ContentValues();
		values.put("control", 1);
		values.put("no_integrity", 1);
		resolver.update(uri, values, buildIdSelection(ids), idsToStrings(ids));
		// A waiting row has no thread to mark it paused (193), so it is marked here.
		values.put("status", 193);
		resolver.update(uri, values, buildIdSelection(ids) + " AND status = 190", idsToStrings(ids));
	}
	/**
	 * Queries the download manager about downloads that have been requested.
	 * 
	 * @param query parameters specifying filters for this query
	 * @return a Cursor over the result set of downloads
	 */
	public Cursor query(DownloadQuery query) {
		// The legacy names are requested here because DownloadCursor reads the underlying cursor
		// by those names.
		Cursor underlyingCursor = query.runQuery(resolver, legacyColumns, uri);
		if (underlyingCursor == null) {
			return null;
		}
		return new DownloadCursor(underlyingCursor, uri);
	}

	public int remove(long... ids) {
		if (ids == null || ids.length == 0) {
			// called with nothing to remove!
			throw new IllegalArgumentException("input param 'ids' can't be null");
		}
		return resolver.delete(uri, buildIdSelection(ids), idsToStrings(ids));
	}
	/**
	 * Removes the failed downloads of the given package.
	 * 
	 * @param pack the notification package
	 * @return the number of downloads actually removed
	 */
	public int removeFailedForPackage(String pack) {
		// The 400–599 range here matches isErrorStatus and the STATUS_FAILED query flag.
		String whereCluase = "status" + ">=?" + " AND " + "status" + "<?" + " AND " + "notificationpackage"
				+ "=?";
		String[] whereArgs = new String[] { Integer.toString(400), Integer.toString(600), pack };
		return resolver.delete(uri, whereCluase, whereArgs);
	}
	public int removeFinishedForPackage(String pack) {
		String whereCluase = "(" + "status" + "=?" + " OR " + "status" + "=?" + " OR " + "status" + "=?" + " OR "
				+ "status" + "=?" + " OR " + "status" + "=?" + " OR " + "status" + "=?" + ")" + " AND "
				+ "notificationpackage" + "=?";
		String[] whereArgs = new String[]{Integer.toString(190),
		Integer.toString(192),
		Integer.toString(193),
		Integer.toString(194),
		Integer.toString(195),
		Integer.toString(196),
		pack};
		return resolver.delete(uri, whereCluase, whereArgs);
	}
	public int removeSuccessfulForPackage(String pack) {
		String whereCluase = "status" + "=?" + " AND " + "notificationpackage" + "=?";
		String[] whereArgs = new String[] { Integer.toString(200), pack };
		return resolver.delete(uri, whereCluase, whereArgs);
	}


	public void restart(long... ids) {
		ContentValues values = new ContentValues();
		// Progress and the stored file path are reset, and status 190 makes mapStatus report
		// STATUS_PENDING again.
		values.put("current_bytes", 0);
		values.put("total_bytes", -1);
		values.putNull("_data");
		values.put("status", 190);
		resolver.update(uri, values, buildIdSelection(ids), idsToStrings(ids));
	}
	/**
	 * build WHERE clause for matching all of the IDs listed
	 */
	static String buildIdSelection(long[] ids) {
		StringBuilder selectionBuilder = new StringBuilder();

		selectionBuilder.append("(");
		// The ids [3, 7] give "(_id = ? OR _id = ? )"; each placeholder is filled from
		// idsToStrings in the same order.
		for (int i = 0; i < ids.length; ++i) {
			if (i > 0) {
				selectionBuilder.append("OR ");
			}
			selectionBuilder.append("_id").append(" = ? ");
		}
		selectionBuilder.append(")");

		return selectionBuilder.toString();
	}

	public void resume(long... ids) {
		ContentValues values = new ContentValues();
		values.put("status", 190);
		values.put("control", 0);
		resolver.update(uri, values, buildIdSelection(ids), idsToStrings(ids));
	}
	public void setShowAll(boolean isShow) {
		// The chosen URI applies to later query, pause, resume, restart and remove calls.
		if (isShow) {
			uri = DownloadContract.allDownloadsUri;
		} else {
			uri = DownloadContract.myDownloadsUri;
		}
	}
}
