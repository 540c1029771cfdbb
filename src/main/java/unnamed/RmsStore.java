/*
 * Keeps key-to-bytes data in two RecordStoreCache instances, one permanent and one temp. A
 * key-to-Integer index of the permanent cache is stored as record 1 of the "map" record store.
 * Each access opens the cache, performs one operation and closes it again. Permanent writes
 * rewrite that index, and any put may first empty the temp cache apart from two entries. The class
 * also serializes the user account, single strings and category lists with writeUTF/readUTF,
 * keeping the decoded user in a static field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RmsStore {
	private static RmsStore instance;
	private RecordStoreCache permanentCache;
	private RecordStoreCache tempCache;
	private RecordStore recordStore;
	private static UserAccount userInfo;

	/**
	 * Loads the saved index into the permanent cache. Any failure is swallowed, in which case
	 * `setIndex` is skipped, and the store is closed in every case.
	 */
	public RmsStore() {
		this.permanentCache = new RecordStoreCache("permanent");
		this.tempCache = new RecordStoreCache("temp");
		try {
			this.recordStore = RecordStore.openRecordStore("map", true);
			this.permanentCache.setIndex(readIndex());
		} catch (Exception e) {
		} finally {
			try {
				this.recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static RmsStore getInstance() {
		if (null == instance) {
			instance = new RmsStore();
		}
		return instance;
	}

	private RecordStoreCache cacheFor(boolean permanent) {
		if (permanent) {
			return this.permanentCache;
		}
		return this.tempCache;
	}

	/**
	 * Trims before writing so the new entry cannot be wiped by the trim; permanent writes then
	 * persist the index.
	 */
	public final void put(String key, byte[] data, boolean permanent) {
		RecordStoreCache recordStoreCache = cacheFor(permanent);

		recordStoreCache.open();

		trimCache(recordStoreCache);

		recordStoreCache.put(key, data);

		recordStoreCache.close();
		if (permanent)
			writeIndex();
	}

	public final byte[] get(String key, boolean permanent) {
		byte[] data = null;
		RecordStoreCache recordStoreCache = cacheFor(permanent);
		recordStoreCache.open();
		data = recordStoreCache.get(key);
		recordStoreCache.close();
		return data;
	}

	public final void remove(String key, boolean permanent) {
		RecordStoreCache recordStoreCache = cacheFor(permanent);
		recordStoreCache.open();
		recordStoreCache.remove(key);
		recordStoreCache.close();
		if (permanent)
			writeIndex();
	}

	/**
	 * Runs in bulk mode when last is not positive, or when first is not positive and the index
	 * holds fewer keys than the range. Bulk mode drops every key starting with keyRoot and, when
	 * keyExt is non-null, ending with it. Otherwise it removes keyRoot + (i*skipFactor+1) + keyExt
	 * for first ≤ i < last; root "ch", ext ".t", 2..4, factor 10 removes "ch21.t" and "ch31.t".
	 */
	public final void removeRange(String keyRoot, String keyExt, int first,
			int last, int skipFactor) {
		String key;
		Enumeration keys;
		this.tempCache.open();
		if ((last <= 0)
				|| ((first <= 0) && (this.tempCache.getIndex().size() < last
						- first))) {
			if ((keys = this.tempCache.getIndex().keys()) != null)
				while (keys.hasMoreElements()) {
					if (((key = (String) keys.nextElement()) != null)
							&& (key.startsWith(keyRoot))
							&& ((keyExt == null) || (key.endsWith(keyExt))))
						this.tempCache.remove(key);
				}
		} else {
			if (keyExt == null)
				keyExt = "";
			for (int i = first; i < last; i++) {
				this.tempCache.remove(new StringBuffer(keyRoot).append(
						i * skipFactor + 1).append(keyExt).toString());
			}
		}
		this.tempCache.close();
	}

	/**
	 * Same sequence as `put` for the permanent cache, but it stores through `update` and always
	 * rewrites the index.
	 */
	public final void putPermanent(String key, byte[] data, boolean flush) {
		RecordStoreCache recordStoreCache = cacheFor(true);

		recordStoreCache.open();

		trimCache(recordStoreCache);

		recordStoreCache.update(key, data);

		recordStoreCache.close();
		writeIndex();
	}

	/**
	 * Saves the index, then discards the whole temp cache.
	 */
	public final void flush() {
		writeIndex();
		this.tempCache.delete();
	}

	/**
	 * `decodeUser` reads the stored record only while no user is cached; later calls return that
	 * same object, so field changes on it are shared until `setUser` writes it.
	 */
	public final UserAccount getUser() {
		return decodeUser(get("user", true));
	}

	/**
	 * Null is ignored; otherwise the given object becomes the cached user and is written
	 * permanently.
	 */
	public final void setUser(UserAccount userInfo) {
		if (userInfo != null) {
			RmsStore.userInfo = userInfo;
			putPermanent("user", encodeUser(userInfo), true);
		}
	}

	/**
	 * Record 1 is a run of UTF key / int pairs read until the bytes run out. An empty store gets
	 * an empty record 1, so `writeIndex` can later `setRecord(1)`.
	 */
	private Hashtable readIndex() throws RecordStoreException, IOException {
		Hashtable hashtable = new Hashtable();
		ByteArrayInputStream bytesIn = null;

		DataInputStream dataIn = null;

		byte[] record = null;
		if (this.recordStore.getNumRecords() > 0) {
			if ((record = this.recordStore.getRecord(1)) != null) {
				bytesIn = new ByteArrayInputStream(record);
				dataIn = new DataInputStream(bytesIn);
				while (dataIn.available() > 0)
					hashtable.put(dataIn.readUTF(),
							new Integer(dataIn.readInt()));
				dataIn.close();
				bytesIn.close();
			}
		} else {
			this.recordStore.addRecord(null, 0, 0);
		}

		return hashtable;
	}

	/**
	 * Serializes the index in the pair format that `readIndex` expects and overwrites record 1.
	 * Errors are swallowed, and the store is closed in finally.
	 */
	private void writeIndex() {
		try {
			Hashtable hashtable = this.permanentCache.getIndex();

			ByteArrayOutputStream bytesOut = null;

			DataOutputStream dataOut = null;

			Enumeration keys = null;

			Object key = null;

			byte[] data = new byte[1];
			if (hashtable != null) {
				bytesOut = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(bytesOut);
				if ((keys = hashtable.keys()) != null)
					while (keys.hasMoreElements()) {
						key = keys.nextElement();
						dataOut.writeUTF((String) key);
						dataOut.writeInt(((Integer) hashtable.get(key))
								.intValue());
					}
				data = bytesOut.toByteArray();
				dataOut.close();
				bytesOut.close();
			}
			this.recordStore = RecordStore.openRecordStore("map", true);
			this.recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			try {
				this.recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// Empties the temp cache when it grows too large or free space runs low,
	// keeping only the bookmark and rank entries.
	private void trimCache(RecordStoreCache cache) {
		if (((cache.equals(this.tempCache)) && (cache.getSize() > 131072))
				|| (cache.getAvailableSize() < 8192)) {
			// A temp-cache caller already has the temp cache open, so it is opened here only for
			// the permanent cache and closed again only then. A temp caller gets it back open for
			// its own put.
			if (cache.equals(this.permanentCache)) {
				this.tempCache.open();
			}
			byte[] bookmark = this.tempCache.get("getSystemBookmark");
			byte[] rankMetadata = this.tempCache.get("getRankMetadata");
			this.tempCache.close();
			this.tempCache.delete();
			this.tempCache.open();
			this.tempCache.put("getSystemBookmark", bookmark);
			this.tempCache.put("getRankMetadata", rankMetadata);
			if (cache.equals(this.permanentCache))
				this.tempCache.close();
		}
	}

	/**
	 * Null is written as an empty string, so it decodes as "" rather than null.
	 */
	private static void writeString(DataOutputStream aDataOut, String aString)
			throws IOException {
		if (aString != null) {
			aDataOut.writeUTF(aString);
		} else {
			aDataOut.writeUTF("");
		}
	}

	/**
	 * Layout: token, session, autoLogin, the "vp1" marker, userId, pageId, row count, each row as
	 * [1] then [0], then updateType. The result is null if writing fails.
	 */
	private static byte[] encodeUser(UserAccount aUser) {
		byte[] data = null;
		if (aUser != null) {
			try {
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(bytesOut);
				writeString(dataOut, aUser.token);
				writeString(dataOut, aUser.session);
				dataOut.writeBoolean(aUser.autoLogin);
				writeString(dataOut, "vp1");
				writeString(dataOut, aUser.userId);
				writeString(dataOut, aUser.pageId);
				if (aUser.pageOptionList == null) {
					dataOut.writeInt(0);
				} else {
					int count = aUser.pageOptionList.length;
					dataOut.writeInt(count);
					for (int i = 0; i < count; i++) {
						writeString(dataOut, aUser.pageOptionList[i][1]);
						writeString(dataOut, aUser.pageOptionList[i][0]);
					}
				}
				writeString(dataOut, aUser.updateType);
				data = bytesOut.toByteArray();
				closeStreams(dataOut, bytesOut, null, null);
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * Option rows are read back as [1] then [0], mirroring `encodeUser`. updateType is read only
	 * if bytes remain. On a read error the partly filled user is still cached and returned.
	 */
	private static UserAccount decodeUser(byte[] aBuffer) {
		if (userInfo == null) {
			userInfo = new UserAccount();
			if (aBuffer != null) {
				try {
					ByteArrayInputStream bytesIn = new ByteArrayInputStream(
							aBuffer);
					DataInputStream dataIn = new DataInputStream(bytesIn);
					userInfo.token = dataIn.readUTF();
					userInfo.session = dataIn.readUTF();
					userInfo.autoLogin = dataIn.readBoolean();
					String str;
					// Records without the "vp1" marker hold the user id in its place.
					if ("vp1".equals(str = dataIn.readUTF())) {
						userInfo.userId = dataIn.readUTF();
						userInfo.pageId = dataIn.readUTF();
						int count = dataIn.readInt();
						userInfo.pageOptionList = new String[count][2];
						for (int i = 0; i < count; i++) {
							userInfo.pageOptionList[i][1] = dataIn.readUTF();
							userInfo.pageOptionList[i][0] = dataIn.readUTF();
						}
					} else {
						userInfo.userId = str;
					}
					if (dataIn.available() > 0) {
						userInfo.updateType = dataIn.readUTF();
					}
					closeStreams(null, null, dataIn, bytesIn);
				} catch (Exception e) {
				}
			}
		}
		return userInfo;
	}

	/**
	 * writeUTF prefixes a two-byte length, so "ab" encodes to 4 bytes. Null input or failure gives
	 * null.
	 */
	public static byte[] encodeString(String aString) {
		byte[] data = null;
		if (aString != null) {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			try {
				dataOut.writeUTF(aString);
				data = bytesOut.toByteArray();
				closeStreams(dataOut, bytesOut, null, null);
			} catch (Exception e) {
			}
		}
		return data;
	}

	public static String decodeString(byte[] aBuffer) {
		String str = null;
		if (aBuffer != null) {
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(aBuffer);
			DataInputStream dataIn = new DataInputStream(bytesIn);
			try {
				str = dataIn.readUTF();
				closeStreams(null, null, dataIn, bytesIn);
			} catch (Exception e) {
			}
		}
		return str;
	}

	/**
	 * Writes the count, then each entry as the "cat" marker followed by first, second and third
	 * (nulls become "").
	 */
	public static byte[] encodeCategories(Vector aList) {
		byte[] data = null;
		if (aList != null) {
			int size = aList.size();
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			TextTriple category;
			try {
				dataOut.writeInt(size);
				for (int k = 0; k < size; k++) {
					category = (TextTriple) aList.elementAt(k);
					writeString(dataOut, "cat");
					writeString(dataOut, category.first);
					writeString(dataOut, category.second);
					writeString(dataOut, category.third);
				}

				data = bytesOut.toByteArray();
				closeStreams(dataOut, bytesOut, null, null);
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * On a read error the entries decoded so far are returned; null input gives an empty vector.
	 */
	public static Vector decodeCategories(byte[] aBuffer) {
		Vector categories = new Vector();
		if (aBuffer != null) {
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(aBuffer);
			DataInputStream dataIn = new DataInputStream(bytesIn);
			TextTriple category = null;
			int i = 0;
			try {
				int count = dataIn.readInt();
				for (i = 0; i < count; i++) {
					category = new TextTriple();
					String str;
					// Entries without the "cat" marker hold only two fields.
					if ("cat".equals(str = dataIn.readUTF())) {
						category.first = dataIn.readUTF();
						category.second = dataIn.readUTF();
						category.third = dataIn.readUTF();
					} else {
						category.first = str;
						category.second = dataIn.readUTF();
					}
					categories.addElement(category);
				}
				closeStreams(null, null, dataIn, bytesIn);
			} catch (Exception e) {
			}
		}
		return categories;
	}

	/**
	 * Closes only the streams passed as non-null, output pair first.
	 */
	private static void closeStreams(DataOutputStream aDataOut,
			ByteArrayOutputStream aBytesOut, DataInputStream aDataIn,
			ByteArrayInputStream aBytesIn) throws IOException {
		if (aDataOut != null)
			aDataOut.close();
		if (aBytesOut != null)
			aBytesOut.close();
		if (aDataIn != null)
			aDataIn.close();
		if (aBytesIn != null)
			aBytesIn.close();
	}
}
