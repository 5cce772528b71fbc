// Stand-in for GSYVideoPlayer's RawDataSourceProvider: a raw-resource media source for ijkplayer.
package com.shuyu.gsyvideoplayer.utils;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Has no body, unlike the library's provider, which reads a raw resource and is built with a
 * static create method.
 */
public class RawDataSourceProvider implements IMediaDataSource {
}
