package com.galdarix.homecloud.entity;

/**
 * An entry of the video category list.
 */
public class VideoFileInfo extends CommonFileInfo {
}
