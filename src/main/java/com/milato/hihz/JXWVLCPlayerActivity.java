package com.milato.hihz;

/**
 * Player of JXW camera files (extra "url", http://ip + path), opened while JXWFileFragment has the
 * camera in playback mode; the same screen as VLCPlayerActivity.
 */
public class JXWVLCPlayerActivity extends VLCPlayerActivity {
}
