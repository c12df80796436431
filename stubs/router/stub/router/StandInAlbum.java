/*
 * Part of the stand-in for the router device: its photo index (albums and faces).
 */
package stub.router;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The album and photoindex calls on the images of the disk. An image is known by its content's
 * md5 and starts in no album. Face crops are image files on the disk that a test adds with the
 * image they were found in; giving one to a person puts that image in the person's album.
 */
class StandInAlbum {

	// -4 in moveImageToTag: no album to take from or put in
	private static final int NO_TAG = -4;

	private final StandInDisk mDisk;
	private final ObjectMapper mMapper;

	// album (tag) id -> md5 of its images
	private final Map<Integer, Set<String>> mTags = new HashMap<Integer, Set<String>>();
	// people: tag id -> name, and -> the face shown for them
	private final Map<Integer, String> mPeople = new LinkedHashMap<Integer, String>();
	private final Map<Integer, String> mPeopleFaces = new HashMap<Integer, String>();
	// faces given to nobody yet: crop path -> md5 of the image it was found in
	private final Map<String, String> mFaces = new LinkedHashMap<String, String>();
	// people ids start clear of the built-in albums (10 to 14)
	private int mNextPersonId = 100;

	StandInAlbum(StandInDisk disk, ObjectMapper mapper) {
		mDisk = disk;
		mMapper = mapper;
	}

	void addFace(String cropPath, String imagePath) throws IOException {
		mFaces.put(cropPath, StandInDisk.md5(mDisk.file(imagePath)));
	}

	private Set<String> tag(int id) {
		Set<String> md5s = mTags.get(id);
		if (md5s == null) {
			md5s = new HashSet<String>();
			mTags.put(id, md5s);
		}
		return md5s;
	}

	/**
	 * The images whose md5 is (in true) or is not (in false) among md5s, as file entries.
	 */
	private JsonNode images(Set<String> md5s, boolean in) throws IOException {
		ArrayNode images = mMapper.createArrayNode();
		for (File file : mDisk.files("image")) {
			ObjectNode entry = mDisk.entry(file);
			if (md5s.contains(entry.path("md5").asText()) == in) {
				images.add(entry);
			}
		}
		return images;
	}

	private ObjectNode person(int id) {
		String face = mPeopleFaces.get(id);
		ObjectNode person = mMapper.createObjectNode();
		person.put("tagid", id);
		person.put("tagname", mPeople.get(id));
		person.put("thumbnail", face == null ? "" : face);
		return person;
	}

	/**
	 * ALBUM.getAllFaceTags
	 */
	JsonNode people() {
		ArrayNode people = mMapper.createArrayNode();
		for (Integer id : mPeople.keySet()) {
			people.add(person(id));
		}
		return people;
	}

	/**
	 * ALBUM.getNoneRecognizedAvatar: the paths of the faces given to nobody.
	 */
	JsonNode faces() {
		ArrayNode faces = mMapper.createArrayNode();
		for (String crop : mFaces.keySet()) {
			faces.add(crop);
		}
		return faces;
	}

	/**
	 * ALBUM.getNoneRecognizedImages: the images with a face given to nobody.
	 */
	JsonNode imagesWithFaces() throws IOException {
		return images(new HashSet<String>(mFaces.values()), true);
	}

	/**
	 * ALBUM.getUnclassifiedImages: the images in no album.
	 */
	JsonNode unclassifiedImages() throws IOException {
		Set<String> classified = new HashSet<String>();
		for (Set<String> md5s : mTags.values()) {
			classified.addAll(md5s);
		}
		return images(classified, false);
	}

	/**
	 * ALBUM.getImagesByTag: several ids (a search for several people) give the images in all.
	 */
	JsonNode imagesByTag(JsonNode ids) throws IOException {
		Set<String> md5s = null;
		for (JsonNode id : ids) {
			if (md5s == null) {
				md5s = new HashSet<String>(tag(id.asInt()));
			} else {
				md5s.retainAll(tag(id.asInt()));
			}
		}
		return images(md5s == null ? new HashSet<String>() : md5s, true);
	}

	int createPerson(String name) {
		int id = mNextPersonId++;
		mPeople.put(id, name);
		return id;
	}

	boolean deletePerson(int id) {
		mTags.remove(id);
		mPeopleFaces.remove(id);
		return mPeople.remove(id) != null;
	}

	/**
	 * PHOTOINDEX.addSampleToTag(tagId, cropPath): the face is that person's; its image goes in
	 * their album, and their first face becomes their picture.
	 */
	JsonNode giveFace(int id, String crop) throws RouterStandIn.RpcError {
		String md5 = mFaces.get(crop);
		if (!mPeople.containsKey(id) || md5 == null) {
			throw new RouterStandIn.RpcError(-32602, "no such person or face");
		}
		mFaces.remove(crop);
		tag(id).add(md5);
		if (!mPeopleFaces.containsKey(id)) {
			mPeopleFaces.put(id, crop);
		}
		return person(id);
	}

	/**
	 * PHOTOINDEX.moveImageToTag([md5...], src, dst)
	 */
	boolean moveImages(JsonNode md5s, int src, int dst) {
		for (JsonNode md5 : md5s) {
			if (src != NO_TAG) {
				tag(src).remove(md5.asText());
			}
			if (dst != NO_TAG) {
				tag(dst).add(md5.asText());
			}
		}
		return true;
	}
}
