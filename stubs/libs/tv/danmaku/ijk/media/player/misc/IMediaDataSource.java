// Stand-in for ijkplayer's IMediaDataSource: a source of media bytes given to the player.
package tv.danmaku.ijk.media.player.misc;

/**
 * Unlike ijkplayer's, this declares no methods.
 */
public interface IMediaDataSource {
}
