/*
 * Maps file-name extensions to list icons and uses the same table to choose how a local file is
 * opened. A static block fills the extension-to-drawable map once. Icon lookup then feeds both
 * list rows and the MIME type passed to the Android VIEW intent. It also has string helpers that
 * split a slash-separated path into its name, parent folder or extension.
 */
package com.galdarix.homecloud.file.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class FileHelper {
    /**
     * Lower-case extension to drawable id; filled once by the static block and read by
     * getFileIcon.
     */
    private static HashMap<String, Integer> fileExtToIcons = new HashMap<String, Integer>();

    static {
        addItem(new String[] { "mp3", "wma", "wav", "mid", "amr" }, R.drawable.ic_list_audiofile);
        addItem(new String[] { "mp4", "wmv", "mpeg", "m4v", "3gp", "3gpp", "3g2", "3gpp2", "asf", "flv", "mkv", "mov" },
                R.drawable.ic_list_video);
        addItem(new String[] { "jpg", "jpeg", "gif", "png", "bmp", "wbmp" }, R.drawable.ic_list_image);
        addItem(new String[] { "txt", "log", "xml", "ini", "lrc" }, R.drawable.ic_list_txtfile);
        addItem(new String[] { "html" }, R.drawable.ic_list_html);
        addItem(new String[] { "doc", "docx" }, R.drawable.ic_list_doc);
        addItem(new String[] { "ppt", "pptx" }, R.drawable.ic_list_ppt);
        addItem(new String[] { "pdf" }, R.drawable.ic_list_pdf);
        addItem(new String[] { "zip", "tar", "gz", "rar" }, R.drawable.ic_list_compressfile);
        addItem(new String[] { "apk" }, R.drawable.ic_list_apk);
        addItem(new String[] { "xls", "xlsx" }, R.drawable.ic_list_excel);
        addItem(new String[] { "vcf" }, R.drawable.ic_list_vcard);
    }

    private static void addItem(String[] exts, int resId) {
        if (exts != null) {
            for (String ext : exts) {
                // Keys are stored lower-case so lookups ignore case; a repeated extension keeps
                // the last id.
                fileExtToIcons.put(ext.toLowerCase(Locale.US), resId);
            }
        }
    }

    public static int getFileIcon(String ext) {
        // The extension must be non-null; case is ignored, so "JPG" and "jpg" give the same icon.
        Integer icon = fileExtToIcons.get(ext.toLowerCase(Locale.US));
        if (icon != null) {
            return icon.intValue();
        }
        return R.drawable.ic_list_unknown;
    }

    /**
     * The context is accepted but not stored; all the helpers are static.
     */
    public FileHelper(Context context) {
    }

    public void setIcon(CommonFileInfo info, ImageView fileIcon) {
        int dirType = info.dirtype;
        // dirtype 1 marks a folder; values below 1 are files, and values above 1 leave the view's
        // current image unchanged.
        if (dirType == 1) {
            fileIcon.setImageResource(R.drawable.ic_list_folder);
        } else if (dirType < 1) {
            String name = info.path;
            // The icon comes from the full path's extension.
            String ext = getExtFromFilename(name);
            int resId = getFileIcon(ext);
            fileIcon.setImageResource(resId);
        }
    }

    /**
     * Get the extension from file name; the whole name if it has no dot.
     * <p>
     * eg:<i>file:///sdcard/test.file.txt --> txt</i>
     * 
     * @param fileName
     *            file name
     * @return
     */
    public static String getExtFromFilename(String fileName) {
        int dotPosition = fileName.lastIndexOf(".");
        if (dotPosition != -1) {
            // "test.file.txt" gives "txt", because the last dot wins; a dot in a folder name also
            // counts, so "a.b/c" gives "b/c".
            return fileName.substring(dotPosition + 1, fileName.length());
        }
        return fileName;
    }

    /**
     * "/a/b.txt" gives "b.txt"; a trailing slash, as in "/a/", gives an empty string; null gives
     * "".
     */
    public static String getFileOrDirectoryName(String fileName) {
        String result;

        if (fileName == null) {
            return "";
        }
        int slashPosition = fileName.lastIndexOf("/");
        result = fileName;
        if (slashPosition != -1) {
            result = fileName.substring(slashPosition + 1, fileName.length());
        }
        return result;
    }
    
    public static String getFileOrDirectoryPath(String path) {
        String result;
        if (path == null) {
            return "";
        }
        int slashPosition = path.lastIndexOf("/");
        result = path;
        if (slashPosition != -1) {
            // Keeps the trailing slash, so "/a/b.txt" gives "/a/"; a path with no slash is
            // returned unchanged.
            result = result.substring(0, slashPosition + 1);
        }
        return result;
    }

    public static void openFileByType(String path, Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        Uri uri = null;
        String ext = getExtFromFilename(path);
        // The icon id doubles as the file category, so the MIME choice below always matches the
        // icon shown in the list.
        int fileIcon = getFileIcon(ext);
        if (path.startsWith("file://")) {
            uri = Uri.parse(path);
        } else {
            uri = Uri.fromFile(new File(path));
        }
        // apk, vcf and unknown extensions have no case here and reach the toast, so they cannot be
        // opened.
        switch (fileIcon) {
            case R.drawable.ic_list_audiofile:
                intent.setDataAndType(uri, "audio/*");
                break;
            case R.drawable.ic_list_image:
                intent.setDataAndType(uri, "image/*");
                break;
            case R.drawable.ic_list_video:
                intent.setDataAndType(uri, "video/*");
                break;
            case R.drawable.ic_list_txtfile:
                intent.setDataAndType(uri, "text/plain");
                break;
            case R.drawable.ic_list_html:
                // HTML is sent with a URI and no MIME type.
                intent.setData(uri);
                break;
            case R.drawable.ic_list_doc:
                intent.setDataAndType(uri, "application/msword");
                break;
            case R.drawable.ic_list_ppt:
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                break;
            case R.drawable.ic_list_pdf:
                intent.setDataAndType(uri, "application/pdf");
                break;
            case R.drawable.ic_list_compressfile:
                intent.setDataAndType(uri, "application/zip");
                break;
            case R.drawable.ic_list_excel:
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                break;
            default:
                Toast.makeText(context, R.string.unsupport_open, Toast.LENGTH_SHORT).show();
                return;
        }
        // Needed because callers may pass a non-activity context, such as the application from
        // openCloudFile.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
