/*
 * Holds one album folder: its name, image count and image list.
 */
package com.landenia.jumeiyi.photo;

import java.util.List;

/**
 * 相册文件夹
 */
public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
