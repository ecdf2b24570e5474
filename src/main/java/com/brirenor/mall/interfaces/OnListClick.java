/*
 * Callback that reports which list position was clicked, as an index.
 */
package com.brirenor.mall.interfaces;

public interface OnListClick {

    void onClick(int position);

}
