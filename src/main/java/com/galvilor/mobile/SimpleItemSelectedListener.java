/*
 * Adapts Spinner selection events to a one-method callback that receives only the chosen position;
 * clearing the selection triggers nothing.
 */
package com.galvilor.mobile;

import android.view.View;
import android.widget.AdapterView;

/** 更改 Spinner 选择时调用回调的 Android 监听器。 */
public final class SimpleItemSelectedListener implements AdapterView.OnItemSelectedListener {
    /** 通知监听器当前选择的回调接口。 */
    public interface SelectionCallback {
        void onSelected(int position);
    }

    private final SelectionCallback callback;

    /**
     * 创建向回调传递选择位置的监听器。
     * @param callback 选择回调
     */
    public SimpleItemSelectedListener(SelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * 在 Spinner 选择更改时调用已配置的回调。
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the position is forwarded; the parent, view and row id are dropped.
        callback.onSelected(position);
    }

    /**
     * 忽略 Spinner 中的无选择状态。
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
