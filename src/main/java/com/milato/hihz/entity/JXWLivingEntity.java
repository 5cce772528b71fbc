/*
 * Holds two live-view link strings, one for movie mode and one for photo mode, both null until
 * set.
 */
package com.milato.hihz.entity;

public class JXWLivingEntity {

    private String MovieLiveViewLink;
    private String PhotoLiveViewLink;

    public String getMovieLiveViewLink() {
        return MovieLiveViewLink;
    }

    public void setMovieLiveViewLink(String movieLiveViewLink) {
        MovieLiveViewLink = movieLiveViewLink;
    }

    public String getPhotoLiveViewLink() {
        return PhotoLiveViewLink;
    }

    public void setPhotoLiveViewLink(String photoLiveViewLink) {
        PhotoLiveViewLink = photoLiveViewLink;
    }
}
