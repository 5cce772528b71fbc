/*
 * Holds an upload percentage and status that callers set and then publish together by calling
 * change, which notifies observers without an argument.
 */
package com.milato.hihz.Observable;

import com.milato.hihz.common.Type;

import java.util.Observable;

public class UploadObservable extends Observable {

   private static UploadObservable instance = null;
   private int percent = 0;
   private Type.UploadStatus status = Type.UploadStatus.DEFAULT;


   /**
    * The constructor is public, so an instance made with new is separate from the one getInstance
    * shares, and its observers see none of that one's updates.
    */
   public UploadObservable() {

   }

   public int getPercent() {
      return percent;
   }

   public Type.UploadStatus getStatus() {
      return status;
   }

   public static UploadObservable getInstance() {
      if (null == instance) {
         instance = new UploadObservable();
      }
      return instance;
   }


   public void setPercent(int percent) {
      this.percent = percent;
   }

   public void setStatus(Type.UploadStatus status) {
      // Null maps to DEFAULT, so getStatus never returns null.
      if (status != null) {
         this.status = status;
      } else {
         this.status = Type.UploadStatus.DEFAULT;
      }
   }

   /**
    * The setters don't notify; call this after setting percent and status.
    */
   public void change() {
      setChanged();
      notifyObservers();
   }

}
