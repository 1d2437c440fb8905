/*
 * Prepares the organisation contact list stored in CoreInfo, and reports whether it changed when
 * an AjwxTask is waiting for the answer.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;

public class ContactPreload implements Runnable {
    private CoreActivity main;
    private AjwxTask task;
    public ContactPreload(CoreActivity main, AjwxTask task) {
        this.main = main;
        this.task = task;
    }
    public void run() {
        CoreInfo info = main.getSetting();
        // Without settings there is nothing to load, and no reply is posted.
        if(info == null) return;

        JsonModal list = info.getPerList();
        if(list == null) {
            if(task == null) {
                // With no task waiting, contacts are loaded into CoreInfo; with a task waiting,
                // "[0]" reports no change and nothing is loaded.
                JsonModal loaded = OrgUtil.loadContacts(main, info.getUid());
                if(loaded != null) {
                    info.setOrgContacts(loaded);
                }
            } else {
                task.post("[0]");
            }
        } else if(task != null) {
            // The org_modified shared flag is set only while the sync runs.
            main.setShared("org_modified", true);
            OrgUtil.syncContacts(main, true);
            main.setShared("org_modified", null);
            // This compares object identity: if the sync put a new list object into CoreInfo, the
            // task receives "[1]", otherwise "[0]".
            if(info.getPerList() != list) {
                task.post("[1]");
            } else {
                task.post("[0]");
            }
        } else {
            info.fixOrgRoot();
        }
    }
}
