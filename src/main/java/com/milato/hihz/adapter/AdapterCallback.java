/*
 * Click callback base with empty default bodies, so listeners override only the overloads an
 * adapter actually calls, such as onViewClick(T) or onViewLongClick(int).
 */
package com.milato.hihz.adapter;

public abstract class AdapterCallback<T> {
  public void onViewClick(T t){}
  public void onViewClick(int viewId, T t){}
  public void onViewClick(int parentPosition , int childPosition , T t){}
  public void onViewClick(int viewId){}

  public void onViewLongClick(T t){}
  public void onViewLongClick(int viewId, T t){}
  public void onViewLongClick(int parentPosition , int childPosition , T t){}
  public void onViewLongClick(int viewId){}
}
