// Stand-in for Matisse (com.zhihu.matisse): told when the "original size" toggle changes.
package com.zhihu.matisse.listener;

public interface OnCheckedListener {
    void onCheck(boolean isChecked);
}
