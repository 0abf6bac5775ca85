package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.CachedStripImage;
import unnamed.Storage;

/**
 * This class associates a *finite* set of strings with
 * a *finite* set of emoticon pack sources. It should
 * exist on a per <code>ClientInfo</code> basis, while
 * images should be makd shareable as they always come
 * from emoticon images stored locally.
 */
public final class EmoticonRegistry {

	/**
	 * Shared by all registries: one EmoticonSource per source name, and one EmoticonImage per code
	 * across all packs.
	 */
	private final static Hashtable sources;

	private final static Hashtable emoticonsByCode;

	static {
		sources = new Hashtable();
		
		emoticonsByCode = new Hashtable();
	}
	
	// perf opt by storing last used emo/image
	// currently max. loaded image is 1
	private static LazyImage lastEmoticon;
	
	private Hashtable entries;

	private Vector codes;

	private Vector usedSources;

	private static TaskQueue loader;

	private final ClientInfo owner;

	private EmoticonRegistry(ClientInfo owner) {
		entries = new Hashtable();
		codes = new Vector();
		usedSources = new Vector();

		if (loader == null) {
			loader = TaskQueue.getInstance();
		}

		this.owner = owner;
	}

	/**
	 * Returns the registry of the given user, creating it if needed.
	 * A null owner stands for the general user.
	 */
	public final static EmoticonRegistry forOwner(ClientInfo owner) {
		if (owner == null) {
			owner = ClientInfo.OTHER;
		}

		if (owner.getEmoticonRegistry() == null) {
			owner.setEmoticonRegistry(new EmoticonRegistry(owner));
		}

		return owner.getEmoticonRegistry();
	}

	/**
	 * Only the last requested emoticon is kept loaded. Asking for a different code releases the
	 * previous one. An unknown code yields null.
	 */
	public final static Image getEmoticonImage(String code) {
		if(lastEmoticon!=null && lastEmoticon==emoticonsByCode.get(code))
			return lastEmoticon.getImage();
		else {
			if(lastEmoticon!=null)
				lastEmoticon.releaseImage();
			lastEmoticon = (LazyImage) emoticonsByCode.get(code);
			if(lastEmoticon !=null) {
				return lastEmoticon.getImage();
			}
		}
		
		return null;
	}

	/**
	 * Gives the name of the owner's pack, or null when that pack is installed already.
	 */
	public final static String ownerName(ClientInfo owner) {
		String name = owner.getId();
		if (MessengerApp.getInstance().getOptions().containsEmoPack(name)) {
			name = null;
		}
		return name;
	}

	public final Vector getCodes() {
		return codes;
	}

	public final Vector getSources() {
		return usedSources;
	}

	public final CachedStripImage getSource(Object code) {
		return (CachedStripImage) entries.get(code);
	}

	/**
	 * Null or empty codes and sources are ignored. A source goes into usedSources only when it
	 * stores its first code for this owner.
	 */
	private void register(String code, String source) {
		if (code == null || source == null || code.length() == 0 || source.length() == 0) {
			return;
		}

		// fill in entry map
		CachedStripImage image = (CachedStripImage) sources.get(source);
		if (image == null) {
			image = new CachedStripImage(source);
			sources.put(source, image);
		}

		if (image.setCodeOnce(owner, code)) {
			// add to used sources
			usedSources.addElement(image);
		}

		// fill in code vector
		if (entries.put(code, image) == null) {
			int probe = 0;
			int low = 0;
			int range = 0;
			int length = code.length();
			// binary insert, longest codes first
			if (codes.size() != 0) {

				range = codes.size();
				probe = range/2;
				do {
					// smallest possible
					if (probe == 0) {
						// Near the front the new code goes before the first one only if it is
						// longer. Otherwise it goes right after it.
						int first = ((String)codes.elementAt(0)).length();
						// not longer than first element, add after
						if (first >= length) {
							probe++;
						}
						break;
					}

					// can't be skinnier than this
					if (probe == low) {
						probe++;
						break;
					}

					int probeLength = ((String)codes.elementAt(probe)).length();

					// matching element, insert here
					if (probeLength == length) {
						break;
					}

					if (probeLength > length) {
						low = probe;
					}
					else {
						range = probe;
					}

					// Lengths [4,3,2] with a new code of length 3: probe 1 matches, and the vector
					// becomes [4,3,3,2].
					probe = (range + low)/2;
				} while(true);
				codes.insertElementAt(code, probe);
			}
			else {
				codes.addElement(code);
			}
		}
	}

	/**
	 * Queues the given source for loading into the <code>TaskQueue</code>.
	 */
	public final static void enqueueLoad(CachedStripImage source) {
		if (loader != null) {
			loader.enqueue(source);
		}
	}

	/**
	 * Loads in a specific pack from either a stored
	 * data pile or from a local resource, and registers
	 * its codes and images.
	 */
	public final static void loadPack(String source, boolean stored) {
		// Format: UTF fingerprint, UTF theme, int textCount, int binCount, textCount records of
		// (owner, code, source), then binCount records of (code, int length, bytes). progress
		// counts bytes read; each UTF string costs a 2-byte length plus its bytes.
		InputStream local = null;

		int progress = 0;

		try {
			if (stored) {
				byte[] data = Storage.read(source);
				if (data != null) {
					local = new ByteArrayInputStream(data);
				}
			} else
				local = AppMIDlet.getInstance().getClass().getResourceAsStream(source);
			if (local != null) {
				DataInputStream dis = new DataInputStream(local);
				String fingerprint = dis.readUTF();

				// reading in compiled fingerprint
				progress += 2 + fingerprint.getBytes("UTF-8").length;

				// A pack with another fingerprint is closed and nothing is registered.
				if (fingerprint.compareTo("ralneRexEmoticonPack") != 0) {
					if (local != null) {
						try {
							local.close();
						} catch (IOException e){
							//do nothing
						}
						local = null;
					}
					return;
				}

				// reading in icon theme name, discard
				String theme = dis.readUTF();
				progress += 2 + theme.getBytes("UTF-8").length;

				// reading in number of textual *outs
				int textCount = dis.readInt();
				progress += 4;

				// reading in number of binary outs
				int binCount = dis.readInt();
				progress += 4;

				// reading in text outs
				for (int i = 0; i < textCount; i++) {
					// reading in reference to owner
					String ownerUin = dis.readUTF();
					progress += 2 + ownerUin.getBytes("UTF-8").length;

					// reading in chat code
					String code = dis.readUTF();
					progress += 2 + code.getBytes("UTF-8").length;

					// reading in source associaton
					String src = dis.readUTF();
					progress += 2 + src.getBytes("UTF-8").length;

					// 1st looks for the ClientInfo, and if his
					// ownership is not valid, then check if it
					// belongs to generalities (Group chat)
					ClientInfo owner =
						ClientInfo.forName(ownerUin);
					// loading iff this pack is known by the local
					// client or, if not, classed as a general-purpose
					// UCI (which may or may not condradict current
					// local configurations)
					if (owner != ClientInfo.OTHER ||
						ownerUin.equals("GENERAL")) {
						// register each in its own space
						forOwner(owner).
							register(code, src);
					}
				}

				// reading in binary outs
				for (int i = 0; i < binCount; i++) {
					// Offset of this record's code within the pack. It is kept so the image can be
					// read again from the same data later.
					int chunkStart = progress;
					String emoCode = dis.readUTF();
					progress += 2 + emoCode.getBytes("UTF-8").length;

					// read in binary data length
					int binLen = dis.readInt();
					progress += 4;

					// read in binary data
					if (binLen < 0) {
						throw new IOException();
					}
					byte[] dummy;
					// Image bytes are skipped in chunks of at most 1024. A length of 3000 is read
					// as 1024, 1024 and 952 or in smaller reads. A negative length or an early end
					// stops the load.
					dummy = new byte[Math.min(binLen, 1024)];
					while (binLen > 0) {
						int count = dis.read(dummy, 0, Math.min(binLen, dummy.length));
						if (count < 0) {
							throw new EOFException();
						}
						progress += count;
						binLen -= count;
					}

					// register emoticon here
					LazyImage entry = new LazyImage(source, stored, chunkStart);
					emoticonsByCode.put(emoCode, entry);
				}
			}
		} catch (IOException e) {
			// do nothing
		} finally {
			if (local != null) {
				try {
					local.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Puts one space on each side of every matched code and trims the result. Example: "hi:)there"
	 * with code ":)" gives "hi :) there". A null txt throws.
	 */
	public final String parseText(String txt) {

		StringBuffer ret = new StringBuffer();
		int idx = 0;
		boolean isEmote = false;
		while (idx < txt.length()) {
			if (txt.charAt(idx) == ' ') {
				isEmote = false;
			}
			else {
				isEmote = false;
				for (int i = 0; i < codes.size(); i++) {
					String code = (String)codes.elementAt(i);
					if (txt.startsWith(code, idx)) {
						isEmote = true;
						if(ret.length()>0 && ret.charAt(ret.length() - 1)!=' ')
							ret.append(' ');
						ret.append(code);
						idx += code.length();
						if(idx<txt.length() && txt.charAt(idx)!=' ') {
							ret.append(' ');
						}
						break;
					}
				}
			}

			if (!isEmote) {
				ret.append(txt.charAt(idx++));
			}
		}
		
		return ret.toString().trim();
	}

}
