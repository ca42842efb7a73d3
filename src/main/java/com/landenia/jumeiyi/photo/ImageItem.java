package com.landenia.jumeiyi.photo;

/**
 * 相册中的一张图片（ImageBucket.imageList 的元素）
 */
public class ImageItem
{
}
