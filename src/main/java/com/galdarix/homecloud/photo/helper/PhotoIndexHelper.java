/*
 * Wraps the server's JSON-RPC 2.0 calls for photo tags. Each method builds a client from the host,
 * an endpoint path and the app token as a query parameter, all read afresh on every call, invokes
 * one remote method, and maps the reply with the shared Jackson mapper. Tag changes go to
 * /api/v1/photoindex and queries to /api/v1/album. Caught errors are printed and turned into -1,
 * false or null, while list queries give an empty list when the reply is exactly "{}".
 */
package com.galdarix.homecloud.photo.helper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galdarix.homecloud.HomeCloudApp;
import com.galdarix.homecloud.entity.AlbumTag;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.entity.ImageFileInfo;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCClient;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCErrorException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCParams;
import com.galdarix.homecloud.support.utils.JsonHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoIndexHelper {
	private HomeCloudApp mApp;
	private static PhotoIndexHelper mInstance;

	public PhotoIndexHelper(HomeCloudApp app) {
		mApp = app;
	}

	/**
	 * Creates the shared instance on the first call only; later calls return it whatever app they
	 * pass.
	 */
	public static PhotoIndexHelper newInstance(HomeCloudApp app) {
		if (mInstance == null) {
			mInstance = new PhotoIndexHelper(app);
		}

		return mInstance;
	}

	/**
	 * Returns the new tag's id, or -1 when either JSON-RPC exception is caught;
	 * PhotoIndexAsyncTask also treats zero as failure.
	 */
	public int createTag(String tagName) {
		try {
			return JSONRPCClient
					.create(mApp.getHost() + "/api/v1/photoindex?token="
							+ mApp.getToken(), JSONRPCParams.Versions.VERSION_2).callInt("",
							"", "PHOTOINDEX.createFaceTag", tagName);
		} catch (JSONRPCException e) {
			e.printStackTrace();
		} catch (JSONRPCErrorException e) {
			e.printStackTrace();
		}

		// 创建失败
		return -1;
	}

	/**
	 * The id travels as a string; deleted stays false if the call throws, so false covers both
	 * refusal and failure.
	 */
	public boolean deleteTag(String tagId) {
		boolean deleted = false;

		try {
			deleted = JSONRPCClient
					.create(mApp.getHost() + "/api/v1/photoindex?token="
							+ mApp.getToken(), JSONRPCParams.Versions.VERSION_2)
					.callBoolean("", "", "PHOTOINDEX.deleteFaceTag", tagId);
		} catch (JSONRPCException e) {
			e.printStackTrace();
		} catch (JSONRPCErrorException e) {
			e.printStackTrace();
		}

		return deleted;
	}

	public List<AlbumTag> getAllFaceTags() {
		try {
			String content = JSONRPCClient.create(
					mApp.getHost() + "/api/v1/album?token=" + mApp.getToken(),
					JSONRPCParams.Versions.VERSION_2).callString("", "",
					"ALBUM.getAllFaceTags", "");

			// A reply of exactly "{}" yields an empty list without parsing; any other reply must
			// be a JSON array of tag objects. Null, returned on any caught error, stays distinct
			// from the empty list.
			if ("{}".equals(content)) {
				return new ArrayList<AlbumTag>();
			}

			ObjectMapper mapper = JsonHelper.Mapper.getInstance();
			return mapper
					.readValue(
							content,
							mapper.getTypeFactory().constructParametricType(
									ArrayList.class, AlbumTag.class));
		} catch (JSONRPCException e) {
			e.printStackTrace();
		} catch (JSONRPCErrorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public List<String> getPhotoSticker() {
		try {
			String content = JSONRPCClient
					.create(mApp.getHost() + "/api/v1/album?token="
							+ mApp.getToken(), JSONRPCParams.Versions.VERSION_2).callString(
							"", "", "ALBUM.getNoneRecognizedAvatar", "");
			// Same pattern as for face tags, but the array holds plain strings.
			if ("{}".equals(content)) {
				return new ArrayList<String>();
			}

			ObjectMapper mapper = JsonHelper.Mapper.getInstance();
			return mapper.readValue(content, mapper
					.getTypeFactory().constructParametricType(ArrayList.class,
							String.class));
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
	 * getAllUnclassifiedPhoto below differs from this only in the remote method name.
	 */
	public List<CommonFileInfo> getPeopleUnclassifiedPhoto() {
		try {
			String content = JSONRPCClient
					.create(mApp.getHost() + "/api/v1/album?token="
							+ mApp.getToken(), JSONRPCParams.Versions.VERSION_2).callString(
							"", "", "ALBUM.getNoneRecognizedImages", "");
			if ("{}".equals(content)) {
				return new ArrayList<CommonFileInfo>();
			}

			ObjectMapper mapper = JsonHelper.Mapper.getInstance();
			return mapper.readValue(content, mapper
					.getTypeFactory().constructParametricType(ArrayList.class,
							CommonFileInfo.class));
		} catch (JSONRPCException e) {
			e.printStackTrace();
		} catch (JSONRPCErrorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public List<CommonFileInfo> getAllUnclassifiedPhoto() {
		try {
			String content = JSONRPCClient
					.create(mApp.getHost() + "/api/v1/album?token="
							+ mApp.getToken(), JSONRPCParams.Versions.VERSION_2).callString(
							"", "", "ALBUM.getUnclassifiedImages", "");
			if ("{}".equals(content)) {
				return new ArrayList<CommonFileInfo>();
			}

			ObjectMapper mapper = JsonHelper.Mapper.getInstance();
			return mapper.readValue(content, mapper
					.getTypeFactory().constructParametricType(ArrayList.class,
							CommonFileInfo.class));
		} catch (JSONRPCException e) {
			e.printStackTrace();
		} catch (JSONRPCErrorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public AlbumTag addSampleToTag(String tagId, String stickerPath) {
		try {
			String content = JSONRPCClient.create(mApp.getHost()
					+ "/api/v1/photoindex?token=" + mApp.getToken(),
					JSONRPCParams.Versions.VERSION_2).callString("", "",
					"PHOTOINDEX.addSampleToTag", tagId, stickerPath);

			// No "{}" check here: the reply is read as one tag object, and an unreadable reply
			// gives null through the IOException branch.
			ObjectMapper mapper = JsonHelper.Mapper.getInstance();
			return mapper.readValue(content, AlbumTag.class);
		} catch (JSONRPCException e) {
			e.printStackTrace();
		} catch (JSONRPCErrorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public List<ImageFileInfo> filterImagesByTag(List<String> tagIds) {
		try {
			ObjectMapper mapper = JsonHelper.Mapper.getInstance();
			// The ids are written as JSON text and re-read as an org.json JSONArray passed as the
			// single parameter, so ids "3" and "7" travel as ["3","7"].
			String tags = mapper.writeValueAsString(tagIds);

			String content = JSONRPCClient
					.create(mApp.getHost() + "/api/v1/album?token="
							+ mApp.getToken(), JSONRPCParams.Versions.VERSION_2)
					.callString("photoindex", "", "ALBUM.getImagesByTag",
							new JSONArray(tags));

			if ("{}".equals(content)) {
				return new ArrayList<ImageFileInfo>();
			}

			return mapper.readValue(content, mapper
					.getTypeFactory().constructParametricType(ArrayList.class,
							ImageFileInfo.class));
		} catch (JSONRPCException e) {
			e.printStackTrace();
		} catch (JSONRPCErrorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public boolean moveImageToTag(List<String> md5s, int srcTagId, int dstTagId) {
		try {
			// Builds one JSON array holding the md5s array and both tag ids: md5s "a1" and "b2"
			// with tags 3 and 5 give [["a1","b2"],3,5], and an empty list gives [[],3,5].
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			JsonFactory jfactory = new JsonFactory();
			JsonGenerator jGenerator = jfactory.createGenerator(byteArrayOutputStream);

			jGenerator.writeStartArray();
			jGenerator.writeStartArray();
			// A null md5s list throws NullPointerException, which none of the catches handle.
			for (int i = 0; i < md5s.size(); i++) {
				jGenerator.writeString(md5s.get(i));
			}
			jGenerator.writeEndArray();
			jGenerator.writeNumber(srcTagId);
			jGenerator.writeNumber(dstTagId);
			jGenerator.writeEndArray();
			// close flushes the generator's buffer into the byte stream, so the text read next is
			// complete.
			jGenerator.close();

			return JSONRPCClient
					.create(mApp.getHost() + "/api/v1/photoindex?token="
							+ mApp.getToken(), JSONRPCParams.Versions.VERSION_2)
					.callBoolean("photoindex", "", "PHOTOINDEX.moveImageToTag",
							new JSONArray(byteArrayOutputStream.toString()));
		} catch (JSONRPCException e) {
			e.printStackTrace();
		} catch (JSONRPCErrorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// false covers any caught error as well as a refusal by the server.
		return false;
	}
}
