/*
 * Part of the stand-in for the router device: its disk, which is a local folder here.
 */
package stub.router;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The router's disk: the file and disk calls on a local folder. Device paths ("/a/b") name
 * files under that folder; names starting with a dot are the router's own and are not listed.
 */
class StandInDisk {

	// the category folders of a formatted disk, dirtype 3 to 6 in this order
	private static final String[] FOLDERS = {
			"/My Documents", "/My Audios", "/My Videos", "/My Pictures"
	};

	// category, then its extensions
	private static final String[] CATEGORIES = {
			"video", " mp4 wmv mpeg m4v 3gp 3gpp 3g2 3gpp2 asf flv mkv mov ",
			"audio", " mp3 wma wav mid amr ",
			"image", " jpg jpeg gif png bmp wbmp ",
			"doc", " txt log xml ini lrc html doc docx ppt pptx pdf xls xlsx "
	};

	private final File mRoot;
	private final ObjectMapper mMapper;
	// a disk that was never formatted (disk_stat type 0) until format runs
	private boolean mNew;

	StandInDisk(File root, ObjectMapper mapper) {
		mRoot = root.toPath().toAbsolutePath().normalize().toFile();
		mMapper = mapper;
		makeFolders();
	}

	private void makeFolders() {
		for (String folder : FOLDERS) {
			file(folder).mkdirs();
		}
	}

	void setNew(boolean isNew) {
		mNew = isNew;
	}

	/**
	 * The file a device path names: "/a/b", "/a/b/", "/" and "" all work.
	 */
	File file(String path) {
		return mRoot.toPath().resolve("." + path).normalize().toFile();
	}

	/**
	 * The device path of a file on the disk, without a trailing slash.
	 */
	String path(File file) {
		return file.getPath().substring(mRoot.getPath().length()).replace(File.separatorChar, '/');
	}

	/**
	 * One file entry as the app reads it (CommonFileInfo).
	 */
	ObjectNode entry(File file) throws IOException {
		String path = path(file);
		boolean isDir = file.isDirectory();
		String category = isDir ? "" : category(file.getName());
		BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
		ObjectNode entry = mMapper.createObjectNode();
		// the inode, so a file keeps its id when renamed
		entry.put("fid", (Long) Files.getAttribute(file.toPath(), "unix:ino"));
		entry.put("size", isDir ? 0 : attrs.size());
		entry.put("mtime", attrs.lastModifiedTime().to(TimeUnit.SECONDS));
		entry.put("ctime", attrs.creationTime().to(TimeUnit.SECONDS));
		entry.put("md5", isDir ? "" : md5(file));
		entry.put("path", path);
		// an image is its own thumbnail, fetched through download
		entry.put("thumbnail", "image".equals(category) ? path : "");
		entry.put("mimetype", isDir ? "" : mimetype(file));
		entry.put("category", category);
		// a media file's length needs its decoder, which the stand-in does not have
		entry.put("duration", 0);
		entry.put("dirtype", isDir ? dirtype(path) : 0);
		return entry;
	}

	private static int dirtype(String path) {
		for (int i = 0; i < FOLDERS.length; i++) {
			if (FOLDERS[i].equals(path)) {
				return i + 3;
			}
		}
		return 1;
	}

	static String category(String name) {
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		for (int i = 0; i < CATEGORIES.length; i += 2) {
			if (CATEGORIES[i + 1].contains(" " + ext + " ")) {
				return CATEGORIES[i];
			}
		}
		return "other";
	}

	static String mimetype(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type == null ? "application/octet-stream" : type;
	}

	static String md5(File file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// read in pieces, so a file of any size is hashed
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[1 << 16];
				for (int n; (n = in.read(buffer)) > 0;) {
					digest.update(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static List<File> children(File dir) {
		List<File> children = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.getName().startsWith(".")) {
					children.add(file);
				}
			}
		}
		return children;
	}

	/**
	 * Every file and folder under dir, at any depth.
	 */
	private static void walk(File dir, List<File> out) {
		for (File file : children(dir)) {
			out.add(file);
			if (file.isDirectory()) {
				walk(file, out);
			}
		}
	}

	private ArrayNode entries(List<File> files) throws IOException {
		ArrayNode entries = mMapper.createArrayNode();
		for (File file : files) {
			entries.add(entry(file));
		}
		return entries;
	}

	/**
	 * The files of one category anywhere on the disk, newest first.
	 */
	List<File> files(String category) {
		List<File> all = new ArrayList<File>();
		walk(mRoot, all);
		List<File> files = new ArrayList<File>();
		for (File file : all) {
			if (file.isFile() && category.equals(category(file.getName()))) {
				files.add(file);
			}
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return files;
	}

	/**
	 * list: one folder, folders first, then by name.
	 */
	JsonNode list(String path) throws IOException, RouterStandIn.RpcError {
		File dir = file(path);
		if (!dir.isDirectory()) {
			throw new RouterStandIn.RpcError(-32602, "no such folder: " + path);
		}
		List<File> files = children(dir);
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		return entries(files);
	}

	JsonNode createDir(String path) throws IOException, RouterStandIn.RpcError {
		File dir = file(path);
		if (!dir.mkdir()) {
			throw new RouterStandIn.RpcError(-32602, "cannot create " + path);
		}
		return entry(dir);
	}

	/**
	 * move and rename: each {currentPath, from, to} moves "from" into the folder "to", or renames
	 * it to "to" when no such folder exists. The first failure stops it with the error N, the
	 * failed entry's index + 1, as the app reads it.
	 */
	JsonNode move(JsonNode moves) throws RouterStandIn.RpcError {
		for (int i = 0; i < moves.size(); i++) {
			File from = file(moves.get(i).path("from").asText());
			File to = file(moves.get(i).path("to").asText());
			if (to.isDirectory()) {
				to = new File(to, from.getName());
			}
			if (!from.exists() || to.exists() || !from.renameTo(to)) {
				throw new RouterStandIn.RpcError(i + 1);
			}
		}
		return BooleanNode.TRUE;
	}

	/**
	 * delete: files and whole folders, with the same failure error as move.
	 */
	JsonNode delete(JsonNode paths) throws RouterStandIn.RpcError {
		for (int i = 0; i < paths.size(); i++) {
			if (!deleteAll(file(paths.get(i).asText()))) {
				throw new RouterStandIn.RpcError(i + 1);
			}
		}
		return BooleanNode.TRUE;
	}

	private static boolean deleteAll(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteAll(child);
			}
		}
		return file.delete();
	}

	/**
	 * search: files and folders anywhere whose name holds the keyword, in any case.
	 */
	JsonNode search(String keyword) throws IOException {
		List<File> all = new ArrayList<File>();
		walk(mRoot, all);
		List<File> found = new ArrayList<File>();
		for (File file : all) {
			if (file.getName().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) {
				found.add(file);
			}
		}
		return entries(found);
	}

	/**
	 * categorize: the files of one category, newest first, from offset, at most limit of them.
	 */
	JsonNode categorize(String category, int offset, int limit) throws IOException {
		List<File> files = files(category);
		ArrayNode entries = mMapper.createArrayNode();
		for (int i = offset; i < files.size() && i < offset + limit; i++) {
			ObjectNode entry = entry(files.get(i));
			// audio also carries its artist, which the stand-in does not read from the file
			if ("audio".equals(category)) {
				entry.put("artist", "");
			}
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * disk_stat: the folder as one formatted disk (type 1, or 0 while new) with its file store's
	 * real sizes; without the folder there is no disk.
	 */
	JsonNode diskStat() throws IOException {
		ArrayNode disks = mMapper.createArrayNode();
		if (mRoot.isDirectory()) {
			FileStore store = Files.getFileStore(mRoot.toPath());
			ObjectNode disk = disks.addObject();
			disk.put("name", "sda1");
			disk.put("type", mNew ? 0 : 1);
			disk.put("total", store.getTotalSpace());
			disk.put("used", store.getTotalSpace() - store.getUnallocatedSpace());
		}
		return disks;
	}

	/**
	 * format: empties the disk and makes its category folders again; 1 no disk, 2 done,
	 * 3 failed.
	 */
	int format() {
		if (!mRoot.isDirectory()) {
			return 1;
		}
		boolean done = true;
		for (File file : mRoot.listFiles()) {
			if (!deleteAll(file)) {
				done = false;
			}
		}
		makeFolders();
		mNew = false;
		return done ? 2 : 3;
	}
}
