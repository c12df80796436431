/*
 * Wraps a router's JSON-RPC 2.0 HTTP API in typed Java calls for login, WAN setup, WiFi and guest
 * settings, the device blacklist, reboot and reset, traffic figures and firmware updates. Each
 * method builds a URI from the app's host plus an endpoint path, makes one call through
 * JSONRPCClient, and maps the string reply with Jackson or org.json into an entity, a boolean or a
 * list. Except login and isRouterInitial, each method also appends mApp.getToken() to the URI at
 * call time, so the app's token must already be set. Those two let RPC and parse exceptions reach
 * the caller; every other method catches them, prints the stack trace and returns a fallback of
 * false, null, -1 or an empty list. One shared instance is kept in a static field and holds the
 * HomeCloudApp it was first created with.
 */
package com.galdarix.homecloud.router.helper;

import static com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCParams.Versions.VERSION_2;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galdarix.homecloud.HomeCloudApp;
import com.galdarix.homecloud.entity.DeviceInfo;
import com.galdarix.homecloud.entity.FirmwareVersion;
import com.galdarix.homecloud.entity.IfaceBaseInfo;
import com.galdarix.homecloud.entity.InitialStatus;
import com.galdarix.homecloud.entity.PppoeInfo;
import com.galdarix.homecloud.entity.StaticIpInfo;
import com.galdarix.homecloud.entity.TrafficInfo;
import com.galdarix.homecloud.entity.WanInfo;
import com.galdarix.homecloud.entity.WifiConfigInfo;
import com.galdarix.homecloud.entity.WifiGuestInfo;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCClient;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCErrorException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCException;
import com.galdarix.homecloud.support.utils.JsonHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouterConfigHelper {

    /**
     * Lazily created by newInstance and never reset, so every caller shares this one helper.
     */
    private static RouterConfigHelper mInstance;

    /**
     * Supplies the host and token that are read again on every call, so a change in either is seen
     * by the next request.
     */
    private HomeCloudApp mApp;

    private RouterConfigHelper(HomeCloudApp app) {
        mApp = app;
    }

    /**
     * Without synchronization, creates the instance only on the first call; later calls return
     * that instance and do not use the app they pass in.
     */
    public static RouterConfigHelper newInstance(HomeCloudApp app) {
        if (mInstance == null) {
            mInstance = new RouterConfigHelper(app);
        }
        return mInstance;
    }

    /**
     * 用户登陆 api/v1/user
     * 
     * @throws JSONRPCException
     * @throws JSONRPCErrorException
     */
    public String login(String username, String password) throws JSONRPCException, JSONRPCErrorException {
        // Needs no token on the URI; the username and password go as two positional parameters,
        // and the returned string is handed back without parsing.
        String uri = mApp.getHost() + "/api/v1/user";
        return JSONRPCClient.create(uri, VERSION_2).callString("", "", "login", username, password);
    }

    /**
     * 获取路由器初始化状态 api/v1/wifi
     * 
     * @throws JSONRPCException
     * @throws JSONRPCErrorException
     * @throws IOException
     */
    public InitialStatus isRouterInitial() throws JSONRPCException, JSONRPCErrorException,
            IOException {
        String uri = mApp.getHost() + "/api/v1/wifi";
        // Sends one empty string as the only parameter and maps the reply into InitialStatus; RPC
        // failures and mapping errors are thrown to the caller rather than caught.
        String jsonData = JSONRPCClient.create(uri, VERSION_2).callString("", "",
                "WIFI.isInitial", new String());
        return JsonHelper.Mapper.getInstance().readValue(jsonData, InitialStatus.class);
    }

    /**
     * 修改密码 api/v1/user?token=
     */
    public boolean modifyPassword(String newPwd, String oldPwd) {
        // Stays false on any caught failure, so a refused change and a transport error look the
        // same to the caller.
        boolean isSucess = false;
        try {
            String uri = mApp.getHost() + "/api/v1/user?token=" + mApp.getToken();
            // The new password goes before the old one in the parameter list.
            isSucess = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "", "passwd", newPwd,
                    oldPwd);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return isSucess;
    }

    /**
     * 获取外网连接信息,返回具体的外网连接信息 api/v1/router?token=
     */
    public WanInfo getConnectInfo() {
        try {
            WanInfo wanInfo = new WanInfo();
            String uri = mApp.getHost() + "/api/v1/router?token=" + mApp.getToken();
            String jsonData = JSONRPCClient.create(uri, VERSION_2).callString("", "",
                    "WAN.getConnectInfo", "");

            // A fresh ObjectMapper is used as a tree reader; path() yields a missing node instead
            // of null, so absent fields read as "" through asText().
            JsonNode root = new ObjectMapper().readTree(jsonData);
            String protocol = root.path("protocol").asText();
            JsonNode info = root.path("info");

            // The protocol is matched without regard to case but stored in lowercase; any other
            // value returns the WanInfo as constructed, with nothing set here.
            if ("dhcp".equalsIgnoreCase(protocol)) {
                wanInfo.protocol = "dhcp";
            } else if ("pppoe".equalsIgnoreCase(protocol)) {
                wanInfo.protocol = "pppoe";
                // For pppoe the info list holds username, password and demand at indices 0, 1 and
                // 2, in that order.
                wanInfo.info.add(info.path("username").asText());
                wanInfo.info.add(info.path("password").asText());
                wanInfo.info.add(info.path("demand").asText());
            } else if ("static".equalsIgnoreCase(protocol)) {
                wanInfo.protocol = "static";
                // For static the info list holds ip, netmask, gateway and one DNS server at
                // indices 0 to 3.
                wanInfo.info.add(info.path("ip").asText());
                wanInfo.info.add(info.path("netmask").asText());
                wanInfo.info.add(info.path("gateway").asText());
                String dns = info.path("dns").asText();
                wanInfo.info.add(TextUtils.isEmpty(dns) ? "" : dns.split(" ")[0]);
            }
            return wanInfo;
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 设置外网连接信息 api/v1/router?token=
     */
    public boolean setWanConnectInfo(String connType, Object params) {
        try {
            boolean success = false;
            String uri = mApp.getHost() + "/api/v1/router?token=" + mApp.getToken();
            // For dhcp only the connection type string is sent; every other type sends a
            // hand-built array of the type and an object of settings.
            if ("dhcp".equalsIgnoreCase(connType)) {
                success = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "",
                        "WAN.setConnectInfo", connType);
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                JsonGenerator jsonGenerator = new JsonFactory().createGenerator(baos);
                jsonGenerator.writeStartArray();
                jsonGenerator.writeString(connType);
                jsonGenerator.writeStartObject();

                if ("pppoe".equalsIgnoreCase(connType)) {
                    // The params object must match connType; a wrong type throws
                    // ClassCastException, which is not among the caught exceptions and reaches the
                    // caller.
                    PppoeInfo pppoeInfo = (PppoeInfo) params;
                    jsonGenerator.writeFieldName("username");
                    jsonGenerator.writeString(pppoeInfo.username);
                    jsonGenerator.writeFieldName("password");
                    jsonGenerator.writeString(pppoeInfo.password);
                } else if ("static".equalsIgnoreCase(connType)) {
                    StaticIpInfo staticIpInfo = (StaticIpInfo) params;
                    jsonGenerator.writeFieldName("ip");
                    jsonGenerator.writeString(staticIpInfo.ip);
                    // The keys sent here are mask and gw, while getConnectInfo reads netmask and
                    // gateway from the reply.
                    jsonGenerator.writeFieldName("mask");
                    jsonGenerator.writeString(staticIpInfo.mask);
                    jsonGenerator.writeFieldName("gw");
                    jsonGenerator.writeString(staticIpInfo.gw);
                    jsonGenerator.writeFieldName("dns");
                    jsonGenerator.writeStartArray();
                    // Only the first DNS entry is sent, and the list must hold at least one
                    // element or IndexOutOfBoundsException reaches the caller.
                    jsonGenerator.writeString(staticIpInfo.dns.get(0));
                    jsonGenerator.writeEndArray();
                }
                // A type other than pppoe or static gets an empty settings object, giving
                // [type,{}].
                jsonGenerator.writeEndObject();
                jsonGenerator.writeEndArray();
                // Closing flushes the generator's buffered output into baos; reading baos before
                // this could yield incomplete JSON.
                jsonGenerator.close();
                // The buffer text is parsed back into an org.json JSONArray, which is passed as
                // the call's argument; malformed text lands in the JSONException handler and
                // returns false.
                success = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "",
                        "WAN.setConnectInfo", new JSONArray(baos.toString()));
            }
            return success;
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置按需拨号模式
     */
    public boolean setOnDemandMode(Object... params) {
        boolean success = false;
        String uri = mApp.getHost() + "/api/v1/router?token=" + mApp.getToken();
        try {
            // The caller's varargs are forwarded unchanged, so their order and types must match
            // what WAN.setOnDemandMode expects.
            success = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "",
                    "WAN.setOnDemandMode", params);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 设置wifi名称密码等信息 api/v1/wifi?token=
     */
    public boolean setWiFiInfo(String band, boolean enable, String ssid, boolean hiddenSsid,
            String encryption, String key) {
        boolean success = false;
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        // The call is positional: band, enable, ssid, hidden flag, encryption and key must stay in
        // this order.
        Object[] params = new Object[] {
                band, enable, ssid, hiddenSsid, encryption, key
        };
        try {
            success = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "",
                    "WIFI.setWiFiInfo", params);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 获取wifi名称密码等信息 api/v1/wifi?token=
     */
    public WifiConfigInfo getWiFiInfo(String band) {
        try {
            String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
            String jsonData = JSONRPCClient.create(uri, VERSION_2).callString("", "",
                    "WIFI.getWiFiInfo", band);
            ObjectMapper mapper = JsonHelper.Mapper.getInstance();
            // Unknown reply properties are ignored so extra fields from the router do not fail the
            // mapping into WifiConfigInfo.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(jsonData, WifiConfigInfo.class);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 启用wifi API api/v1/wifi?token=
     */
    public boolean enableWifiConfig(String params) {
        boolean ret = false;
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        try {
            ret = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "", "WIFI.enableWiFiInfo",
                    params);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 设置初始化标识 api/v1/wifi?token=token_id
     */
    public boolean setInitialFlags(String flag) {
        boolean initialStatus = false;
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        try {
            initialStatus = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "",
                    "WIFI.setInitialized", flag);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return initialStatus;
    }

    /**
     * 获取连接到路由上的设备 api/v1/wifi?token=
     */
    public List<DeviceInfo> getStationList() {
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        try {
            // The literal "double" is sent as the only argument for the station query.
            String jsonData = JSONRPCClient.create(uri, VERSION_2).callString("", "",
                    "WIFI.getAssocList", "double");
            // An exact "{}" reply means no stations and yields an empty list; any other reply is
            // mapped as a JSON array, and a mapping failure returns null instead.
            if ("{}".equals(jsonData)) {
                return new ArrayList<DeviceInfo>();
            }
            ObjectMapper mapper = JsonHelper.Mapper.getInstance();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The reply is mapped into ArrayList<DeviceInfo> through a parametric type, since a
            // plain List.class would give untyped maps.
            return JsonHelper.Mapper.getInstance().readValue(jsonData,
                    mapper.getTypeFactory().constructParametricType(ArrayList.class, DeviceInfo.class));
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取无线信号强度值 api/v1/wifi?token=token_id
     */
    public int getSignalStrength(String band) {
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        try {
            String jsonData = JSONRPCClient.create(uri, VERSION_2).callString("", "",
                    "WIFI.getSignalQuality", band);
            JSONObject obj = new JSONObject(jsonData);
            // optInt returns 0 when signal_quality is missing or not numeric; -1 is returned only
            // when the call or the JSON parse fails.
            return obj.optInt("signal_quality");
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 添加到黑名单 api/v1/wifi?token=token_id
     */
    public boolean addToBlackList(String mac) {
        boolean isSucess = false;
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        try {
            isSucess = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "",
                    "WIFI.addBlackList", mac);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return isSucess;
    }

    /**
     * 获取黑名单 api/v1/wifi?token=
     */
    public List<DeviceInfo> getBlackList(String band) {
        // Unlike getStationList, a failure here returns this empty list rather than null.
        List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        try {
            ObjectMapper mapper = JsonHelper.Mapper.getInstance();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            String jsonData = JSONRPCClient.create(uri, VERSION_2).callString("", "",
                    "WIFI.getBlackList", "");
            // The blacklist query sends an empty string as its only argument.
            return mapper.readValue(jsonData,
                    mapper.getTypeFactory().constructParametricType(ArrayList.class, DeviceInfo.class));
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return deviceList;
    }

    /**
     * 删除黑名单 api/v1/wifi?token=
     * 
     * @return 删除成功的mac列表
     */
    public List<String> delFromBlackList(List<String> macList) {
        List<String> deleteMacList = new ArrayList<String>();
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        // Each MAC is removed with its own RPC, and one failure does not stop the loop; for
        // example, with ["a","b","c"] where "b" fails, the result is ["a","c"], in input order.
        for (int i = 0; i < macList.size(); i++) {
            boolean isSucess = false;
            String mac = macList.get(i);
            try {
                isSucess = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "",
                        "WIFI.deleteBlackList", mac);
            } catch (JSONRPCException e) {
                e.printStackTrace();
            } catch (JSONRPCErrorException e) {
                e.printStackTrace();
            }
            if (isSucess) {
                deleteMacList.add(mac);
            }
        }
        return deleteMacList;
    }

    /**
     * 重启路由器 api/v1/router?token=
     */
    public boolean reboot() {
        boolean isSucess = false;
        String uri = mApp.getHost() + "/api/v1/router?token=" + mApp.getToken();
        try {
            // Sends no parameters and returns the router's boolean reply.
            isSucess = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "", "SYS.Reboot");
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return isSucess;
    }

    /**
     * 将路由器恢复出厂设置 api/v1/wifi?token=
     */
    public boolean reset() {
        boolean isSucess = false;
        // The factory reset goes through the wifi endpoint rather than the router endpoint used by
        // reboot.
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        try {
            isSucess = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "", "WIFI.Reset");
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return isSucess;
    }

    /**
     * 设置guest模式 api/v1/wifi?token=
     */
    public boolean setGuestMode(String band, boolean enable, String ssid, String encryption,
            String pwd, int connectTime) {
        // connectTime is sent last, after the password, and the router decides what its unit
        // means.
        boolean isSucess = false;
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        // the guest network is always configured on the 2G band
        Object[] params = new Object[] {
                "2G", enable, ssid, encryption, pwd, connectTime
        };
        try {
            isSucess = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "",
                    "WIFI.setGuestMode", params);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return isSucess;
    }

    /**
     * 获取Guest模式 api/v1/wifi?token=
     */
    public WifiGuestInfo getGuestMode(String band) {
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        try {
            // The guest settings are always requested for "2G" and mapped straight into
            // WifiGuestInfo.
            String jsonData = JSONRPCClient.create(uri, VERSION_2).callString("", "",
                    "WIFI.getGuestMode", "2G");
            return JsonHelper.Mapper.getInstance().readValue(jsonData, WifiGuestInfo.class);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取基本信息 api/v1/router?token=
     */
    public IfaceBaseInfo getIfaceBaseInfo(String method, Object... params) {
        // The RPC method name comes from the caller, so any router-endpoint method whose reply
        // fits IfaceBaseInfo can be called here.
        String uri = mApp.getHost() + "/api/v1/router?token=" + mApp.getToken();
        try {
            String jsonData = JSONRPCClient.create(uri, VERSION_2).callString("", "",
                    method, params);
            ObjectMapper mapper = JsonHelper.Mapper.getInstance();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(jsonData, IfaceBaseInfo.class);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取流量 api/v1/router?token=
     */
    public TrafficInfo getTrafficInfo(Object... params) {
        String uri = mApp.getHost() + "/api/v1/router?token=" + mApp.getToken();
        try {
            // The caller's varargs are forwarded unchanged, and the reply is mapped into
            // TrafficInfo.
            String jsonData = JSONRPCClient.create(uri, VERSION_2).callString("", "",
                    "WAN.getTrafficInfo", params);
            return JsonHelper.Mapper.getInstance().readValue(jsonData, TrafficInfo.class);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 设置Ip地址 api/v1/wifi?token
     */
    public boolean setLanIpAddr(String gateway) {
        boolean isSucess = false;
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        try {
            // The gateway address is sent as the only parameter, through the wifi endpoint.
            isSucess = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "", "WIFI.setLanIpAddr", gateway);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return isSucess;
    }

    /**
     * 获取路由器固件版本 api/v1/update?token=
     */
    public FirmwareVersion checkFirmwareVersion() {
        String uri = mApp.getHost() + "/api/v1/update?token=" + mApp.getToken();
        try {
            // Sends no parameters and maps the reply into FirmwareVersion; a failure returns null.
            String jsonData = JSONRPCClient.create(uri, VERSION_2).callString("", "",
                    "FIRMWARE.version");
            return JsonHelper.Mapper.getInstance().readValue(jsonData, FirmwareVersion.class);

        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 升级固件
     */
    public boolean updateFirmware() {
        boolean isSucess = false;
        String uri = mApp.getHost() + "/api/v1/update?token=" + mApp.getToken();
        try {
            // Returns only the router's acknowledgement of the request, not the outcome of the
            // firmware update.
            isSucess = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "", "FIRMWARE.update");
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return isSucess;
    }

    /**
     * 设置MAC别名
     */
    public boolean setMacName(String mac, String name) {
        boolean result = false;
        String uri = mApp.getHost() + "/api/v1/wifi?token=" + mApp.getToken();
        try {
            // The MAC and alias are sent as two positional parameters, MAC first.
            result = JSONRPCClient.create(uri, VERSION_2).callBoolean("", "", "WIFI.setMacName",
                    mac, name);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取wifi事件
     * 
     * @return 事件列表,没有事件时返回null
     */
    public List<String> wifievent() {
        // Uses its own wifievent endpoint and sends an empty JSON array as the argument.
        String uri = mApp.getHost() + "/api/v1/wifievent?token=" + mApp.getToken();
        try {
            String jsonData = JSONRPCClient.create(uri, VERSION_2).callString("", "", "wifievent",
                    new JSONArray());
            // An exact "[]" reply returns null rather than an empty list, so callers must
            // null-check, and a null from a failure looks the same.
            if ("[]".equals(jsonData)) {
                return null;
            }
            ObjectMapper mapper = JsonHelper.Mapper.getInstance();
            // Non-empty replies are mapped into ArrayList<String>, one entry per event.
            return mapper.readValue(jsonData,
                    mapper.getTypeFactory().constructParametricType(ArrayList.class, String.class));
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
