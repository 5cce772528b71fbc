/*
 * Abstract callback with empty confirm hooks; override only the variant a dialog calls.
 */
package com.milato.hihz.support;

public abstract class DialogCallback<T> {

    public void onSure() {}

    public void onSure(String content, int position) {}

}
