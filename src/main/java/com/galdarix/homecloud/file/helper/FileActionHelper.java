/*
 * Wraps the home-cloud server's HTTP API for the app's file screens: listing, creating, moving,
 * deleting, searching and categorising remote files, reading disk state, and formatting the disk.
 * Every remote call builds a fresh JSON-RPC 2.0 client from the application's current host and
 * token, calls one named method, and maps the JSON text reply to entity classes with the shared
 * Jackson mapper. Downloads and uploads are not sent directly; they are queued as requests on the
 * app's own download and upload managers. All of these read the same private preferences for the
 * Wi-Fi-only setting and the download folder. Some methods print errors and return a fallback
 * value, while others pass the RPC exceptions up to the caller.
 */
package com.galdarix.homecloud.file.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galdarix.homecloud.HomeCloudApp;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.AudioFileInfo;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.entity.CommonFileInfoWithPath;
import com.galdarix.homecloud.entity.FileFromToInfo;
import com.galdarix.homecloud.entity.ImageFileInfo;
import com.galdarix.homecloud.entity.StorageState;
import com.galdarix.homecloud.entity.VideoFileInfo;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCClient;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCErrorException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCParams;
import com.galdarix.homecloud.support.utils.JsonHelper;
import com.galdarix.homecloud.transmission.download.DownloadManager;
import com.galdarix.homecloud.transmission.upload.UploadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class FileActionHelper {

    /**
     * Application used for the host, token, content resolver and preferences; set once by the
     * constructor.
     */
    private HomeCloudApp mApp;
    private static FileActionHelper mInstance;

    private FileActionHelper(HomeCloudApp application) {
        mApp = application;
    }

    /**
     * Lazily creates the shared instance; the application passed on later calls is ignored and the
     * first one is kept.
     */
    public static FileActionHelper newInstance(HomeCloudApp application) {
        if (mInstance == null) {
            mInstance = new FileActionHelper(application);
        }
        return mInstance;
    }

    /**
     * List all file(s) under path
     * @param path The remote file path
     * @return CommonFileInfoWithPath
     */
    public CommonFileInfoWithPath list(String path) {
        // The path is stored before the call, so the caller gets it back even if the request fails
        // and the exceptions below are only printed.
        CommonFileInfoWithPath fileListInfo = new CommonFileInfoWithPath();
        fileListInfo.path = path;
        try {
            JSONRPCClient client = JSONRPCClient.create(
                    mApp.getHost() + "/api/v1/file?token=" + mApp.getToken(), JSONRPCParams.Versions.VERSION_2);
            String resultData = client.callString("", "", "list", path);
            // An empty reply is read as a folder with no entries rather than as an error.
            if (TextUtils.isEmpty(resultData)) {
                fileListInfo.fileInfoList = new ArrayList<CommonFileInfo>();
            } else {
                ObjectMapper mapper = JsonHelper.Mapper.getInstance();
                // Builds the runtime type ArrayList<CommonFileInfo> so Jackson creates typed
                // elements instead of maps.
                JavaType javaType = mapper.getTypeFactory().constructParametricType(ArrayList.class, CommonFileInfo.class);
                fileListInfo.fileInfoList = mapper.readValue(resultData, javaType);
            }
        } catch (final JSONRPCException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return fileListInfo;
    }
    
    /**
     * Create a folder on the remote side
     * @param path The remote file path
     * @return CommonFileInfo
     * @throws JSONRPCException
     * @throws JSONRPCErrorException
     * @throws IOException
     */
    public CommonFileInfo createFolder(String path) throws JSONRPCException, JSONRPCErrorException, IOException {
        JSONRPCClient client = JSONRPCClient.create(
                mApp.getHost() + "/api/v1/file?token=" + mApp.getToken(), JSONRPCParams.Versions.VERSION_2);
        // The reply is read as one CommonFileInfo describing the created folder; RPC and parse
        // errors reach the caller.
        String resultData = client.callString("", "", "createDir", path);
        ObjectMapper mapper = JsonHelper.Mapper.getInstance();
        return mapper.readValue(resultData, CommonFileInfo.class);
    }
    
    /**
     * A rename is sent to the server as a move from the old path to the new one.
     */
    public boolean rename(FileFromToInfo fromToInfo) throws JSONRPCException, JSONRPCErrorException {
        return move(fromToInfo);
    }
    
    /**
     * Wraps the single pair in a one-element list so both overloads share the batch request.
     */
    public boolean move(FileFromToInfo fromToInfo) throws JSONRPCException, JSONRPCErrorException {
        List<FileFromToInfo> info = new ArrayList<FileFromToInfo>();
        info.add(fromToInfo);
        return move(info);
    }
    
    public boolean move(List<FileFromToInfo> fromToInfo) throws JSONRPCException, JSONRPCErrorException {
        boolean moveResult = false;
        try {
            ObjectMapper mapper = JsonHelper.Mapper.getInstance();
            // The pairs are serialised with Jackson and then re-parsed into an org.json JSONArray,
            // which is the form passed to the client as the parameter.
            String data = mapper.writeValueAsString(fromToInfo);

            JSONRPCClient client = JSONRPCClient.create(
                    mApp.getHost() + "/api/v1/file?token=" + mApp.getToken(), JSONRPCParams.Versions.VERSION_2);
            String resultData = client.callString("", "", "move", new JSONArray(data));
            // Succeeds only when the reply text is "true", ignoring case; any other text, or null,
            // gives false.
            if (resultData != null && Boolean.valueOf(resultData)) {
                moveResult = true;
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return moveResult;
    }
    
    /**
     * @param paths The remote file paths
     * @return boolean
     * @throws JSONRPCException
     * @throws IOException
     * @throws JSONRPCErrorException
     */
    public boolean delete(List<String> paths) throws JSONRPCException, IOException, JSONRPCErrorException {
        JSONRPCClient client = JSONRPCClient.create(
                mApp.getHost() + "/api/v1/file?token=" + mApp.getToken(), JSONRPCParams.Versions.VERSION_2);
        // The path list is passed to the call as an Object array.
        String resultData = client.callString("", "", "delete", paths.toArray());
        // Returns true only when the reply parses as "true"; null or any other text returns false.
        if (resultData != null && Boolean.valueOf(resultData)) {
            return Boolean.valueOf(resultData);
        } else {
            return false;
        }
    }
    
    /**
     * Search all files match this keyword
     * @param keyword The keyword
     * @return Files
     */
    public List<CommonFileInfo> search(String keyword) {
        try {
            JSONRPCClient client = JSONRPCClient.create(
                    mApp.getHost() + "/api/v1/file?token=" + mApp.getToken(), JSONRPCParams.Versions.VERSION_2);
            String resultData = client.callString("", "", "search", keyword);
            ObjectMapper mapper = JsonHelper.Mapper.getInstance();
            JavaType javaType = mapper.getTypeFactory().constructParametricType(ArrayList.class, CommonFileInfo.class);
            // Any RPC, server or parse failure falls through to an empty list, so callers cannot
            // tell "no matches" from an error.
            return mapper.readValue(resultData, javaType);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<CommonFileInfo>();
    }

    public List<?> listFileByType(FileAction.FileType fileType) throws JSONRPCException, IOException, JSONRPCErrorException {
        // Default page: the first 100 entries.
        return listFileByType(fileType, 0, 100);
    }
    
    /**
     * List files by file type
     * 
     * @param fileType
     * @param offset The offset
     * @param limit The number of files you want to get
     * @return
     * @throws JSONRPCException
     * @throws IOException
     * @throws JSONRPCErrorException
     */
    public List<?> listFileByType(FileAction.FileType fileType, int offset, int limit)
            throws JSONRPCException, IOException, JSONRPCErrorException {
        StringBuffer params = new StringBuffer();
        // Builds array text such as [video,0,100,null] for VIDEO with offset 0 and limit 100; the
        // type name is lower-cased with a fixed locale so the text does not depend on the device
        // language.
        params.append("[").append(fileType.name().toLowerCase(Locale.US))
                .append(",")
                .append(offset)
                .append(",")
                .append(limit)
                .append(",")
                .append("null")
                .append("]");

        String resultData;
        try {
            JSONRPCClient client = JSONRPCClient.create(
                    mApp.getHost() + "/api/v1/file?token=" + mApp.getToken(), JSONRPCParams.Versions.VERSION_2);
            resultData = client.callString("", "", "categorize", new JSONArray(params.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparseable parameter text returns null, unlike the empty list returned for an empty
            // reply.
            return null;
        }
        if (TextUtils.isEmpty(resultData)) {
            return new ArrayList<CommonFileInfo>();
        }

        ObjectMapper mapper = JsonHelper.Mapper.getInstance();
        List<?> list;

        // The file type decides the element class, so callers must cast the wildcard list to the
        // matching entity type.
        switch (fileType) {
            case VIDEO:
                JavaType videoFileType = mapper.getTypeFactory().constructParametricType(ArrayList.class,
                        VideoFileInfo.class);
                list = mapper.readValue(resultData, videoFileType);
                break;
            case IMAGE:
                JavaType imageFileType = mapper.getTypeFactory().constructParametricType(ArrayList.class,
                        ImageFileInfo.class);
                list = mapper.readValue(resultData, imageFileType);
                break;
            case AUDIO:
                JavaType audioFileType = mapper.getTypeFactory().constructParametricType(ArrayList.class,
                        AudioFileInfo.class);
                list = mapper.readValue(resultData, audioFileType);
                break;
            case DOC:
            // DOC and OTHER have no specialised entity and share the common one.
            case OTHER:
                JavaType commonFileType = mapper.getTypeFactory().constructParametricType(ArrayList.class,
                        CommonFileInfo.class);
                list = mapper.readValue(resultData, commonFileType);
                break;
            default:
                // Reached for any FileType constant not handled above.
                throw new IllegalArgumentException("Unknown file type.");
        }
        return list;
    }
    
    public void downloadFile(String remotePath) {
        List<String> remotePathList = new ArrayList<String>();
        remotePathList.add(remotePath);
        downloadFile(remotePathList);
    }
    
    /**
     * Enqueue downloads for the remote files not yet present locally
     * @param remotePathList
     */
    public void downloadFile(List<String> remotePathList) {
        // Each call makes a new manager bound to the app's content resolver and package name.
        DownloadManager dm = new DownloadManager(mApp.getContentResolver(), mApp.getPackageName());
        // The remote path is appended URL-encoded, so "/music/a.mp3" becomes
        // path=%2Fmusic%2Fa.mp3.
        String prefixUrl = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";
        int allowedNetwork = mApp.getSharedPreferences(
                "com.galdarix.homecloud", Context.MODE_PRIVATE)
                .getInt("allowed_network", 0);
        for(int i = 0; i < remotePathList.size(); i++) {
            String remotePath = remotePathList.get(i);
            // Only the last path segment names the local file, so "/a/x.txt" and "/b/x.txt" share
            // one local destination.
            String destinationFileName = FileHelper.getFileOrDirectoryName(remotePath);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(prefixUrl + Uri.encode(remotePath)));

            // A stored allowed_network of 1 restricts the request to Wi-Fi.
            if (allowedNetwork == 1) {
                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }

            File destFile;
            String downloadDir = mApp.getSharedPreferences("com.galdarix.homecloud",
                    Context.MODE_PRIVATE).getString("download_path", "");
            // No saved folder falls back to HomeCloud/downloads under the public external storage.
            if (TextUtils.isEmpty(downloadDir)) {
                destFile = new File(
                        Environment.getExternalStoragePublicDirectory("/HomeCloud/downloads")
                        + "/" + destinationFileName);
            } else {
                destFile = new File(downloadDir + "/" + destinationFileName);
            }

            // An existing local file is skipped without enqueuing, so a file already present is
            // never fetched again.
            if (!destFile.exists()) {
                req.setDestinationUri(Uri.fromFile(destFile));
                dm.enqueue(req);
            }
        }
    }

    /**
     * Open the local copy if present, otherwise start downloading it
     * @param path
     * @return the download id, or -1 if the file was opened directly
     */
    public long openCloudFile(String path) {
        // Holds the download id, or -1 when no download is started.
        final long id;
        DownloadManager dm = new DownloadManager(mApp.getContentResolver(), mApp.getPackageName());
        String prefixUrl = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";
        String destinationFileName = FileHelper.getFileOrDirectoryName(path);

        File file;
        String downloadDir = mApp.getSharedPreferences("com.galdarix.homecloud",
                Context.MODE_PRIVATE).getString("download_path", "");
        // The local path is resolved the same way as in downloadFile, so a file fetched there is
        // found here.
        if (TextUtils.isEmpty(downloadDir)) {
            file = new File(
                    Environment.getExternalStoragePublicDirectory("/HomeCloud/downloads")
                    + "/" + destinationFileName);
        } else {
            file = new File(downloadDir + "/" + destinationFileName);
        }
        if (file.exists()) {
            // The application context is passed, which is why openFileByType adds the new-task
            // flag.
            FileHelper.openFileByType(file.getAbsolutePath(), mApp);
            id = -1;
        } else {
            // Tells the user the file will open after downloading, before the request is queued.
            Toast.makeText(mApp, R.string.file_download_open, Toast.LENGTH_SHORT).show();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(prefixUrl + Uri.encode(path)));
            int allowedNetwork = mApp.getSharedPreferences(
                    "com.galdarix.homecloud", Context.MODE_PRIVATE)
                    .getInt("allowed_network", 0);
            if (allowedNetwork == 1) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }

            request.setDestinationUri(Uri.fromFile(file));
            // The manager's id is returned so the caller can track this download.
            id = dm.enqueue(request);
        }
        return id;
    }
    
    /**
     * @param localFiles
     * @param remotePath
     */
    public void uploadFile(final List<String> localFiles, final String remotePath) {
        // The Wi-Fi preference is read once and applied to every request in the batch.
        UploadManager manager = new UploadManager(mApp.getContentResolver());
        int allowedNetwork = mApp.getSharedPreferences(
                "com.galdarix.homecloud", Context.MODE_PRIVATE).getInt("allowed_network", 0);
        for (int i = 0; i < localFiles.size(); i++) {
            UploadManager.Request req = new UploadManager.Request();
            req.setFile(localFiles.get(i));
            // Every file in the batch goes to the same remote folder.
            req.setUri(remotePath);

            if (allowedNetwork == 1) {
                req.setAllowedNetworkTypes(UploadManager.Request.NETWORK_WIFI);
            }

            // The upload endpoint and token are set on each request rather than on the manager.
            req.setHost(mApp.getHost() + "/api/v1/upload?token=" + mApp.getToken());
            manager.enqueue(req);
        }
    }
    
    public List<StorageState> getStorageState() {
        try {
            JSONRPCClient client = JSONRPCClient.create(
                    mApp.getHost() + "/api/v1/disk?token=" + mApp.getToken(), JSONRPCParams.Versions.VERSION_2);
            // Disk stats use the disk endpoint, not the file endpoint, and send an empty string as
            // the only parameter.
            String resultData = client.callString("", "", "disk_stat", "");
            ObjectMapper mapper = JsonHelper.Mapper.getInstance();
            JavaType javaType = mapper.getTypeFactory().constructParametricType(ArrayList.class, StorageState.class);
            // Any failure returns an empty list instead of throwing.
            return mapper.readValue(resultData, javaType);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<StorageState>();
    }
    
    /**
     * Format the remote disk
     * @return result
     */
    public int formatDisk() {
        // Stays 0 when either exception is caught; otherwise holds the integer the server
        // returned.
        int resultCode = 0;
        try {
            JSONRPCClient client = JSONRPCClient.create(
                    mApp.getHost() + "/api/v1/disk?token=" + mApp.getToken(), JSONRPCParams.Versions.VERSION_2);
            // Only RPC exceptions are caught because the integer reply needs no Jackson parsing.
            resultCode = client.callInt("", "", "format", "");
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            e.printStackTrace();
        }
        return resultCode;
    }
}
