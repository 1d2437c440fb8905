/*
 * Lets file tabs report each toggled StorageInfo to one owner and read back the shared set of
 * picked files.
 */
package com.elleno.onetalk.fix.cloud;

import com.elleno.onetalk.data.StorageInfo;

import java.util.Set;

/**
 * Told each cloud file picked or unpicked in a file tab; gives the files picked so far, so each
 * tab can show them as picked.
 */
public interface OnSelectFileListener {
    void onTrigger(StorageInfo item);

    Set<StorageInfo> getSelected();
}
