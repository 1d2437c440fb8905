/*
 * Wraps cloud home rows for a sectioned list. The first constructor makes a header row that holds
 * only its text, and the second makes an entry row that holds a CloudEntryInfo.
 */
package com.elleno.onetalk.fix.cloud;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.elleno.onetalk.data.CloudEntryInfo;

/**
 * A row of the cloud home: a section header, or an entry (drive, category or department drive).
 */
public class EntrySection extends SectionEntity<CloudEntryInfo> {

    public EntrySection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public EntrySection(CloudEntryInfo info) {
        super(info);
    }
}
