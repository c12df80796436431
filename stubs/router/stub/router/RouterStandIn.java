/*
 * Stand-in for the router device (the home router with its disk), which this machine does not
 * have: a small JSON-RPC 2.0 server over HTTP on 127.0.0.1, answering the app from real state.
 */
package stub.router;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The router: JSON-RPC under /api/v1/&lt;area&gt;, /api/v1/download and /api/v1/upload, each also
 * under the tunnel's "/app" prefix. Every call but login and WIFI.isInitial needs ?token= from a
 * login. Settings, stations, events, photo tags and logs live in memory; the disk is a folder.
 */
public class RouterStandIn {

	private static final String JSON = "application/json; charset=utf-8";
	private static final int LOG_PAGE = 20;
	private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-");
	private static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final ObjectMapper mMapper = new ObjectMapper();
	private final StandInDisk mDisk;
	private final StandInAlbum mAlbum;
	private HttpServer mServer;
	private ExecutorService mExecutor;

	private String mDeviceId = "hc0001";
	private boolean mInitial = true;
	private String mPassword;
	private final Set<String> mTokens = new HashSet<String>();
	private String mCurVersion = "1.0.0";
	private String mVersion = "1.1.0";
	private String mDescription = "Faster transfers";
	// band ("2G", "5G") -> {ssid, encryption, key, hidden, enabled}
	private final Map<String, ObjectNode> mWifi = new LinkedHashMap<String, ObjectNode>();
	private ObjectNode mGuest;
	private String mWanProtocol;
	private ObjectNode mPppoe;
	private ObjectNode mStatic;
	private String mLanIp;
	private final Map<String, Station> mStations = new LinkedHashMap<String, Station>();
	private final Set<String> mBlackList = new LinkedHashSet<String>();
	private final Map<String, String> mNames = new HashMap<String, String>();
	private final List<String> mEvents = new ArrayList<String>();
	private final List<ObjectNode> mLogs = new ArrayList<ObjectNode>();
	// bytes taken in and sent out, and where the last traffic reading left them
	private long mRxBytes;
	private long mTxBytes;
	private long mRateRx;
	private long mRateTx;
	private long mRateTime = System.currentTimeMillis();
	// bytes a second a download or upload may move, 0 for no limit
	private volatile long mLinkRate;

	/**
	 * A device on the router's Wi-Fi.
	 */
	private static class Station {
		String mMac;
		String mHost;
		String mIp;
		String mBand;
		long mRxRate;
		long mTxRate;
		long mSince = System.currentTimeMillis();
	}

	/**
	 * A JSON-RPC error; mError is the reply's "error" value.
	 */
	static class RpcError extends Exception {
		final JsonNode mError;

		RpcError(int code, String message) {
			mError = JsonNodeFactory.instance.objectNode().put("code", code).put("message", message);
		}

		/**
		 * The bare number move and delete answer with: the failed entry's index + 1.
		 */
		RpcError(int index) {
			// JSON-RPC 2.0 requires the error to be an object with code and message. This bare
			// number is not one.
			mError = IntNode.valueOf(index);
		}
	}

	/**
	 * @param disk the folder that is the router's disk
	 */
	public RouterStandIn(File disk) {
		mDisk = new StandInDisk(disk, mMapper);
		mAlbum = new StandInAlbum(mDisk, mMapper);
		defaults();
	}

	/**
	 * Factory settings, which WIFI.Reset goes back to.
	 */
	private void defaults() {
		mPassword = "admin";
		mTokens.clear();
		mWifi.put("2G", band("HomeCloud_2G"));
		mWifi.put("5G", band("HomeCloud_5G"));
		mGuest = mMapper.createObjectNode().put("enabled", false).put("ssid", "HomeCloud_Guest")
				.put("encryption", "none").put("key", "none").put("timeout", 0);
		mWanProtocol = "dhcp";
		mPppoe = mMapper.createObjectNode().put("username", "").put("password", "").put("demand", "");
		mStatic = mMapper.createObjectNode().put("ip", "").put("netmask", "").put("gateway", "")
				.put("dns", "");
		mLanIp = "192.168.1.1";
		mBlackList.clear();
		mNames.clear();
	}

	private ObjectNode band(String ssid) {
		return mMapper.createObjectNode().put("ssid", ssid).put("encryption", "WPA2PSK+AES")
				.put("key", "12345678").put("hidden", false).put("enabled", true);
	}

	/**
	 * Starts on port 80, where the app finds its gateway.
	 */
	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		// the app fetches many thumbnails at once
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdown();
	}

	/**
	 * true: the router has been set up (WIFI.isInitial answers isinitial true); false starts the
	 * app's set-up wizard.
	 */
	public synchronized void setInitial(boolean initial) {
		mInitial = initial;
	}

	/**
	 * true: the disk reads as new (disk_stat type 0) until it is formatted.
	 */
	public synchronized void setNewDisk(boolean isNew) {
		mDisk.setNew(isNew);
	}

	public synchronized void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	/**
	 * The LAN (gateway) address WIFI.setLanIpAddr set.
	 */
	public synchronized String getLanIp() {
		return mLanIp;
	}

	/**
	 * A slow link: downloads and uploads move at most this many bytes a second (0 for no limit),
	 * so a transfer can be paused midway.
	 */
	public void setLinkRate(long bytesPerSecond) {
		mLinkRate = bytesPerSecond;
	}

	private void slowLink(int count) {
		// read once: a test may set it to 0 between a check and a division
		long rate = mLinkRate;
		if (rate > 0) {
			try {
				Thread.sleep(count * 1000L / rate);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * A device joins the Wi-Fi (band "2G" or "5G", rates in Mb/s); that is also a Wi-Fi event.
	 */
	public synchronized void addStation(String mac, String host, String ip, String band,
			long rxRate, long txRate) {
		Station station = new Station();
		station.mMac = mac;
		station.mHost = host;
		station.mIp = ip;
		station.mBand = band;
		station.mRxRate = rxRate;
		station.mTxRate = txRate;
		mStations.put(mac, station);
		mEvents.add(mac);
	}

	/**
	 * A face crop (an image file on the disk, e.g. under a hidden "/.faces/") found in the image
	 * at imagePath, given to nobody yet.
	 */
	public synchronized void addFace(String cropPath, String imagePath) throws IOException {
		mAlbum.addFace(cropPath, imagePath);
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			// the tunnel reaches the router under "/app"
			if (path.startsWith("/app/")) {
				path = path.substring(4);
			}
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if ("/api/v1/download".equals(path)) {
				download(exchange, query);
			} else if ("/api/v1/upload".equals(path)) {
				upload(exchange, query);
			} else if (path.startsWith("/api/v1/")) {
				rpc(exchange, query.get("token"));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static String client(HttpExchange exchange) {
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}

	private synchronized boolean hasToken(String token) {
		return mTokens.contains(token);
	}

	private synchronized void traffic(long rx, long tx) {
		mRxBytes += rx;
		mTxBytes += tx;
	}

	/**
	 * Keeps a log line: type 0 upload, 1 download, 2 login (the app lists only 0 and 1).
	 */
	private synchronized void record(String host, int type, String path, long size) {
		ObjectNode log = mMapper.createObjectNode();
		log.put("host", host);
		log.put("type", type);
		log.put("filename", path.substring(path.lastIndexOf('/') + 1));
		log.put("filepath", path);
		log.put("filesize", size);
		log.put("reporttime", System.currentTimeMillis() / 1000);
		mLogs.add(log);
	}

	private void rpc(HttpExchange exchange, String token) throws IOException {
		JsonNode request = mMapper.readTree(exchange.getRequestBody());
		ObjectNode reply = mMapper.createObjectNode();
		reply.put("jsonrpc", "2.0");
		try {
			reply.set("result", call(request.path("method").asText(), request.path("params"), token,
					client(exchange)));
		} catch (RpcError e) {
			reply.set("error", e.mError);
		}
		// A request without an id, which JSON-RPC 2.0 calls a notification, still gets a reply
		// here with a null id. The standard sends no reply.
		reply.set("id", request.get("id"));
		send(exchange, 200, JSON, mMapper.writeValueAsBytes(reply));
	}

	private synchronized JsonNode call(String method, JsonNode params, String token, String client)
			throws RpcError, IOException {
		// only login and the set-up state are open before a login
		if (!"login".equals(method) && !"WIFI.isInitial".equals(method) && !mTokens.contains(token)) {
			throw new RpcError(2001, "invalid token");
		}
		switch (method) {
		case "login":
			return TextNode.valueOf(login(params.path(0).asText(), params.path(1).asText(), client));
		case "passwd":
			// new password first, then the old one
			if (!mPassword.equals(params.path(1).asText())) {
				return BooleanNode.FALSE;
			}
			mPassword = params.path(0).asText();
			return BooleanNode.TRUE;
		case "WIFI.isInitial":
			return mMapper.createObjectNode().put("deviceid", mDeviceId).put("isinitial", mInitial);
		case "WIFI.setInitialized":
			mInitial = "1".equals(params.path(0).asText());
			return BooleanNode.TRUE;
		case "WIFI.getWiFiInfo":
			return wifiInfo(params.path(0).asText());
		case "WIFI.setWiFiInfo":
			return setWifiInfo(params);
		case "WIFI.enableWiFiInfo":
			return enableWifi(params.path(0).asText());
		case "WIFI.getSignalQuality":
			// the stand-in's radio is perfect while the band is on
			return mMapper.createObjectNode().put("signal_quality",
					wifi(params.path(0).asText()).path("enabled").asBoolean() ? 100 : 0);
		case "WIFI.getAssocList":
			return stations(params.path(0).asText());
		case "WIFI.addBlackList":
			mBlackList.add(params.path(0).asText());
			return BooleanNode.TRUE;
		case "WIFI.getBlackList":
			return blackList();
		case "WIFI.deleteBlackList":
			return BooleanNode.valueOf(mBlackList.remove(params.path(0).asText()));
		case "WIFI.setMacName":
			mNames.put(params.path(0).asText(), params.path(1).asText());
			return BooleanNode.TRUE;
		case "WIFI.getGuestMode":
			ObjectNode guest = mGuest.deepCopy();
			return guest.put("encryption", open(guest.path("encryption").asText()));
		case "WIFI.setGuestMode":
			return setGuestMode(params);
		case "WIFI.setLanIpAddr":
			mLanIp = params.path(0).asText();
			return BooleanNode.TRUE;
		case "WIFI.Reset":
			defaults();
			mInitial = false;
			return BooleanNode.TRUE;
		case "SYS.Reboot":
			// a restart ends every session
			mTokens.clear();
			return BooleanNode.TRUE;
		case "WAN.getConnectInfo":
			return wanInfo();
		case "WAN.setConnectInfo":
			return setWanInfo(params);
		case "WAN.setOnDemandMode":
			mPppoe.put("demand", params.path(0).asText());
			return BooleanNode.TRUE;
		case "WAN.getIfaceBaseInfo":
			return ifaceInfo().retain(names(params));
		case "WAN.getTrafficInfo":
			return trafficInfo().retain(names(params));
		case "wifievent":
			ArrayNode events = mMapper.createArrayNode();
			for (String event : mEvents) {
				events.add(event);
			}
			mEvents.clear();
			return events;
		case "FIRMWARE.version":
			return mMapper.createObjectNode().put("update", !mCurVersion.equals(mVersion))
					.put("curversion", mCurVersion).put("version", mVersion)
					.put("description", mDescription);
		case "FIRMWARE.update":
			mCurVersion = mVersion;
			return BooleanNode.TRUE;
		case "getlog":
			return logPage(params.path(0).asInt());
		case "disk_stat":
			return mDisk.diskStat();
		case "format":
			return IntNode.valueOf(mDisk.format());
		case "list":
			return mDisk.list(params.path(0).asText());
		case "createDir":
			return mDisk.createDir(params.path(0).asText());
		case "move":
			return mDisk.move(params);
		case "delete":
			return mDisk.delete(params);
		case "search":
			return mDisk.search(params.path(0).asText());
		case "categorize":
			return mDisk.categorize(params.path(0).asText(), params.path(1).asInt(), params.path(2).asInt());
		case "ALBUM.getAllFaceTags":
			return mAlbum.people();
		case "ALBUM.getNoneRecognizedAvatar":
			return mAlbum.faces();
		case "ALBUM.getNoneRecognizedImages":
			return mAlbum.imagesWithFaces();
		case "ALBUM.getUnclassifiedImages":
			return mAlbum.unclassifiedImages();
		case "ALBUM.getImagesByTag":
			return mAlbum.imagesByTag(params);
		case "PHOTOINDEX.createFaceTag":
			return IntNode.valueOf(mAlbum.createPerson(params.path(0).asText()));
		case "PHOTOINDEX.deleteFaceTag":
			return BooleanNode.valueOf(mAlbum.deletePerson(params.path(0).asInt()));
		case "PHOTOINDEX.addSampleToTag":
			return mAlbum.giveFace(params.path(0).asInt(), params.path(1).asText());
		case "PHOTOINDEX.moveImageToTag":
			return BooleanNode.valueOf(mAlbum.moveImages(params.path(0), params.path(1).asInt(),
					params.path(2).asInt()));
		default:
			throw new RpcError(-32601, "method not found: " + method);
		}
	}

	private String login(String username, String password, String client) throws RpcError {
		if (!"admin".equals(username) || !mPassword.equals(password)) {
			throw new RpcError(2003, "invalid username or password");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.add(token);
		record(client, 2, "/", 0);
		return token;
	}

	/**
	 * The app writes "none" for an open network and reads it back as "open".
	 */
	private static String open(String encryption) {
		return "none".equals(encryption) ? "open" : encryption;
	}

	private ObjectNode wifi(String band) throws RpcError {
		ObjectNode wifi = mWifi.get(band);
		if (wifi == null) {
			throw new RpcError(-32602, "no such band: " + band);
		}
		return wifi;
	}

	private JsonNode wifiInfo(String band) throws RpcError {
		ObjectNode info = wifi(band).deepCopy();
		info.remove("enabled");
		return info.put("encryption", open(info.path("encryption").asText()));
	}

	/**
	 * WIFI.setWiFiInfo(band, enable, ssid, hidden, encryption, key)
	 */
	private JsonNode setWifiInfo(JsonNode params) throws RpcError {
		ObjectNode wifi = wifi(params.path(0).asText());
		wifi.put("enabled", params.path(1).asBoolean());
		wifi.put("ssid", params.path(2).asText());
		wifi.put("hidden", params.path(3).asBoolean());
		wifi.put("encryption", params.path(4).asText());
		wifi.put("key", params.path(5).asText());
		return BooleanNode.TRUE;
	}

	/**
	 * WIFI.enableWiFiInfo("2G", "5G" or "double" for both): turns the bands on.
	 */
	private JsonNode enableWifi(String bands) {
		boolean found = false;
		for (Map.Entry<String, ObjectNode> wifi : mWifi.entrySet()) {
			if ("double".equals(bands) || wifi.getKey().equals(bands)) {
				wifi.getValue().put("enabled", true);
				found = true;
			}
		}
		return BooleanNode.valueOf(found);
	}

	/**
	 * WIFI.setGuestMode(band, enable, ssid, encryption, key, minutes); turning it off sends no
	 * name or key, so the last ones are kept.
	 */
	private JsonNode setGuestMode(JsonNode params) {
		boolean enable = params.path(1).asBoolean();
		mGuest.put("enabled", enable);
		if (enable) {
			mGuest.put("ssid", params.path(2).asText());
			mGuest.put("encryption", params.path(3).asText());
			mGuest.put("key", params.path(4).asText());
			mGuest.put("timeout", params.path(5).asInt());
		}
		return BooleanNode.TRUE;
	}

	/**
	 * A device's name: the one setMacName gave it, else the one it reported.
	 */
	private String name(String mac) {
		if (mNames.containsKey(mac)) {
			return mNames.get(mac);
		}
		Station station = mStations.get(mac);
		return station == null ? "" : station.mHost;
	}

	/**
	 * WIFI.getAssocList: the devices on a band ("double" for both), less the black-listed ones.
	 */
	private JsonNode stations(String band) {
		ArrayNode stations = mMapper.createArrayNode();
		for (Station station : mStations.values()) {
			if (mBlackList.contains(station.mMac)
					|| !("double".equals(band) || band.equals(station.mBand))) {
				continue;
			}
			ObjectNode info = stations.addObject();
			info.put("mac", station.mMac);
			info.put("host", name(station.mMac));
			info.put("ip_addr", station.mIp);
			info.put("band", station.mBand);
			info.put("connected_time", (System.currentTimeMillis() - station.mSince) / 1000);
			info.put("rxrate", station.mRxRate);
			info.put("txrate", station.mTxRate);
		}
		return stations;
	}

	private JsonNode blackList() {
		ArrayNode list = mMapper.createArrayNode();
		for (String mac : mBlackList) {
			list.addObject().put("mac", mac).put("host", name(mac));
		}
		return list;
	}

	/**
	 * WAN.getConnectInfo: {protocol, info}, info in its read form (netmask, gateway, a dns line).
	 */
	private JsonNode wanInfo() {
		ObjectNode info = "pppoe".equals(mWanProtocol) ? mPppoe.deepCopy()
				: "static".equals(mWanProtocol) ? mStatic.deepCopy() : mMapper.createObjectNode();
		ObjectNode reply = mMapper.createObjectNode().put("protocol", mWanProtocol);
		reply.set("info", info);
		return reply;
	}

	/**
	 * WAN.setConnectInfo: ["dhcp"], ["pppoe", {username, password}] or
	 * ["static", {ip, mask, gw, dns: [...]}].
	 */
	private JsonNode setWanInfo(JsonNode params) {
		String protocol = params.path(0).asText();
		JsonNode info = params.path(1);
		if ("pppoe".equals(protocol)) {
			mPppoe.put("username", info.path("username").asText());
			mPppoe.put("password", info.path("password").asText());
		} else if ("static".equals(protocol)) {
			String dns = "";
			for (JsonNode server : info.path("dns")) {
				dns = (dns + " " + server.asText()).trim();
			}
			mStatic.put("ip", info.path("ip").asText());
			mStatic.put("netmask", info.path("mask").asText());
			mStatic.put("gateway", info.path("gw").asText());
			mStatic.put("dns", dns);
		} else if (!"dhcp".equals(protocol)) {
			return BooleanNode.FALSE;
		}
		mWanProtocol = protocol;
		return BooleanNode.TRUE;
	}

	/**
	 * The field names a WAN reading asks for.
	 */
	private static List<String> names(JsonNode params) {
		List<String> names = new ArrayList<String>();
		for (JsonNode name : params) {
			names.add(name.asText());
		}
		return names;
	}

	/**
	 * The WAN interface. A static set-up has its own address; dhcp and pppoe would get theirs
	 * from an upstream the stand-in does not have, so it answers with a fixed lease.
	 */
	private ObjectNode ifaceInfo() {
		boolean isStatic = "static".equals(mWanProtocol);
		ObjectNode info = mMapper.createObjectNode();
		info.put("connected", true);
		info.put("protocol", mWanProtocol);
		info.put("ifname", "pppoe".equals(mWanProtocol) ? "pppoe-wan" : "eth0");
		info.put("ipaddr", isStatic ? mStatic.path("ip").asText() : "10.0.0.2");
		info.put("gwaddr", isStatic ? mStatic.path("gateway").asText() : "10.0.0.1");
		info.putArray("dnsaddr").add(isStatic ? mStatic.path("dns").asText() : "10.0.0.1");
		return info;
	}

	/**
	 * The rates (kbit/s) of what passed through the stand-in since the last reading: uploads
	 * taken in, downloads sent out.
	 */
	private ObjectNode trafficInfo() {
		long now = System.currentTimeMillis();
		long ms = Math.max(1, now - mRateTime);
		ObjectNode rates = mMapper.createObjectNode();
		// bits per millisecond are kbit/s
		rates.put("currxrate", (int) ((mRxBytes - mRateRx) * 8 / ms));
		rates.put("curtxrate", (int) ((mTxBytes - mRateTx) * 8 / ms));
		mRateTime = now;
		mRateRx = mRxBytes;
		mRateTx = mTxBytes;
		return rates;
	}

	/**
	 * getlog(page): the logs newest first, LOG_PAGE a page, and whether more pages follow.
	 */
	private JsonNode logPage(int page) {
		ObjectNode reply = mMapper.createObjectNode();
		ArrayNode logs = reply.putArray("logs");
		int first = mLogs.size() - 1 - page * LOG_PAGE;
		for (int i = first; i >= 0 && i > first - LOG_PAGE; i--) {
			logs.add(mLogs.get(i));
		}
		reply.put("more", first - LOG_PAGE >= 0);
		return reply;
	}

	/**
	 * GET download?token=&path=[&root=1]: the file, or the bytes a Range asks for (206), so a
	 * download resumes. Face crops (root=1) are files on the same disk.
	 */
	private void download(HttpExchange exchange, Map<String, String> query) throws IOException {
		if (!hasToken(query.get("token"))) {
			exchange.sendResponseHeaders(403, -1);
			return;
		}
		String path = query.get("path");
		File file = mDisk.file(path == null ? "" : path);
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		int status = 200;
		Headers headers = exchange.getResponseHeaders();
		// "bytes=N-" or "bytes=N-M"
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			// Only the "first-last" form is read. A suffix range "bytes=-N", which HTTP takes as
			// the last N bytes, is not handled as such here.
			String[] bounds = range.substring(6).split("-", -1);
			start = Long.parseLong(bounds[0]);
			if (!bounds[1].isEmpty()) {
				end = Math.min(end, Long.parseLong(bounds[1]));
			}
			status = 206;
			headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		headers.set("Content-Type", StandInDisk.mimetype(file));
		headers.set("Accept-Ranges", "bytes");
		headers.set("ETag", "\"" + length + "-" + file.lastModified() + "\"");
		long count = end - start + 1;
		// A start at or past the end gives a count of 0 or less and a 206 with no body. HTTP has
		// 416 Range Not Satisfiable for that case.
		exchange.sendResponseHeaders(status, count > 0 ? count : -1);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.seek(start);
			OutputStream out = exchange.getResponseBody();
			byte[] buffer = new byte[65536];
			long left = count;
			while (left > 0) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				out.write(buffer, 0, n);
				left -= n;
				slowLink(n);
			}
		} finally {
			in.close();
		}
		traffic(0, count);
		if (end == length - 1) {
			record(client(exchange), 1, mDisk.path(file), length);
		}
	}

	/**
	 * POST upload?token=: the photo sync's multipart form, or UploadThread's body with
	 * UploadInfo's headers, Content-Disposition "attachment; file=&lt;URL-encoded name&gt;;
	 * path=&lt;folder&gt;" and Session-ID, and a Content-Range "bytes a-b/total" when the body
	 * goes on from byte a of the file.
	 */
	private void upload(HttpExchange exchange, Map<String, String> query) throws IOException {
		if (!hasToken(query.get("token"))) {
			exchange.sendResponseHeaders(403, -1);
			return;
		}
		Headers request = exchange.getRequestHeaders();
		String type = request.getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			uploaded(exchange, multipart(readAll(exchange.getRequestBody()),
					type.substring(type.indexOf("boundary=") + 9)));
			return;
		}
		String name = "";
		String folder = "/";
		for (String part : request.getFirst("Content-Disposition").split(";")) {
			part = part.trim();
			if (part.startsWith("file=")) {
				name = URLDecoder.decode(part.substring(5), "UTF-8");
			} else if (part.startsWith("path=")) {
				folder = part.substring(5);
			}
		}
		String range = request.getFirst("Content-Range");
		Matcher start = RANGE.matcher(range == null ? "" : range);
		long offset = start.find() ? Long.parseLong(start.group(1)) : 0;
		File file = new File(mDisk.file(folder), name);
		file.getParentFile().mkdirs();
		long received = offset;
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		try {
			// a first segment starts the file afresh
			if (offset == 0) {
				out.setLength(0);
			}
			out.seek(offset);
			// a paused upload hangs up mid-body: what arrived stays, and it goes on from there
			InputStream in = exchange.getRequestBody();
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				received += n;
				slowLink(n);
			}
		} finally {
			out.close();
			traffic(received - offset, 0);
		}
		uploaded(exchange, file);
	}

	/**
	 * A whole file has arrived: it is logged, and the reply describes it as the photo sync reads
	 * it, {"result": {path, thumbnail, fid, ctime, mtime, size}}.
	 */
	private void uploaded(HttpExchange exchange, File file) throws IOException {
		record(client(exchange), 0, mDisk.path(file), file.length());
		ObjectNode reply = mMapper.createObjectNode();
		reply.set("result", mDisk.entry(file).retain("path", "thumbnail", "fid", "ctime", "mtime", "size"));
		send(exchange, 200, JSON, mMapper.writeValueAsBytes(reply));
	}

	/**
	 * Saves the "file" part of the photo sync's form (fields token, method, path, file) into the
	 * "path" folder.
	 */
	private File multipart(byte[] body, String boundary) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes("UTF-8");
		byte[] headersEnd = "\r\n\r\n".getBytes("UTF-8");
		String folder = "/";
		String name = "";
		int fileStart = 0;
		int fileEnd = 0;
		int at = indexOf(body, delimiter, 0);
		int next = indexOf(body, delimiter, at + delimiter.length);
		while (at >= 0 && next >= 0) {
			int start = indexOf(body, headersEnd, at) + headersEnd.length;
			String headers = new String(body, at, start - at, "UTF-8");
			// each part's data ends with CRLF before the next delimiter
			int end = next - 2;
			Matcher file = FILENAME.matcher(headers);
			Matcher field = NAME.matcher(headers);
			if (file.find()) {
				name = file.group(1);
				fileStart = start;
				fileEnd = end;
			} else if (field.find() && "path".equals(field.group(1))) {
				folder = new String(body, start, end - start, "UTF-8");
			}
			at = next;
			next = indexOf(body, delimiter, at + delimiter.length);
		}
		File file = new File(mDisk.file(folder), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(body, fileStart, fileEnd - fileStart);
		} finally {
			out.close();
		}
		traffic(fileEnd - fileStart, 0);
		return file;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		search:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue search;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
