/*
 * Shared observable for download events. update stores the event type and the file entity, then
 * notifies observers with the type as the argument; observers read the entity through getEntity.
 */
package com.milato.hihz.Observable;

import com.milato.hihz.entity.DownloadFileEntity;

import java.util.Observable;

public class    OTADownloadObservable extends Observable {
   private DownloadFileEntity entity = null;
   private Integer type = Type_Unknow;
   public static Integer Type_Unknow = 0;
   public static Integer Type_Start = 1;
   public static Integer Type_Progress = 2;
   public static Integer Type_AllFinish = 3;
   public static Integer Type_Failed = 4;

   public DownloadFileEntity getEntity() {
      return entity;
   }

   private static OTADownloadObservable instance = null;

   private OTADownloadObservable() {

   }

   /**
    * Created lazily on the first call, with no locking.
    */
   public static OTADownloadObservable getInstance() {
      if (null == instance) {
         instance = new OTADownloadObservable();
      }
      return instance;
   }

   public void update(Integer type, DownloadFileEntity entity) {
      this.type = type;
      this.entity = entity;
      setChanged();
      // The type, one of the Type_ constants, is the notify argument; the stored type field has no
      // getter.
      notifyObservers(type);
   }
}
