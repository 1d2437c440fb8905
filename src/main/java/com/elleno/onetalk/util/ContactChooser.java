/*
 * Lets a web task pick a device contact and sends the picked contact back to it. launch registers
 * the chooser as the activity's task port and queues it on TaskDispatcher. run then opens the
 * system contact picker, and the activity's result reaches response. response clears the port and
 * posts a JSON object, or null, to the waiting AjwxPost. cancel also posts null, so the task
 * always gets exactly one reply.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.social.ContactUtil;
import com.elleno.util.AjwxPost;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

public class ContactChooser implements TaskPort, Runnable {
    private TaskActivity main;
    private AjwxPost task;
    /**
     * True asks for the contact's name with all of its numbers; false asks for a single name and
     * number pair.
     */
    private boolean all;

    private ContactChooser(TaskActivity main, AjwxPost task, boolean all) {
        this.main = main;
        this.task = task;
        this.all = all;
    }
    /**
     * Only a TaskActivity can route activity results back to a port, so any other activity makes
     * this return false and nothing is opened.
     */
    public static boolean launch(CoreActivity main, AjwxPost task, boolean all) {
        if(main instanceof TaskActivity) {
            TaskActivity ta = (TaskActivity) main;
            ContactChooser port = new ContactChooser(ta, task, all);
            ta.setTaskPort(port);
            TaskDispatcher.postIfNot(port);
            return true;
        } else return false;

    }
    public void run() {
        ContactUtil.openContactChooser(main, 0);
    }
    public void cancel() {
        task.post(null);
    }
    public void response(int requestCode, int resultCode, Intent data) {
        // The port is cleared first so that a later activity result is not delivered to this
        // finished chooser.
        main.setTaskPort(null);

        JsonModal result = null;
        if(resultCode == Activity.RESULT_OK) try {
            Uri uri = data.getData();
            if(all) {
                ArrayList<String> nums = new ArrayList<>();
                String name = ContactUtil.getContact(main, uri, nums);
                // An object is built only if a name or at least one number was found; otherwise
                // the task receives null.
                if(name != null || nums.size() > 0) {
                    result = new JsonModal(false);
                    result.put("name", name);
                    result.put("numbers", nums);
                }
            } else {
                String[] info = ContactUtil.getContact(main, uri);
                if(info != null) {
                    result = new JsonModal(false);
                    result.put("name", info[0]);
                    result.put("number", info[1]);
                }
            }
        } catch (Exception e) {
            // A missing intent or a lookup failure ends here, and result stays null.
            main.log.d("get contact error", e);
        }

        task.post(result);
    }
}
