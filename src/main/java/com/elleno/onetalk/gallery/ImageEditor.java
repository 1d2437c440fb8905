/*
 * Starts the image editor activity on a file and reports the edited file back as a "camera"
 * message. The CoreActivity overload derives an output path next to the input and deletes any old
 * file at that path. It then installs an ImageEditor port holding that path and launches the
 * editor. response() posts the output path only when the editor returns OK and the file exists,
 * and posts null otherwise.
 */
package com.elleno.onetalk.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elleno.app.CoreActivity;
import com.elleno.imageeditor.IMGEditActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.RecordActivity;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.social.CommonUtil;
import com.elleno.util.DataUtil;

import java.io.File;

// 发起图像编辑任务
public class ImageEditor implements TaskPort {

	public static final int REQUEST_IMAGE_EDITOR = 246;

	private TaskActivity main;
	private String src;
	private ImageEditor(TaskActivity main, String src) {
		this.main = main; this.src = src;
	}

	/**
	 * This overload installs no port. The caller receives the result under REQUEST_IMAGE_EDITOR,
	 * as MatisseEditor does.
	 */
	public static void launch(Activity main, String src, String dst) {
		Intent intent = new Intent(main, IMGEditActivity.class);
		Uri uri = Uri.parse("file://" + src);
		intent.putExtra("IMAGE_URI", uri);
		intent.putExtra("IMAGE_SAVE_PATH", dst);
		main.startActivityForResult(intent, REQUEST_IMAGE_EDITOR);
	}
	public static void launch(CoreActivity main, String tmp) {
		if(main instanceof TaskActivity) {
			// A RecordActivity is flagged and replaced by its parent, so the port and the launch
			// belong to the parent activity.
			if(main instanceof RecordActivity) {
				RecordActivity aRecord = (RecordActivity) main;
				aRecord.setToEditor(true); main = aRecord.parent;
			}
			TaskActivity aTask = (TaskActivity) main;
			// For example, "/x/y/pic.png" becomes "/x/y/pic_crop.jpg". For "/x/.hidden" the dot
			// sits at sep + 1, so the whole name is kept and "_crop.jpg" is appended, and a name
			// with no dot also just gets the suffix.
			int sep = Math.max(tmp.lastIndexOf('/'), tmp.lastIndexOf('\\'));
			int pos = tmp.lastIndexOf('.');
			String dst = (pos > sep + 1 ? tmp.substring(0, pos) : tmp) + "_crop.jpg";
			// Removing an old output means the isFile check in response() reflects only this edit.
			DataUtil.deleteFile(new File(dst), false);
			aTask.setTaskPort(new ImageEditor(aTask, dst));
			try { launch(main, tmp, dst); }
			catch (Exception err) {
				CommonUtil.toast(R.string.error_opening);
				aTask.setTaskPort(null);
				main.baseLayout.postToFront(null, "camera");
			}
		}
	}

	@Override
	public void cancel() {
		main.baseLayout.postToFront(null, "camera");
	}

	@Override
	public void response(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored and leave the port in place.
		if(requestCode != REQUEST_IMAGE_EDITOR) return;
		main.setTaskPort(null); String result = null;
		if(resultCode == Activity.RESULT_OK) {
			if(new File(src).isFile()) result = src;
		}
		main.baseLayout.postToFront(result, "camera");
	}

}
